/*
 * Stand-in for com.braintreepayments.api:paypal (Braintree Android SDK v4, PayPal checkout), which
 * cannot be had here. No payment is taken: it answers unpaid, i.e. tokenizing a PayPal account
 * delivers a UserCanceledException to the listener. Only a test, through
 * PayPalClient.answerNextWith(nonce), can make it answer with a payment nonce instead.
 */
package com.braintreepayments.api;

import android.content.Context;

public class BraintreeClient {
    /** Nothing is authorised here, so the client token is neither kept nor checked. */
    public BraintreeClient(Context context, String authorization) {
    }
}
