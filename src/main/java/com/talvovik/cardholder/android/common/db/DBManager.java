/*
 * Keeps one shared handle to the app's SQLite database and wraps the reads and writes of its
 * transaction, transfer, event, notification, parent-data and check-in tables. Most queries scope
 * themselves to the event_id and user_id held in CachedData. When no event or user is cached they
 * return early with an empty list, null, zero or an empty string. Writes run inside a database
 * transaction that is committed only if no exception is thrown, and exceptions are caught and
 * printed or ignored rather than rethrown. init must run before getInstance returns a usable
 * object, and the ...ToSync readers hand out unsynced rows at most ten at a time.
 */
package com.talvovik.cardholder.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.RatingUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.ParentData;
import com.talvovik.cardholder.android.model.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private, so instances come only from init, which builds a new manager and
 * replaces any previous one each time it is called.
 */
public class DBManager {

    public static final String TAG = "DBManager";

    private static DBManager instance;

    /**
     * Opened once in the constructor and reused by every method; every method assumes it is still
     * open.
     */
    private SQLiteDatabase db;
    private SQLiteHelper helper;

    private DBManager(Context context) {
        helper = new SQLiteHelper(context);
        // The writable handle is obtained once here, so every later read and write shares this
        // same connection.
        db = helper.getWritableDatabase();
    }

    public static void init(Context context) {
        instance = new DBManager(context);
    }

    // Returns null until init has been called.
    public synchronized static DBManager getInstance() {
        return instance;
    }

