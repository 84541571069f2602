/*
 * Models one payment transaction and maps it to and from a SQLite table. The no-argument
 * constructor stamps a new record with the cached event id, the created status, the current time
 * and an unsynced flag. The Cursor constructor rebuilds a record from a query row. createTable
 * must have run on the database before prepareContentValue output is inserted or rows are read
 * back through readFromCursor, and both of those methods use the column names declared there. The
 * three string methods turn the integer type, status and payment type codes into display text.
 */
package com.talvovik.cardholder.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.SQLiteHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;

import java.io.Serializable;
import java.util.List;

public class Transaction implements Serializable {
    public static final String TABLE_NAME = "TransactionTable";
    /**
     * Projection that selects every column, so a cursor built with it carries all the names
     * readFromCursor looks up.
     */
    public static final String[] COLUMN = new String[] {"*"};

    /* type */
    public static final int TYPE_BALANCE = 1;
    public static final int TYPE_SALE = 2;
    public static final int TYPE_TIP = 3;
    public static final int TYPE_REFUND = 4;
    public static final int TYPE_TRANSFER = 5;
    public static final int TYPE_DEPOSIT = 6;
    public static final int TYPE_RUNNER = 7;
    public static final int TYPE_REFERENCE = 8;
    public static final int TYPE_DONATION = 9;
    public static final int TYPE_RESET_BALANCE = 10;
    public static final int TYPE_REDEEM = 11;
    public static final int TYPE_TICKET_SALE = 12;

    /*Payment Type */
    public static final int PAYMENT_TYPE_NONE = 0;
    public static final int PAYMENT_TYPE_DEBIT_CARD = 1;
    public static final int PAYMENT_TYPE_CASH = 2;
    public static final int PAYMENT_TYPE_MIX = 3;
    public static final int PAYMENT_TYPE_PA = 4;
    public static final int PAYMENT_TYPE_NFC = 5;
    public static final int PAYMENT_TYPE_DCHIP = 6;
    public static final int PAYMENT_TYPE_OTHER = 7;
    public static final int PAYMENT_TYPE_CREDIT_CARD = 8;

    /* Status */
    public static final int TRANSACTION_CREATED = 1;
    public static final int TRANSACTION_PREPARING = 2;
    public static final int TRANSACTION_READY = 3;
    public static final int TRANSACTION_ONTHEWAY = 4;
    public static final int TRANSACTION_ARRIVED = 5;
    public static final int TRANSACTION_DELIVERED = 6;
    public static final int TRANSACTION_CANCELED = 7;
    public static final int TRANSACTION_ASSIGNED = 8;
    public static final int TRANSACTION_REMOVED = 9;
    public static final int TRANSACTION_ADDED = 10;
    public static final int TRANSACTION_INCOMPLETE = 11;
    public static final int TRANSACTION_INCIDENT = 12;

    /* Payment Status*/
    public static final int PAYMENT_STATUS_PAID = 0;
    public static final int PAYMENT_STATUS_UNPAID = 1;


    /**
     * Row key; prepareContentValue leaves it out, so SQLite's AUTOINCREMENT assigns it on insert,
     * and readFromCursor fills it back in.
     */
    public int id;
    public String uid;
    public String trans_number;
    public int event_id;
    public int type;
    public int payment_type;
    public long balance;
    public long tip_balance;
    public String currency;
    public long promo;
    public long tax;
    public String token_detail;
    public String dev_mac;
    public String operator_name;
    public String nfc_id;
    public int status;
    public String created_time;
    /**
     * Kept in the is_synced INTEGER column; readFromCursor treats only the stored value 1 as true.
     */
    public boolean is_synced;
    public int user_id;
    public double lat;
    public double lng;
    public String note;
    /**
     * transferred_balance, is_checked and items have no column in the table and are neither
     * written by prepareContentValue nor read by readFromCursor, so they live only in memory or in
     * serialized copies.
     */
    public long transferred_balance;
    public boolean is_checked;
    public String trans_id;

    public List<TransactionItem> items;


