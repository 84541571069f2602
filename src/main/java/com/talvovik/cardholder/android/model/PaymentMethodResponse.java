/*
 * Serializable response holding a customer id and a list of StripePaymentMethod entries, with no
 * logic.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.List;

public class PaymentMethodResponse implements Serializable {
    public String customerId;
    public List<StripePaymentMethod> paymentMethods;
}
