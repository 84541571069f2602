/*
 * Stand-in for com.braintreepayments.api:paypal (Braintree Android SDK v4, PayPal checkout), which
 * cannot be had here. No payment is taken: it answers unpaid, i.e. tokenizing a PayPal account
 * delivers a UserCanceledException to the listener. Only a test, through
 * PayPalClient.answerNextWith(nonce), can make it answer with a payment nonce instead.
 */
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

public class PayPalClient {
    private static String nextNonce;

    private PayPalListener listener;

    /**
     * Both arguments are ignored here; the library uses them to catch the result when the user
     * comes back from the PayPal browser flow.
     */
    public PayPalClient(FragmentActivity activity, BraintreeClient braintreeClient) {
    }

    /**
     * For tests only: the next PayPal flow answers onPayPalSuccess with a nonce of this text
     * instead of being canceled (once; after it, flows are canceled again).
     */
    public static synchronized void answerNextWith(String nonce) {
        nextNonce = nonce;
    }

    private static synchronized String takeNonce() {
        String nonce = nextNonce;
        nextNonce = null;
        return nonce;
    }

    public void setListener(PayPalListener listener) {
        this.listener = listener;
    }

    /**
     * Delivers the answer (canceled unless a test set a nonce) to the listener on the main
     * thread.
     */
    public void tokenizePayPalAccount(FragmentActivity activity, PayPalCheckoutRequest payPalRequest) {
        String nonce = takeNonce();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (nonce != null) {
                listener.onPayPalSuccess(new PayPalAccountNonce(nonce));
            } else {
                listener.onPayPalFailure(new UserCanceledException("User canceled PayPal."));
            }
        });
    }
}
