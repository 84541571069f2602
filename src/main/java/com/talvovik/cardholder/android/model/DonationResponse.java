/*
 * Flat serializable record of one transaction-style response. It holds event, device and vendor
 * details, long tax, promo and balance amounts, and operator and user contact fields. It also
 * holds delivery, payment and status codes, a float operator fee, and text fields for tokens,
 * related transactions and currency. Its ids are mixed in type: id is a long, uid and vendor_id
 * are strings, user_id and operator_id are ints.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class DonationResponse implements Serializable {
    public int user_id;
    public int event_id;
    public long id;
    public String uid;
    public String dev_mac;
    public int type;
    public int status;
    public String nfc_id;
    public long tax;
    public long promo;
    public long balance;
    public String trans_id;
    public String vendor_id;
    public String dev_name;
    public String vendor_name;
    public String location;
    public String area_name;
    public String reference_operator_id;
    public String reference_dev_mac;
    public String deposit;
    public int pax;
    public String created_time;
    public int operator_id;
    public String operator_name;
    public String operator_email;
    public String operator_mobile;
    public String address;
    public String username;
    public String usercode;
    public String user_email;
    public String user_mobile;
    public String group_uid;
    public int delivery_method;
    public int payment_type;
    public int payment_status;
    public float operator_fee;
    public String admin_id;
    public String runner_code;
    public String runner_fee;
    public String note;
    public String token_detail;
    public boolean above_18;
    public String relative_transaction_uid;
    public String online_transaction_ids;
    public String currency;
}
