/*
 * Lets the user choose add-on quantities for the tickets the caller passed in, keeps a running
 * price on the buy button, and hands the finished order to a payment screen. Each plus or minus
 * tap is first checked locally against the parent ticket's count and limit. The server must then
 * accept it before the count changes and getBalance recomputes the total. Buying builds a JSON
 * access map, lets the user pick Google Pay, card or PayPal, and launches the matching activity
 * through one result launcher. A RESULT_OK from that activity is passed back to this screen's
 * caller. The shared fields payAmount and totalQuantity are what the payment intents read.
 */
package com.talvovik.cardholder.android.view.activity.access;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.EventHelper;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.AddonAccess;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.activity.payment.GooglePayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PayPalPayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PaymentActivity;
import com.talvovik.cardholder.android.view.adapter.BuyAddonAccessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddonAccessActivity extends BaseActivity{
    private ListView lstAddonAccess;
    private Button btnBuy;

    /**
     * Both lists come from the caller's intent, and their count fields hold the current selection.
     * These counts are edited in place rather than copied into separate state.
     */
    private ArrayList<AccessType> arrAccess;
    private ArrayList<AddonAccess> arrAddonAccess;
    private BuyAddonAccessAdapter mAdapter;

    /**
     * Sum of count times price over every selected ticket and add-on. getBalance rebuilds it from
     * zero, and it is sent as payAmount to every payment screen.
     */
    private long payAmount;
    /**
     * Item total sent to the server. validateAddonAccess sets it to the would-be total after one
     * step. prepareAccessDetail resets it to the real total before any payment intent reads it.
     */
    private int totalQuantity;

    private ActivityResultLauncher<Intent> paymentResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addon_access);

        // initVariable must run first because it builds the adapter that initUI attaches and loads
        // the lists that getBalance sums. getBalance in turn needs btnBuy from initUI.
        initVariable();
        initUI();

        getBalance();
    }

    private void initVariable(){
        arrAccess = (ArrayList<AccessType>) getIntent().getSerializableExtra("arrAccess");
        arrAddonAccess = (ArrayList<AddonAccess>) getIntent().getSerializableExtra("arrAddonAccess");

        payAmount = 0;
        mAdapter = new BuyAddonAccessAdapter(this, arrAddonAccess);

        // Registered during onCreate because activity result launchers must be registered before
        // the activity is started. A successful payment closes this screen with RESULT_OK for its
        // own caller; any other result leaves it open.
        paymentResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == RESULT_OK){
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                }
        );
    }

    private void initUI(){
        lstAddonAccess = findViewById(R.id.lst_addon_access);
        lstAddonAccess.setAdapter(mAdapter);

        btnBuy = findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(this);
    }

    /**
     * Recomputes payAmount from scratch on every call, so repeated calls never double count.
     * Example: two tickets at 1500 plus three add-ons at 200 give 2*1500 + 3*200 = 3600. It also
     * refreshes the list and the button, which stays disabled while payments are unavailable.
     */
    private void getBalance() {
        payAmount = 0;
        for (AccessType row : arrAccess) {
            if (row.count > 0) {
                payAmount += row.count * row.price;
            }
        }
        for (AddonAccess row : arrAddonAccess) {
            if (row.count > 0) {
                payAmount += row.count * row.price;
            }
        }

        mAdapter.notifyDataSetChanged();
        btnBuy.setEnabled(CachedData.isPayAvailable());
        btnBuy.setText(String.format(getString(R.string.buy_s), StringHelper.getPACurrencySmall(payAmount)));
    }

    /**
     * Shows one add-on's details in a bottom sheet that closes only through its button. The
     * Spanish description is used when the device language is es. An empty location falls back to
     * the cached event place.
     */
    public void showTicketInfo(AddonAccess addonAccess) {
        final View dialogView = getLayoutInflater().inflate(R.layout.layout_access_detail, null);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(dialogView);
        mBottomSheetDialog.setCancelable(false);

        TextView txtTicketName = mBottomSheetDialog.findViewById(R.id.txt_ticket_name);
        TextView txtDate = mBottomSheetDialog.findViewById(R.id.txt_date);
        TextView txtLocation = mBottomSheetDialog.findViewById(R.id.txt_location);
        TextView txt_description = mBottomSheetDialog.findViewById(R.id.txt_description);
        Button btnClose = dialogView.findViewById(R.id.btn_close);

        txtTicketName.setText(StringHelper.getNullableString(addonAccess.name));
        txtDate.setText(TimeHelper.getEMMMddTimeFromString(addonAccess.ticket_date));
        txtLocation.setText(!StringHelper.isEmpty(addonAccess.location) ? addonAccess.location : CachedData.getString("event_place", ""));

        String description = DeviceUtil.getLanguage().equals("es") ? addonAccess.description_es: addonAccess.description;
        txt_description.setText(Html.fromHtml(StringHelper.getNotNullString(description)));

        btnClose.setOnClickListener(v -> mBottomSheetDialog.dismiss());
        mBottomSheetDialog.show();
    }

    /**
     * Decreasing skips the event-expiry check that increasing performs, so a selection can still
     * be reduced after the event date.
     */
    public void onMinusTicket(AddonAccess addonAccess) {

        if (!CachedData.isPayAvailable()) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        validateAddonAccess(addonAccess, false);
    }

    public void onPlusTicket(AddonAccess addonAccess) {
        if(EventHelper.isCurrentEventExpiration()){
            Toast.makeText(this, R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CachedData.isPayAvailable()) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        validateAddonAccess(addonAccess, true);
    }

    /**
     * Changes a count by one step, and only after the server accepts it. A step below zero or
     * above the parent limit is rejected locally, with no message shown.
     */
    private void validateAddonAccess(final AddonAccess addonAccess, boolean isPlus){
        final int finalQuantity = addonAccess.count + (isPlus ? 1 : -1);
        if (finalQuantity < 0) return;

        // An add-on may be bought at most "limit" times per selected parent ticket
        int maxQuantity = 0;
        // Example: a parent ticket count of 2 and a limit of 3 give maxQuantity 6, so a seventh
        // add-on is refused. If no ticket has the parent uid, maxQuantity stays 0 and any count
        // above zero is refused.
        for (AccessType acc : arrAccess) {
            if (acc.uid.equals(addonAccess.parent_uid)) {
                maxQuantity = acc.count * addonAccess.limit;
                break;
            }
        }

        if (maxQuantity < finalQuantity) return;

        // The server checks the order's total with this step: tickets and add-ons.
        totalQuantity = isPlus ? 1 : -1;
        // Example: with ticket counts totalling 2 and add-on counts totalling 3, a plus step sends
        // 1 + 2 + 3 = 6.
        for (AccessType acc : arrAccess) totalQuantity += acc.count;
        for (AddonAccess row : arrAddonAccess) totalQuantity += row.count;

        showProgressDialog(true);
        final String eventUid = CachedData.getString("current_event_uid", "");
        ApiClient.getService().validateAccessTypeQuantity(addonAccess.uid, eventUid, finalQuantity, totalQuantity).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                showProgressDialog(false);
                if(response.isSuccessful()){
                    String message = response.body();
                    // A non-null body in a successful response is treated as a refusal message,
                    // and the count is left unchanged. Only a null body applies the new quantity.
                    if (message != null) {
                        Toast.makeText(AddonAccessActivity.this, message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    addonAccess.count = finalQuantity;
                    getBalance();
                } else{
                    String errorMessage = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null){
                        errorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(AddonAccessActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showProgressDialog(false);
                call.cancel();
                Toast.makeText(AddonAccessActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });

        // This runs right after the request is queued, before the callback, so it redraws with the
        // unchanged counts. The callback's own getBalance shows the accepted change.
        getBalance();
    }

    /**
     * Builds the body as {"access": {uid: count}} from every ticket and add-on with a nonzero
     * count, for example {"access":{"a1":2,"b7":1}} with totalQuantity 3. An all-zero selection
     * still yields {"access":{}}, so the empty check below stops the flow only when building the
     * JSON threw.
     */
    private void prepareAccessDetail() {
        String accessDetail = "";

        totalQuantity = 0;
        try {
            Map<String, Object> access = new HashMap<String, Object>();
            for (AccessType row : arrAccess) {
                if (row.count == 0) continue;
                totalQuantity += row.count;
                access.put(row.uid, row.count);
            }
            for (AddonAccess row : arrAddonAccess) {
                if (row.count == 0) continue;
                totalQuantity += row.count;
                access.put(row.uid, row.count);
            }
            JSONObject mAccess = new JSONObject(access);

            JSONObject jBody = new JSONObject();
            jBody.put("access", mAccess);
            accessDetail = jBody.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(StringHelper.isEmpty(accessDetail)){
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        choosePaymentType(accessDetail);
    }

    /**
     * Google Pay is always offered and cash is always hidden. Card and PayPal appear only when the
     * cached is_stripe and is_paypal flags are true. Each button closes the sheet before moving
     * on.
     */
    private void choosePaymentType(final String reloadDetail) {
        final View mView = getLayoutInflater().inflate(R.layout.layout_choose_payment_type, null);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(mView);
        mBottomSheetDialog.setCancelable(true);

        View btnPayByGoogle = mView.findViewById(R.id.btn_pay_google);
        btnPayByGoogle.setOnClickListener(v -> {
            mBottomSheetDialog.dismiss();
            gotoGooglePayPayment(reloadDetail);
        });

        Button btnPayByCard = mView.findViewById(R.id.btn_pay_card);
        btnPayByCard.setOnClickListener(v -> {
            mBottomSheetDialog.dismiss();
            gotoCardPayment(reloadDetail);
        });

        Button btnPayByPayPal = mView.findViewById(R.id.btn_pay_paypal);
        btnPayByPayPal.setOnClickListener(c -> {
            mBottomSheetDialog.dismiss();
            getBraintreeClientToken(reloadDetail);
        });

        View btnPayByCash = mView.findViewById(R.id.btn_pay_cash);
        btnPayByCash.setVisibility(View.GONE);

        btnPayByCard.setVisibility(CachedData.getBoolean("is_stripe", false) ? View.VISIBLE : View.GONE);
        btnPayByPayPal.setVisibility(CachedData.getBoolean("is_paypal", false) ? View.VISIBLE : View.GONE);

        mBottomSheetDialog.show();
    }

    /**
     * All three payment screens get the same amount, access JSON, quantity and PURCHASE_TICKET
     * type, and each reports back through paymentResultLauncher.
     */
    private void gotoCardPayment(String reloadDetail) {
        Intent mIntent = new Intent(this, PaymentActivity.class);
        mIntent.putExtra("payAmount", payAmount);
        mIntent.putExtra("reloadDetail", reloadDetail);
        mIntent.putExtra("totalQuantity", totalQuantity);
        mIntent.putExtra("purchaseType", "PURCHASE_TICKET");
        paymentResultLauncher.launch(mIntent);
    }

    /**
     * PayPal also needs the Braintree client token, which getBraintreeClientToken fetches first.
     */
    private void gotoPayPalPayment(String clientToken, String reloadDetail) {
        Intent mIntent = new Intent(this, PayPalPayActivity.class);
        mIntent.putExtra("braintreeToken", clientToken);
        mIntent.putExtra("payAmount", payAmount);
        mIntent.putExtra("reloadDetail", reloadDetail);
        mIntent.putExtra("totalQuantity", totalQuantity);
        mIntent.putExtra("purchaseType", "PURCHASE_TICKET");
        paymentResultLauncher.launch(mIntent);
    }

    private void gotoGooglePayPayment(String reloadDetail) {
        Intent mIntent = new Intent(this, GooglePayActivity.class);
        mIntent.putExtra("payAmount", payAmount);
        mIntent.putExtra("reloadDetail", reloadDetail);
        mIntent.putExtra("totalQuantity", totalQuantity);
        mIntent.putExtra("purchaseType", "PURCHASE_TICKET");
        paymentResultLauncher.launch(mIntent);
    }

    /**
     * ApiClient.getBraintreeClientToken returns its result directly, so it runs on a new thread.
     * The code then returns to the main thread to hide the progress dialog and launch the PayPal
     * screen.
     */
    private void getBraintreeClientToken(final String reloadDetail) {
        showProgressDialog(true);
        new Thread(() -> {
            final String clientToken = ApiClient.getBraintreeClientToken(CachedData.getInt("event_id", 0));

            runOnUiThread(() -> {
                showProgressDialog(false);
                gotoPayPalPayment(clientToken, reloadDetail);
            });
        }).start();
    }

    @Override
    public void onClick(View v) {

        // Buying is refused once the current event has expired; otherwise the order is built and
        // the user chooses a payment type.
        if (v.getId() == R.id.btn_buy) {
            if(EventHelper.isCurrentEventExpiration()){
                Toast.makeText(this, R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
                return;
            }
            prepareAccessDetail();
        }
    }
}
