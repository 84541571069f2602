/*
 * Stand-in for com.braintreepayments.api:paypal (Braintree Android SDK v4, PayPal checkout), which
 * cannot be had here. No payment is taken: it answers unpaid, i.e. tokenizing a PayPal account
 * delivers a UserCanceledException to the listener. Only a test, through
 * PayPalClient.answerNextWith(nonce), can make it answer with a payment nonce instead.
 */
package com.braintreepayments.api;

/**
 * Only the nonce string is held here; the library's nonce also carries the payer's details, such
 * as their email and addresses.
 */
public class PayPalAccountNonce {
    private final String nonce;

    PayPalAccountNonce(String nonce) {
        this.nonce = nonce;
    }

    /** The nonce the server sends on to create the purchase. */
    public String getString() {
        return nonce;
    }
}
