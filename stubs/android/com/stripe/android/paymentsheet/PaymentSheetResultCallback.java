/*
 * Stand-in for com.stripe:stripe-android (PaymentSheet), which cannot be had here. No payment is
 * taken: it answers unpaid, i.e. presenting the sheet delivers PaymentSheetResult.Canceled. Only a
 * test, through PaymentSheet.answerNextWith(...), can make it answer otherwise.
 */
package com.stripe.android.paymentsheet;

public interface PaymentSheetResultCallback {
    void onPaymentSheetResult(PaymentSheetResult paymentSheetResult);
}
