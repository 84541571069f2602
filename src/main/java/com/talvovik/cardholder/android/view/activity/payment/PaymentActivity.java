/*
 * The steps run in a fixed order: onPay asks the server for a PaymentIntent, presentPaymentSheet
 * stores its client secret and sets Stripe up for the returned connected account, and the sheet's
 * outcome arrives in onPaymentSheetResult. Only Completed leads on to confirmPaymentIntent and
 * finishPaid. clientSecret is the one piece of state carried from presenting the sheet to
 * confirming it. Subclasses change the layout, payment type and sheet settings through three
 * protected hooks.
 */
package com.talvovik.cardholder.android.view.activity.payment;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.Constant;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.StripePaymentIntentResult;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pays by card through the Stripe PaymentSheet: the server creates a PaymentIntent for the total,
 * the sheet takes the payment, and a completed payment is confirmed on the server, which then
 * creates what was bought. With "isOpenVoucher" (link-card mode of ReloadBalanceFragment) the
 * amount is the card amount to link. GooglePayActivity runs the same flow with Google Pay.
 */
public class PaymentActivity extends BasePaymentActivity {

    /**
     * Created once in onCreate and reused for every attempt.
     */
    private PaymentSheet paymentSheet;
    /**
     * Set each time a sheet is presented and read after it completes; a second attempt replaces
     * it.
     */
    private String clientSecret;

    /* -------------------------------------------------------------------------
       Life cycle and initialization
       ------------------------------------------------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // The PaymentSheet is created during onCreate because it registers for activity results
        // with this activity.
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
        initPayment();

        // Link-card mode keeps the same flow and only changes the title.
        if (getIntent().getBooleanExtra("isOpenVoucher", false)) {
            TextView txtTitle = findViewById(R.id.txt_title);
            txtTitle.setText(R.string.link_card);
        }
    }

    /**
     * Called from onCreate before the views exist; GooglePayActivity returns its own layout.
     */
    protected int getLayoutId() {
        return R.layout.activity_payment;
    }

    /** Sent as "payment_type" with the purchase. */
    protected String getPaymentType() {
        return "card";
    }

    /** Lets GooglePayActivity add Google Pay to the sheet. */
    protected void configure(PaymentSheet.Configuration.Builder builder) {
    }

    @Override
    protected void onPay() {
        // Every tap asks the server for a new PaymentIntent; none is reused.
        createPaymentIntent();
    }

    /* -------------------------------------------------------------------------
       Payment
       ------------------------------------------------------------------------- */

    private void createPaymentIntent() {
        showProgressDialog(true);

        // The request body is the shared purchase params with this class's payment type, so
        // GooglePayActivity's requests carry "google_pay".
        Call<StripePaymentIntentResult> call = ApiClient.getService().createPaymentIntent(getRequestBody(getPurchaseParams(getPaymentType())));
        call.enqueue(new Callback<StripePaymentIntentResult>() {
            @Override
            public void onResponse(@NonNull Call<StripePaymentIntentResult> call, @NonNull Response<StripePaymentIntentResult> response) {
                showProgressDialog(false);
                // A successful status with no body is handled like an error and goes to
                // showResponseError.
                if (response.isSuccessful() && response.body() != null) {
                    StripePaymentIntentResult result = response.body();
                    // The account id is passed on to PaymentConfiguration, so the sheet works
                    // against the account the server chose for this intent.
                    presentPaymentSheet(result.clientSecret, result.connectedAccountId);
                } else {
                    showResponseError(response);
                }
            }

            @Override
            public void onFailure(@NonNull Call<StripePaymentIntentResult> call, @NonNull Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(PaymentActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void presentPaymentSheet(String clientSecret, String connectedAccountId) {
        this.clientSecret = clientSecret;

        // Initialised before every sheet, because the key and the event's account can differ
        // between events.
        PaymentConfiguration.init(getApplicationContext(), getStripeKey(), connectedAccountId);

        // The event name becomes the sheet's merchant display name; it is empty when not cached.
        String eventName = CachedData.getString("event_name", "");
        // Delayed payment methods are turned off, so the sheet offers only methods that complete
        // right away.
        PaymentSheet.Configuration.Builder builder = new PaymentSheet.Configuration.Builder(eventName)
                .allowsDelayedPaymentMethods(false);
        // The hook runs after the base settings, so a subclass adds to them rather than replacing
        // the builder.
        configure(builder);

        // Hidden in onPaymentSheetResult for every outcome.
        showProgressDialog(true);
        paymentSheet.presentWithPaymentIntent(clientSecret, builder.build());
    }

    /**
     * The publishable key depends on whether the event id is in the test list and whether the
     * event country name is "mexico" in any case, as for saving a card.
     */
    private String getStripeKey() {
        // Missing country data gives "" and falls to the non-Mexico keys.
        String eventCountryName = CachedData.getString("event_country_name", "");
        boolean isMexico = eventCountryName.equalsIgnoreCase("mexico");
        if (isTestEvent()) {
            return isMexico ? "YOUR_STRIPE_MX_TEST_PUBLISHABLE_KEY" : "YOUR_STRIPE_TEST_PUBLISHABLE_KEY";
        }
        return isMexico ? "YOUR_STRIPE_MX_LIVE_PUBLISHABLE_KEY" : "YOUR_STRIPE_LIVE_PUBLISHABLE_KEY";
    }

    /**
     * A missing event id gives 0, which is looked up like any other. GooglePayActivity also uses
     * this to choose Google Pay's test or production environment.
     */
    protected boolean isTestEvent() {
        return Constant.TEST_EVENT_IDS.contains(CachedData.getInt("event_id", 0));
    }

    /**
     * Cancel and failure keep the screen open with a message. Completed confirms the intent on
     * the server, which creates the purchase, and then returns RESULT_OK.
     */
    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        showProgressDialog(false);
        if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            Log.e("BaseActivity", "Canceled");
            showCanceled();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            PaymentSheetResult.Failed failed = (PaymentSheetResult.Failed) paymentSheetResult;
            Log.e("BaseActivity", "Got error: " + failed.getError());
            showFailed(failed.getError());
        } else if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            // Any other result type leaves the screen as it is.
            confirmPaymentIntent();
        }
    }

    /**
     * The intent id is the client secret's part before "_secret_". confirmPaymentIntent blocks,
     * so it runs off the main thread.
     */
    private void confirmPaymentIntent() {
        // Example: "pi_123_secret_abc" gives index 6 and the id "pi_123". Without the marker, or
        // with it at position 0, the whole secret is sent; a null secret sends null.
        String paymentIntentId = clientSecret;
        int index = clientSecret == null ? -1 : clientSecret.indexOf("_secret_");
        if (index > 0) {
            paymentIntentId = clientSecret.substring(0, index);
        }
        final String piId = paymentIntentId;

        showProgressDialog(true);
        new Thread(() -> {
            ApiClient.confirmPaymentIntent(piId);
            // finishPaid runs on the UI thread once the blocking call has returned.
            runOnUiThread(() -> {
                showProgressDialog(false);
                finishPaid();
            });
        }).start();
    }
}
