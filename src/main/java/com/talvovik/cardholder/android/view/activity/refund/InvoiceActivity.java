/*
 * Loads the refund detail for the device's chip from the refund service and shows its transactions
 * in a list, together with the sale uids that already have invoices. The user picks transactions
 * and requests an invoice for them. onCreate builds the shared lists and the adapter, starts the
 * asynchronous fetch, then binds the views. The fetch callback refills the lists that the adapter
 * was given and resets the selection. selectTransaction keeps the chosen uids and enables the ask
 * button while any are chosen. Asking opens a dialog for email and tax details and posts them with
 * the joined uids; on success the screen returns RESULT_OK and closes.
 */
package com.talvovik.cardholder.android.view.activity.refund;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.model.TransactionItem;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.adapter.InvoiceTransactionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the button's click listener through setOnClickListener(this), so clicks arrive in
 * onClick below.
 */
public class InvoiceActivity extends BaseActivity {

    private Button btnAskInvoice;

    private InvoiceTransactionAdapter mAdapter;

    //VARIABLE
    private ArrayList<Transaction> transactions;
    /**
     * Sale uids split from each invoice's comma-separated "sale_uids" string; addAll appends, so a
     * uid listed by two invoices appears twice.
     */
    private ArrayList<String> invoiceSalesIds;

    /**
     * Uids the user has chosen; selectTransaction never adds one twice, and askInvoice joins them
     * with commas for the request.
     */
    private ArrayList<String> selectedTransactionUIDs;

