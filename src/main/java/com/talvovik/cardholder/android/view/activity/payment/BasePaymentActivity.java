/*
 * Base class for the payment screens. initPayment reads the purchase extras, works out the service
 * fee and the total, and decides whether the provider is charged in a converted currency. It fills
 * the amount views and wires the pay button to the subclass's onPay. Subclasses build the server
 * request from getPurchaseParams and getRequestBody. They report problems through
 * showResponseError, showCanceled or showFailed, and close with finishPaid. totalAmount,
 * chargeAmount and chargeCurrency are valid only after initPayment has run.
 */
package com.talvovik.cardholder.android.view.activity.payment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * What the three payment screens (card, Google Pay, PayPal) share. Each is started for a result
 * with the extras "payAmount" (cents, in the personal-account currency), "reloadDetail" (JSON
 * text), "purchaseType" ("PURCHASE_BALANCE", "PURCHASE_TOKEN" or "PURCHASE_TICKET") and
 * "totalQuantity" (absent for balance). It shows the amount, the service fee and the total to pay
 * (and the total converted into the payment currency when that differs), and returns RESULT_OK
 * only once the purchase is paid and recorded on the server. A canceled or failed payment keeps
 * the screen open and returns nothing.
 */
public abstract class BasePaymentActivity extends BaseActivity {

    protected long payAmount;
    protected String reloadDetail;
    protected String purchaseType;
    protected int totalQuantity;

    /** payAmount plus the service fee, in cents of the personal-account currency. */
    protected long totalAmount;
    /** What the payment provider is asked for: totalAmount in cents of chargeCurrency. */
    protected long chargeAmount;
    protected String chargeCurrency;

    /* -------------------------------------------------------------------------
       Initialization
       ------------------------------------------------------------------------- */

    /**
     * Must run after setContentView. Binds the toolbar, the amount lines and the pay button,
     * whose click calls onPay.
     */
    protected void initPayment() {
        Intent intent = getIntent();
        // A missing extra gives 0, which leads to a zero fee and a zero total.
        payAmount = intent.getLongExtra("payAmount", 0);
        reloadDetail = intent.getStringExtra("reloadDetail");
        purchaseType = intent.getStringExtra("purchaseType");
        // ReloadBalanceFragment sends no quantity.
        totalQuantity = intent.getIntExtra("totalQuantity", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, v -> finish());

        // Example: payAmount 10000 with fees of 2.5% and 3% gives a fee of 550 and a total of
        // 10550.
        long fee = getServiceFee();
        totalAmount = payAmount + fee;

        TextView txtAmount = findViewById(R.id.txt_amount);
        TextView txtServiceFee = findViewById(R.id.txt_service_fee);
        TextView txtPayAmount = findViewById(R.id.txt_pay_amount);
        txtAmount.setText(StringHelper.getPACurrencySmall(payAmount));
        txtServiceFee.setText(StringHelper.getPACurrencySmall(fee));
        txtPayAmount.setText(StringHelper.getPACurrencySmall(totalAmount));

        // The payment (invoice) currency falls back to the personal-account currency in
        // CachedData. When the two differ and a rate is set, the provider is asked for the total
        // converted at that rate, and the screen shows it.
        String paCurrency = CachedData.getString(CachedData.kPACurrency, "");
        String paymentCurrency = CachedData.getString(CachedData.kPaymentCurrency, "");
        float currencyRate = CachedData.getFloat(CachedData.kCurrencyRate, 0);
        // Conversion needs all three: a payment currency is set, it differs from the
        // personal-account currency ignoring case, and there is a positive rate. With a rate of 0,
        // the total is charged unconverted.
        boolean isConverted = !StringHelper.isEmpty(paymentCurrency) && !paymentCurrency.equalsIgnoreCase(paCurrency)
                && currencyRate > 0;
        // An empty payment currency means the charge is made in the personal-account currency.
        chargeCurrency = StringHelper.isEmpty(paymentCurrency) ? paCurrency : paymentCurrency;
        // Example: total 10550 at rate 0.9 gives 9495. The product is computed in double so the
        // float rate adds no rounding error before Math.round.
        chargeAmount = isConverted ? Math.round(totalAmount * (double) currencyRate) : totalAmount;

        View layoutConvertedAmount = findViewById(R.id.layout_converted_amount);
        layoutConvertedAmount.setVisibility(isConverted ? View.VISIBLE : View.GONE);
        TextView txtConvertedAmount = findViewById(R.id.txt_converted_amount);
        // The text is set even when the row is hidden, for example "94.95 EUR".
        txtConvertedAmount.setText(StringHelper.getCurrencyNumber(chargeAmount) + " " + chargeCurrency);

        Button btnPay = findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(v -> onPay());
    }

