/*
 * Control runs from onCreate, which builds the Braintree and PayPal clients from the intent's
 * token, to onPay, which starts PayPal checkout. The PayPalListener callbacks then either report a
 * cancel or failure, or pass the nonce to createPurchase for the server call. The progress dialog
 * is shown before each asynchronous step and hidden in every callback. The PayPal client must
 * exist before onPay can run.
 */
package com.talvovik.cardholder.android.view.activity.payment;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.PayPalCheckoutRequest;
import com.braintreepayments.api.PayPalClient;
import com.braintreepayments.api.PayPalListener;
import com.braintreepayments.api.UserCanceledException;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pays with PayPal through Braintree. The caller passes the event's client token as
 * "braintreeToken" ("" when fetching it failed). PayPal returns a payment nonce, and the server
 * creates the purchase with it; only its "success" answer returns RESULT_OK.
 */
public class PayPalPayActivity extends BasePaymentActivity implements PayPalListener {

    /**
     * Read once in onCreate; onPay checks it before every attempt, so a missing token blocks each
     * tap.
     */
    private String braintreeToken;
    private PayPalClient payPalClient;

    /* -------------------------------------------------------------------------
       Life cycle and initialization
       ------------------------------------------------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_pay);

        // The extra may be absent, which gives null here.
        braintreeToken = getIntent().getStringExtra("braintreeToken");
        // The PayPal client is created during onCreate because it registers for results with this
        // activity.
        BraintreeClient braintreeClient = new BraintreeClient(this, StringHelper.getNotNullString(braintreeToken));
        payPalClient = new PayPalClient(this, braintreeClient);
        payPalClient.setListener(this);

        initPayment();
    }

    /* -------------------------------------------------------------------------
       Payment
       ------------------------------------------------------------------------- */

    /**
     * Without a client token PayPal cannot start, so only an error is shown. The amount is the
     * charged total in currency units, such as "12.50".
     */
    @Override
    protected void onPay() {
        if (StringHelper.isEmpty(braintreeToken)) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Commas are removed, so a grouped number such as "1,250.00" reaches PayPal as "1250.00".
        String amount = StringHelper.getCurrencyNumber(chargeAmount).replace(",", "");
        PayPalCheckoutRequest request = new PayPalCheckoutRequest(amount, false);
        // An empty chargeCurrency leaves the request's currency code unset.
        if (!StringHelper.isEmpty(chargeCurrency)) {
            request.setCurrencyCode(chargeCurrency);
        }

        // Hidden again in onPayPalSuccess or onPayPalFailure.
        showProgressDialog(true);
        // The outcome does not come back here; it arrives through this activity's PayPalListener
        // methods.
        payPalClient.tokenizePayPalAccount(this, request);
    }

    @Override
    public void onPayPalSuccess(@NonNull PayPalAccountNonce payPalAccountNonce) {
        // Closed before createPurchase shows it again for the server call.
        showProgressDialog(false);
        createPurchase(payPalAccountNonce.getString());
    }

    /** Cancel and failure keep the screen open with a message. */
    @Override
    public void onPayPalFailure(@NonNull Exception error) {
        showProgressDialog(false);
        if (error instanceof UserCanceledException) {
            Log.e("BaseActivity", "Canceled");
            showCanceled();
        } else {
            Log.e("BaseActivity", "Got error: " + error);
            showFailed(error);
        }
    }

    /**
     * Builds the shared purchase params with "paypal" as the payment type, adds the nonce and
     * posts them to the Braintree purchase endpoint.
     */
    private void createPurchase(String nonce) {
        showProgressDialog(true);

        JSONObject params = getPurchaseParams("paypal");
        try {
            params.put("nonce", nonce);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiClient.getService().createBraintreePurchase(getRequestBody(params)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                showProgressDialog(false);
                // A successful status with no body is handled like an error status and goes to
                // showResponseError.
                if (response.isSuccessful() && response.body() != null) {
                    // Only the literal body "success" counts, as for free tickets.
                    if (response.body().equals("success")) {
                        finishPaid();
                    } else {
                        // Any other body, even with a successful status, keeps the screen open
                        // with a generic message.
                        Toast.makeText(PayPalPayActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showResponseError(response);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // A network failure keeps the screen open so the user can pay again.
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(PayPalPayActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
