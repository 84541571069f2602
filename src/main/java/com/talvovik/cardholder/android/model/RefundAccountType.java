/*
 * Pairs a refund account type code, one of the eleven constants from 1 to 11, with a display name.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class RefundAccountType implements Serializable {
    public static final int CHECKING = 1;
    public static final int PAYPAL = 2;
    public static final int VENMO = 3;
    public static final int US_BANK = 4;
    public static final int NON_US_BANK = 5;
    public static final int DEBIT_CARD = 6;
    public static final int SAVINGS_ACCOUNT = 7;
    public static final int CURRENT_ACCOUNT = 8;
    public static final int BRAZIL_BANK = 9;
    public static final int IBAN = 10;
    public static final int CCI = 11;
    public int type;
    public String name;

    /**
     * Leaves type at 0, which matches none of the constants, and leaves name null until it is set.
     */
    public RefundAccountType() {
    }

    public RefundAccountType(int type, String name) {
        this.type = type;
        this.name = name;
    }
}
