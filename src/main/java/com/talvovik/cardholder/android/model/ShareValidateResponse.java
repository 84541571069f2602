/*
 * Balances from a share check; unlike in ShareAcceptResponse, both lists are typed as Object.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class ShareValidateResponse implements Serializable {
    public double balance;
    public double promo_balance;
    public Object ticket_list;
    public Object token_list;
}
