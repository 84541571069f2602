/*
 * Holds the fields of one product line: product identity, price, tax, discount and flags, the
 * vendor, a quantity and a total_price, plus uid and event links. It has no methods, so nothing
 * here derives total_price from price and quantity or checks any value.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class TransactionItem implements Serializable {
    public int id;
    public String uid;
    public String transaction_uid;
    public String created_time;
    public int vendor_id;
    public String vendor_name;
    public String product_uid;
    public String product_name;
    public int quantity;
    public int status;
    public int user_id;
    public int product_unit;
    public boolean product_express;
    public boolean product_promotional;
    public boolean product_dispatchable;
    public boolean product_invoicable;
    public long product_price;
    public long product_tax;
    public String product_thumbnail_ref;
    public String cate_uid;
    public int product_token_number;
    public int product_discount;
    public double product_predefined_amount;
    public long total_price;
    public String dev_mac;
    public int event_id;
}
