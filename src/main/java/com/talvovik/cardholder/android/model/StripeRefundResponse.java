/*
 * Result of a refund request: the amount to transfer, fee and balance as whole long amounts, the
 * refund state, and the holder's identity and contact details for the event.
 */
package com.talvovik.cardholder.android.model;

public class StripeRefundResponse {
    public long amount_to_transfer;
    public int id;
    public int workflow_type;
    public int event_id;
    public String created_time;
    public String updated_time;
    public String name;
    public String dchip_id;
    public String last_name_father;
    public String email;
    public String phone_number;
    public boolean refunded;
    public long fee;
    public long balance;
}
