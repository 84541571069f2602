/*
 * Completes an order that needs no payment. It takes the access JSON, access code and quantity
 * from the intent, asks for a receipt email, and on continue posts a free ticket transfer request.
 * The email prompt opens at start and again when the shown address is tapped, and each valid entry
 * is cached for next time. A response body of exactly success shows a confirmation dialog, after
 * which transfer sync starts and RESULT_OK returns to the caller. A 401 response goes to the
 * session-expired flow.
 */
package com.talvovik.cardholder.android.view.activity.access;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreeAccessActivity extends BaseActivity {

    private TextView txtReceiptEmail;

    private String receiptEmail;
    private String reloadDetail;
    private String accessCode;
    /**
     * Used only to choose singular or plural wording in confirmSuccess; it is 0 when the extra is
     * missing.
     */
    private int totalQuantity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_access);

        initVariable();
        initUI();
        askReceiptEmail();
    }

    private void initVariable() {
        reloadDetail = getIntent().getStringExtra("reloadDetail");
        accessCode = getIntent().getStringExtra("accessCode");
        totalQuantity = getIntent().getIntExtra("totalQuantity", 0);

        // A previously saved receipt address takes priority; otherwise the account email prefills
        // the prompt.
        receiptEmail = CachedData.getString("receipt_email", "");
        if (StringHelper.isEmpty(receiptEmail)) {
            receiptEmail = CachedData.getString("email", "");
        }
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        txtReceiptEmail = findViewById(R.id.txt_receipt_email);
        txtReceiptEmail.setText(receiptEmail);
        txtReceiptEmail.setOnClickListener(view -> askReceiptEmail());

        View btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);
    }

    private void askReceiptEmail() {
        LayoutInflater layoutinflater = LayoutInflater.from(this);
        View dlgView = layoutinflater.inflate(R.layout.dlg_input_email, null);
        // The dialog is not cancelable, so it stays open until a valid email is confirmed. The
        // transparent drawable removes the default window background around the inflated layout.
        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme)).setView(dlgView).setCancelable(false).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText edtEmail = dlgView.findViewById(R.id.edt_email);
        edtEmail.setText(receiptEmail);
        edtEmail.setSelectAllOnFocus(true);

        Button btnConfirm = dlgView.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strEmail = edtEmail.getText().toString();
                // An invalid entry clears the field and keeps the dialog open. A valid one is
                // cached, shown on screen and closes the dialog, so the prompt prefills it next
                // time.
                if (!StringHelper.isValidEmail(strEmail)) {
                    Toast.makeText(FreeAccessActivity.this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    edtEmail.setText("");
                } else {
                    receiptEmail = strEmail;
                    CachedData.setString("receipt_email", receiptEmail);
                    txtReceiptEmail.setText(receiptEmail);
                    DeviceUtil.closeKeyboard(FreeAccessActivity.this, edtEmail);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
        DeviceUtil.showKeyboard(this, edtEmail);
    }

    /**
     * Sends the receipt email, access JSON, cached event id, referral code and access code in one
     * JSON body. put declares JSONException, which is only logged here, so the request still goes
     * out with whatever keys were set.
     */
    private void createFreeTicketTransfers() {
        showProgressDialog(true);
        String referralCode = CachedData.getString("referral_code", "");

        JSONObject jBody = new JSONObject();
        try {
            jBody.put("receipt_email", receiptEmail);
            jBody.put("reload_detail", reloadDetail);
            jBody.put("event_id", CachedData.getInt("event_id", 0));
            // org.json removes a key that is put with null, so an empty referral code leaves
            // referral_code out of the body.
            jBody.put("referral_code", StringHelper.isEmpty(referralCode) ? null : referralCode);
            jBody.put("access_code", accessCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody jsonBody = RequestBody.create(jBody.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().createFreeTicketTransfers(jsonBody).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                showProgressDialog(false);
                // Only a body of exactly success counts as success; any other successful body
                // shows the generic error.
                if (response.isSuccessful() && response.body() != null) {
                    String result = response.body();
                    if (result.equals("success")) {
                        confirmSuccess();
                    } else {
                        Toast.makeText(FreeAccessActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errorMessage = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        errorMessage = ApiClient.getError(response.errorBody());
                    }

                    // A 401 goes to the session-expired confirmation instead of showing the
                    // server's message.
                    if(response.code() == 401){
                        confirmSessionExpired();
                    } else {
                        Toast.makeText(FreeAccessActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(FreeAccessActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmSuccess() {
        // Example: totalQuantity 3 uses tickets_loaded, while 1, or 0 when the extra was missing,
        // uses ticket_loaded.
        String successMessage = getString((totalQuantity > 1) ? R.string.tickets_loaded : R.string.ticket_loaded);
        DialogUtil.AlertDialog(this, successMessage, new NotifyConfirm() {
            @Override
            public void onConfirm(Object obj) {
                Finish();
            }
        });
    }

    /**
     * Reached only after the success dialog is confirmed. Transfer sync is started before the
     * RESULT_OK is returned.
     */
    void Finish() {
        App.startService("SYNC_TRANSFERS");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every click; only the continue button sends the request.
        super.onClick(v);

        if (v.getId() == R.id.btn_continue) {
            createFreeTicketTransfers();
        }
    }
}
