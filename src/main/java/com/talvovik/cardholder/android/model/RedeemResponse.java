/*
 * Plain fields holding the result of a redeem request for one user and event.
 */
package com.talvovik.cardholder.android.model;

public class RedeemResponse {
    public String transfers;
    public int user_id;
    public String nfc_id;
    public int event_id;
    public boolean is_dchip;
}
