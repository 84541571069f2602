/*
 * Stand-in for com.stripe:stripe-android (PaymentSheet), which cannot be had here. No payment is
 * taken: it answers unpaid, i.e. presenting the sheet delivers PaymentSheetResult.Canceled. Only a
 * test, through PaymentSheet.answerNextWith(...), can make it answer otherwise.
 */
package com.stripe.android;

import android.content.Context;

/**
 * Stripe's getInstance, which hands back the stored key, has no match here.
 */
public class PaymentConfiguration {
    private PaymentConfiguration() {
    }

    /** Nothing is charged here, so the publishable key is neither kept nor checked. */
    public static void init(Context context, String publishableKey) {
    }

    /** As above; the connected account id is not kept either. */
    public static void init(Context context, String publishableKey, String stripeAccountId) {
    }
}
