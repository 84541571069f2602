/*
 * Carries the outcome of reading a QR code: a status code, a type string, and the payload objects
 * that are filled in, such as a transaction or one of the three code kinds.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class QRCode implements Serializable {
    /**
     * Only 0 means valid; each other code names a reason the code was refused.
     */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_INVALID_ENCRYPT = 2;
    public static final int STATUS_INVALID_EVENT = 3;
    public static final int STATUS_INVALID_ID = 4;
    public static final int STATUS_INVALID_TRANSACTION = 5;
    public static final int STATUS_INVALID_USED = 6;
    public static final int STATUS_INVALID_NO_EXIST = 7;
    public static final int STATUS_INVALID_BALANCE = 8;
    public static final int STATUS_INVALID_TYPE = 9;

    public String type;
    public int status;

    public Transaction transaction;


    public KidsCode kidsCode;
    public FastPassCode fastPassCode;
    public ActivityCode activityCode;
}
