/*
 * Checks the pure rules the screen tests rely on, calling helpers and DBManager directly with no
 * device or backend. Each test writes what it needs into CachedData first: the currency mark, the
 * refund window bounds, or the current event id used by the database. The database test stores one
 * object of each model and reads it back by key or by a listing query.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.EventHelper;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: amounts, version compare, the refund window, and each model's DB round trip. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void amountsAndVersions() {
        CachedData.setString("currency_mark", "$");
        // Amounts are in cents: 123450 becomes 1,234.50 with a thousands separator, and 5 becomes
        // 0.05 with a leading zero, both after the cached mark.
        assertEquals("$1,234.50", StringHelper.getCurrencySmall(123450).toString());
        assertEquals("$0.05", StringHelper.getCurrencySmall(5).toString());
        // Segments compare as numbers, so 86 is below 100 even though the text "86" sorts after
        // "100".
        assertTrue(StringHelper.versionCompare("2.0.86", "2.0.100") < 0);
        // 1 beats 0 in the second segment, which decides before the shorter length of "2.1"
        // counts.
        assertTrue(StringHelper.versionCompare("2.1", "2.0.99") > 0);
        assertEquals(0, StringHelper.versionCompare("2.0.86", "2.0.86"));
    }

    @Test
    public void refundWindowMarksNotActivatedAndEnded() {
        long day = 24L * 3600 * 1000;
        String past = TimeHelper.getISO8601Time(System.currentTimeMillis() - day);
        String future = TimeHelper.getISO8601Time(System.currentTimeMillis() + day);
        // Each pair is the window's start and end: both in the future, start past and end future,
        // or both past.
        String[][] windows = {{future, future}, {past, future}, {past, past}};
        // Not activated only before the start, ended only after the end, and neither inside the
        // window.
        boolean[][] expected = {{true, false}, {false, false}, {false, true}};
        for (int i = 0; i < windows.length; i++) {
            CachedData.setString(CachedData.kInitialRR, windows[i][0]);
            CachedData.setString(CachedData.kFinalRR, windows[i][1]);
            EventHelper.checkRefundValid();
            assertEquals("window " + i, expected[i][0], CachedData.getBoolean(CachedData.kNotActivated, false));
            assertEquals("window " + i, expected[i][1], CachedData.getBoolean(CachedData.kIsEnded, false));
        }
    }

    @Test
    public void eachModelComesBackFromTheDatabase() {
        DBManager db = DBManager.getInstance();
        Gson gson = new Gson();
        // Set first because the stored event id is cached here, and the queries below may depend
        // on it.
        CachedData.setInt("event_id", 101);

        Transaction transaction = new Transaction();
        transaction.uid = "t-1";
        transaction.event_id = 101;
        transaction.balance = 1500;
        transaction.nfc_id = "CHIP";
        assertTrue(db.addTransaction(transaction));
        assertEquals(1500, db.getTransaction("t-1").balance);

        Event event = gson.fromJson("{\"id\":101,\"uid\":\"e-1\",\"name\":\"Fest\",\"currency\":\"USD\"}", Event.class);
        assertTrue(db.addEvent(event));
        assertEquals("Fest", db.getEventById(101).name);

        Notification notification = gson.fromJson("{\"id\":7,\"title\":\"Hi\",\"is_read\":false}", Notification.class);
        db.addNotification(notification);
        // The notification was stored with is_read false, so it alone makes the unread count 1.
        assertEquals(1, db.getUnreadNotificationCount());
        List<Notification> notifications = new ArrayList<>();
        db.getAllNotifications(notifications);
        assertEquals("Hi", notifications.get(0).title);

        CheckIn checkIn = new CheckIn("CheckIn", "CHIP", 2, "GATE", TimeHelper.getCurrentISO8601Time());
        assertTrue(db.addCheckIn(checkIn));
        List<CheckIn> checkIns = new ArrayList<>();
        db.getCheckInsToSync(checkIns);
        // The color passed as the third constructor argument, 2, comes back as the color field.
        assertEquals(2, checkIns.get(0).color);

        PATransfer transfer = gson.fromJson("{\"uid\":\"p-1\",\"type\":4,\"event_id\":101,\"status\":\"DEPOSIT\",\"ticket_color\":3}", PATransfer.class);
        assertTrue(db.addPATransfer(transfer));
        assertEquals(3, db.getPATransferByUid("p-1").ticket_color);
        // A transfer parsed from JSON without is_synced is stored as not synced.
        assertFalse(db.getPATransferByUid("p-1").is_synced);
    }
}