    /**
     * Order matters: initVariable must create the adapter and lists before anything uses them. The
     * fetch callback and onResume both reach updateUI, which needs btnAskInvoice, and both run
     * only after initUI has bound it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        //INIT VARIABLE
        initVariable();

        //GET DATA
        getRefundDetail();

        //INIT UI
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the foreground unchecks all rows, clears selectedTransactionUIDs and
        // redraws the list.
        clearChecks();
    }

    private void initVariable(){
        transactions = new ArrayList<>();
        invoiceSalesIds = new ArrayList<>();

        // The adapter holds these same list instances, so updateObject can clear and refill them
        // and then notify it instead of building a new adapter.
        mAdapter = new InvoiceTransactionAdapter(this, this, transactions, invoiceSalesIds);

        selectedTransactionUIDs = new ArrayList<>();
    }

    private void clearChecks(){
        if(transactions != null && transactions.size() > 0){
            for (Transaction item : transactions){
                item.is_checked = false;
            }
        }

        // With the selection emptied, updateUI below disables the ask button.
        selectedTransactionUIDs.clear();
        mAdapter.notifyDataSetChanged();
        updateUI();
    }

    private void initUI(){

        //TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Leaving through the toolbar finishes without setting a result.
        setActionBar(toolbar, false, true, v -> {
            finish();
        });

        //ASK
        btnAskInvoice = findViewById(R.id.btn_ask_invoice);
        // Stays disabled until updateUI sees at least one selected uid.
        btnAskInvoice.setEnabled(false);
        btnAskInvoice.setOnClickListener(this);

        //LIST VIEW
        ListView mListTransactions = findViewById(R.id.lv_transactions);

        mListTransactions.setAdapter(mAdapter);
    }

    private void updateUI(){

        // Example: after one transaction is selected the size is 1 and the button is enabled;
        // after it is unselected the size is 0 and the button is disabled again.
        btnAskInvoice.setEnabled(selectedTransactionUIDs.size() > 0);

    }

    private void getRefundDetail(){

        // Both callbacks hide the dialog again, so it stays up until the request ends either way.
        showProgressDialog(true);

        // The body is a one-field JSON object carrying the chip id.
        String json = "{\"nfc_id\":\""+DeviceUtil.getEventDChipId()+"\"}";

        ApiClient.getRefundService().getRefundDetail(json).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

                showProgressDialog(false);

                Object object = response.body();

                // A 2xx reply with an empty body also lands in the else branch; Retrofit gives no
                // errorBody for 2xx replies, so the generic message is shown.
                if(response.isSuccessful() && object != null){

                    updateObject(object);

                }else{

                    String mError = getString(R.string.something_went_wrong);

                    if(response.errorBody() != null)
                        mError = ApiClient.getError(response.errorBody());

                    Toast.makeText(InvoiceActivity.this, mError, Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {

                showProgressDialog(false);

                call.cancel();

                Toast.makeText(InvoiceActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Re-serializes the body with Gson so that org.json can walk it by key. If numbers come back
     * as doubles, such as 12.0, getInt still yields 12.
     */
    private void updateObject(Object object){

        // Clearing first makes a reload replace the list rather than append to it.
        transactions.clear();
        invoiceSalesIds.clear();

        // Stays 0 when the key is absent, which means no error toast below.
        int errorCode = 0;

        // An exception stops parsing where it happens; entries added before it stay in the lists
        // and are still shown through clearChecks.
        try {

            String data = new Gson().toJson(object);
            JSONObject json = new JSONObject(data);

            if(json.has("error_code"))
                errorCode = json.getInt("error_code");

            if (json.has("transaction")){

                JSONObject jTransaction = json.getJSONObject("transaction");

                if(jTransaction.has("transactions")){

                    JSONArray jTransactions = jTransaction.getJSONArray("transactions");

                    for (int i = 0; i < jTransactions.length(); i++){

                        JSONObject jInfo = jTransactions.getJSONObject(i);

                        // Every field is optional; a missing key leaves that field at the
                        // Transaction default.
                        Transaction mInfo = new Transaction();

                        if (jInfo.has("id"))
                            mInfo.id = jInfo.getInt("id");

                        if (jInfo.has("uid"))
                            mInfo.uid = jInfo.getString("uid");

                        if (jInfo.has("user_id"))
                            mInfo.user_id = jInfo.getInt("user_id");

                        if (jInfo.has("event_id"))
                            mInfo.event_id = jInfo.getInt("event_id");

                        if (jInfo.has("nfc_id"))
                            mInfo.nfc_id = jInfo.getString("nfc_id");

                        if (jInfo.has("type"))
                            mInfo.type = jInfo.getInt("type");

                        if (jInfo.has("status"))
                            mInfo.status = jInfo.getInt("status");

                        if (jInfo.has("balance"))
                            mInfo.balance = jInfo.getInt("balance");

                        if (jInfo.has("promo"))
                            mInfo.promo = jInfo.getInt("promo");

                        if (jInfo.has("token_detail"))
                            mInfo.token_detail = jInfo.getString("token_detail");

                        if (jInfo.has("dev_mac"))
                            mInfo.dev_mac = jInfo.getString("dev_mac");

                        if (jInfo.has("created_time"))
                            mInfo.created_time = jInfo.getString("created_time");

                        // items is only assigned when the key exists, otherwise it keeps its
                        // default.
                        if (jInfo.has("items")){

                            JSONArray array = jInfo.getJSONArray("items");

                            mInfo.items = new ArrayList<>();

                            for (int j = 0; j < array.length(); j++){

                                JSONObject obj = array.getJSONObject(j);

                                TransactionItem item = new TransactionItem();

                                if(obj.has("event_id"))
                                    item.event_id = obj.getInt("event_id");

                                if(obj.has("product_invoicable"))
                                    item.product_invoicable = obj.getBoolean("product_invoicable");

                                if(obj.has("product_uid"))
                                    item.product_uid = obj.getString("product_uid");

                                mInfo.items.add(item);
                            }

                        }

                        transactions.add(mInfo);
                    }

                }

            }

            // Example: "sale_uids": "a1,b2" adds "a1" and "b2"; split does not trim, so "a1, b2"
            // would add " b2" with the space.
            if(json.has("invoices")){

                JSONArray jArray = json.getJSONArray("invoices");

                for (int i = 0; i < jArray.length(); i++){

                    JSONObject jItem = jArray.getJSONObject(i);

                    if(jItem.has("sale_uids")){

                        String data_str = jItem.getString("sale_uids");

                        invoiceSalesIds.addAll(Arrays.asList(data_str.split(",")));

                    }

                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // This call is what redraws the list after a load, and it disables the button because the
        // new objects start with nothing selected.
        clearChecks();

        // Codes 1 to 4 map to specific messages and any other positive code to the generic one.
        // Transactions parsed from the same reply are still listed.
        if(errorCode > 0){

            String mError;

            switch (errorCode){
                case 1:
                    mError = getString(R.string.error_refund_chip_incorrect);
                    break;
                case 2:
                    mError = getString(R.string.error_refund_event_incorrect);
                    break;
                case 3:
                    mError = getString(R.string.error_refund_pending_transaction);
                    break;
                case 4:
                    mError = getString(R.string.error_refund_chip_blocked);
                    break;
                default:
                    mError =getString(R.string.something_went_wrong);
                    break;
            }

            Toast.makeText(InvoiceActivity.this, mError, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Selecting the same uid twice leaves one entry; unselecting removes it. The Transaction
     * is_checked flags are not touched here.
     */
    public void selectTransaction(String transaction_uid, boolean select){

        if(select){

            if(!selectedTransactionUIDs.contains(transaction_uid))
                selectedTransactionUIDs.add(transaction_uid);

        }else{

            selectedTransactionUIDs.remove(transaction_uid);

        }

        updateUI();
    }

    private void askInvoice(){

        DialogUtil.AskInvoiceDialog(this, new NotifyConfirm() {
            @Override
            public void onConfirm(Object object) {

                // The dialog's confirm value is read as a map holding the keys email, tax_id,
                // tax_name and tax_address.
                Map<String, String> obj = (Map<String, String>) object;

                showProgressDialog(true);

                JSONObject mJson = new JSONObject();

                try{

                    // Falls back to 0 when no event id is cached.
                    mJson.put("event_id", CachedData.getInt("event_id", 0));
                    mJson.put("nfc_id", DeviceUtil.getEventDChipId());
                    mJson.put("email", obj.get("email"));
                    mJson.put("tax_id", obj.get("tax_id"));
                    mJson.put("tax_name", obj.get("tax_name"));
                    mJson.put("tax_address", obj.get("tax_address"));
                    // Example: selected ["u1","u2"] becomes "u1,u2"; the enabled button ensures at
                    // least one uid when this runs.
                    mJson.put("sale_uids", String.join(",", selectedTransactionUIDs));

                }catch (Exception e){
                    // If a put throws, the keys added before it are still sent in the request
                    // below.
                    e.printStackTrace();
                }

                // OkHttp's create(String, MediaType) encodes the JSON text as the request body.
                RequestBody param = RequestBody.create(mJson.toString(), ApiClient.MEDIA_TYPE);

                ApiClient.getRefundService().invoices(param).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {

                        showProgressDialog(false);

                        if(response.isSuccessful() && response.body() != null){

                            DialogUtil.AlertDialog(InvoiceActivity.this, getString(R.string.msg_invoice_succeeded), new NotifyConfirm() {
                                @Override
                                public void onConfirm(Object object) {

                                    Intent intent = new Intent();
                                    // The caller gets RESULT_OK only after the user dismisses the
                                    // success alert.
                                    setResult(Activity.RESULT_OK, intent);

                                    finish();
                                }
                            });

                        }else{

                            String mError = getString(R.string.something_went_wrong);

                            // On a non-2xx reply the server's error body supplies the message;
                            // otherwise the generic text remains.
                            if(response.errorBody() != null){
                                mError = ApiClient.getError(response.errorBody());
                            }

                            Toast.makeText(InvoiceActivity.this, mError, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {

                        showProgressDialog(false);

                        call.cancel();
                        t.printStackTrace();

                        Toast.makeText(InvoiceActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v){

        int id = v.getId();

        // Only the ask button is handled; clicks from any other view are ignored.
        if(id == R.id.btn_ask_invoice){

            askInvoice();

        }
    }
}
