/*
 * Maps a transfer record between the PATransfer SQLite table and Java fields, and defines its type
 * codes and status strings. createTable builds the schema, prepareContentValue writes every field
 * except id, and readFromCursor reads each column back by name. Because id is left out on write,
 * AUTOINCREMENT assigns it on insert, and the new row's id reaches this object only through a
 * later read.
 */
package com.talvovik.cardholder.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.common.db.SQLiteHelper;

import java.io.Serializable;

public class PATransfer implements Serializable {
    public static final String TABLE_NAME = "PATransfer";

    /**
     * Codes stored in the INTEGER type column.
     */
    public static final int TYPE_BALANCE = 0;
    public static final int TYPE_EXPRESS = 1;
    public static final int TYPE_TABLE = 2;
    public static final int TYPE_APP = 3;
    public static final int TYPE_ACCESS = 4;

    /**
     * Status values are stored as these exact strings in the status column, so comparisons must
     * match case and spelling.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_UNPAID = "UNPAID";
    public static final String STATUS_USED = "USED";
    public static final String STATUS_CANCELED = "CANCELED";
    public static final String STATUS_MERGED = "MERGED";
    public static final String STATUS_DEPOSIT = "DEPOSIT";
    public static final String STATUS_EXPIRED = "EXPIRED";

    /**
     * Projection with the single entry "*", which selects every column.
     */
    public static final String COLUMN[] = {
            "*",
    };


    public int id;
    public String uid;
    public int type;
    public int event_id;
    public int user_id;
    /**
     * Balances are long fields so they match the BIGINT columns and the getLong reads below.
     */
    public long balance;
    public long promo_balance;
    public String online_details;
    public String status;
    public String transaction_ids;
    public String referral_code;
    public String ticket_name;
    public String details;
    public String create_time;
    public String confirm_time;
    public String update_time;
    public String deposit_time;
    public int ticket_color;
    public String dev_mac;
    public String dev_name;
    public String check_in_uid;
    /**
     * Stored as INTEGER 0 or 1 and read back as true only for 1.
     */
    public boolean is_synced;


    /**
     * The only constructor; the cursor must already sit on a row.
     */
    public PATransfer(Cursor cursor) {
        super();
        readFromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {

        String sql = "";

        try {
            // The trailing numbers mark each column's zero-based position. readFromCursor reads by
            // name, so reordering columns does not affect it.
            sql += "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL,";  //0
            // uid is UNIQUE, so inserting a second transfer with the same uid breaks the
            // constraint.
            sql += "uid VARCHAR(128) UNIQUE,";  //1
            sql += "type INTEGER DEFAULT 0,";   //2
            sql += "event_id INTEGER DEFAULT 0,";  //3
            sql += "user_id INTEGER DEFAULT 0,";  //4
            // BIGINT columns are read with getLong into long fields, so balances keep their full
            // range. The int fields are read with getInt.
            sql += "balance BIGINT DEFAULT 0,";  //5
            sql += "promo_balance BIGINT DEFAULT 0,";  //6
            // SQLite does not enforce VARCHAR lengths, so unbounded and sized columns both hold
            // text of any length.
            sql += "online_details VARCHAR,";  //7
            sql += "status VARCHAR(50),";  //8
            sql += "transaction_ids VARCHAR(255),";  //9
            sql += "referral_code VARCHAR(50),";   //10
            sql += "ticket_name VARCHAR(255),"; //11
            sql += "details VARCHAR,"; //12
            sql += "create_time VARCHAR(50),"; //13
            sql += "confirm_time VARCHAR(50),"; //14
            sql += "deposit_time VARCHAR(50),"; //15
            sql += "update_time VARCHAR(50),"; //16
            sql += "ticket_color INTEGER DEFAULT 0,"; //17
            sql += "dev_mac VARCHAR(50),"; //18
            sql += "dev_name VARCHAR(255),"; //19
            sql += "check_in_uid VARCHAR(128),"; //20
            // The last definition has no trailing comma, which the closing parenthesis requires.
            sql += "is_synced INTEGER DEFAULT 0";

            // IF NOT EXISTS makes a repeat call a no-op. A failure is printed and swallowed.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(" + sql + ")", TABLE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * id is left out, so an insert gets a fresh AUTOINCREMENT id and an update with these values
     * keeps the row's existing id.
     */
    public ContentValues prepareContentValue() {
        ContentValues values = new ContentValues();

        values.put("uid", this.uid);
        values.put("type", this.type);
        values.put("event_id", this.event_id);
        values.put("user_id", this.user_id);
        values.put("balance", this.balance);
        values.put("promo_balance", this.promo_balance);
        values.put("online_details", this.online_details);
        values.put("status", this.status);
        values.put("transaction_ids", this.transaction_ids);
        values.put("referral_code", this.referral_code);
        values.put("ticket_name", this.ticket_name);
        values.put("details", this.details);
        values.put("create_time", this.create_time);
        values.put("confirm_time", this.confirm_time);
        values.put("update_time", this.update_time);
        values.put("deposit_time", this.deposit_time);
        values.put("ticket_color", this.ticket_color);
        values.put("dev_mac", this.dev_mac);
        values.put("dev_name", this.dev_name);
        values.put("check_in_uid", this.check_in_uid);
        // The boolean is stored as 1 or 0, matching the == 1 check on read.
        values.put("is_synced", this.is_synced);

        return values;
    }

    public void readFromCursor(Cursor cursor) {
        this.id = SQLiteHelper.getInt(cursor, "id");
        this.uid = SQLiteHelper.getString(cursor, "uid");
        this.type = SQLiteHelper.getInt(cursor, "type");
        this.event_id = SQLiteHelper.getInt(cursor, "event_id");
        this.user_id = SQLiteHelper.getInt(cursor, "user_id");
        // getLong keeps the full 64-bit range of the BIGINT balance.
        this.balance = SQLiteHelper.getLong(cursor, "balance");
        this.promo_balance = SQLiteHelper.getLong(cursor, "promo_balance");
        this.online_details = SQLiteHelper.getString(cursor, "online_details");
        this.status = SQLiteHelper.getString(cursor, "status");
        this.transaction_ids = SQLiteHelper.getString(cursor, "transaction_ids");
        this.referral_code = SQLiteHelper.getString(cursor, "referral_code");
        this.ticket_name = SQLiteHelper.getString(cursor, "ticket_name");
        this.details = SQLiteHelper.getString(cursor, "details");
        this.create_time = SQLiteHelper.getString(cursor, "create_time");
        this.confirm_time = SQLiteHelper.getString(cursor, "confirm_time");
        this.update_time = SQLiteHelper.getString(cursor, "update_time");
        this.deposit_time = SQLiteHelper.getString(cursor, "deposit_time");
        this.ticket_color = SQLiteHelper.getInt(cursor, "ticket_color");

        this.dev_mac = SQLiteHelper.getString(cursor, "dev_mac");
        this.dev_name = SQLiteHelper.getString(cursor, "dev_name");
        this.check_in_uid = SQLiteHelper.getString(cursor, "check_in_uid");
        // Any stored value other than 1 reads as false.
        this.is_synced = SQLiteHelper.getInt(cursor, "is_synced") == 1;
    }

}
