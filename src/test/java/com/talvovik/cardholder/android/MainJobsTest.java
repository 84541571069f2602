/*
 * Drives the app under Robolectric the way a user would, one text command at a time through
 * Device, and asserts on the screen text each command returns. Backend state that a user would
 * create somewhere else (accounts, claimed tickets, shared balances, invites) is set up by direct
 * HTTP calls to the URL in the cardholder.api.url system property, through call and the helpers
 * built on it. Every test starts from home(), which joins the event by its code. A backend user
 * must exist before login() or signIn(), because those only type the phone and password. Some
 * checks read CachedData, DBManager or the notification manager directly once the UI steps are
 * done.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.login.CompleteProfileActivity;
import com.talvovik.cardholder.android.view.activity.login.LoginActivity;
import com.talvovik.cardholder.android.view.activity.notification.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.backend.BackendServer;
import stubs.device.Device;

/** J14 Main, J18-J24 and the screens from other versions, from the launcher as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Event uid used in every backend path and deep link; the app itself joins by the code FEST26
     * in home(), and the tests expect both to reach the same event.
     */
    private static final String FEST = "9b1f4c2e-5d3a-4e7b-8c61-0a2f3e4d5101";
    /**
     * The phones keep the +91 prefix for the backend; signIn drops the first three characters, so
     * ME is typed as 9876543210.
     */
    private static final String ME = "+919876543210";
    private static final String FRIEND = "+919876543211";

    /** A request to the backend as another phone or chip makes it. */
    private static JsonObject call(String path, String token, String json) throws Exception {
        // The base URL is read from the cardholder.api.url system property on every call, so that
        // property must be set before any test runs.
        Request.Builder request = new Request.Builder().url(System.getProperty("cardholder.api.url") + path);
        // The token and the body are both optional: without a token no Authorization header is
        // sent, as register and the chip sync do, and without a body the request stays a GET.
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (json != null) request.post(RequestBody.create(json, MediaType.get("application/json")));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body is parsed whatever the status code. An answer that is not a JSON object,
            // such as an array, becomes an empty object, so a caller that reads a field from it
            // gets null.
            JsonElement body = JsonParser.parseString(response.body().string());
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    /** A user registered on another phone, the event's custom fields filled: the session token. */
    private static String user(String phone, String firstName) throws Exception {
        String token = call("/api/v2.0/auth/register?type=FIREBASE&firebaseUserIDToken=phone:" + phone, null,
                "{\"phone\":\"" + phone + "\",\"password\":\"secret1\",\"first_name\":\"" + firstName
                        + "\",\"last_name\":\"Diaz\",\"email\":\"" + firstName.toLowerCase() + "@example.com\"}").get("token").getAsString();
        // Fills the event's custom field right away, so the app's fields check doesn't stop this
        // user after login.
        call("/api/v2.0/connections/" + FEST + "/custom-fields", token, "{\"tshirt_size\":\"M\"}");
        return token;
    }

    /** A free ticket the user claimed elsewhere (the web): its transfer uid. */
    private static String freeTicket(String token) throws Exception {
        // The claim's answer is ignored; the transfer uid is read from the active tickets list
        // instead.
        call("/api/v2.0/transfers/create-free-ticket-transfers", token, "{\"event_uid\":\"" + FEST + "\",\"access_code\":\"BACKSTAGE26\","
                + "\"receipt_email\":\"x@example.com\",\"reload_detail\":{\"access\":{\"c3d1e8a0-7b2f-4e19-a6c4-acc000000003\":1}}}");
        // A raw request is used here because the list comes back as a JSON array, which call()
        // would turn into an empty object.
        Request request = new Request.Builder().url(System.getProperty("cardholder.api.url")
                + "/api/v2.0/transfers/ticket/active/" + FEST).header("Authorization", "Bearer " + token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Takes the first active ticket, so the ticket just claimed must come first in the
            // list; an empty list makes get(0) throw.
            return JsonParser.parseString(response.body().string()).getAsJsonArray().get(0).getAsJsonObject()
                    .getAsJsonObject("transfer").get("uid").getAsString();
        }
    }

    /** Asserts that the screen shows each text; returns it. */
    private static String see(String screen, String... texts) {
        // The whole screen is the assertion message, so a failure prints what was actually shown.
        for (String text : texts) assertTrue(screen, screen.contains(text));
        return screen;
    }

    /** The app joined to FEST26 by its code: Home. */
    private static Device home() {
        // The join flow: type the code FEST26, continue, wait one second, continue again. Every
        // test builds on the screen this leaves.
        Device device = Device.start();
        device.run("type edt_event_code FEST26");
        device.run("tap btn_continue");
        device.run("wait 1");
        device.run("tap btn_continue");
        return device;
    }

    /** Logs in from the drawer's profile row. */
    private static String login(Device device, String phone) {
        // "up" opens the drawer; ll_profile leads to the phone login while nobody is logged in.
        device.run("up");
        device.run("tap ll_profile");
        return signIn(device, phone);
    }

    /** Logs in from LoginMobile: back on Main. */
    private static String signIn(Device device, String phone) {
        // substring(3) strips the country prefix, so "+919876543210" is typed as "9876543210".
        device.run("type edt_phone_number " + phone.substring(3));
        device.run("tap btn_continue");
        device.run("type edt_password secret1");
        device.run("tap btn_continue");
        return device.run("wait 2");
    }

    @Test
    public void drawerShowsWhoUsesTheWalletAndOpensEverySection() throws Exception {
        Device device = home();
        // Before login the drawer shows the anonymous name and a Log in row.
        see(device.run("up"), "txt_name: Incognito mode", "txt_profile: Log in");
        // Payment methods need an account, so while logged out this row opens the phone login
        // instead.
        see(device.run("tap ll_payment_methods"), "[activity] LoginMobileActivity");
        device.run("back");
        device.run("up");
        see(device.run("tap ll_profile"), "[activity] LoginMobileActivity");
        device.run("back");
        // rows and fragments are parallel arrays, where index i of one pairs with index i of the
        // other, so both must keep the same length and order.
        String[] rows = {"ll_access", "ll_token", "ll_reload_balance", "ll_transactions", "ll_refund", "ll_share_operation_qr", "ll_personal_id"};
        String[] fragments = {"AccessesFragment", "TokenFragment", "ReloadBalanceFragment", "TransactionsFragment", "RefundFragment",
                "ShareOperationQRFragment", "AccountFragment"};
        for (int i = 0; i < rows.length; i++) {
            device.run("up");
            // sections that need a login say so in a dialog over the section
            if (see(device.run("tap " + rows[i]), "[activity] MainActivity [fragment] " + fragments[i]).contains("[dialog]"))
                device.run("dialog Cancel");
        }
        device.run("up");
        see(device.run("tap ll_guide"), "[activity] GuidelineActivity");
        device.run("back");

        // The account is created before login because signIn only types the credentials.
        user(ME, "Ana");
        login(device, ME);
        // After login the drawer joins the first and last name (Ana + Diaz) and shows Profile
        // instead of Log in.
        see(device.run("up"), "txt_name: Ana Diaz", "txt_profile: Profile");
        see(device.run("tap ll_payment_methods"), "[fragment] PaymentMethodsFragment");
        device.run("up");
        see(device.run("tap ll_profile"), "[fragment] ProfileFragment");
    }

    @Test
    public void backClosesTheDrawerThenGoesHomeThenAsksBeforeLeaving() {
        Device device = home();
        device.run("up");
        // Back with the drawer open only closes it: Account is still shown, but the drawer row
        // ll_personal_id is gone.
        String closed = device.run("back");
        assertTrue(closed, closed.contains("[fragment] AccountFragment") && !closed.contains("ll_personal_id"));
        device.run("up");
        device.run("tap ll_refund");
        // From a section, back returns to Account; from Account it shows a dialog instead of
        // leaving.
        see(device.run("back"), "[fragment] AccountFragment");
        see(device.run("back"), "[dialog]");
    }

    @Test
    public void acceptsWhatAFriendShared() throws Exception {
        // The server handle is taken up front so the accept call can be made to fail once later.
        BackendServer server = Device.backend();
        Device device = home();
        String friend = user(FRIEND, "Ben");
        // A synced reload of 2000 gives the friend's chip a balance, and 500 of it is shared; the
        // app shows that 500 as $5.00.
        call("/api/v2.0/dchip/transaction/sync", null, "{\"transactions\":[{\"uid\":\"friend-reload-1\",\"event_id\":101,"
                + "\"dchip_id\":\"FRIENDCHIP01\",\"type\":1,\"balance\":2000,\"promo\":0,\"token_detail\":\"{}\",\"status\":1}]}");
        String link = call("/api/v2.0/transfers/share/friend-invite/email", friend, "{\"event_uid\":\"" + FEST + "\","
                + "\"dchip_id\":\"FRIENDCHIP01\",\"balance\":500,\"promo\":0,\"token_detail\":\"{}\",\"ticket_uids\":[]}").get("link").getAsString();
        user(ME, "Ana");
        login(device, ME);

        see(device.run("link " + link), "[dialog]", "txt_balance: $5.00");
        // Only the next accept request fails with 503; the confirm after it reaches the server
        // normally.
        server.failNext("/api/v2.0/transfers/friend-invite/accept", 503);
        see(device.run("tap btn_confirm"), "[toast] The service is unavailable");
        // Leaving for settings and coming back shows the same share again, so a failed accept
        // keeps the invite pending.
        device.run("menu action_settings");
        see(device.run("back"), "[dialog]", "txt_balance: $5.00");
        device.run("tap btn_confirm");
        see(device.run("wait 2"), "txt_balance: $5.00");
        // The default "?" would only come back if the key were missing, so this checks that after
        // acceptance the key is kept but cleared.
        assertEquals("", CachedData.getString("transfer_invited_qr", "?"));
        ArrayList<Transaction> unsynced = new ArrayList<>();
        // Nothing is left in the local sync queue after the share is accepted.
        DBManager.getInstance().getTransactionsToSync(unsynced);
        assertTrue(unsynced.isEmpty());

        // Opening the same link a second time is refused, and the stored share stays cleared.
        see(device.run("link " + link), "[toast] This share is no longer available.");
        assertEquals("", CachedData.getString("transfer_invited_qr", "?"));
    }

    @Test
    public void acceptsATicketSentToMe() throws Exception {
        Device device = home();
        String friend = user(FRIEND, "Ben");
        String ticket = freeTicket(friend);
        call("/api/v2.0/transfers/ticket/friend-invite/email", friend, "{\"transfer_uid\":\"" + ticket + "\",\"friend_email\":\"ana@example.com\"}");
        user(ME, "Ana");
        login(device, ME);

        see(device.run("link " + System.getProperty("cardholder.api.url") + "/link?ticket_invited_qr=" + ticket + "&event=" + FEST), "Backstage Guest");
        see(device.run("tap btn_confirm"), "edt_email");
        // An incomplete address is refused with a toast before the full one is accepted.
        device.run("type edt_email ana@");
        see(device.run("tap btn_confirm"), "[toast]");
        device.run("type edt_email ana@example.com");
        see(device.run("tap btn_confirm"), "The ticket transfer was accepted");
        device.run("tap btn_confirm");
        see(device.run("wait 3"), "txt_access: 1");
        assertEquals("", CachedData.getString("ticket_invited_qr", "?"));
        // The email typed to accept the ticket is kept as the receipt email.
        assertEquals("ana@example.com", CachedData.getString("receipt_email", ""));
    }

    @Test
    public void invitationCodeOfAUserOpensLogin() throws Exception {
        Device device = home();
        // The friend is registered without names or custom fields; only the invitation code from
        // the answer's user object is needed.
        String code = call("/api/v2.0/auth/register?type=FIREBASE&firebaseUserIDToken=phone:" + FRIEND, null,
                "{\"phone\":\"" + FRIEND + "\",\"password\":\"secret1\"}").getAsJsonObject("user").get("code").getAsString();
        String base = System.getProperty("cardholder.api.url") + "/link?event=" + FEST + "&usercode=";

        // An unknown code stays on Main and stores an empty invitation code.
        see(device.run("link " + base + "NOSUCH"), "[activity] MainActivity");
        assertEquals("", CachedData.getString("invited_user_code", "?"));

        // A real code opens the phone login and is cached for it.
        see(device.run("link " + base + code), "[activity] LoginMobileActivity");
        assertEquals(code, CachedData.getString("invited_user_code", ""));
    }

    @Test
    public void syncRunsTheWorkerAndRefreshesHome() throws Exception {
        Device device = home();
        see(device.run("menu action_sync"), "Please log in first");
        // The latest version is already cached once Home is shown; newerServerVersionAsksToUpdate
        // raises it from the server side.
        assertEquals("2.0.86", CachedData.getString("latest_version", ""));
        String token = user(ME, "Ana");
        see(device.run("tap btn_confirm"), "[activity] LoginMobileActivity");
        signIn(device, ME);
        // The ticket is claimed elsewhere after login, so Home shows 0 accesses until a sync.
        freeTicket(token);
        see(device.run("show"), "txt_access: 0");
        device.run("menu action_sync");
        String home = device.run("wait 3");
        assertTrue(home, home.contains("txt_access: 1") && !home.contains("[progress]"));
        List<PATransfer> stored = new ArrayList<>();
        // The synced ticket is stored locally as a transfer with status DEPOSIT.
        DBManager.getInstance().getPATransfers(stored);
        assertEquals("DEPOSIT", stored.get(0).status);
        // An event that syncs neither tickets nor reloads: the spinner closes all the same.
        CachedData.setBoolean("event_reload_allowed", false);
        CachedData.setBoolean("event_access_allowed", false);
        device.run("menu action_sync");
        assertFalse(device.run("wait 3").contains("[progress]"));
    }

    @Test
    public void newerServerVersionAsksToUpdate() {
        Device device = home();
        // At the version the server starts with, coming back from settings shows no dialog.
        device.run("menu action_settings");
        assertFalse(device.run("back").contains("[dialog]"));

        // Once the server reports a higher version and the event link is opened again, coming back
        // from settings shows the update prompt.
        Device.backend().setLatestVersion("2.1.0");
        device.run("link " + System.getProperty("cardholder.api.url") + "/link?event=" + FEST);
        device.run("menu action_settings");
        see(device.run("back"), "A new version is available");
        see(device.run("tap btn_confirm"), "[activity] MainActivity");
    }

    @Test
    public void notificationsListDetailAndReward() throws Exception {
        Device device = home();
        user(ME, "Ana");
        login(device, ME);
        // Goes 362 days back in milliseconds: 362 × 24 × 3600 × 1000 = 31,276,800,000, which
        // overflows an int, hence the long 362L. The list shows this date as "a year ago".
        String lastYear = TimeHelper.getISO8601Timestamp(new Date(System.currentTimeMillis() - 362L * 24 * 3600 * 1000));
        // A notification already marked read is added straight into the database, next to the
        // gift.
        DBManager.getInstance().addNotification(new Gson().fromJson("{\"id\":0,\"is_read\":true,\"title\":\"Last year\",\"created_at\":\""
                + lastYear + "\"}", com.talvovik.cardholder.android.model.Notification.class));
        see(device.run("menu action_notification"), "[activity] NotificationsActivity", "A gift for you", "a year ago");
        // The first item is the gift; its detail offers Redeem, and redeeming returns to Main,
        // where the promo shows $5.00.
        see(device.run("tap txt_title 0"), "[activity] NotificationDetailActivity", "btn_continue: Redeem");
        see(device.run("tap btn_continue"), "[activity] MainActivity");
        see(device.run("wait 3"), "txt_promo: $5.00");

        device.run("menu action_notification");
        // Once redeemed, the gift's button reads Close, as does the button of the read item at
        // index 1.
        see(device.run("tap txt_title 0"), "btn_continue: Close");
        device.run("tap btn_continue");
        see(device.run("tap txt_title 1"), "btn_continue: Close");
        device.run("tap btn_continue");
        see(device.run("show"), "[activity] NotificationsActivity");
        // With every item opened, the unread flag is false; the default true would only show if
        // the key were missing.
        assertFalse(CachedData.getBoolean("unread_notification", true));
    }

    @Test
    public void pushShowsTheBadgeAndItsNotificationOpensTheApp() {
        Device device = home();
        // A push with id 7 raises the home badge and sets the unread flag.
        device.run("push 7 Hello Body");
        device.find("vw_badge", 0);
        assertTrue(CachedData.getBoolean("unread_notification", false));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The tap intent of the last posted notification carries the id "7" and opens
        // SplashActivity.
        Intent opens = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        assertEquals("7", opens.getStringExtra("id"));
        assertTrue(opens.getComponent().getClassName(), opens.getComponent().getClassName().endsWith("SplashActivity"));
    }

    @Test
    public void predefinedTipIsKeptAfterAChange() {
        Device device = home();
        see(device.run("menu action_settings"), "tv_predefined_tip: 0%");
        device.run("tap btn_change");
        // 150% is refused with a toast; 15% is accepted and shown.
        device.run("type edt_percentage 150");
        see(device.run("tap btn_confirm"), "[toast]");
        device.run("type edt_percentage 15");
        see(device.run("tap btn_confirm"), "tv_predefined_tip: 15%");
        device.run("back");
        // Reopening settings still shows 15%, so the tip outlives the screen.
        see(device.run("menu action_settings"), "[activity] SettingsActivity", "tv_predefined_tip: 15%");
    }

    @Test
    public void screensFromOtherVersionsOpenWhenStarted() {
        // These activities are started directly with an Intent rather than reached through the
        // app's navigation.
        Intent login = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        see(Device.start(login).screen(), "[activity] LoginActivity", "edt_password");
        // CompleteProfileActivity is given the phone number and verification method as extras.
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), CompleteProfileActivity.class)
                .putExtra("phoneNumber", ME).putExtra("verificationMethod", "FIREBASE");
        see(Device.start(profile).screen(), "[activity] CompleteProfileActivity", "btn_continue");
        Intent notifications = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class);
        see(Device.start(notifications).screen(), "[activity] NotificationActivity");
    }
}
