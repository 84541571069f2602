/*
 * One saved payment method: its id, owning customer, card data and billing details.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class StripePaymentMethod implements Serializable {
    public String id;
    public String customer;
    public Card card;
    public StripeBillingDetails billing_details;
}
