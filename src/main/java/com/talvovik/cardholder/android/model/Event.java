/*
 * Maps an event between a local SQLite table and plain Java fields. createTable builds the schema
 * by joining column definitions into one CREATE statement. prepareContentValue writes thirteen
 * fields into ContentValues for the database. readFromCursor reads the same thirteen columns back
 * by name through SQLiteHelper. The other fields, such as config, marketplace_config, dates,
 * country, timezone, colors and is_selected, have no column, so an Event built from a cursor
 * leaves them at null, 0 or false.
 */
package com.talvovik.cardholder.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.common.db.SQLiteHelper;

public class Event {
    public static final String TABLE_NAME = "Event";

    /**
     * Values for the type field, stored unchanged in the INTEGER type column.
     */
    public static final int EVENT_TYPE_CASHLESS = 0;
    public static final int EVENT_TYPE_GUESTLIST = 1;
    public static final int EVENT_TYPE_MARKETPLACE = 2;
    public static final int EVENT_TYPE_OTHER = 3;

    /**
     * Projection with the single entry "*", which selects every column of the table.
     */
    public static final String COLUMN[] = {
            "*",
    };


    /**
     * Stored in a plain INTEGER column with default 0, not a primary key; the table enforces
     * uniqueness on uid instead.
     */
    public int id;
    public String uid;
    public String name;
    public String currency;
    public String currency_mark;
    public String place;
    public String photo_dual;
    public String logo_url;
    public String date_start;
    public String date_end;
    public EventConfig config;
    public int type;
    public MarketplaceConfig marketplace_config;
    public int status;
    public String dchip_banner;
    public String dchip_banners;
    public String pa_option;
    public String welcome_msg_en;
    public String welcome_msg_es;

    /**
     * None of the fields from here down has a column in the table.
     */
    public boolean is_selected;
    public String event_date;
    public Country country;
    public String timezone;
    public String personalized_text_color;
    public String personalized_bg_color;


    /**
     * The only constructor; the cursor must already sit on a row.
     */
    public Event(Cursor cursor) {
        super();
        readFromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {

        String sql = "";

        try {
            sql += "id INTEGER DEFAULT 0,";
            sql += "uid VARCHAR(128) UNIQUE,";
            sql += "name VARCHAR(128),";
            sql += "currency VARCHAR(32),";
            sql += "currency_mark VARCHAR(32),";
            sql += "type INTEGER DEFAULT 0,";
            sql += "status INTEGER DEFAULT 0,";
            sql += "photo_dual VARCHAR(512),";
            sql += "logo_url VARCHAR(512),";
            sql += "pa_option VARCHAR(512),";
            sql += "dchip_banner VARCHAR(512),";
            sql += "welcome_msg_en TEXT,";
            // The last definition has no trailing comma, since a comma before the closing
            // parenthesis is an SQL syntax error.
            sql += "welcome_msg_es TEXT";

            // IF NOT EXISTS makes a repeat call a no-op, so columns added here later never reach a
            // table that already exists. Exceptions are only printed, so a failed CREATE goes
            // unnoticed by the caller.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(" + sql + ")", TABLE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ContentValues prepareContentValue() {
        ContentValues values = new ContentValues();

        // id is written explicitly because the column has no AUTOINCREMENT. A second row with the
        // same uid breaks the UNIQUE constraint.
        values.put("id", this.id);
        values.put("uid", this.uid);
        values.put("name", this.name);
        values.put("currency", this.currency);
        values.put("currency_mark", this.currency_mark);
        values.put("type", this.type);
        values.put("status", this.status);
        values.put("photo_dual", this.photo_dual);
        values.put("logo_url", this.logo_url);
        values.put("pa_option", this.pa_option);
        values.put("dchip_banner", this.dchip_banner);
        values.put("welcome_msg_en", this.welcome_msg_en);
        values.put("welcome_msg_es", this.welcome_msg_es);

        return values;
    }

    /**
     * Overwrites only the thirteen mapped fields; on an existing object, the other fields keep
     * their previous values.
     */
    public void readFromCursor(Cursor cursor) {
        this.id = SQLiteHelper.getInt(cursor, "id");
        this.uid = SQLiteHelper.getString(cursor, "uid");
        this.name = SQLiteHelper.getString(cursor, "name");
        this.currency = SQLiteHelper.getString(cursor, "currency");
        this.currency_mark = SQLiteHelper.getString(cursor, "currency_mark");
        this.type = SQLiteHelper.getInt(cursor, "type");
        this.status = SQLiteHelper.getInt(cursor, "status");

        this.photo_dual = SQLiteHelper.getString(cursor, "photo_dual");
        this.logo_url = SQLiteHelper.getString(cursor, "logo_url");
        this.pa_option = SQLiteHelper.getString(cursor, "pa_option");
        this.dchip_banner = SQLiteHelper.getString(cursor, "dchip_banner");
        this.welcome_msg_en = SQLiteHelper.getString(cursor, "welcome_msg_en");
        this.welcome_msg_es = SQLiteHelper.getString(cursor, "welcome_msg_es");
    }
}
