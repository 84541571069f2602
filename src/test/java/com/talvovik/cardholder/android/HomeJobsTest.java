/*
 * Covers the home screen and everything its scan hub opens, each test starting a fresh install
 * that joins FEST26 through joinFest. Operator QR texts are fed to the device with the "qr" and
 * "scan" commands; the hub picks a screen from the QR's fields, and tests then check the dump and
 * the chip and cache values. Helpers chain the common flows: a cash-desk reload, a registration
 * from the share button, and a ticket issued by posting straight to the stub backend. Direct
 * adapter calls, ZXing decoding of rendered images and Robolectric shadows for network, clipboard
 * and location cover what the scripted commands cannot reach.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Decoder;
import com.scottyab.aescrypt.AESCrypt;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.ParentData;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.view.activity.access.CheckInActivity;
import com.talvovik.cardholder.android.view.activity.access.LocationBasedCheckInActivity;
import com.talvovik.cardholder.android.view.activity.virtualpos.SingleVirtualPosActivity;
import com.talvovik.cardholder.android.view.activity.virtualpos.VirtualPosActivity;
import com.talvovik.cardholder.android.view.adapter.ShareTicketAdapter;
import com.talvovik.cardholder.android.view.adapter.ShareTokenAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.backend.BackendServer;
import stubs.device.Device;

/** Home (J15), the scan hub (J16) and the screens it opens, sharing with a friend, guide, auto tip and operation QR. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Operator QRs are fields split by "|"; the two vendor QRs end with product uids, and this one
     * lists two separated by a comma.
     */
    private static final String BAR = "101|Activity|VPOS-BAR-01|Main Stage|Main Bar|e5b0c7d2-3a1f-4d6e-8b90-pro000000051,e5b0c7d2-3a1f-4d6e-8b90-pro000000053";
    private static final String WATER = "101|Activity|VPOS-WATER-01|Food Court|Water Station|e5b0c7d2-3a1f-4d6e-8b90-pro000000061";
    /**
     * The last two fields equal the coordinates the location test later simulates, so the check-in
     * there happens at the place this QR names.
     */
    private static final String STAGE = "101|Location|AREA-STAGE-01|Main Stage|Stage Crew|1,2,3|40.7812|-73.9665";

    private BackendServer server;

    /** A fresh install joins FEST26 and lands on home. */
    private Device joinFest() {
        // Kept for reading sent messages and failing calls; tests that do not use joinFest leave
        // it null.
        server = Device.backend();
        Device d = Device.start();
        d.run("type edt_event_code FEST26");
        d.run("tap btn_continue");
        d.run("wait 1");
        d.run("tap btn_continue");
        return d;
    }

    /** Scans an operator's QR from home (the scan hub hands each type to its screen, tested with that screen's job). */
    private String scan(Device d, String plain) {
        // "qr" stores the text as the QR to show, card_scan opens the hub's scanner, and "scan
        // $qr" feeds it that stored text.
        d.run("qr " + plain);
        d.run("tap card_scan");
        return d.run("scan $qr");
    }

    /** The cash desk reloads this chip (cents) and shows its transaction QR; the user scans it from home and confirms. */
    private String reloadAtCashDesk(Device d, String uid, long balance, long promo, String tokens) {
        // For uid "a1b2c3d4-..." the reference field is "R-a1b2"; the chip field is this device's
        // own chip id, so the scanned transaction applies to the user's chip.
        String shown = scan(d, "101|" + uid + "|R-" + uid.substring(0, 4) + "|1|1|1|" + balance + "|" + promo + "|" + tokens + "|"
                + DeviceUtil.getEventDChipId() + "|CASH-01|Cash Desk|X");
        d.run("tap btn_continue");
        // Five seconds lets the transaction upload finish before the result is confirmed.
        d.run("wait 5");
        d.run("tap btn_confirm");
        return shown;
    }

    /** Registers a new user from home's share button (which asks an incognito user to log in). */
    private void register(Device d, String phone) {
        d.run("tap img_share");
        d.run("type edt_phone_number " + phone);
        d.run("tap chk_accept_term");
        d.run("tap btn_continue");
        d.run("tap btn_send_whatsapp");
        String message = server.lastMessage("+91" + phone);
        // Takes the last six characters of the message as the code, assuming it ends with a
        // six-digit code.
        d.run("type edt_otp_code " + message.substring(message.length() - 6));
        d.run("tap btn_continue");
        d.run("type edt_first_name Ana");
        d.run("tap btn_continue");
        d.run("type edt_last_name Ruiz");
        d.run("tap btn_continue");
        d.run("tap layout_female");
        d.run("tap btn_continue");
        d.run("type edt_email ana@mail.test");
        d.run("tap btn_continue");
        d.run("type edt_password Secret123");
        d.run("tap btn_continue");
        d.run("tap btn_skip");
        d.run("wait 2");
        // Back leaves the custom fields page that FEST26 adds, then close leaves the completion
        // screen.
        d.run("back");
        d.run("tap btn_close");
    }

    /** The user gets a ticket outside the app (the event's web shop): the free guest pass, straight from the server. */
    private void ticketFromTheWebShop() throws Exception {
        // Posts straight to the stub backend, outside the app, with the cached token, so the
        // ticket belongs to the registered user; the app only sees it after a sync.
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/api/v2.0/transfers/create-free-ticket-transfers").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.setRequestProperty("Authorization", "Bearer " + CachedData.getString("token", ""));
        // reload_detail is JSON carried as a string inside the JSON body, so its quotes are
        // escaped twice.
        post.getOutputStream().write(("{\"event_id\":101,\"receipt_email\":\"ana@mail.test\",\"access_code\":\"BACKSTAGE26\","
                + "\"reload_detail\":\"{\\\"access\\\":{\\\"c3d1e8a0-7b2f-4e19-a6c4-acc000000003\\\":1}}\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    /** Binds item 0 into a new row, then item 1 into that same row, as a list reuses rows, and types 1 as its count. */
    private static void typeInReusedRow(BaseAdapter adapter, ViewGroup parent) {
        // The row made for item 0 is passed back as the recycled view for item 1; the typed count
        // must reach item 1 and leave item 0 unchanged.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        ((EditText) row.findViewById(R.id.edt_item_count)).setText("1");
    }

    private static String decodeQr(ImageView view) throws Exception {
        // Works only when the view holds a BitmapDrawable; ZXing throws if no QR is found in the
        // image.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the pixels into black and white before the QR reader runs.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static LuminanceSource image(String text, BarcodeFormat format, int width, int height) throws Exception {
        // Renders the code to ARGB pixels, black for set modules and white otherwise, row-major at
        // y * width + x; 200 by 200 gives 40000 pixels.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new RGBLuminanceSource(width, height, pixels);
    }

    @Test
    public void homeShowsChipIdBalancesTokensAndPayQr() throws Exception {
        Device d = joinFest();
        String home = d.run("tap img_copy_id");
        // The card id shown is this device's chip id, and copying it puts the same text on the
        // clipboard.
        assertTrue(home, home.contains("txt_card_id: " + DeviceUtil.getEventDChipId()));
        assertTrue(home, home.contains("txt_balance: $0.00"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DeviceUtil.getEventDChipId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // 2000 cents, 300 cents of promo and tokens {"1":2} show as $20.00, $3.00 and 2 tokens.
        reloadAtCashDesk(d, "a1b2c3d4-0000-4000-8000-000000000001", 2000, 300, "{\"1\":2}");
        home = d.run("show");
        assertTrue(home, home.contains("[fragment] AccountFragment"));
        assertTrue(home, home.contains("txt_balance: $20.00") && home.contains("txt_promo: $3.00") && home.contains("txt_add_on_token: 2"));

        String tokens = d.run("tap layout_tokens");
        assertTrue(tokens, tokens.contains("txt_token_name: Token 1") && tokens.contains("txt_token_count: 2"));
        d.run("tap btn_confirm");
        // The pay QR text is AES-encrypted with the cached event_option as the password; once
        // decrypted it starts with the event, 0, chip id, balance and promo.
        String payQr = AESCrypt.decrypt(CachedData.getString("event_option", ""), decodeQr((ImageView) d.find("img_qr_code", 0)));
        assertTrue(payQr, payQr.startsWith("101|0|" + DeviceUtil.getEventDChipId() + "|2000|300|"));

        // Reload and the tickets count open their screens, which ask an incognito user to log in.
        String reload = d.run("tap card_reload");
        assertTrue(reload, reload.contains("[fragment] ReloadBalanceFragment") && reload.contains("Please log in first"));
        d.run("tap btn_cancel");
        assertTrue(d.run("back").contains("[fragment] AccountFragment"));
        String tickets = d.run("tap layout_tickets");
        assertTrue(tickets, tickets.contains("[fragment] AccessesFragment") && tickets.contains("Please log in first"));
    }

    @Test
    public void scanHubRejectsBadQrCodesAndKeepsTransactionsScannedOffline() {
        Device d = joinFest();
        d.run("tap card_scan");
        String bad = d.run("scan hello");
        // Text without the "|" fields gives error 2.
        assertTrue(bad, bad.contains("Invalid QR code (2)"));
        d.run("tap btn_confirm");
        // A first field of 102 instead of the joined event's 101 gives error 3.
        bad = scan(d, "102|Access|GATE-A-01|Gate A|Gate A Scanner|1,2");
        assertTrue(bad, bad.contains("Invalid QR code (3)"));
        d.run("tap btn_confirm");

        // An operator's transaction scanned offline: stored, and the fail screen offers to retry the upload.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Empty capabilities make the active network look offline, so the upload fails.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        String failed = scan(d, "101|b1b2c3d4-0000-4000-8000-000000000002|R-2|1|1|1|500|0|{}|" + DeviceUtil.getEventDChipId() + "|CASH-01|Cash Desk|X");
        assertTrue(failed, failed.contains("[activity] TransactionUploadFailActivity"));
        // Scanned offline, the transaction still sets the chip balance to its 500 cents.
        assertEquals(500, ChipData.getInstance().balance);
    }

    @Test
    public void shareBalanceTokensAndTicketsWithAFriendByEmail() throws Exception {
        Device d = joinFest();
        register(d, "9876543210");
        ticketFromTheWebShop();
        d.run("menu action_sync");
        reloadAtCashDesk(d, "c1b2c3d4-0000-4000-8000-000000000003", 2000, 300, "{\"1\":2}");
        // After the sync the ticket issued by the web shop shows as one access on home.
        assertTrue(d.run("show").contains("txt_access: 1"));

        d.run("tap img_share");
        d.run("tap check_share_balance");
        d.run("type edt_share_balance 50");
        String refused = d.run("tap card_send");
        // $50 is over the $20.00 balance and is refused; $5 is then accepted.
        assertTrue(refused, refused.contains("[toast] The amount exceeds your balance"));
        d.run("type edt_share_balance 5");
        d.run("tap layout_share_token");
        d.run("tap check_item");
        d.run("type edt_item_count 1");
        d.run("tap card_select");
        d.run("tap layout_share_ticket");
        d.run("tap check_item");
        d.run("type edt_item_count 1");
        String sheet = d.run("tap card_select");
        // Balance, one token and one ticket make 3 selected items.
        assertTrue(sheet, sheet.contains("check_share_token [x]") && sheet.contains("check_share_access [x]") && sheet.contains("txt_selected: 3 selected"));
        // a row reused for another item leaves the choice and count of the item it showed before
        Token chosenToken = new Token(), otherToken = new Token();
        AccessType chosenTicket = new AccessType(), otherTicket = new AccessType();
        chosenToken.isSelected = chosenTicket.isSelected = true;
        chosenToken.selectedCount = chosenTicket.selectedCount = chosenToken.count = chosenTicket.count = otherToken.count = otherTicket.count = 2;
        typeInReusedRow(new ShareTokenAdapter(d.activity(), List.of(chosenToken, otherToken)), new FrameLayout(d.activity()));
        typeInReusedRow(new ShareTicketAdapter(d.activity(), List.of(chosenTicket, otherTicket)), new FrameLayout(d.activity()));
        // Item 0 keeps its tick and count of 2, and the 1 typed in the reused row goes to item 1
        // only.
        assertEquals(List.of(true, 2, 1, true, 2, 1), List.of(chosenToken.isSelected, chosenToken.selectedCount, otherToken.selectedCount,
                chosenTicket.isSelected, chosenTicket.selectedCount, otherTicket.selectedCount));
        d.run("tap card_send");
        d.run("dialog Email");
        d.run("type edt_email friend@mail.test");
        assertTrue(d.run("tap card_send").contains("txt_confirm_msg: Success"));
        String home = d.run("tap btn_confirm");
        // $20.00 minus $5 leaves $15.00, and 2 tokens minus 1 leaves 1.
        assertTrue(home, home.contains("txt_balance: $15.00") && home.contains("txt_add_on_token: 1"));
        // The ticket count drops only after a later refresh, so it is read after a wait.
        assertTrue(d.run("wait 3").contains("txt_access: 0"));
        // The friend's email carries a link with transfer_invited_qr, the same parameter that
        // links store under that cache key.
        assertTrue(server.lastMessage("friend@mail.test"), server.lastMessage("friend@mail.test").contains("transfer_invited_qr="));
        // The chip holds 1500 cents, matching the $15.00 shown.
        assertEquals(1500, ChipData.getInstance().balance);
    }

    @Test
    public void guideTourShowsItsPagesAndIsMarkedRead() {
        Device d = joinFest();
        d.run("up");
        String guide = d.run("tap ll_guide");
        assertTrue(guide, guide.contains("[activity] GuidelineActivity"));
        // Opening the guide marks it as read at once, before the user taps "get it".
        assertTrue(CachedData.getBoolean("read_tour", false));
        assertTrue(d.run("tap btn_get_it").contains("[activity] MainActivity"));
    }

    @Test
    public void autoTipIsChosenFromHomeAndShownThere() {
        Device d = joinFest();
        d.run("tap card_auto_tip");
        d.run("tap btn_tip_15_percent");
        assertEquals(15, CachedData.getInt("auto_tip", 0));
        d.run("tap btn_tip_other");
        d.run("type edt_percentage 150");
        // 150 is refused with a toast; the dialog stays open for the 12 typed next.
        assertTrue(d.run("tap btn_confirm").contains("[toast] Invalid amount"));
        d.run("type edt_percentage 12");
        d.run("tap btn_confirm");
        String home = d.run("up");
        assertTrue(home, home.contains("txt_auto_tip: 12%"));
    }

    @Test
    public void vendorPosSellsFromTheCartWithBalance() {
        Device d = joinFest();
        reloadAtCashDesk(d, "d1b2c3d4-0000-4000-8000-000000000004", 2000, 0, "{}");
        scan(d, BAR);
        d.run("tap txt_productitem_name 2");
        d.run("tap txt_productitem_name 1");
        String cart = d.run("tap txt_productitem_name 3");
        // The three products tapped add up to 7.50 in the cart.
        assertTrue(cart, cart.contains("txt_balance: 7.50"));
        String result = d.run("tap btn_pay");
        assertTrue(result, result.contains("[activity] VirtualPosTransactionResultActivity") && result.contains("txt_balance: $7.50"));
        String home = d.run("tap btn_continue");
        // $20.00 minus the $7.50 paid leaves $12.50 on home.
        assertTrue(home, home.contains("txt_balance: $12.50"));
    }

    @Test
    public void singleProductPosSellsBySliding() {
        Device d = joinFest();
        reloadAtCashDesk(d, "e1b2c3d4-0000-4000-8000-000000000005", 500, 0, "{}");
        scan(d, WATER);
        d.run("tap img_plus");
        String full = d.run("tap img_plus");
        // Two units cost $4.00, so one costs $2.00; the 500-cent balance covers both.
        assertTrue(full, full.contains("txt_count: 2") && full.contains("txt_balance: $4.00"));
        String result = d.run("slide btn_continue");
        assertTrue(result, result.contains("[activity] VirtualPosTransactionResultActivity") && result.contains("txt_balance: $4.00"));
        // 500 cents minus 400 leaves $1.00.
        assertTrue(d.run("tap btn_continue").contains("txt_balance: $1.00"));
        // A vendor device with no products yet: the screen closes with a message.
        String none = scan(d, "101|Activity|VPOS-ICE-01|Food Court|Ice Cream Cart|e5b0c7d2-3a1f-4d6e-8b90-pro000000071");
        // A vendor with no products closes back to home with a toast.
        assertTrue(none, none.contains("[fragment] AccountFragment") && none.contains("[toast] "));
    }

    @Test
    public void checkInAtAGateShowsTheQrOfTheUsedTicket() throws Exception {
        Device d = joinFest();
        register(d, "9876500001");
        ticketFromTheWebShop();
        d.run("menu action_sync");
        String gateQr = "101|CheckOut|GATE-A-02|Gate A Exit|Exit Scanner|1,2,3";
        String none = scan(d, gateQr);
        // With no redeemed ticket, a gate QR opens NoAccessActivity.
        assertTrue(none, none.contains("[activity] NoAccessActivity"));
        d.run("tap btn_close");

        // The ticket is redeemed at the gate from my tickets, then the gate's QR from home shows the check-out QR.
        d.run("tap layout_tickets");
        d.run("tap txt_access_name");
        d.run("tap btn_confirm");
        d.run("qr " + gateQr);
        // Scanned from the tickets screen, the same gate QR redeems the chosen ticket instead of
        // checking in.
        String redeemed = d.run("scan $qr");
        assertTrue(redeemed, redeemed.contains("[activity] RedeemAccessActivity"));
        d.run("tap btn_continue");
        d.run("wait 5");
        d.run("tap btn_confirm");
        d.run("back");
        // Only the next upload fails, with 503, so the check-in screen still shows.
        server.failNext("/api/v2.0/fpcheckin/event/101/upload", 503);
        String checkIn = scan(d, gateQr);
        assertTrue(checkIn, checkIn.contains("[activity] CheckInActivity") && checkIn.contains("txt_area_name: Gate A Exit"));
        // The check-in the server refused stays to be sent by the next sync.
        d.run("wait 2");
        List<CheckIn> unsent = new ArrayList<>();
        DBManager.getInstance().getCheckInsToSync(unsent);
        // The refused check-in stays stored and unsent, ready for the next sync.
        assertEquals(1, unsent.size());
    }

    @Test
    public void checkInByLocationNeedsAFixAndTheServersYes() {
        Device d = joinFest();
        scan(d, STAGE);
        // Without a location fix, check-in fails with a toast.
        assertTrue(d.run("tap btn_check_in").contains("[toast] Check-in failed"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7812);
        fix.setLongitude(-73.9665);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) d.activity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        assertTrue(d.run("show").contains("txt_your_location: 40.7812, -73.9665"));
        server.failNext("/api/v2.0/fpcheckin", 500);
        // A server error shows only a toast, and no result dialog.
        String refused = d.run("tap btn_check_in");
        assertTrue(refused, refused.contains("[toast] The service is unavailable") && !refused.contains("[dialog]"));
        // failNext covered one call only, so the retry succeeds.
        String done = d.run("tap btn_check_in");
        assertTrue(done, done.contains("txt_confirm_msg: Check-in succeeded"));
        assertTrue(d.run("tap btn_confirm").contains("[fragment] AccountFragment"));
        // The closed screen no longer takes location updates.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void parentQrIsShownAndTheKidsDeskStored() {
        Device d = joinFest();
        String parent = scan(d, "101|Kids|KIDS-01|Kids Corner|Kids Desk|4321");
        assertTrue(parent, parent.contains("[activity] ParentQRCodeActivity"));
        ParentData stored = DBManager.getInstance().getParentData();
        assertNotNull(stored);
        // The stored area name comes from the QR's fourth field, "Kids Corner".
        assertEquals("Kids Corner", stored.area_name);
        assertTrue(d.run("tap btn_continue").contains("[fragment] AccountFragment"));
    }

    @Test
    public void shareOperationQrShowsTheEventLink() throws Exception {
        Device d = joinFest();
        d.run("up");
        String shown = d.run("tap ll_share_operation_qr");
        assertTrue(shown, shown.contains("[fragment] ShareOperationQRFragment") && shown.contains("Summer Sound Fest"));
        // The shared QR encodes a link ending with event= and the current event's uid.
        assertTrue(decodeQr((ImageView) d.find("img_qr_code", 0)).endsWith("event=" + CachedData.getString("current_event_uid", "")));
    }

    @Test
    public void scannerReadsQrCodesOnly() throws Exception {
        Device d = joinFest();
        d.run("tap card_scan");
        // Asks the scanner's own decoder factory for a decoder with no extra hints, so the test
        // checks what the live scanner accepts.
        Decoder decoder = ((DecoratedBarcodeView) d.find("barcode_scanner", 0)).getBarcodeView().getDecoderFactory().createDecoder(new HashMap<>());
        assertNotNull(decoder.decode(image("hello", BarcodeFormat.QR_CODE, 200, 200)));
        // An EAN-13 barcode decodes to null, so the scanner reads QR codes only.
        assertNull(decoder.decode(image("5901234123457", BarcodeFormat.EAN_13, 300, 120)));
    }

    @Test
    public void screensOpenedWithoutTheirCodeCloseInsteadOfCrashing() {
        Class<?>[] screens = {CheckInActivity.class, LocationBasedCheckInActivity.class, VirtualPosActivity.class, SingleVirtualPosActivity.class};
        for (Class<?> screen : screens) {
            // Each screen gets only an accessColor extra and none of the QR data it needs.
            Device d = Device.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("accessColor", 1));
            String shown = d.run("show");
            // "[activity] none" means the screen finished; a toast tells the user why.
            assertTrue(screen + shown, shown.contains("[activity] none") && shown.contains("[toast] "));
        }
    }
}
