/*
 * Stand-in for com.stripe:stripe-android (PaymentSheet), which cannot be had here. No payment is
 * taken: it answers unpaid, i.e. presenting the sheet delivers PaymentSheetResult.Canceled. Only a
 * test, through PaymentSheet.answerNextWith(...), can make it answer otherwise.
 */
package com.stripe.android.paymentsheet;

public abstract class PaymentSheetResult {
    private PaymentSheetResult() {
    }

    /**
     * Stripe's Completed and Canceled are Kotlin objects reached through INSTANCE, while here they
     * are made with new, so test them with instanceof.
     */
    public static final class Completed extends PaymentSheetResult {
        public Completed() {
        }
    }

    public static final class Canceled extends PaymentSheetResult {
        public Canceled() {
        }
    }

    public static final class Failed extends PaymentSheetResult {
        private final Throwable error;

        public Failed(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }
}
