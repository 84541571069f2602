/*
 * Client secret and status of a payment intent, with the connected account, customer and payment
 * method it uses.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class StripePaymentIntentResult implements Serializable {
    public String clientSecret;
    public String paymentIntentStatus;
    public String connectedAccountId;
    public String connectCustomerId;
    public String connectPaymentMethod;
}
