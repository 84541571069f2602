/*
 * Client secret of a setup intent and the customer it belongs to.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class StripeSetupIntentResult implements Serializable {
    public String clientSecret;
    public String customer_id;
}
