/*
 * Name, contact details and address attached to a payment method's billing information.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class StripeBillingDetails implements Serializable {
    public StripeBillingAddress address;
    public String email;
    public String name;
    public String phone;
}
