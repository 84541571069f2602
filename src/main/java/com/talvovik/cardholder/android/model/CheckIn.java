/*
 * Maps one check-in record to the SQLite "CheckIn" table and back. A new record is built in memory
 * through the five-argument constructor and turned into ContentValues for insertion. Rows read
 * back through a Cursor are rebuilt by the Cursor constructor. createTable must have run on the
 * database before rows are written or read.
 */
package com.talvovik.cardholder.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.SQLiteHelper;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;

import java.io.Serializable;

public class CheckIn implements Serializable {

    public static final String TABLE_NAME = "CheckIn";

    /**
     * A single "*", so a query using this projection returns every column that readFromCursor
     * reads.
     */
    public static final String[] COLUMN = new String[]{
            "*"
    };

    public int id;
    public int event_id;
    public String uid;
    public String type;
    public String dchip_id;
    public int color;

    public String dev_mac;
    public String create_time;
    public boolean is_synced;

    /**
     * The event id comes from the cache and is 0 when none is stored. Each call gets a fresh uid
     * from DeviceUtil. New records always start unsynced. id stays 0 until the row is read back.
     */
    public CheckIn(String type, String dChipId, int color, String devMac, String createTime) {
        this.event_id = CachedData.getInt("event_id", 0);
        this.uid = DeviceUtil.getUUID();
        this.type = type;
        this.dchip_id = dChipId;
        this.color = color;
        this.dev_mac = devMac;
        this.create_time = createTime;
        this.is_synced = false;
    }

    public CheckIn(Cursor cursor) {
        this.readFromCursor(cursor);
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. Any SQL error is only printed and swallowed, so
     * callers get no signal that the table is missing. The uid column is UNIQUE, so a second row
     * with the same uid is rejected.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            String sql = String.format("CREATE TABLE IF NOT EXISTS %s(" +
                            "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "event_id INTEGER DEFAULT 0," +
                            "uid VARCHAR(128) UNIQUE," +
                            "type VARCHAR(50)," +
                            "dchip_id VARCHAR(50)," +
                            "color INTEGER DEFAULT 0," +
                            "dev_mac VARCHAR(50)," +
                            "create_time VARCHAR(50)," +
                            "is_synced INTEGER DEFAULT 0)",
                    TABLE_NAME);
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id is left out so the AUTOINCREMENT column assigns it on insert. The boolean is_synced is
     * stored by SQLite as 1 or 0, which readFromCursor relies on.
     */
    public ContentValues prepareContentValue() {
        ContentValues cv = new ContentValues();
        cv.put("event_id", event_id);
        cv.put("uid", uid);
        cv.put("type", type);
        cv.put("dchip_id", dchip_id);
        cv.put("color", color);
        cv.put("dev_mac", dev_mac);
        cv.put("create_time", create_time);
        cv.put("is_synced", is_synced);
        return cv;
    }

    public void readFromCursor(Cursor cursor) {
        this.id = SQLiteHelper.getInt(cursor, "id");
        this.event_id = SQLiteHelper.getInt(cursor, "event_id");
        this.uid = SQLiteHelper.getString(cursor, "uid");
        this.type = SQLiteHelper.getString(cursor, "type");
        this.dchip_id = SQLiteHelper.getString(cursor, "dchip_id");
        this.color = SQLiteHelper.getInt(cursor, "color");
        this.dev_mac = SQLiteHelper.getString(cursor, "dev_mac");
        this.create_time = SQLiteHelper.getString(cursor, "create_time");
        // Only the exact value 1 reads as synced; 0 or any other stored value reads as false.
        this.is_synced = SQLiteHelper.getInt(cursor, "is_synced") == 1 ? true : false;
    }
}
