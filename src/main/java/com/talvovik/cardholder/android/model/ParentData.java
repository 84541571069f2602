/*
 * Builds and persists a record tied to a scanned KidsCode. The KidsCode constructor combines the
 * code's area, operator and device with the cached event id, user id, username and phone, plus the
 * device's DChip id and the current ISO 8601 time, and marks the record unsynced. createTable,
 * prepareContentValue and readFromCursor map it to and from the ParentData table. id is never set
 * on construction or written, so AUTOINCREMENT assigns it on insert.
 */
package com.talvovik.cardholder.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.SQLiteHelper;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.TimeHelper;

public class ParentData {
    public static final String TABLE_NAME = "ParentData";

    public int id;
    public int event_id;
    public int user_id;
    public String dchip_id;
    public String name;
    public String phone;
    public String area_name;
    public String operator_name;
    public String operator_device;
    public String created_time;
    public boolean is_synced;

    /**
     * Projection with the single entry "*", which selects every column.
     */
    public static final String COLUMN[] = {
            "*",
    };

    /**
     * Reads cached values at the moment of construction. If event_id or user_id is not cached it
     * becomes 0, and a missing phone becomes an empty string.
     */
    public ParentData(KidsCode kidsCode) {
        this.event_id = CachedData.getInt("event_id", 0);
        this.user_id = CachedData.getInt("user_id", 0);
        this.dchip_id = DeviceUtil.getEventDChipId();
        this.name = CachedData.getUsername();
        // Reads the cached string stored under the key "phone number", space included.
        this.phone = CachedData.getString("phone number", "");
        this.area_name = kidsCode.area_name;
        this.operator_name = kidsCode.operator_name;
        this.operator_device = kidsCode.dev_mac;
        // The creation time is set once here and never updated.
        this.created_time = TimeHelper.getCurrentISO8601Time();
        // Every new record starts unsynced.
        this.is_synced = false;
    }

    /**
     * The cursor must already sit on a row.
     */
    public ParentData(Cursor cursor){
        readFromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {

        String sql = "";

        try {
            // AUTOINCREMENT supplies the id, because prepareContentValue never writes one.
            sql += "id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT NOT NULL,";  //0
            sql += "event_id INTEGER DEFAULT 0,";  //1
            sql += "user_id INTEGER DEFAULT 0,";   //2
            sql += "dchip_id VARCHAR(128),";  //3
            sql += "name VARCHAR(128),";  //4
            sql += "phone VARCHAR(128),";  //5
            sql += "area_name VARCHAR(128),";  //6
            sql += "operator_name VARCHAR(128),";  //7
            sql += "operator_device VARCHAR(128),";  //8
            sql += "created_time VARCHAR(50),";  //9
            sql += "is_synced INTEGER DEFAULT 0";

            // IF NOT EXISTS makes a repeat call a no-op. A failure is printed and swallowed.
            db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s(" + sql + ")", TABLE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * id is left out, so inserts get a fresh id and updates keep the existing one.
     */
    public ContentValues prepareContentValue() {
        ContentValues values = new ContentValues();

        values.put("event_id", this.event_id);
        values.put("user_id", this.user_id);
        values.put("dchip_id", this.dchip_id);
        values.put("name", this.name);
        values.put("phone", this.phone);
        values.put("area_name", this.area_name);
        values.put("operator_name", this.operator_name);
        values.put("operator_device", this.operator_device);
        values.put("created_time", this.created_time);
        // The boolean is stored as 1 or 0 in the INTEGER column.
        values.put("is_synced", this.is_synced);

        return values;
    }

    public void readFromCursor(Cursor cursor) {
        this.id = SQLiteHelper.getInt(cursor, "id");
        this.event_id = SQLiteHelper.getInt(cursor, "event_id");
        this.user_id = SQLiteHelper.getInt(cursor, "user_id");
        this.dchip_id = SQLiteHelper.getString(cursor, "dchip_id");
        this.name = SQLiteHelper.getString(cursor, "name");
        this.phone = SQLiteHelper.getString(cursor, "phone");
        this.area_name = SQLiteHelper.getString(cursor, "area_name");
        this.operator_name = SQLiteHelper.getString(cursor, "operator_name");
        this.operator_device = SQLiteHelper.getString(cursor, "operator_device");
        this.created_time = SQLiteHelper.getString(cursor, "created_time");
        // Only the value 1 reads as true.
        this.is_synced = SQLiteHelper.getInt(cursor, "is_synced") == 1;
    }
}
