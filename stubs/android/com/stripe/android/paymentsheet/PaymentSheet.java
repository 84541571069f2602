/*
 * Stand-in for com.stripe:stripe-android (PaymentSheet), which cannot be had here. No payment is
 * taken: it answers unpaid, i.e. presenting the sheet delivers PaymentSheetResult.Canceled. Only a
 * test, through PaymentSheet.answerNextWith(...), can make it answer otherwise.
 */
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.stripe.android.paymentsheet.addresselement.AddressDetails;

public class PaymentSheet {
    private static PaymentSheetResult nextResult;

    private final PaymentSheetResultCallback callback;

    /**
     * The activity is not used here, while Stripe's constructor registers for activity results
     * with it and so must run before the activity starts.
     */
    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /**
     * For tests only: the next sheet presented answers with this result instead of Canceled (once;
     * after it, sheets answer Canceled again).
     */
    public static synchronized void answerNextWith(PaymentSheetResult result) {
        nextResult = result;
    }

    private static synchronized PaymentSheetResult takeResult() {
        PaymentSheetResult result = nextResult != null ? nextResult : new PaymentSheetResult.Canceled();
        nextResult = null;
        return result;
    }

    /** Delivers the answer (Canceled unless a test set another) to the callback on the main thread. */
    public void presentWithSetupIntent(String setupIntentClientSecret, Configuration configuration) {
        PaymentSheetResult result = takeResult();
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(result));
    }

    /** Same as presentWithSetupIntent: nothing is charged; the answer is Canceled unless a test set another. */
    public void presentWithPaymentIntent(String paymentIntentClientSecret, Configuration configuration) {
        PaymentSheetResult result = takeResult();
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(result));
    }

    public static class Configuration {
        private Configuration() {
        }

        /**
         * Every setting, the merchant name included, is dropped, so a Configuration here carries
         * nothing and presenting ignores it.
         */
        public static class Builder {
            public Builder(String merchantDisplayName) {
            }

            public Builder allowsDelayedPaymentMethods(boolean allowsDelayedPaymentMethods) {
                return this;
            }

            public Builder shippingDetails(AddressDetails shippingDetails) {
                return this;
            }

            public Builder googlePay(GooglePayConfiguration googlePay) {
                return this;
            }

            public Configuration build() {
                return new Configuration();
            }
        }
    }

    /**
     * The arguments are dropped, so no Google Pay option ever appears.
     */
    public static class GooglePayConfiguration {
        public GooglePayConfiguration(Environment environment, String countryCode, String currencyCode) {
        }

        public enum Environment {
            Production,
            Test
        }
    }

    public static class Address {
        private Address() {
        }

        /**
         * The builder keeps none of the address fields.
         */
        public static class Builder {
            public Builder city(String city) {
                return this;
            }

            public Builder country(String country) {
                return this;
            }

            public Builder line1(String line1) {
                return this;
            }

            public Builder line2(String line2) {
                return this;
            }

            public Builder state(String state) {
                return this;
            }

            public Builder postalCode(String postalCode) {
                return this;
            }

            public Address build() {
                return new Address();
            }
        }
    }
}
