/*
 * Maps a notification between the NotificationTable SQLite table and Java fields. createTable
 * defines the schema, prepareContentValue writes every field, including id, and readFromCursor
 * reads each column back by name through SQLiteHelper. The booleans is_read and is_redeemed are
 * stored as INTEGER 0 or 1 and turned back into booleans on read.
 */
package com.talvovik.cardholder.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.common.db.SQLiteHelper;

import java.io.Serializable;

public class Notification implements Serializable {
    public static final String TABLE_NAME = "NotificationTable";

    public static final String COLUMN[] = {
            "*",
    };

    /**
     * Projection that selects only the id column.
     */
    public static final String COLUMN_ID[] = {
            "id", };

    public int id;
    public int event_id;
    public String picture;
    public String title;
    public String summary_text;
    public String text;
    public boolean is_read;
    public boolean is_redeemed;
    public int token_number;
    public int token_amount;
    public int promo_amount;
    public String created_at;
    public String event_uid;
    public String logo_url;


    /**
     * The only constructor; the cursor must already sit on a row.
     */
    public Notification(Cursor cursor) {
        super();
        readFromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {

        String sql = "";

        try {
            // AUTOINCREMENT assigns ids only when no id value is supplied.
            sql += "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL,";
            sql += "event_id INTEGER DEFAULT 0,";
            sql += "picture VARCHAR(100),";
            sql += "title VARCHAR(100),";
            sql += "summary_text VARCHAR(100),";
            sql += "text VARCHAR(200),";
            // Boolean fields use INTEGER columns with default 0, meaning false.
            sql += "is_read INTEGER DEFAULT 0,";
            sql += "is_redeemed INTEGER DEFAULT 0,";
            sql += "token_number INTEGER DEFAULT 0,";
            sql += "token_amount INTEGER DEFAULT 0,";
            sql += "promo_amount INTEGER DEFAULT 0,";
            sql += "created_at VARCHAR(20),";
            sql += "event_uid VARCHAR(128),";
            sql += "logo_url VARCHAR(512)";

            // IF NOT EXISTS makes a repeat call a no-op. A failure is printed and swallowed.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(" + sql + ")", TABLE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ContentValues prepareContentValue() {
        ContentValues values = new ContentValues();

        // id is included, so the row is stored under this object's id rather than one chosen by
        // AUTOINCREMENT.
        values.put("id", this.id);
        values.put("event_id", this.event_id);
        values.put("picture", this.picture);
        values.put("title", this.title);
        values.put("summary_text", this.summary_text);
        values.put("text", this.text);
        // ContentValues stores a Boolean as 1 or 0 in SQLite, which readFromCursor turns back into
        // a boolean.
        values.put("is_read", this.is_read);
        values.put("is_redeemed", this.is_redeemed);
        values.put("token_number", this.token_number);
        values.put("token_amount", this.token_amount);
        values.put("promo_amount", this.promo_amount);
        values.put("created_at", this.created_at);
        values.put("event_uid", this.event_uid);
        values.put("logo_url", this.logo_url);

        return values;
    }

    public void readFromCursor(Cursor cursor) {
        this.id = SQLiteHelper.getInt(cursor, "id");
        this.event_id = SQLiteHelper.getInt(cursor, "event_id");
        this.picture = SQLiteHelper.getString(cursor, "picture");
        this.title = SQLiteHelper.getString(cursor, "title");
        this.summary_text = SQLiteHelper.getString(cursor, "summary_text");
        this.text = SQLiteHelper.getString(cursor, "text");
        // Only the value 1 reads as true; any other stored number, such as 2, reads as false.
        this.is_read = SQLiteHelper.getInt(cursor, "is_read") == 1;
        this.is_redeemed = SQLiteHelper.getInt(cursor, "is_redeemed") == 1;
        this.token_number = SQLiteHelper.getInt(cursor, "token_number");
        this.token_amount = SQLiteHelper.getInt(cursor, "token_amount");
        this.promo_amount = SQLiteHelper.getInt(cursor, "promo_amount");
        this.created_at = SQLiteHelper.getString(cursor, "created_at");
        this.event_uid = SQLiteHelper.getString(cursor, "event_uid");
        this.logo_url = SQLiteHelper.getString(cursor, "logo_url");
    }
}
