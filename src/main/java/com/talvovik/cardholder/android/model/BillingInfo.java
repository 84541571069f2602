/*
 * Serializable holder for a single billing-info string field.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class BillingInfo implements Serializable {
    public String stripe_billing_info;
}
