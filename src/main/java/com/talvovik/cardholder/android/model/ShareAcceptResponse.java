/*
 * Balances after accepting a share, plus the tokens and tickets received as name-and-count lists.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.List;

public class ShareAcceptResponse implements Serializable {
    public double balance;
    public double promo_balance;
    public List<ShareAcceptObject> token_list;
    public List<ShareAcceptObject> ticket_list;
}
