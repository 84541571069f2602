/*
 * Fee, transfer amount and total balance from a refund check, with the refund_validation_by_stripe
 * flag.
 */
package com.talvovik.cardholder.android.model;

public class StripeRefundValidation {
    public double fee;
    public double amount_to_transfer;
    public double total_balance;
    public boolean refund_validation_by_stripe;
}
