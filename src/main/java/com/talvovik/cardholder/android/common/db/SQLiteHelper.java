/*
 * Creates and opens the app's single SQLite database, and gives null-tolerant column readers to
 * the code that reads its cursors. On first open, onCreate runs each model's createTable.
 * onUpgrade runs the same statements again. The static getters find a column by name, so queries
 * can select columns in any order.
 */
package com.talvovik.cardholder.android.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.ParentData;
import com.talvovik.cardholder.android.model.Transaction;

/**
 * Opens the app database. The tables are the models' own createTable statements. The static
 * getters read a column by name; a NULL value or an absent column reads as 0 (or null).
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cardholder.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs. onUpgrade only
     * adds tables that are missing; it does not change the columns of tables that already exist.
     */
    private static final int DB_VERSION = 1;

    public SQLiteHelper(Context context) {
        // The null cursor factory makes the database return the platform's default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Transaction.createTable(db);
        PATransfer.createTable(db);
        Event.createTable(db);
        Notification.createTable(db);
        ParentData.createTable(db);
        CheckIn.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every createTable is IF NOT EXISTS: this only adds tables that are missing.
        onCreate(db);
    }

    public static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a column the query did not select. The isNull check makes
        // a stored NULL read as 0 instead of whatever the cursor would convert it to.
        if (index < 0 || cursor.isNull(index)) return 0;
        return cursor.getInt(index);
    }

    public static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) return 0;
        return cursor.getLong(index);
    }

    public static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) return 0;
        return cursor.getDouble(index);
    }

    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Unlike the numeric getters, a missing column or a NULL value gives null here, so callers
        // must allow for null.
        if (index < 0 || cursor.isNull(index)) return null;
        return cursor.getString(index);
    }
}