    public Transaction() {
        // Falls back to 0 when no event id is cached.
        this.event_id = CachedData.getInt("event_id", 0);
        this.status = TRANSACTION_CREATED;
        this.created_time = TimeHelper.getCurrentISO8601Time();
        this.is_synced = false;
    }

    /**
     * Expects the cursor to be already moved onto a row; every persisted field is copied from that
     * row.
     */
    public Transaction(Cursor cursor) {
        readFromCursor(cursor);
    }

    /**
     * IF NOT EXISTS makes repeated calls leave an existing table and its rows untouched.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            // uid is UNIQUE, so inserting a second row with the same uid violates the constraint;
            // several other uniqueness-free columns fall back to 0 when an insert omits them.
            String sql = String.format("CREATE TABLE IF NOT EXISTS %s(" +
                            "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "uid VARCHAR(128) UNIQUE," +
                            "trans_number VARCHAR(32)," +
                            "trans_id VARCHAR(32)," +
                            "event_id INTEGER DEFAULT 0," +
                            "type INTEGER DEFAULT 0," +
                            "payment_type INTEGER DEFAULT 0," +
                            "balance BIGINT DEFAULT 0," +
                            "tip_balance BIGINT DEFAULT 0," +
                            "currency VARCHAR(100)," +
                            "promo BIGINT DEFAULT 0," +
                            "tax BIGINT DEFAULT 0," +
                            "token_detail VARCHAR," +
                            "dev_mac VARCHAR(50)," +
                            "operator_name VARCHAR(50)," +
                            "nfc_id VARCHAR(50)," +
                            "status INTEGER DEFAULT 0," +
                            "created_time VARCHAR(50)," +
                            "is_synced INTEGER DEFAULT 0," +
                            "user_id INTEGER DEFAULT 0," +
                            "lat REAL," +
                            "lng REAL," +
                            "note TEXT)", TABLE_NAME);
            db.execSQL(sql);
        } catch (Exception e) {
            // Any failure, including bad SQL, is only printed, so the caller gets no signal that
            // the table is missing.
            e.printStackTrace();
        }
    }

    public String getTypeString(Context context) {
        // Starts as the reload text, so codes with no case below, such as TYPE_RUNNER (7),
        // TYPE_REFERENCE (8) and TYPE_RESET_BALANCE (10), also return it.
        int resId = R.string.reload;
        switch (type) {
            case TYPE_BALANCE:
                resId = R.string.reload;
                break;
            case TYPE_TIP:
                resId = R.string.tip;
                break;
            case TYPE_SALE:
                resId = R.string.purchase;
                break;
            case TYPE_REFUND:
                resId = R.string.refund;
                break;
            case TYPE_TRANSFER:
                resId = R.string.transfer;
                break;
            case TYPE_DEPOSIT:
                resId = R.string.deposit;
                break;
            case TYPE_REDEEM:
                resId = R.string.redeem;
                break;
            case TYPE_DONATION:
                resId = R.string.donation;
                break;
            case TYPE_TICKET_SALE:
                resId = R.string.accesses;
                break;
        }
        return context.getString(resId);
    }

    public String getStatusString() {
        // The default covers TRANSACTION_CREATED, and also TRANSACTION_INCOMPLETE (11),
        // TRANSACTION_INCIDENT (12) and any unknown code, which have no case and so read
        // "Created".
        String status_string = "Created";
        switch (status) {
            case TRANSACTION_PREPARING:
                status_string = "Preparing";
                break;
            case TRANSACTION_READY:
                status_string = "Ready";
                break;
            case TRANSACTION_ONTHEWAY:
                status_string = "On the way";
                break;
            case TRANSACTION_ARRIVED:
                status_string = "Arrived";
                break;
            case TRANSACTION_DELIVERED:
                status_string = "Delivered";
                break;
            case TRANSACTION_CANCELED:
                status_string = "Canceled";
                break;
            case TRANSACTION_ASSIGNED:
                status_string = "Assigned";
                break;
            case TRANSACTION_REMOVED:
                status_string = "Removed";
                break;
            case TRANSACTION_ADDED:
                status_string = "Added";
                break;
        }
        return status_string;
    }

    public String getPaymentTypeString() {
        // PAYMENT_TYPE_NONE (0) and any code without a case return an empty string; unlike
        // getTypeString, these labels are fixed English text rather than resources.
        String pt_string = "";
        switch (payment_type) {
            case PAYMENT_TYPE_CASH:
                pt_string = "Cash";
                break;
            case PAYMENT_TYPE_PA:
                pt_string = "Personal Account";
                break;
            case PAYMENT_TYPE_NFC:
                pt_string = "NFC";
                break;
            case PAYMENT_TYPE_CREDIT_CARD:
                pt_string = "Credit Card";
                break;
            case PAYMENT_TYPE_DEBIT_CARD:
                pt_string = "Debit Card";
                break;
            case PAYMENT_TYPE_DCHIP:
                pt_string = "dChip";
                break;
            case PAYMENT_TYPE_OTHER:
                pt_string = "OTHER";
                break;
            case PAYMENT_TYPE_MIX:
                pt_string = "Mix";
                break;
        }
        return pt_string;
    }

    /**
     * Builds the row values for every table column except id; created_time is written as held, so
     * the time set by the no-argument constructor is the one stored.
     */
    public ContentValues prepareContentValue() {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("trans_number", trans_number);
        cv.put("trans_id", trans_id);
        cv.put("event_id", event_id);
        cv.put("type", type);
        cv.put("payment_type", payment_type);
        cv.put("balance", balance);
        cv.put("tip_balance", tip_balance);
        cv.put("currency", currency);
        cv.put("tax", tax);
        cv.put("promo", promo);
        cv.put("token_detail", token_detail);
        cv.put("dev_mac", dev_mac);
        cv.put("operator_name", operator_name);
        cv.put("nfc_id", nfc_id);
        cv.put("status", status);
        cv.put("created_time", created_time);
        // Written from a boolean; readFromCursor recovers it by checking that the stored integer
        // equals 1.
        cv.put("is_synced", is_synced);
        cv.put("user_id", user_id);
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("note", note);
        return cv;
    }

