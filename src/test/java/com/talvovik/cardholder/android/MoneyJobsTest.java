/*
 * Exercises the money flows end to end through Device commands: reloads, tokens, card, PayPal and
 * Google Pay payments, saved cards, history and cancels, offline upload, refunds and invoices.
 * Every test begins with loggedIn, which also sets the server field, so failNext, reset and
 * lastMessage work only after it. A payment's outcome is decided by queueing one answer on
 * PaymentSheet or PayPalClient before the pay tap; with none queued, the card and PayPal screens
 * report a cancel. Operator transactions reach the app as a pipe-separated QR set by the "qr"
 * command and read by "scan $qr". Results are checked on the screen text and in ChipData,
 * DBManager and CachedData.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.braintreepayments.api.PayPalClient;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.notification.NotificationsActivity;
import com.talvovik.cardholder.android.view.activity.refund.InvoiceActivity;
import com.talvovik.cardholder.android.view.adapter.InvoiceTransactionAdapter;
import com.talvovik.cardholder.android.view.adapter.TransactionTransferAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;
import stubs.device.Device;

/** Money: reload (J33), tokens (J34), the payment screens (J35), saved cards (J36), transactions (J37, J38), refund (J39), invoice (J40). */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * National number only: registerAna adds +91 to it, and enterCredentials types it as it is.
     */
    private static final String PHONE = "9876543210";
    private static final String EVENT_UID = "9b1f4c2e-5d3a-4e7b-8c61-0a2f3e4d5101";
    /**
     * Transaction uids placed in the scanned QRs and later used to look up the stored rows.
     */
    private static final String RELOAD_UID = "a1b2c3d4-0000-4000-8000-00000000aa01";
    private static final String SALE_UID = "a1b2c3d4-0000-4000-8000-00000000aa02";

    /**
     * Set by loggedIn; it stays null in a test that hasn't called it.
     */
    private BackendServer server;

    /** Runs the commands and returns what the screen shows after the last. */
    private static String run(Device d, String... commands) {
        // With no commands the result is the empty string.
        String shown = "";
        for (String command : commands) shown = d.run(command);
        return shown;
    }

    /** Runs the command and checks that the screen then shows each text. */
    private static String see(Device d, String command, String... texts) {
        String shown = d.run(command);
        for (String text : texts) assertTrue("missing \"" + text + "\" in\n" + shown, shown.contains(text));
        return shown;
    }

    /** A POST to the backend as another client of it would send it; returns the answer's text. */
    private static String post(String path, String token, String json) throws Exception {
        // Always a POST with a JSON body; the URL base comes from the cardholder.api.url system
        // property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("cardholder.api.url") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or above the error stream is read, because getInputStream throws on
        // those codes, so a failing answer still comes back as text.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user Ana has an account (phone verified with the sign-in service); returns her session token. */
    private static String registerAna(boolean fieldsDone) throws Exception {
        // %2B encodes the + of +91 in the query string, where a raw + would be read as a space.
        String answer = post("/api/v2.0/auth/register?type=FIREBASE&firebaseUserIDToken=phone:%2B91" + PHONE, null,
                "{\"phone\":\"+91" + PHONE + "\",\"password\":\"Secret123\",\"first_name\":\"Ana\",\"last_name\":\"Lee\",\"email\":\"ana@mail.test\"}");
        // The token is cut out of the raw JSON by a regex, so {"token":"abc",...} gives abc. If no
        // token field matches, replaceAll returns the whole answer unchanged.
        String token = answer.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // With fieldsDone false the event's fields stay empty, so the app's fields check runs
        // after login.
        if (fieldsDone) fillFields(token);
        return token;
    }

    /** Ana fills the event's fields (on another of her devices). */
    private static void fillFields(String token) throws Exception {
        post("/api/v2.0/connections/" + EVENT_UID + "/custom-fields", token, "{\"tshirt_size\":\"M\"}");
    }

    /** A fresh install joins FEST26 and Ana logs in from the drawer. */
    private Device loggedIn(boolean fieldsDone) throws Exception {
        server = Device.backend();
        Device d = Device.start();
        // Ana is registered before the app logs in, because enterCredentials only types the phone
        // and password.
        registerAna(fieldsDone);
        // The same join as MainJobsTest.home(): event code, continue, one second, continue.
        run(d, "type edt_event_code FEST26", "tap btn_continue", "wait 1", "tap btn_continue");
        logIn(d);
        return d;
    }

    private static void logIn(Device d) {
        // "up" opens the drawer, and the name row leads to the login while nobody is logged in.
        run(d, "up", "tap txt_name");
        enterCredentials(d);
    }

    private static void enterCredentials(Device d) {
        run(d, "type edt_phone_number " + PHONE, "tap btn_continue", "type edt_password Secret123", "tap btn_continue", "wait 2");
    }

    /** An operator's device (cash desk, bar) shows its transaction QR for this chip; the user scans it from home. */
    private static String scanTransaction(Device d, String uid, String number, int type, long balance, long promo, String tokens, String device) {
        // Fields are joined with |: 101, uid, number, type, two fixed 1s, balance, promo, the
        // tokens JSON, the event chip id, then device, which holds a | of its own, and a closing
        // X. The reload of the history test gives 101|<uid>|R-0001|1|1|1|2000|300|{"1":2}|<chip
        // id>|CASH-01|Cash Desk|X.
        d.run("qr 101|" + uid + "|" + number + "|" + type + "|1|1|" + balance + "|" + promo + "|" + tokens + "|"
                + DeviceUtil.getEventDChipId() + "|" + device + "|X");
        // The QR is set first; card_scan then opens the scanner, and "scan $qr" reads it.
        d.run("tap card_scan");
        return d.run("scan $qr");
    }

    private static void closeTransactionScreen(Device d) {
        run(d, "tap btn_continue", "wait 5", "tap btn_confirm");
    }

    private static ArrayList<Transaction> storedTransactions() {
        ArrayList<Transaction> list = new ArrayList<>();
        DBManager.getInstance().getTransactions(list);
        return list;
    }

    private static Transaction transaction(int type, int status) {
        Transaction transaction = new Transaction();
        transaction.type = type;
        transaction.status = status;
        // uid and trans_number are both "T-" + type + status, so transaction(5, 7) gets T-57, and
        // rows with different type and status never share an id.
        transaction.uid = transaction.trans_number = "T-" + type + status;
        return transaction;
    }

    /** Binds item 0 into a new row of the list, then item 1 into that same row, as a list reuses rows; returns its type icon. */
    private static ImageView reusedRow(BaseAdapter adapter, ListView list) {
        // getView(0, null, list) makes a fresh row for item 0, and that row is handed back as
        // convertView for item 1. An icon still on it would be item 0's, so a null drawable shows
        // that the adapter cleared it.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        return row.findViewById(R.id.img_transaction_type);
    }

    private static void setOnline(boolean online) {
        // Robolectric's shadow sets the capabilities of the active network: online adds INTERNET,
        // offline leaves none.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void reloadByCardStaysUnpaidThenCreditsTheChipWhenPaid() throws Exception {
        Device d = loggedIn(true);
        // A fresh account is offered the Link card reload of $50.00 before any card is linked.
        see(d, "tap card_reload", "txt_card_amount: $50.00", "btn_buy: Link card");

        // Presets add up. Index 0 is $10.00 and index 1 is $20.00, as the Google Pay and refund
        // tests show, and index 3 opens the free amount, so 10 + 20 + 12.50 = $42.50.
        run(d, "tap tv_reload_balance", "tap txt_balance 0", "tap txt_balance 1", "tap txt_balance 3", "type edt_amount 12.5");
        see(d, "tap btn_confirm", "btn_buy: Reload $42.50");
        see(d, "tap btn_buy", "btn_pay_card", "btn_pay_cash");
        d.run("tap btn_pay_card");
        see(d, "dialog Confirm", "[activity] PaymentActivity", "txt_pay_amount: $42.50");

        // No answer is queued yet, so the sheet ends canceled and the chip stays at 0.
        see(d, "tap btn_pay", "[activity] PaymentActivity", "[toast] Payment canceled");
        assertEquals(0, ChipData.getInstance().balance);

        // One Completed answer is queued, for the next pay tap only.
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        d.run("tap btn_pay");
        see(d, "wait 3", "[fragment] AccountFragment", "txt_balance: $42.50", "txt_promo: $2.00");
        Transaction stored = storedTransactions().get(0);
        // Stored amounts are in cents: 4250 is the $42.50 shown.
        assertEquals(4250, stored.balance);
        // the server's transaction can be found again by the id the server gave it
        assertNotNull(stored.trans_id);
        assertEquals(stored.uid, DBManager.getInstance().getTransactionByTransId(stored.trans_id).uid);
    }

    @Test
    public void reloadRefusesBadAmountsAndTheChipLimitAndSendsCashToTheDesk() throws Exception {
        Device d = loggedIn(true);
        run(d, "tap card_reload", "tap tv_reload_balance", "tap txt_balance 3");
        // Index 3 with no amount typed is refused, and the field stays open.
        see(d, "tap btn_confirm", "[toast] Invalid amount", "edt_amount");
        run(d, "type edt_amount 600", "tap btn_confirm");
        // 600 passes the amount check, but Buy refuses it against the chip's $500.00 limit.
        see(d, "tap btn_buy", "The balance cannot exceed $500.00");
        run(d, "dialog Confirm", "tap txt_balance 3", "type edt_amount 100", "tap btn_confirm", "tap btn_buy");
        // Cash opens CashActivity instead of a payment screen.
        see(d, "tap btn_pay_cash", "[activity] CashActivity");

        // an event with no preset amounts asks for the amount at once, and Buy counts it
        run(d, "back", "up", "tap ll_leave", "tap btn_confirm", "type edt_event_code OFFICIAL26", "tap btn_continue", "wait 1",
                "tap btn_continue", "wait 2", "tap card_reload", "type edt_amount 12");
        // A typed 12 gives Reload $12.00, with no presets added to it.
        see(d, "tap btn_confirm", "btn_buy: Reload $12.00");
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        run(d, "tap btn_buy", "tap btn_pay_card", "dialog Confirm", "tap btn_pay");
        see(d, "wait 3", "[fragment] AccountFragment", "txt_balance: $12.00");
    }

    @Test
    public void tokensWithACodeStayUnpaidThenArriveWhenPaidByPayPal() throws Exception {
        Device d = loggedIn(true);
        d.run("up");
        assertFalse(see(d, "tap ll_token", "txt_token_name: Drink token").contains("Merch token"));
        d.run("tap ll_have_token_code");
        // An empty code and then a wrong one are refused with toasts before MERCH26 brings in the
        // Merch token.
        see(d, "tap btn_apply", "[toast] Add token code");
        d.run("type edt_token_code WRONG");
        see(d, "tap btn_apply", "[toast] The token code is not valid.");
        run(d, "tap img_plus 0", "type edt_token_code MERCH26");
        see(d, "tap btn_apply", "txt_token_name: Merch token", "btn_buy: Buy $0.00 (disabled)");  // the reloaded list starts at 0

        // One tap on item 0 and five on item 2. The sixth tap on item 2 is refused at the limit of
        // 5, so 1 + 5 = 6 tokens are bought, the txt_add_on_token: 6 shown at the end.
        run(d, "tap img_plus 0", "tap img_plus 2", "tap img_plus 2", "tap img_plus 2", "tap img_plus 2", "tap img_plus 2");
        see(d, "tap img_plus 2", "[toast] You can have at most 5 Merch token", "btn_buy: Buy $19.50");

        run(d, "tap btn_buy", "dialog Confirm");
        see(d, "tap btn_pay_paypal", "[activity] PayPalPayActivity", "txt_pay_amount: $19.50");
        // Without a queued PayPal answer the pay tap is canceled.
        see(d, "tap btn_pay", "[toast] Payment canceled");

        // The nonce is the next PayPal answer, so this tap pays.
        PayPalClient.answerNextWith("paypal-nonce-1");
        d.run("tap btn_pay");
        see(d, "wait 3", "[fragment] AccountFragment", "txt_add_on_token: 6");
    }

    @Test
    public void googlePayAndLinkCardStayUnpaidThenReturnOkWhenPaid() throws Exception {
        Device d = loggedIn(true);
        // Preset 0 is $10.00; the first Google Pay tap has no queued answer and stays on the
        // screen.
        run(d, "tap card_reload", "tap tv_reload_balance", "tap txt_balance 0", "tap btn_buy", "tap btn_pay_google");
        see(d, "dialog Confirm", "[activity] GooglePayActivity", "txt_pay_amount: $10.00");
        see(d, "tap btn_pay", "[activity] GooglePayActivity");
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        d.run("tap btn_pay");
        see(d, "wait 3", "txt_balance: $10.00");

        // The Link card offer takes a typed amount; 30 on top of the earlier 10 gives $40.00.
        run(d, "tap card_reload", "tap txt_card_amount", "type edt_amount 30", "tap btn_confirm", "tap btn_buy");
        see(d, "dialog Confirm", "[activity] PaymentActivity", "txt_title: Link card", "txt_pay_amount: $30.00");
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        d.run("tap btn_pay");
        see(d, "wait 3", "txt_balance: $40.00");
    }

    @Test
    public void theFieldsCheckShowsTheSessionPromptAndTheQuantityCheckOnTheMainThread() throws Exception {
        // loggedIn(false) leaves the fields empty, and back skips them for now.
        Device d = loggedIn(false);
        see(d, "back", "[fragment] AccountFragment");  // the event's fields are left for later
        server.reset();                                  // the server forgets the session
        // With the session gone, the first plus tap on the token screen shows the session prompt,
        // and confirming the prompt opens the login.
        run(d, "up", "tap ll_token", "tap img_plus 0");
        see(d, "wait 1", "Your session has expired. Please log in again");
        see(d, "dialog Confirm", "[activity] LoginMobileActivity");

        registerAna(false);
        enterCredentials(d);
        d.run("back");
        server.reset();
        // The card payment of a reload shows the same prompt once the session is gone.
        run(d, "up", "tap ll_reload_balance", "tap tv_reload_balance", "tap txt_balance 0", "tap btn_buy", "tap btn_pay_card");
        see(d, "wait 1", "Your session has expired. Please log in again");
        d.run("dialog Confirm");

        String token = registerAna(false);
        enterCredentials(d);
        d.run("back");
        // With the fields filled on the server, the plus tap counts: one token for $4.50.
        fillFields(token);
        run(d, "up", "tap ll_token", "tap img_plus 0");
        see(d, "wait 1", "txt_count: 1", "btn_buy: Buy $4.50");
    }

    @Test
    public void savedCardsAddOneWithABillingAddressThenDeleteIt() throws Exception {
        Device d = loggedIn(true);
        run(d, "up", "tap ll_payment_methods");
        see(d, "wait 1", "No payment method yet");
        d.run("tap btn_add_payment_method");
        // The holder name and then the billing address are required before the sheet opens.
        see(d, "tap btn_add", "[toast] Please enter the card holder name");
        d.run("type edt_holder_name Ána Lee");
        see(d, "tap btn_add", "[toast] Please fill in the billing address");
        run(d, "type edt_address_line_1 1 Main St", "type edt_city Springfield", "type edt_postal_code 12345");
        // Without a queued answer the setup is canceled, and the name field now shows Ana Lee
        // without the accent that was typed.
        see(d, "tap btn_add", "[toast] Payment method setup canceled", "edt_holder_name [edit]: Ana Lee");

        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        see(d, "tap btn_add", "Payment method added");
        // The saved card is listed by its last four digits.
        see(d, "dialog Confirm", "[fragment] PaymentMethodsFragment", "txt_card_number: **** 4242");

        see(d, "tap img_right_icon 0", "Delete payment method **** 4242?");
        // the user goes home before the server fails the delete
        server.failNext("/api/v2.0/stripe/payment_methods/101/detach", 500);
        // The confirm is pressed and the fragment replaced at once, so the failing detach answers
        // while Account is shown; its toast still appears there.
        d.dialogButton("Confirm");
        ((MainActivity) d.activity()).replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
        see(d, "wait 2", "[toast] The service is unavailable", "[fragment] AccountFragment");
        // After the failed detach the card is still listed, and a second delete empties the list.
        run(d, "up", "tap ll_payment_methods", "wait 1", "tap img_right_icon 0");
        see(d, "dialog Confirm", "No payment method yet");
    }

    @Test
    public void historyListsTransactionsAndTicketsShowsAQrAndCancelsASaleAndAReload() throws Exception {
        Device d = loggedIn(true);
        // A cash-desk reload of 2000 with 300 promo and a bar sale of 500 come in through scanned
        // QRs.
        scanTransaction(d, RELOAD_UID, "R-0001", 1, 2000, 300, "{\"1\":2}", "CASH-01|Cash Desk");
        closeTransactionScreen(d);
        scanTransaction(d, SALE_UID, "S-0002", 2, 500, 0, "{}", "BAR-01|Bar");
        closeTransactionScreen(d);
        // A ticket bought through access and paid by card adds the General Admission row.
        run(d, "up", "tap ll_access", "wait 1", "tap img_plus 0", "tap btn_buy", "tap btn_buy", "tap btn_pay_card");
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        run(d, "tap btn_pay", "wait 3");

        run(d, "up", "tap ll_transactions");
        see(d, "wait 1", "txt_transaction_number: S-0002", "txt_transaction_number: R-0001", "txt_transaction_type: General Admission");
        see(d, "tap img_transaction_qr_code 0", "btn_confirm: Close");
        d.run("dialog Close");
        // a reused row shows no icon for a type and status without one (a canceled transfer)
        assertNull(reusedRow(new TransactionTransferAdapter(d.activity(), null, List.of(transaction(1, 1), transaction(5, 7))),
                (ListView) d.find("lst_transaction_list", 0)).getDrawable());

        // a sale: its cancel QR first, then the bar's QR is scanned
        d.run("tap img_cancel_transaction 0");
        see(d, "dialog Confirm", "[activity] TransactionBarcodeActivity", "The sale was canceled");
        run(d, "tap btn_continue", "wait 5");
        see(d, "tap btn_confirm", "Scan the cancel QR code");
        see(d, "scan $qr", "[activity] TransactionResultActivity", "txt_msg: Canceled", "Transaction #S-0002");
        d.run("tap btn_continue");
        // Canceling the 500 sale gives it back: 2000 − 500 + 500 = 2000.
        assertEquals(2000, ChipData.getInstance().balance);

        // a reload: the cash desk's QR is scanned first, then its cancel QR shows
        d.run("qr 101|" + RELOAD_UID + "|R-0001|1|1|1|2000|300|{\"1\":2}|" + DeviceUtil.getEventDChipId() + "|CASH-01|Cash Desk|X");
        // The cash desk's QR is set just before this, because it has to be scanned before the
        // reload's cancel QR shows.
        run(d, "tap img_cancel_transaction 0", "dialog Confirm");
        see(d, "scan $qr", "The reload was canceled");
        run(d, "tap btn_continue", "wait 5");
        see(d, "tap btn_confirm", "[activity] TransactionResultActivity", "Transaction #R-0001");
        // Canceling the reload takes its 2000 away, leaving 0, and its stored row gets status 7.
        assertEquals(0, ChipData.getInstance().balance);
        assertEquals(7, DBManager.getInstance().getTransaction(RELOAD_UID).status);
    }

    @Test
    public void uploadFailShowsTheQrOfflineAndRetriesTheUploadIntoSuccess() throws Exception {
        Device d = loggedIn(true);
        setOnline(false);
        String offline = scanTransaction(d, RELOAD_UID, "R-0001", 1, 2000, 0, "{}", "CASH-01|Cash Desk");
        // Offline, the scan ends on the upload-fail screen with a tappable QR.
        assertTrue(offline, offline.contains("[activity] TransactionUploadFailActivity") && offline.contains("img_qr_code [tap]"));
        closeTransactionScreen(d);

        setOnline(true);
        // Back online, the next sync fails once with 503. The screen still ends on success and the
        // sale is marked synced, so the upload was tried again.
        server.failNext("/api/v2.0/dchip/transaction/sync", 503);
        scanTransaction(d, SALE_UID, "S-0002", 2, 500, 0, "{}", "BAR-01|Bar");
        see(d, "wait 2", "[activity] TransactionUploadSuccessActivity", "txt_msg: You paid", "Transaction #S-0002");
        assertTrue(DBManager.getInstance().getTransaction(SALE_UID).is_synced);
    }

    @Test
    public void refundShowsTheSummaryTakesADonationAndRefundsToTheCard() throws Exception {
        Device d = loggedIn(true);
        // Preset 1 reloads $20.00.
        run(d, "tap card_reload", "tap tv_reload_balance", "tap txt_balance 1", "tap btn_buy", "tap btn_pay_card", "dialog Confirm");
        PaymentSheet.answerNextWith(new PaymentSheetResult.Completed());
        run(d, "tap btn_pay", "wait 3");

        run(d, "up", "tap ll_refund");
        // The refundable amount is the reload less the fee: 20.00 − 1.00 = 19.00.
        see(d, "wait 1", "txt_reload_balance: $20.00", "txt_refund_fee: $1.00", "txt_refundable_balance: $19.00",
                "btn_request_refund: Request refund");
        see(d, "tap btn_donation", "tv_organization: River Cleanup Fund");
        d.run("type edt_amount 5");
        // A $5.00 donation leaves 15.00, and 15.00 − 1.00 fee = 14.00 refundable.
        see(d, "tap btn_confirm", "txt_remained_balance: $15.00", "txt_refundable_balance: $14.00");

        // the user opens the history before the refund's answer comes
        d.tap(d.find("btn_request_refund", 0));
        ((MainActivity) d.activity()).replaceFragment(MainActivity.ACTIVE_VIEW.TRANSACTIONS);
        see(d, "wait 2", "The refund was requested");
        // The refund empties the chip, shown as $0.00 on Account.
        see(d, "dialog Confirm", "[fragment] AccountFragment", "txt_balance: $0.00");
    }

    @Test
    public void refundRequestChecksTheAccountFieldsAndFindsTheBank() throws Exception {
        Device d = loggedIn(true);
        // A 3000 reload gives the chip a balance to refund.
        scanTransaction(d, RELOAD_UID, "R-0001", 1, 3000, 0, "{}", "CASH-01|Cash Desk");
        closeTransactionScreen(d);
        run(d, "up", "tap ll_refund", "wait 1");
        CachedData.setString(CachedData.kFirstName, "");  // no names known on this device
        CachedData.setString(CachedData.kLastName, "");
        // With no names known, the form opens on Checking account.
        see(d, "tap btn_request_refund", "[activity] RequestRefundActivity", "text1: Checking account");

        // Typing the account number fills in the bank name.
        see(d, "type edt_clabe_account 012180001234567897", "edt_bank_name [edit]: BANCOMER");
        see(d, "tap btn_request_refund", "[toast] Please fill in all required fields");
        // Index 1 is PayPal; the phone and payment email alone still leave a required field empty.
        see(d, "select spin_account_type 1", "text1: PayPal");
        run(d, "type edt_phone_number 5551234567", "type edt_payment_email ana@pay.test");
        see(d, "tap btn_request_refund", "[toast] Please fill in all required fields");  // the full name
        // Index 3 is IBAN; a short IBAN is refused before a full one is accepted.
        see(d, "select spin_account_type 3", "text1: IBAN");
        run(d, "type edt_first_name Ana", "type edt_last_name Lee", "type edt_iban ES12", "type edt_dni X1234567");
        see(d, "tap btn_request_refund", "[toast] Invalid IBAN");
        d.run("type edt_iban ES9121000418450200051332");
        see(d, "tap btn_request_refund", "The refund was requested");
        see(d, "dialog Confirm", "[fragment] AccountFragment", "txt_balance: $0.00");
        // The server's message to Ana's email names the refunded amount in cents, 3000.
        assertTrue(server.lastMessage("ana@mail.test").contains("Refund request for ana@mail.test: 3000"));
    }

    @Test
    public void invoiceIsAskedForAChosenSale() throws Exception {
        Device d = loggedIn(true);
        scanTransaction(d, RELOAD_UID, "R-0001", 1, 3000, 0, "{}", "CASH-01|Cash Desk");
        closeTransactionScreen(d);
        // A product QR of another form lists two products; the first is then bought with the chip.
        d.run("qr 101|Activity|VPOS-BAR-01|Main Stage|Main Bar|e5b0c7d2-3a1f-4d6e-8b90-pro000000051,e5b0c7d2-3a1f-4d6e-8b90-pro000000052");
        run(d, "tap card_scan", "scan $qr", "wait 1", "tap txt_productitem_name 0", "tap btn_pay", "tap btn_continue");

        run(d, "up", "tap ll_refund", "wait 1", "tap btn_invoice");
        // The ask button stays disabled until a sale is ticked.
        see(d, "wait 1", "[activity] InvoiceActivity", "txt_balance: $6.00", "btn_ask_invoice: Ask for an invoice (disabled)");
        d.run("tap checkbox 0");
        // a row reused for another item keeps the sale chosen and shows no icon for a type and status without one
        ListView list = (ListView) d.find("lv_transactions", 0);
        // The ticked sale is found from the list position of the first checkbox.
        Transaction sale = ((InvoiceTransactionAdapter) list.getAdapter()).getItem(list.getPositionForView(d.find("checkbox", 0)));
        InvoiceActivity invoice = (InvoiceActivity) d.activity();
        ImageView icon = reusedRow(new InvoiceTransactionAdapter(invoice, invoice, List.of(sale, transaction(5, 7)), new ArrayList<>()), list);
        // The trailing newline makes the match fail if (disabled) follows the label, so the button
        // must now be enabled.
        see(d, "show", "checkbox [x]", "btn_ask_invoice: Ask for an invoice\n");
        assertNull(icon.getDrawable());
        // leaving for another screen and coming back unticks the sale and forgets it
        invoice.startActivity(new Intent(invoice, NotificationsActivity.class));
        d.run("wait 1");
        see(d, "back", "[activity] InvoiceActivity", "checkbox [ ]", "btn_ask_invoice: Ask for an invoice (disabled)");
        run(d, "tap checkbox 0", "tap btn_ask_invoice", "type edt_email ana@mail");
        // The email and then the tax id are checked in turn before the request goes out.
        see(d, "tap btn_confirm", "[toast] Invalid email address");
        d.run("type edt_email ana@mail.test");
        see(d, "tap btn_confirm", "[toast] Invalid tax ID");
        run(d, "type edt_tax_id RFC123", "type edt_tax_name Ana Lee SA", "type edt_tax_address 1 Main St");
        see(d, "tap btn_confirm", "The invoice was requested");
        see(d, "dialog Confirm", "[fragment] RefundFragment");
        // The server's message to Ana's email carries the tax id she gave.
        assertTrue(server.lastMessage("ana@mail.test").contains("to tax id RFC123"));
    }
}
