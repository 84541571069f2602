/*
 * Reuses the whole card flow of PaymentActivity and overrides only its three hooks: the layout,
 * the payment type sent with the purchase, and a Google Pay setting added to the sheet builder.
 * configure runs inside presentPaymentSheet after the server has created the PaymentIntent.
 */
package com.talvovik.cardholder.android.view.activity.payment;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.stripe.android.paymentsheet.PaymentSheet;

/**
 * Pays with Google Pay: the card flow of PaymentActivity, with Google Pay added to the Stripe
 * sheet in the event's country and the payment currency (the test environment for test events).
 */
public class GooglePayActivity extends PaymentActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_google_pay;
    }

    @Override
    protected String getPaymentType() {
        return "google_pay";
    }

    @Override
    protected void configure(PaymentSheet.Configuration.Builder builder) {
        PaymentSheet.GooglePayConfiguration.Environment environment = isTestEvent()
                ? PaymentSheet.GooglePayConfiguration.Environment.Test
                : PaymentSheet.GooglePayConfiguration.Environment.Production;
        // The country code is read when each sheet is built; an empty value is passed on unchanged
        // when none is cached.
        String countryCode = CachedData.getString(CachedData.kEventCountryCode, "");
        builder.googlePay(new PaymentSheet.GooglePayConfiguration(environment, countryCode, chargeCurrency));
    }
}
