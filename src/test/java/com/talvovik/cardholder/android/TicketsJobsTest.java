/*
 * Tests the ticket flows of the app by driving Device commands against the backend at the
 * cardholder.api.url address. Helper calls go straight to that backend over HTTP, acting as the
 * user's other phone or the web. A test begins with start(), which takes the backend handle before
 * the app starts. Most tests then register a user with user() and reach the tickets screen with
 * tickets(). Screens are checked through see() and myRows(), and stored() reads the PATransfer
 * rows kept by DBManager. Payment outcomes are queued with PaymentSheet.answerNextWith or
 * PayPalClient.answerNextWith before the pay tap; without one, the payment is canceled.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.braintreepayments.api.PayPalClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.adapter.AccessTransferAdapter;
import com.talvovik.cardholder.android.view.adapter.BuyAccessAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.backend.BackendServer;
import stubs.device.Device;

/** J27-J32, the tickets: from the launcher as a user does it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketsJobsTest {
    /**
     * FEST is the event id in the custom-fields path; ME is the registered phone, which tickets()
     * types without its first three characters.
     */
    private static final String FEST = "9b1f4c2e-5d3a-4e7b-8c61-0a2f3e4d5101";
    private static final String ME = "+919876543210";
    /**
     * The access id of Closing Party; the first purchase test checks it against online_details of
     * the first stored ticket.
     */
    private static final String CLOSING_PARTY = "c3d1e8a0-7b2f-4e19-a6c4-acc000000004";
    /**
     * Device commands that set $qr to a gate code; EXIT_GATE's operator name and GATE-A-02
     * reappear on the redeem screen and in the stored ticket.
     */
    private static final String VIP_GATE = "qr 101|CheckIn|GATE-VIP-01|VIP Gate|VIP Scanner|2";
    private static final String EXIT_GATE = "qr 101|CheckOut|GATE-A-02|Gate A Exit|Exit Scanner|1,2,3";
    private BackendServer server;

    /** A request to the backend as the user's other phone or the web makes it. */
    private static JsonElement call(String method, String path, String token, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(System.getProperty("cardholder.api.url") + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        // A body sends the given method with JSON; without one, non-GET methods such as DELETE are
        // sent bodiless, and GET stays the builder's default.
        if (json != null) request.method(method, RequestBody.create(json, MediaType.get("application/json")));
        else if (!method.equals("GET")) request.method(method, null);
        // try-with-resources closes the response after its body is read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String body = response.body().string();
            // An empty reply becomes an empty JsonObject so callers may ignore it; any other body
            // must parse as JSON or the call throws.
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
        }
    }

    /** A user registered on another phone: the session token; with fields, the event's custom fields filled too. */
    private static String user(boolean fields) throws Exception {
        // Registers ME and returns the session token; getAsJsonObject or get("token") throws if
        // the reply carries no token.
        String token = call("POST", "/api/v2.0/auth/register?type=FIREBASE&firebaseUserIDToken=phone:" + ME, null,
                "{\"phone\":\"" + ME + "\",\"password\":\"secret1\",\"first_name\":\"Ana\",\"last_name\":\"Lee\","
                        + "\"email\":\"ana@example.com\"}").getAsJsonObject().get("token").getAsString();
        // Without these fields, opening the tickets lands on CustomFieldsActivity, as the
        // plus-after-fields test shows.
        if (fields) call("POST", "/api/v2.0/connections/" + FEST + "/custom-fields", token, "{\"tshirt_size\":\"M\"}");
        return token;
    }

    /** The backend (as the test sees it) and the phone with the app freshly installed. */
    private Device start() {
        // The backend handle is taken before the app starts, so tests can steer failures and read
        // mail from the first request on.
        server = Device.backend();
        return Device.start();
    }

    /** Joins FEST26, opens the tickets and logs in from the prompt: back on the tickets screen. */
    private static Device tickets(Device device) {
        device.run("type edt_event_code FEST26");
        device.run("tap btn_continue");
        device.run("wait 1");
        device.run("tap btn_continue");
        // Tickets need a login; confirming the prompt leads to phone and password entry.
        device.run("tap layout_tickets");
        device.run("tap btn_confirm");
        device.run("type edt_phone_number " + ME.substring(3));
        device.run("tap btn_continue");
        device.run("type edt_password secret1");
        device.run("tap btn_continue");
        // Gives the login and the ticket load time to finish before the caller reads the screen.
        device.run("wait 2");
        return device;
    }

    /**
     * Each missing text fails with the whole screen as the message; the screen is returned so
     * checks can chain.
     */
    private static String see(String screen, String... texts) {
        for (String text : texts) assertTrue(screen, screen.contains(text));
        return screen;
    }

    /** The names of the rows of My tickets (the rows with a status), top to bottom. */
    private static List<String> myRows(String screen) {
        // A row's name comes from the latest txt_access_name line, and each txt_status line adds
        // that name with the status. So "txt_access_name: VIP" then "txt_status: Unused" gives
        // "VIP Unused". Buy rows, which have no status line, are skipped. A status before any name
        // yields "null" as the name. The offsets 17 and 12 are the lengths of the two prefixes.
        List<String> names = new ArrayList<>();
        String name = null;
        for (String line : screen.split("\n")) {
            line = line.trim();
            if (line.startsWith("txt_access_name: ")) name = line.substring(17);
            if (line.startsWith("txt_status: ")) names.add(name + " " + line.substring(12));
        }
        return names;
    }

    /** The tab the tickets screen shows: 0 Buy, 1 My tickets. */
    private static int tab(Device device) {
        // Works only while the tickets screen with vw_pager is the current activity.
        return ((ViewPager) device.activity().findViewById(R.id.vw_pager)).getCurrentItem();
    }

    private static List<PATransfer> stored() {
        List<PATransfer> list = new ArrayList<>();
        DBManager.getInstance().getPATransfers(list);
        return list;
    }

    @Test
    public void ticketsAreChosenWithinTheLimitsAndShowInMyTicketsOnlyOncePaid() throws Exception {
        Device device = start();
        user(true);
        // After the login prompt the tickets screen opens on My tickets, tab 1.
        assertEquals(1, tab(tickets(device)));
        // With nothing chosen the total is $0.00 and Buy is disabled.
        see(device.run("tap tv_buy_accesses"), "General Admission", "VIP", "Closing Party", "Buy $0.00 (disabled)");
        see(device.run("tap txt_read_more 2"), "BottomSheetDialog", "Mon, Jun 21", "The after-party on the last night.");
        device.run("tap btn_close");
        see(device.run("tap img_plus 2"), "Buy $15.00");
        device.run("tap ll_have_access_code");
        device.run("type edt_access_code NOPE");
        see(device.run("tap btn_apply"), "[toast] The access code is not valid.", "Buy $15.00");
        device.run("type edt_access_code BACKSTAGE26");
        // A valid code adds Backstage Guest and drops the earlier choice, back to $0.00; btn_clear
        // then removes the code's ticket.
        see(device.run("tap btn_apply"), "Backstage Guest", "Buy $0.00 (disabled)");
        assertFalse(device.run("tap btn_clear").contains("Backstage Guest"));

        // Four Closing Party at $15.00 make $60.00, and a fifth tap is refused with the total
        // unchanged.
        for (int i = 0; i < 4; i++) device.run("tap img_plus 2");
        see(device.run("tap img_plus 2"), "[toast] You can have at most 4 Closing Party", "Buy $60.00");
        device.run("tap img_minus 2");
        device.run("tap img_minus 2");
        // Two minus taps leave 2 tickets, the $30.00 PaymentActivity shows.
        see(device.run("tap btn_buy"), "[dialog] AlertDialog");
        see(device.run("tap btn_confirm"), "Choose payment type", "btn_pay_google", "btn_pay_card", "btn_pay_paypal");
        see(device.run("tap btn_pay_card"), "[activity] PaymentActivity", "txt_pay_amount: $30.00");
        // No PaymentSheet answer is queued, so the payment is canceled and nothing is stored.
        see(device.run("tap btn_pay"), "[activity] PaymentActivity", "[toast] Payment canceled");
        see(device.run("back"), "[activity] MainActivity", "Buy $30.00");
        assertEquals(0, stored().size());

        device.run("tap btn_buy");
        device.run("tap btn_confirm");
        device.run("tap btn_pay_card");
        // Queued before the tap so the next payment sheet completes.
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        see(device.run("tap btn_pay"), "[activity] MainActivity", "[toast] Tickets loaded", "Buy $0.00 (disabled)");
        String mine = device.run("wait 3");
        assertEquals(1, tab(device));
        assertEquals(mine, Arrays.asList("Closing Party Unused", "Closing Party Unused"), myRows(mine));
        assertEquals(2, stored().size());
        // The stored tickets keep the access id in online_details.
        assertEquals(CLOSING_PARTY, stored().get(0).online_details);

        // a reused row shows no picture, nor the one it was still loading, for a ticket without one
        PATransfer plain = stored().get(1);
        // Removing "image" from the stored details makes a ticket without a picture.
        JsonObject details = JsonParser.parseString(plain.details).getAsJsonObject();
        details.remove("image");
        plain.details = details.toString();
        FrameLayout parent = new FrameLayout(device.activity());
        BaseAdapter adapter = new AccessTransferAdapter(device.activity(), null, new ArrayList<>(Arrays.asList(stored().get(0), plain)));
        // Row 0's view is passed as the convertView of row 1, so row 1 reuses a view that may
        // still be loading row 0's image. The same is done for the buy list below.
        ImageView mineImage = adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(R.id.img_access);
        adapter = new BuyAccessAdapter(device.activity(), null, new ArrayList<>(Arrays.asList(
                new Gson().fromJson(stored().get(0).details, AccessType.class), new Gson().fromJson(plain.details, AccessType.class))));
        ImageView onSaleImage = adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(R.id.img_access);
        // Lets any pending image load finish, so a late picture would show in the asserted views.
        device.run("wait 2");
        assertNull(mineImage.getDrawable());
        assertNull(onSaleImage.getDrawable());

        // tickets stored without a status show as unused and can be used
        for (PATransfer transfer : stored()) {
            // Clearing the status and saving it puts rows in the table that carry no status.
            transfer.status = null;
            DBManager.getInstance().updatePATransfer(transfer);
        }
        // Leaving for notifications and coming back makes My tickets read the table again.
        device.run("tap action_notification");
        device.run("back");
        mine = device.run("wait 1");
        assertEquals(mine, Arrays.asList("Closing Party Unused", "Closing Party Unused"), myRows(mine));
        see(device.run("tap txt_status 0"), "Do you want to use this access now?");
    }

    @Test
    public void addOnsAreBoughtWithTheirTicketsWithinTheOrderLimitAndMyTicketsListTheEarliestFirst() throws Exception {
        Device device = start();
        user(true);
        tickets(device).run("tap tv_buy_accesses");
        // Four, two and four of the three rows make the 10 items that the order limit allows.
        for (int i = 0; i < 4; i++) device.run("tap img_plus 0");
        for (int i = 0; i < 2; i++) device.run("tap img_plus 1");
        for (int i = 0; i < 4; i++) device.run("tap img_plus 2");
        see(device.run("tap btn_buy"), "[activity] AddonAccessActivity", "Parking", "Locker", "Buy $320.00");
        see(device.run("tap img_plus 0"), "[toast] You can buy at most 10 items per order.", "Buy $320.00");
        device.run("back");
        // Dropping three Closing Party at $15.00 takes the total from $320.00 to $275.00 and
        // leaves room for add-ons.
        for (int i = 0; i < 3; i++) device.run("tap img_minus 2");
        device.run("tap btn_buy");
        device.run("tap img_plus 0");
        device.run("tap img_plus 0");
        // Two Parking bring $275.00 to $295.00, so $10.00 each; a third is refused by the per-type
        // limit of 2.
        see(device.run("tap img_plus 0"), "[toast] You can have at most 2 Parking", "Buy $295.00");
        device.run("tap btn_buy");
        see(device.run("tap btn_pay_paypal"), "[activity] PayPalPayActivity", "txt_pay_amount: $295.00");
        // No PayPal answer is queued, so this payment is canceled too and nothing is stored.
        see(device.run("tap btn_pay"), "[activity] PayPalPayActivity", "[toast] Payment canceled");
        see(device.run("back"), "[activity] AddonAccessActivity", "Buy $295.00");
        assertEquals(0, stored().size());

        device.run("tap btn_buy");
        device.run("tap btn_pay_paypal");
        PayPalClient.answerNextWith("nonce");
        see(device.run("tap btn_pay"), "[activity] MainActivity", "[toast] Tickets loaded");
        List<String> rows = myRows(device.run("wait 3"));
        // 4 + 2 + 1 tickets plus 2 Parking make 9 stored rows.
        assertEquals(9, stored().size());
        // The festival day (Sun, Jun 20) comes before the closing party (Mon, Jun 21).
        assertFalse(rows.toString(), rows.get(0).startsWith("Closing Party"));
    }

    @Test
    public void freeTicketIsClaimedWithAReceiptEmail() throws Exception {
        Device device = start();
        user(true);
        tickets(device).run("tap tv_buy_accesses");
        device.run("tap ll_have_access_code");
        device.run("type edt_access_code BACKSTAGE26");
        device.run("tap btn_apply");
        // The access code puts Backstage Guest first at $0.00.
        see(device.run("tap img_plus 0"), "Buy $0.00");
        assertFalse(device.run("tap img_plus 1").contains("Buy $25.00"));
        device.run("tap btn_buy");
        // A free order opens FreeAccessActivity with the email given at registration.
        see(device.run("tap btn_confirm"), "[activity] FreeAccessActivity", "edt_email [edit]: ana@example.com");
        device.run("type edt_email guest@");
        // An invalid email is refused and the field is emptied.
        see(device.run("tap btn_confirm"), "[toast] Invalid email address", "edt_email [edit]: \n");
        device.run("type edt_email guest@example.com");
        see(device.run("tap btn_confirm"), "txt_receipt_email: guest@example.com");
        see(device.run("tap btn_continue"), "Ticket loaded");
        device.run("tap btn_confirm");
        String mine = device.run("wait 3");
        assertEquals(mine, Arrays.asList("Backstage Guest Unused"), myRows(mine));
        // The receipt address is kept in CachedData, and the backend's mail to it lists the
        // ticket.
        assertEquals("guest@example.com", CachedData.getString("receipt_email", ""));
        see(server.lastMessage("guest@example.com"), "1 x Backstage Guest");
        // Once claimed, the code no longer shows on the buy screen.
        assertFalse(device.run("tap tv_buy_accesses").contains("BACKSTAGE26"));
    }

    /** A ticket the user claimed elsewhere (the web). */
    private static void freeTicket(String token) throws Exception {
        // Claims one ticket of the access that the redeem test shows as Backstage Guest.
        call("POST", "/api/v2.0/transfers/create-free-ticket-transfers", token, "{\"event_id\":101,\"access_code\":\"BACKSTAGE26\","
                + "\"receipt_email\":\"ana@example.com\",\"reload_detail\":{\"access\":{\"c3d1e8a0-7b2f-4e19-a6c4-acc000000003\":1}}}");
    }

    /** Tickets the user bought elsewhere (PayPal on the web). */
    private static void boughtTickets(String token, int count) throws Exception {
        // The amount is 1500 per ticket, so a count of 2 sends 3000.
        call("POST", "/api/v3.0/braintree/createpurchase", token, "{\"event_id\":101,\"amount\":" + 1500 * count
                + ",\"purchase_type\":\"PURCHASE_TICKET\",\"nonce\":\"web\",\"reload_detail\":{\"access\":{\"" + CLOSING_PARTY + "\":" + count + "}}}");
    }

    @Test
    public void ticketIsRedeemedAtAGateOfItsColourAndItsQrShownAfter() throws Exception {
        Device device = start();
        freeTicket(user(true));
        tickets(device);
        // Sync brings the ticket claimed elsewhere into the local table.
        device.run("menu action_sync");
        device.run("wait 3");
        see(device.run("tap txt_status 0"), "Do you want to use this access now?");
        see(device.run("tap btn_confirm"), "[activity] ScanBarcodeActivity");
        device.run(VIP_GATE);
        // The VIP gate's scan is refused and the user returns to Main, asked to scan again.
        see(device.run("scan $qr"), "[activity] MainActivity", "Please scan again");
        see(device.run("tap btn_confirm"), "[activity] ScanBarcodeActivity");
        // the system reclaims My tickets under the scanner; it is rebuilt when the scan comes back
        device.run("reclaim");
        device.run(EXIT_GATE);
        // The next ticket-used call answers 503, so the use is kept locally but stays unsent.
        server.failNext("/api/v2.0/transfers/event/101/ticket-used", 503);
        see(device.run("scan $qr"), "[activity] RedeemAccessActivity", "txt_access_name: Backstage Guest",
                "txt_operator_name: Exit Scanner", "txt_number: 1/1");
        // The use is stored as USED with the gate's dev_mac even though the server refused it.
        PATransfer used = stored().get(0);
        assertEquals("USED", used.status);
        assertEquals("GATE-A-02", used.dev_mac);
        // The confirmation stays disabled until the wait below.
        see(device.run("tap btn_continue"), "Did the operator scan your access QR code?", "(disabled)");
        device.run("wait 6");
        device.run("tap btn_confirm");
        // the rebuilt Main opens on home
        String mine = device.run("tap layout_tickets");
        assertEquals(mine, Arrays.asList("Backstage Guest Used"), myRows(mine));
        see(device.run("tap btn_redeem_qr_code 0"), "Scan this QR code");
        // The gate use the server refused is sent again by the next sync.
        List<PATransfer> unsent = new ArrayList<>();
        DBManager.getInstance().getTransfersToSync(unsent);
        assertEquals(1, unsent.size());
        // Starting the SYNC_TRANSACTIONS service sends the pending use, and the wait lets it
        // finish.
        App.startService("SYNC_TRANSACTIONS");
        device.run("wait 2");
        unsent.clear();
        DBManager.getInstance().getTransfersToSync(unsent);
        assertEquals(0, unsent.size());
    }

    @Test
    public void ticketGoesToAFriendByEmailOrToAnotherDevice() throws Exception {
        Device device = start();
        // Two Closing Party tickets bought on the web, so that one remains after the transfer.
        boughtTickets(user(true), 2);
        tickets(device);
        device.run("menu action_sync");
        device.run("wait 3");
        see(device.run("tap btn_transfer 0"), "Do you want to transfer this ticket?");
        device.run("tap btn_confirm");
        device.run("type edt_email friend@");
        see(device.run("tap btn_confirm"), "[toast] Invalid email address");
        device.run("type edt_email friend@example.com");
        // the user goes home before the server answers
        device.tap(device.find("btn_confirm", 0));
        ((MainActivity) device.activity()).replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
        see(device.run("wait 2"), "The ticket transfer is in progress");
        // The friend's invitation mail carries a ticket_invited_qr parameter.
        see(server.lastMessage("friend@example.com"), "ticket_invited_qr=");
        device.run("tap btn_confirm");
        assertEquals(1, myRows(device.run("tap layout_tickets")).size());

        see(device.run("tap btn_upload 0"), "Do you want to upload this ticket?");
        see(device.run("tap btn_confirm"), "Ticket uploaded");
        // Uploading the last ticket removes it from the list and from the table.
        assertEquals(0, myRows(device.run("tap btn_confirm")).size());
        assertEquals(0, stored().size());
    }

    @Test
    public void bannersOpenTheirLinkOrTheBannerDialog() {
        Device device = start();
        device.run("type edt_event_code FEST26");
        device.run("tap btn_continue");
        device.run("wait 1");
        device.run("tap btn_continue");
        device.run("tap layout_tickets");
        // Dismisses the login prompt so the banners of the tickets screen are reached without
        // logging in.
        device.run("tap btn_cancel");
        // Banner 1 opens the banner dialog, while cv_banner hands an http VIEW intent outside the
        // app.
        see(device.run("tap img_banner 1"), "[dialog] DChipBannerImgDialog", "btn_confirm: Close");
        assertFalse(device.run("tap btn_confirm").contains("[dialog]"));
        see(opened(device, "tap cv_banner"), "outside the app", "act=android.intent.action.VIEW dat=http");

        // Goes back up to home, then checks the banners of the Refund section the same way.
        device.run("up");
        see(device.run("tap ll_refund"), "[fragment] RefundFragment");
        see(device.run("tap img_banner 1"), "[dialog] DChipBannerImgDialog");
        device.run("tap btn_confirm");
        see(opened(device, "tap img_banner 0"), "outside the app", "act=android.intent.action.VIEW dat=http");
    }

    @Test
    public void plusAfterTheFieldsWereFilledElsewhereCountsTheTicket() throws Exception {
        Device device = start();
        String token = user(false);
        // Without custom fields, opening the tickets leads to CustomFieldsActivity.
        see(tickets(device).run("show"), "[activity] CustomFieldsActivity");
        see(device.run("back"), "[activity] MainActivity");
        device.run("tap tv_buy_accesses");
        call("POST", "/api/v2.0/connections/" + FEST + "/custom-fields", token, "{\"tshirt_size\":\"M\"}");
        // The fields were filled elsewhere meanwhile, so the plus now counts the ticket.
        see(device.run("tap img_plus 2"), "txt_count: 1", "Buy $15.00");
    }

    @Test
    public void plusWithAnExpiredSessionAsksToLogInAgain() throws Exception {
        Device device = start();
        String token = user(false);
        tickets(device).run("back");
        device.run("tap tv_buy_accesses");
        // Deleting the user makes the token the app holds invalid.
        call("DELETE", "/api/v2.0/users/delete/me", token, null);
        see(device.run("tap img_plus 2"), "Your session has expired. Please log in again");
        see(device.run("tap btn_confirm"), "[activity] LoginMobileActivity");
    }

    @Test
    public void redeemOfATicketGoneMeanwhileReturnsToMyTickets() throws Exception {
        Device device = start();
        freeTicket(user(true));
        tickets(device);
        device.run("menu action_sync");
        device.run("wait 3");
        device.run("tap txt_status 0");
        see(device.run("tap btn_confirm"), "[activity] ScanBarcodeActivity");
        // The ticket is deleted while the scanner is open, so the returning scan finds no ticket
        // to redeem.
        DBManager.getInstance().deleteTransfer(stored().get(0));
        device.run(EXIT_GATE);
        String back = device.run("scan $qr");
        see(back, "[activity] MainActivity", "[toast] Something went wrong");
        assertEquals(back, 0, myRows(back).size());
    }

    /** What the app hands outside itself (a browser) on the command. */
    private static String opened(Device device, String command) {
        // Captures System.out while the command runs; finally restores it even if run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            device.run(command);
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }
}