    /**
     * The fees are percentages of payAmount: tickets use the ticketing pair, balance and tokens
     * the other one; each pair is the event's cashless service fee plus the payment fee. Service
     * charge mode 0 adds them to what the buyer pays; any other mode means the event bears them,
     * so the buyer pays payAmount only.
     */
    private long getServiceFee() {
        // Any non-zero mode gives a fee of 0, so totalAmount equals payAmount.
        if (CachedData.getInt(CachedData.kServiceChargeMode, 0) != 0) {
            return 0;
        }
        float percent;
        if ("PURCHASE_TICKET".equals(purchaseType)) {
            percent = CachedData.getFloat(CachedData.kCashlessTicketFee, 0) + CachedData.getFloat(CachedData.kPaymentTicketFee, 0);
        } else {
            percent = CachedData.getFloat(CachedData.kCashlessFee, 0) + CachedData.getFloat(CachedData.kPaymentFee, 0);
        }
        // Rounds to the nearest cent. For example, 999 at 5.5% is 54.945, which gives 55. A
        // negative total percentage gives no fee instead of a discount.
        return percent > 0 ? Math.round(payAmount * (double) percent / 100) : 0;
    }

    /** The pay button was tapped: start the provider's payment flow. */
    protected abstract void onPay();

    /* -------------------------------------------------------------------------
       Server request and results
       ------------------------------------------------------------------------- */

    /**
     * The purchase as the server records it: event, total in cents, what is bought and how it is
     * paid ("card", "google_pay" or "paypal").
     */
    protected JSONObject getPurchaseParams(String paymentType) {
        JSONObject params = new JSONObject();
        try {
            params.put("event_id", CachedData.getInt("event_id", 0));
            // The amount sent is totalAmount in personal-account cents, not chargeAmount.
            params.put("amount", totalAmount);
            params.put("reload_detail", reloadDetail);
            params.put("purchase_type", purchaseType);
            params.put("payment_type", paymentType);
            params.put("receipt_email", CachedData.getString("receipt_email", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    protected RequestBody getRequestBody(JSONObject params) {
        return RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
    }

    /** A 401 shows the session-expired prompt; any other error its server message. */
    protected void showResponseError(Response<?> response) {
        // This default is shown when the error body is empty or carries no message.
        String message = getString(R.string.something_went_wrong);
        if (response.errorBody() != null) {
            String error = ApiClient.getError(response.errorBody());
            if (!StringHelper.isEmpty(error)) {
                message = error;
            }
        }
        // For 401 the server message is not shown; the session-expired prompt replaces it.
        if (response.code() == 401) {
            confirmSessionExpired();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showCanceled() {
        Toast.makeText(this, R.string.msg_payment_canceled, Toast.LENGTH_SHORT).show();
    }

    protected void showFailed(Throwable error) {
        // A null error leaves the detail in the message format empty.
        String msgError = String.format(getString(R.string.msg_payment_error), error == null ? "" : error.getMessage());
        Toast.makeText(this, msgError, Toast.LENGTH_SHORT).show();
    }

    /**
     * The purchase is paid and recorded: the transfer sync downloads what was bought (tickets,
     * or the balance and token preload) before RESULT_OK is returned to the caller.
     */
    protected void finishPaid() {
        int message = R.string.msg_payment_succeeded;
        if ("PURCHASE_TICKET".equals(purchaseType)) {
            // More than one ticket selects the plural message.
            message = totalQuantity > 1 ? R.string.tickets_loaded : R.string.ticket_loaded;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // The sync is queued in WorkManager before finish, so the download continues after this
        // screen closes.
        App.startService("SYNC_TRANSFERS");
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