    /**
     * Overwrites every persisted field, including id, from the current row, looking each column up
     * by name through SQLiteHelper; items, transferred_balance and is_checked are left as they
     * were.
     */
    public void readFromCursor(Cursor cursor) {
        id = SQLiteHelper.getInt(cursor, "id");
        uid = SQLiteHelper.getString(cursor, "uid");
        trans_number = SQLiteHelper.getString(cursor, "trans_number");
        trans_id = SQLiteHelper.getString(cursor, "trans_id");
        event_id = SQLiteHelper.getInt(cursor, "event_id");
        type = SQLiteHelper.getInt(cursor, "type");
        payment_type = SQLiteHelper.getInt(cursor, "payment_type");
        balance = SQLiteHelper.getLong(cursor, "balance");
        tip_balance = SQLiteHelper.getLong(cursor, "tip_balance");
        currency = SQLiteHelper.getString(cursor, "currency");
        tax = SQLiteHelper.getLong(cursor, "tax");
        promo = SQLiteHelper.getLong(cursor, "promo");
        token_detail = SQLiteHelper.getString(cursor, "token_detail");
        dev_mac = SQLiteHelper.getString(cursor, "dev_mac");
        operator_name = SQLiteHelper.getString(cursor, "operator_name");
        nfc_id = SQLiteHelper.getString(cursor, "nfc_id");
        status = SQLiteHelper.getInt(cursor, "status");
        created_time = SQLiteHelper.getString(cursor, "created_time");
        // Any stored value other than 1, including 0, reads as false.
        is_synced = SQLiteHelper.getInt(cursor, "is_synced") == 1;
        user_id = SQLiteHelper.getInt(cursor, "user_id");
        lat = SQLiteHelper.getDouble(cursor, "lat");
        lng = SQLiteHelper.getDouble(cursor, "lng");
        note = SQLiteHelper.getString(cursor, "note");
    }
}
