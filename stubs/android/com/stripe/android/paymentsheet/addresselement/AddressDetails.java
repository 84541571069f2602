/*
 * Stand-in for com.stripe:stripe-android (PaymentSheet), which cannot be had here. No payment is
 * taken: it answers unpaid, i.e. presenting the sheet delivers PaymentSheetResult.Canceled. Only a
 * test, through PaymentSheet.answerNextWith(...), can make it answer otherwise.
 */
package com.stripe.android.paymentsheet.addresselement;

import com.stripe.android.paymentsheet.PaymentSheet;

public class AddressDetails {
    /**
     * Every argument is dropped, while Stripe's class keeps and exposes them.
     */
    public AddressDetails(String name, PaymentSheet.Address address, String phoneNumber, Boolean isCheckboxSelected) {
    }
}