    /**
     * Returns true whenever no exception is thrown, even if insert reports -1, because the row id
     * is not checked. Calling setTransactionSuccessful before the finally's endTransaction is what
     * commits; an exception skips it, so the transaction rolls back.
     */
    private boolean insertData(String table_name, ContentValues values) {
        try {
            db.beginTransaction();
            db.insert(table_name, null, values);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return false;
    }

    /**
     * Deletes the row whose id column equals data_id, bound as a string argument. True means no
     * exception was thrown, not that a row existed, so deleting a missing id still returns true.
     */
    private boolean deleteData(String table_name, long data_id) {
        try {
            db.beginTransaction();
            db.delete(table_name, "id=?", new String[]{String.valueOf(data_id)});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return false;
    }

    /**
     * Same contract as deleteData, but writes values into the row with the given id; a missing id
     * updates nothing and still returns true.
     */
    private boolean updateData(String table_name, ContentValues values, long data_id) {
        try {
            db.beginTransaction();
            db.update(table_name, values, "id=?", new String[]{String.valueOf(data_id)});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return false;
    }

    /**
     * A null where clause deletes every row but keeps the table's schema, unlike dropTable.
     */
    public boolean clearTable(String tableName) {
        try {
            db.beginTransaction();
            db.delete(tableName, null, null);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return false;
    }

    public boolean dropTable(String tableName) {
        try {
            db.beginTransaction();
            // The name is concatenated into the SQL, so it must be a plain table identifier. IF
            // EXISTS makes dropping a table that is not there succeed and return true.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return false;
    }

    /**
     * Closes the shared handle, but the singleton still points at this manager. Calls made
     * afterwards use a closed database until init runs again.
     */
    public void close() {
        db.close();
    }

    /**
     * Inserts a new transaction row and then starts the sync service. A row with event_id 0 or
     * less is rejected before anything is written. user_id is overwritten from CachedData and
     * becomes 0 when no user is cached; addUserIdToTransactions later claims such rows. The result
     * is true only when insert returns a row id of 0 or more.
     */
    public boolean addTransaction(Transaction data) {
        if (data.event_id <= 0)
            return false;

        data.user_id = CachedData.getInt("user_id", 0);

        boolean is_success = false;
        ContentValues values = data.prepareContentValue();

        try {
            db.beginTransaction();
            long id = db.insert("TransactionTable", null, values);
            if (id > -1)
                is_success = true;
            db.setTransactionSuccessful();

            // Runs after the commit is marked, even when insert returned -1. If it throws, the
            // catch still lets endTransaction commit the row, and is_success keeps whatever the
            // insert set.
            RatingUtil.updateTransactionCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Starts the sync service whether or not the insert succeeded, including after a caught
        // exception.
        App.startService("SYNC_TRANSACTIONS");

        return is_success;
    }

    /**
     * Rewrites the row matching data.uid with all of data's values, after refreshing user_id from
     * the cache. Rows are located by uid, not id, so uid must be set. True means no exception was
     * thrown, even if no row matched. Unlike addTransaction, it does not start the sync service.
     */
    public boolean updateTransaction(Transaction data) {
        boolean is_success = false;

        data.user_id = CachedData.getInt("user_id", 0);

        try {
            db.beginTransaction();
            ContentValues values = data.prepareContentValue();
            db.update("TransactionTable", values, "uid=?", new String[]{data.uid});
            db.setTransactionSuccessful();

            is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    /**
     * Marks one row synced by uid. The boolean is stored as 1, which is exactly what the
     * is_synced!=1 filter in getTransactionsToSync tests, so the row drops out of later sync
     * batches.
     */
    public void setTransactionAsSynced(String uid) {
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("is_synced", true);
            db.update("TransactionTable", values, "uid=?", new String[]{uid});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends to list and keeps whatever it already held. Only rows matching the cached event,
     * this device's id from DeviceUtil and the cached user are read. Without a cached event the
     * list is left untouched.
     */
    public void getTransactions(ArrayList<Transaction> list) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return;

        int user_id = CachedData.getInt("user_id", 0);

        String dchip_id = DeviceUtil.getEventDChipId();
        Cursor cursor = null;

        try {
            cursor = db.query("TransactionTable", Transaction.COLUMN, "event_id=? AND nfc_id=? AND user_id=?",
                    new String[]{String.valueOf(event_id), dchip_id, String.valueOf(user_id)}, null, null, null);

            while (cursor.moveToNext()) {
                list.add(new Transaction(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up by uid within the cached event only and returns the first match. It returns null
     * when no event is cached, nothing matches or the query throws.
     */
    public Transaction getTransaction(String uid) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return null;

        Cursor cursor = null;
        Transaction transaction = null;

        try {
            cursor = db.query("TransactionTable", Transaction.COLUMN, "event_id=? AND uid=?",
                    new String[]{String.valueOf(event_id), uid}, null, null, null);

            if (cursor.moveToNext()) {
                transaction = new Transaction(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return transaction;
    }

    /**
     * Matches on trans_id rather than uid. There is no guard on event_id here, so with no cached
     * event the query runs with event_id 0.
     */
    public Transaction getTransactionByTransId(String trans_id) {
        int event_id = CachedData.getInt("event_id", 0);

        Cursor cursor = null;
        Transaction transaction = null;

        try {
            cursor = db.query("TransactionTable", Transaction.COLUMN, "event_id=? AND trans_id=?",
                    new String[]{String.valueOf(event_id), trans_id}, null, null, null);

            if (cursor.moveToNext()) {
                transaction = new Transaction(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return transaction;
    }

    /**
     * Clears is_synced on every row of the given event, not only the cached one, so
     * getTransactionsToSync hands those rows out again. The return in the catch skips starting the
     * sync service after a failure, while the finally still ends the transaction.
     */
    public void syncTransactionsAgain(int event_id) {
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("is_synced", false);
            db.update("TransactionTable", values, "event_id=?", new String[]{String.valueOf(event_id)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            db.endTransaction();
        }

        App.startService("SYNC_TRANSACTIONS");
    }

    /**
     * Gives user_id to every row still holding 0, which is what addTransaction stores when no user
     * was cached. Rows of all events are affected. Returns false only when an exception is thrown.
     */
    public boolean addUserIdToTransactions(int user_id) {
        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("user_id", user_id);
            db.update("TransactionTable", values, "user_id=0", null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Sums tip_balance over type 2 rows of the cached event and user created since the start of
     * today. Returns 0 when either id is missing. The integer ids are concatenated into the SQL as
     * text.
     */
    public long getTodayTotalTipBalance() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return 0;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return 0;

        long total_tips = 0;

        // created_time is compared as text against this ISO 8601 string. The filter therefore
        // follows time order only when stored times use the same format and zone that
        // getISO8601Time produces.
        String stamp = TimeHelper.getISO8601Time(TimeHelper.getTodayStartTimeStamp());

        Cursor cursor = null;

        try {
            String query = "SELECT SUM(tip_balance) FROM TransactionTable"
                    + " WHERE event_id=" + event_id
                    + " AND user_id=" + user_id
                    + " AND type=2"
                    + " AND created_time >= '" + stamp + "'";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                total_tips = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return total_tips;
    }

    /**
     * Uses the same filter as getTodayTotalTipBalance, but each row adds its balance minus its
     * tip. A row with balance 1200 and tip_balance 200 adds 1000, so this result plus the tip
     * total gives the day's full type 2 balance.
     */
    public long getTodayTotalSaleBalance() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return 0;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return 0;

        long total_sale = 0;

        String stamp = TimeHelper.getISO8601Time(TimeHelper.getTodayStartTimeStamp());

        Cursor cursor = null;

        try {
            String query = "SELECT SUM(balance - tip_balance) FROM TransactionTable"
                    + " WHERE event_id=" + event_id
                    + " AND user_id=" + user_id
                    + " AND type=2"
                    + " AND created_time >= '" + stamp + "'";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                total_sale = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return total_sale;
    }

    /**
     * Adds three conditional sums over all of the cached event's rows for the cached user, with no
     * date limit. The CASE branches test different types, so each row's balance is counted at most
     * once.
     */
    public long getTotalReloadBalance() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return 0;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return 0;

        long total_reload = 0;

        Cursor cursor = null;

        try {
            String query = "SELECT " +

                    "SUM(CASE WHEN type = 1 THEN balance ELSE 0 END) AS balance_sum, " +

                    "SUM(CASE WHEN type = 5 AND status = 10 THEN balance ELSE 0 END) AS transfer_added_sum, " +

                    "SUM(CASE WHEN type = 6 AND status = 10 THEN balance ELSE 0 END) AS deposit_added_sum " +

                    "FROM TransactionTable " +
                    "WHERE event_id = " + event_id + " AND user_id = " + user_id;

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // Example: a type 1 row of 500 and a type 6 row with status 10 of 300 give 500 + 0
                // + 300 = 800. A type 5 row with any other status adds 0.
                total_reload += cursor.getLong(0);
                total_reload += cursor.getLong(1);
                total_reload += cursor.getLong(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return total_reload;
    }

    /**
     * Works like getTotalReloadBalance but over six conditions. Here type 5 and 6 rows count only
     * when status is 9. Each CASE tests a distinct type, so a row's balance lands in at most one
     * column.
     */
    public long getTotalSaleBalance() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return 0;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return 0;

        long total_sale = 0;

        Cursor cursor = null;

        try {
            String query = "SELECT " +

                    "SUM(CASE WHEN type = 2 THEN balance ELSE 0 END) AS sale_sum, " +
                    "SUM(CASE WHEN type = 3 THEN balance ELSE 0 END) AS tip_sum, " +

                    "SUM(CASE WHEN type = 5 AND status = 9 THEN balance ELSE 0 END) AS transfer_removed_sum, " +
                    "SUM(CASE WHEN type = 6 AND status = 9 THEN balance ELSE 0 END) AS deposit_removed_sum, " +

                    "SUM(CASE WHEN type = 9 THEN balance ELSE 0 END) AS donation_sum, " +

                    "SUM(CASE WHEN type = 4 THEN balance ELSE 0 END) AS refund_sum " +
                    "FROM TransactionTable " +
                    "WHERE event_id = " + event_id + " AND user_id = " + user_id;

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // The bound of 6 must match the number of SUM columns above; a column added
                // without raising it is left out of the total. Example: type 2 rows of 1000 and
                // 250 plus a type 4 row of 100 give 1350.
                for (int i = 0; i < 6; i++) {
                    total_sale += cursor.getLong(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return total_sale;
    }

    /**
     * Appends up to ten unsynced transactions from every event and user. Rows with a null uid are
     * excluded, since setTransactionAsSynced could not address them. In SQL, a NULL is_synced
     * makes is_synced!=1 unknown, so those rows are skipped too.
     */
    public void getTransactionsToSync(ArrayList<Transaction> list) {
        Cursor cursor = null;

        try {
            String clause = "uid IS NOT NULL AND is_synced!=1";
            // The last argument is the LIMIT. Reaching further rows needs another call after the
            // first batch has been marked synced.
            cursor = db.query("TransactionTable", Transaction.COLUMN, clause, null, null, null, null, "10");

            while (cursor.moveToNext()) {
                list.add(new Transaction(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts one transfer row; returns true only when insert returns a row id of 0 or more.
     */
    public boolean addPATransfer(PATransfer data) {
        boolean is_success = false;

        try {
            db.beginTransaction();
            ContentValues values = data.prepareContentValue();
            long id = db.insert("PATransfer", null, values);
            db.setTransactionSuccessful();

            if (id >= 0)
                is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    /**
     * Overwrites the row with data.uid. Returns true whenever no exception was thrown, whether or
     * not a row matched.
     */
    public boolean updatePATransfer(PATransfer data) {
        boolean is_success = false;

        try {
            db.beginTransaction();
            ContentValues values = data.prepareContentValue();
            db.update("PATransfer", values, "uid=?", new String[]{data.uid});
            db.setTransactionSuccessful();
            is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    public boolean deleteTransfer(PATransfer data) {
        // Deletes by the numeric id field rather than uid, so data.id must hold the stored row id.
        return deleteData("PATransfer", data.id);
    }

    /**
     * Appends every transfer of the cached event and user, of any type or status.
     */
    public void getPATransfers(List<PATransfer> list) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return;

        Cursor cursor = null;

        try {
            cursor = db.query("PATransfer", PATransfer.COLUMN, "event_id=? AND user_id=?",
                    new String[]{String.valueOf(event_id), String.valueOf(user_id)}, null, null, null);

            while (cursor.moveToNext()) {
                list.add(new PATransfer(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Groups the cached event and user's transfers into lists keyed by online_details and appends
     * to any lists already in map. Rows with empty online_details are skipped. Example: rows keyed
     * A, A, B give A with two transfers and B with one.
     */
    public void getPATransferMap(Map<String, List<PATransfer>> map) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return;

        Cursor cursor = null;

        try {
            cursor = db.query("PATransfer", PATransfer.COLUMN, "event_id=? AND user_id=?",
                    new String[]{String.valueOf(event_id), String.valueOf(user_id)}, null, null, null);

            List<PATransfer> transfers;
            PATransfer transfer;
            while (cursor.moveToNext()) {
                transfer = new PATransfer(cursor);
                if (StringHelper.isEmpty(transfer.online_details))
                    continue;

                transfers = map.get(transfer.online_details);
                if (transfers == null)
                    transfers = new ArrayList<>();

                transfers.add(transfer);
                // The put is needed for a list created just above; for an existing list it stores
                // the same reference again.
                map.put(transfer.online_details, transfers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds one AccessType per distinct online_details from the cached user's type 4 transfers in
     * DEPOSIT status. Each row raises both count and selectedCount and adds its uid, so three rows
     * with one key give count 3, selectedCount 3 and three uids. name comes from the first row
     * seen for that key. The list order follows HashMap iteration and is unspecified.
     */
    public List<AccessType> getDepositTickets() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return new ArrayList<>();

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return new ArrayList<>();

        Map<String, AccessType> accessMap = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = db.query("PATransfer", PATransfer.COLUMN, "event_id=? AND user_id=? AND type=? AND status=?",
                    new String[]{String.valueOf(event_id), String.valueOf(user_id), String.valueOf(4), "DEPOSIT"}, null, null, null);

            AccessType access;
            PATransfer transfer;
            while (cursor.moveToNext()) {
                transfer = new PATransfer(cursor);
                if (StringHelper.isEmpty(transfer.online_details))
                    continue;

                access = accessMap.get(transfer.online_details);
                if (access == null) {
                    access = new AccessType();
                    access.uid = transfer.online_details;
                    access.name = transfer.ticket_name;
                    access.transferUids = new ArrayList<>();
                }

                access.count++;
                access.selectedCount++;
                access.transferUids.add(transfer.uid);
                accessMap.put(transfer.online_details, access);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return new ArrayList<>(accessMap.values());
    }

    /**
     * Not scoped to event or user; returns the first row with this uid, or null.
     */
    public PATransfer getPATransferByUid(String uid) {
        Cursor cursor = null;
        PATransfer transfer = null;

        try {
            cursor = db.query("PATransfer", PATransfer.COLUMN, "uid=?", new String[]{uid}, null, null, null);

            while (cursor.moveToNext()) {
                transfer = new PATransfer(cursor);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return transfer;
    }

    /**
     * uids is inserted verbatim after IN, so the caller must pass a complete parenthesized SQL
     * list of quoted values such as ('a1','b2'). A malformed list makes the query throw and leaves
     * transfers as it was. Only type 4 rows are returned.
     */
    public void getPATransfersByUids(String uids, ArrayList<PATransfer> transfers) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return;

        Cursor cursor = null;

        try {
            String query = "SELECT * FROM PATransfer"
                    + " WHERE event_id=" + event_id
                    + " AND user_id=" + user_id
                    + " AND type=4"
                    + " AND uid in " + uids;

            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                transfers.add(new PATransfer(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the distinct ticket_color values of the cached user's USED type 4 transfers as a
     * comma-separated string, such as "3,5" for colors 3 and 5.
     */
    public String getAccessColors() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return "";

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        Cursor cursor = null;

        try {
            String query = "SELECT DISTINCT(ticket_color) FROM PATransfer"
                    + " WHERE event_id=" + event_id
                    + " AND user_id=" + user_id
                    + " AND type=4"
                    + " AND status='USED'";

            cursor = db.rawQuery(query, null);
            List<String> list = new ArrayList<>();

            while (cursor.moveToNext())
                list.add(String.valueOf(cursor.getInt(0)));

            // An empty list joins to an empty string, the same value the early returns give.
            builder.append(String.join(",", list));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return builder.toString();
    }

    /**
     * Returns the first USED type 4 transfer of the cached event and user whose ticket_color is in
     * colors, or null. The color test runs in Java over every such row rather than in SQL. A null
     * colors array throws in the loop below; the catch turns that into null after the cursor is
     * closed.
     */
    public PATransfer getAccessTransferByColors(int[]colors) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return null;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return null;

        Cursor cursor = null;
        PATransfer transfer = null;

        try {
            String query = "SELECT * FROM PATransfer"
                    + " WHERE event_id=?"
                    + " AND user_id=?"
                    + " AND type=?"
                    + " AND status=?";

            cursor = db.rawQuery(query,
                    new String[]{
                        String.valueOf(event_id),
                        String.valueOf(user_id),
                        String.valueOf(4),
                        "USED"
                    });

            // Create a set for faster "contains" lookup
            Set<Integer> colorSet = new HashSet<>();
            for (int color : colors) {
                colorSet.add(color);
            }

            // Return the first used transfer whose color is in the set
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws if the result has no ticket_color column, and the
                // catch then yields null.
                int ticketColor = cursor.getInt(cursor.getColumnIndexOrThrow("ticket_color"));

                if (colorSet.contains(ticketColor)) {
                    transfer = new PATransfer(cursor);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return transfer;
    }

    /**
     * Appends every transfer of the cached event and user whose ticket_color is one of colors and
     * whose status is DEPOSIT. A null or empty array returns before querying and leaves transfers
     * untouched.
     */
    public void getDepositTicketTransfersByColors(ArrayList<PATransfer> transfers, int[]colors) {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return;

        if (colors == null || colors.length == 0)
            return;

        Cursor cursor = null;

        try {
            // Builds one ? per color joined by commas, for example ?,? for two colors, so the
            // colors are bound as arguments rather than concatenated.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < colors.length; i++) {
                placeholders.append("?");
                if (i < colors.length - 1) {
                    placeholders.append(",");
                }
            }

            // Build selectionArgs array
            String[] selectionArgs = new String[3 + colors.length];
            // Slots 0 and 1 hold the ids, slots 2 through colors.length+1 hold the colors, and the
            // last slot holds the status, matching the order of ? in the selection. For colors {7,
            // 9} the array is [event, user, "7", "9", "DEPOSIT"], length 5.
            selectionArgs[0] = String.valueOf(event_id);
            selectionArgs[1] = String.valueOf(user_id);

            for (int i = 0; i < colors.length; i++)
                selectionArgs[i+2] = String.valueOf(colors[i]);

            // After placing all colors, add DEPOSIT status at the end
            selectionArgs[selectionArgs.length - 1] = "DEPOSIT";

            String selection = "event_id=? AND "
                    + "user_id=? AND "
                    + "ticket_color IN (" + placeholders.toString() + ") AND "
                    + "status=?";

            cursor = db.query("PATransfer", PATransfer.COLUMN, selection, selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                transfers.add(new PATransfer(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts the cached user's type 4 transfers in DEPOSIT status. getDepositTickets groups the
     * same rows but skips those with empty online_details, so its counts can add up to less than
     * this.
     */
    public int getActiveAccessTransferCount() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return 0;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return 0;

        int count = 0;
        Cursor cursor = null;

        try {
            String query = "SELECT count(*) FROM PATransfer"
                    + " WHERE event_id=" + event_id
                    + " AND user_id=" + user_id
                    + " AND type=4"
                    + " AND status='DEPOSIT'";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Counts USED type 4 transfers, the same rows that getAccessColors and
     * getAccessTransferByColors read.
     */
    public int getUsedAccessTransferCount() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return 0;

        int user_id = CachedData.getInt("user_id", 0);
        if (user_id == 0)
            return 0;

        int count = 0;
        Cursor cursor = null;

        try {
            String query = "SELECT count(*) FROM PATransfer"
                    + " WHERE event_id=" + event_id
                    + " AND user_id=" + user_id
                    + " AND type=4"
                    + " AND status='USED'";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Appends up to ten USED type 4 transfers not yet marked synced, across all events and users;
     * DEPOSIT rows are never returned here.
     */
    public void getTransfersToSync(List<PATransfer> list) {
        Cursor cursor = null;

        try {
            String clause = "type=? AND status=? AND is_synced!=1";
            cursor = db.query("PATransfer", PATransfer.COLUMN, clause,
                    new String[]{String.valueOf(4), "USED"}, null, null, null, "10");

            while (cursor.moveToNext()) {
                list.add(new PATransfer(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts an event; returns true only for a row id of 0 or more.
     */
    public boolean addEvent(Event data) {
        boolean is_success = false;

        try {
            db.beginTransaction();
            long id = db.insert("Event", null, data.prepareContentValue());
            db.setTransactionSuccessful();

            if (id >= 0)
                is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    /**
     * Matches by data.id. Returns true whenever no exception was thrown, even if no event has that
     * id.
     */
    public boolean updateEvent(Event data) {
        boolean is_success = false;

        try {
            db.beginTransaction();
            db.update("Event", data.prepareContentValue(), "id=?", new String[]{String.valueOf(data.id)});
            db.setTransactionSuccessful();
            is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    /**
     * Appends every stored event, highest id first, with no event or user scoping.
     */
    public void getEvents(List<Event> list) {
        Cursor cursor = null;

        try {
            cursor = db.query("Event", Event.COLUMN, null, null, null, null, "id DESC");

            while (cursor.moveToNext()) {
                list.add(new Event(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the first event with this id, or null when none exists or the query throws.
     */
    public Event getEventById(int event_id) {
        Cursor cursor = null;
        Event event = null;

        try {
            cursor = db.query("Event", Event.COLUMN, "id=?", new String[]{String.valueOf(event_id)}, null, null, null);

            while (cursor.moveToNext()) {
                event = new Event(cursor);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return event;
    }


    /**
     * Discards insertData's result, so callers cannot tell whether the row was stored.
     */
    public void addNotification(Notification data) {
        insertData("NotificationTable", data.prepareContentValue());
    }

    /**
     * Matches by id. Exceptions are swallowed without printing, so false is the only sign of a
     * failure.
     */
    public boolean updateNotification(Notification data) {
        boolean isSuccessful = false;

        try {
            db.beginTransaction();
            db.update("NotificationTable", data.prepareContentValue(), "id=?", new String[]{data.id + ""});
            db.setTransactionSuccessful();
            isSuccessful = true;
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }

        return isSuccessful;
    }

    /**
     * Appends every notification, highest id first. A failed query leaves list as it was and
     * prints nothing.
     */
    public void getAllNotifications(List<Notification> list) {
        Cursor cursor = null;

        try {
            cursor = db.query("NotificationTable", Notification.COLUMN, null, null, null, null, "id DESC", null);

            while (cursor.moveToNext()) {
                list.add(new Notification(cursor));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads only the columns in Notification.COLUMN_ID and extracts id through
     * SQLiteHelper.getInt. With no ORDER BY, the order is whatever SQLite returns.
     */
    public List<Integer> getNotificationIDList() {
        List<Integer> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.query("NotificationTable", Notification.COLUMN_ID, null, null, null, null, null);

            while (cursor.moveToNext()) {
                list.add(SQLiteHelper.getInt(cursor, "id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Counts rows with is_read 0 across all notifications; any failure silently yields 0.
     */
    public int getUnreadNotificationCount() {
        int count = 0;
        Cursor cursor = null;

        try {
            String query = "SELECT count(*) FROM NotificationTable"
                    + " WHERE is_read=0";

            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Returns true when insert returns any row id other than -1.
     */
    public boolean addParentData(ParentData data) {
        boolean is_success = false;
        ContentValues values = data.prepareContentValue();

        try {
            db.beginTransaction();
            is_success = db.insert("ParentData", null, values) != -1;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    /**
     * Returns the first ParentData stored for the cached event, this device's id and the cached
     * user. Unlike most readers here it does not require a user; with none cached it looks for
     * user_id 0.
     */
    public ParentData getParentData() {
        int event_id = CachedData.getInt("event_id", 0);
        if (event_id < 1)
            return null;

        int user_id = CachedData.getInt("user_id", 0);
        String dchip_id = DeviceUtil.getEventDChipId();

        Cursor cursor = null;
        ParentData parent = null;

        try {
            cursor = db.query("ParentData", ParentData.COLUMN, "event_id=? AND dchip_id=? AND user_id=?",
                    new String[]{String.valueOf(event_id), dchip_id, String.valueOf(user_id)}, null, null, null);

            while (cursor.moveToNext()) {
                parent = new ParentData(cursor);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return parent;
    }

    /**
     * Inserts a check-in; returns true only for a row id of 0 or more.
     */
    public boolean addCheckIn(CheckIn data) {
        boolean is_success = false;

        try {
            db.beginTransaction();
            ContentValues values = data.prepareContentValue();
            long id = db.insert("CheckIn", null, values);
            db.setTransactionSuccessful();

            if (id >= 0)
                is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    /**
     * Overwrites the row with data.uid; returns true whenever no exception was thrown, even with
     * no match.
     */
    public boolean updateCheckIn(CheckIn data) {
        boolean is_success = false;

        try {
            db.beginTransaction();
            ContentValues values = data.prepareContentValue();
            db.update("CheckIn", values, "uid=?", new String[]{data.uid});
            db.setTransactionSuccessful();
            is_success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return is_success;
    }

    public boolean deleteCheckIn(CheckIn data) {
        // Deletes by the numeric id through deleteData, so data.id must be the stored row id.
        return deleteData("CheckIn", data.id);
    }

    /**
     * Appends up to ten check-ins whose is_synced is not 1, from every event and user. Rows with a
     * NULL is_synced are left out by the SQL comparison.
     */
    public void getCheckInsToSync(List<CheckIn> list) {
        Cursor cursor = null;

        try {
            cursor = db.query("CheckIn", CheckIn.COLUMN, "is_synced!=1", null, null, null, null, "10");

            while (cursor.moveToNext()) {
                list.add(new CheckIn(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
