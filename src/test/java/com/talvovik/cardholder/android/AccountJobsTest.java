/*
 * Drives the account jobs end to end in Robolectric: each test builds a stub backend and a
 * scripted device with start(), then steps through screens with text commands and checks the
 * screen dump and the values left in CachedData. run feeds commands to the device in order and
 * keeps only the text of the last screen. join, signUp, logOut and logIn chain those commands into
 * common flows, so each assumes the screen the one before it leaves behind. Verification codes
 * come from the stub backend's last message to the phone, or from a log tag, and code() cuts the
 * code out of that text.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.view.activity.login.CustomFieldsActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubs.backend.BackendServer;
import stubs.device.Device;

/** J3-J13: joining by QR, list and links, the launcher icon, leaving, and the account, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /** A number of the country the phone picker starts on (India, +91). */
    private static final String PHONE = "9876543210";
    /**
     * The stub backend files messages under the full international number, so every lastMessage
     * lookup and the cached "phone number" check must use this and not PHONE.
     */
    private static final String FULL_PHONE = "+91" + PHONE;
    /**
     * Tests expect this uid in current_event_uid both after a QR or link and after joining by the
     * WINTER26 code, so it must match the event the stub backend serves for that code.
     */
    private static final String WINTER_UID = "4a7e2b9c-1f6d-4c3a-9e85-6b0d2c1a5102";
    /**
     * Used both as the splash component and, with "OfficialAlias" appended, as its launcher alias,
     * so renaming the activity means changing this name as well.
     */
    private static final String SPLASH = "com.talvovik.cardholder.android.view.activity.splash.SplashActivity";

    /**
     * Both fields stay null until start() runs, so every test that calls run, join or server must
     * call start() first.
     */
    private BackendServer server;
    private Device device;

    /** Runs the commands and returns what the screen shows after the last one. */
    private String run(String... lines) {
        // Only the last command's output survives; a screen in the middle of a chain must be
        // checked with a separate run call, and an empty argument list returns "".
        String out = "";
        for (String line : lines) out = device.run(line);
        return out;
    }

    private void start() {
        server = Device.backend();
        device = Device.start();
    }

    private String join(String code) {
        // The first continue submits the code and the second leaves the event's welcome screen
        // after a one-second wait, so the text returned is the screen after joining, which is
        // MainActivity for the events tested here.
        return run("type edt_event_code " + code, "tap btn_continue", "wait 1", "tap btn_continue", "wait 2");
    }

    private String code(String message) {
        // Keeps the text after the last space, so a message ending "... 482913" gives "482913"; a
        // message with no space gives lastIndexOf -1 and the whole message comes back.
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    /** Joins WINTER26 (no profile steps, no custom fields) and registers with a WhatsApp code and "secret1". */
    private void signUp() {
        join("WINTER26");
        // Ticking the terms box comes before continue for a new number, and the send tap makes the
        // backend record the code; the code is read only after this run returns.
        run("up", "tap ll_profile", "type edt_phone_number " + PHONE, "tap chk_accept_term", "tap btn_continue",
                "tap btn_send_whatsapp");
        // After the password, the skip, waits and close step past the remaining registration
        // screens so the next helper starts from home.
        run("type edt_otp_code " + code(server.lastMessage(FULL_PHONE)), "tap btn_continue",
                "type edt_password secret1", "tap btn_continue", "tap btn_skip", "wait 1", "tap btn_close", "wait 1");
    }

    private String logOut() {
        // Confirms the logout dialog and returns the screen after it, which is home in incognito
        // mode, as logoutAndDeleteAccountEndTheSession shows.
        return run("up", "tap ll_profile", "tap btn_logout", "tap btn_confirm");
    }

    private String logIn(String password) {
        // No terms tick here: for a number that already has an account, continue leads straight to
        // the password screen rather than to verification.
        run("up", "tap ll_profile", "type edt_phone_number " + PHONE, "tap btn_continue");
        // Returns without a wait, so a wrong-password toast is still on screen; callers that
        // expect home add "wait 1" themselves.
        return run("type edt_password " + password, "tap btn_continue");
    }

    @Test
    public void scanningAnEventQrOpensItsWelcome() {
        start();
        run("tap btn_scan_qr", "scan https://eventlink.example/?event=" + WINTER_UID);
        // Three seconds lets the event fetch started by the scan finish before the welcome text is
        // checked.
        String welcome = run("wait 3");
        assertTrue(welcome, welcome.contains("[activity] EventWelcomeActivity"));
        assertTrue(welcome, welcome.contains("Welcome to Winter Lights Market!"));
        assertTrue(run("tap btn_continue").contains("[activity] MainActivity"));
        // After continuing from the welcome, the scanned event is the one stored as current.
        assertEquals(WINTER_UID, CachedData.getString("current_event_uid", ""));
    }

    @Test
    public void pastEventFromTheListIsJoinedAgain() {
        start();
        signUp();
        // Leaving WINTER26 makes it a past event, so a later leave from FEST26 lists it.
        run("up", "tap ll_leave", "tap btn_confirm");
        join("FEST26");
        // The second leave ends on the list of past events rather than the code screen, and that
        // list includes Winter Lights Market.
        String list = run("up", "tap ll_leave", "tap btn_confirm");
        assertTrue(list, list.contains("txt_event_name: Winter Lights Market"));
        String welcome = run("tap txt_event_name", "wait 1");
        assertTrue(welcome, welcome.contains("Welcome to Winter Lights Market!"));
        // Joining again from the list loads that event's settings back into the cache, here its
        // maximum chip balance of 300.
        assertEquals(300, CachedData.getInt("max_chip_balance", 0));
        assertTrue(run("tap btn_continue").contains("[activity] MainActivity"));
        assertEquals(WINTER_UID, CachedData.getString("current_event_uid", ""));
    }

    @Test
    public void eventAndCodeLinksOpenTheEventAndKeepTheCodes() {
        start();
        // A link carrying both event and usercode opens that event's welcome screen and also
        // stores the code under invited_user_code.
        String welcome = run("link https://eventlink.example/?event=" + WINTER_UID + "&usercode=FRIEND9");
        assertTrue(welcome, welcome.contains("Welcome to Winter Lights Market!"));
        assertEquals("FRIEND9", CachedData.getString("invited_user_code", ""));
        // Each of the four codes in this second link lands under its own cache key, and
        // event_uid_for_access_referral records which event they came with.
        run("tap btn_continue", "link https://eventlink.example/?event=" + WINTER_UID
                + "&ticket_access_code=BACKSTAGE26&referral_code=REF7&ticket_invited_qr=TQR1&transfer_invited_qr=SQR1");
        assertEquals(WINTER_UID, CachedData.getString("event_uid_for_access_referral", ""));
        assertEquals("BACKSTAGE26", CachedData.getString("ticket_access_code", ""));
        assertEquals("REF7", CachedData.getString("referral_code", ""));
        assertEquals("TQR1", CachedData.getString("ticket_invited_qr", ""));
        assertEquals("SQR1", CachedData.getString("transfer_invited_qr", ""));
        // codes without an event belong to the current one and outlive its sync
        run("link https://eventlink.example/?ticket_access_code=BACKSTAGE26&referral_code=REF8", "menu action_sync", "wait 2");
        // The access code still holds after the sync, and REF8 has replaced REF7, so a later link
        // overwrites a code stored from an earlier one.
        assertEquals("BACKSTAGE26", CachedData.getString("ticket_access_code", ""));
        assertEquals("REF8", CachedData.getString("referral_code", ""));
    }

    @Test
    public void eventGroupLinkLetsTheUserChooseOneOfItsEvents() {
        start();
        // A group link shows a choice of the group's events instead of a welcome screen.
        String choose = run("link https://eventlink.example/?event_group=CITYFEST");
        assertTrue(choose, choose.contains("Summer Sound Fest") && choose.contains("Winter Lights Market"));
        // "dialog" picks the list entry by its text, and confirming opens that event's welcome as
        // if it had been scanned.
        String welcome = run("dialog Winter Lights Market", "tap btn_confirm");
        assertTrue(welcome, welcome.contains("Welcome to Winter Lights Market!"));
        assertEquals(WINTER_UID, CachedData.getString("current_event_uid", ""));
    }

    @Test
    public void eventWithItsOwnIconSwitchesTheLauncherIconAndBack() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName alias = new ComponentName(app, SPLASH + "OfficialAlias");
        ComponentName splash = new ComponentName(app, SPLASH);
        assertTrue(join("OFFICIAL26").contains("[activity] MainActivity"));
        // OFFICIAL26 enables the alias and disables the plain splash; exactly one of the two is
        // enabled at a time, and app_icon records which one (1 here).
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
        assertEquals(1, CachedData.getInt("app_icon", 0));
        run("up", "tap ll_leave", "tap btn_confirm");
        assertTrue(join("FEST26").contains("[activity] MainActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(splash));
        // The default of -1 proves the 0 was actually written when FEST26 switched the icon back,
        // not just missing.
        assertEquals(0, CachedData.getInt("app_icon", -1));
    }

    @Test
    public void leavingTheEventOpensConnectEventWithBackAllowed() {
        start();
        join("FEST26");
        String confirm = run("up", "tap ll_leave");
        // Leaving asks for confirmation first; the event is left only after btn_confirm.
        assertTrue(confirm, confirm.contains("Do you want to leave this operation?"));
        assertTrue(run("tap btn_confirm").contains("[activity] ConnectEventActivity"));
        // "up" from ConnectEventActivity returns to MainActivity, so leaving keeps the main screen
        // on the back stack.
        assertTrue(run("up").contains("[activity] MainActivity"));
    }

    @Test
    public void loginWithThePasswordCachesTheSession() {
        start();
        signUp();
        logOut();
        String wrong = logIn("wrong12");
        // A wrong password leaves the user on the same screen with a toast, so retyping below
        // needs no navigation.
        assertTrue(wrong, wrong.contains("[toast] Invalid phone number or password"));
        String home = run("type edt_password secret1", "tap btn_continue", "wait 1");
        assertTrue(home, home.contains("[activity] MainActivity"));
        assertTrue(CachedData.getBoolean("user_logged_in", false));
        assertFalse(CachedData.getString("token", "").isEmpty());
        // The cache key contains a space and holds the number with its +91 prefix.
        assertEquals(FULL_PHONE, CachedData.getString("phone number", ""));
    }

    @Test
    public void registerWithAnSmsCodeAndPhotoCreatesTheAccount() {
        start();
        join("FEST26");
        run("up", "tap ll_profile", "type edt_phone_number " + PHONE, "tap chk_accept_term", "tap btn_continue",
                "tap btn_send_sms");
        // SMS codes are not in the stub backend; the last entry logged under the FirebaseAuth tag
        // carries the sent code, and code() takes its last word.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("FirebaseAuth");
        String sms = code(sent.get(sent.size() - 1).msg);
        // 000000 is refused with a toast, and the screen stays ready for the real code.
        String wrong = run("type edt_otp_code 000000", "tap btn_continue");
        assertTrue(wrong, wrong.contains("[toast] The verification code is invalid."));
        // Goes through first name, last name, gender, email and password one screen each, then
        // picks a bundled image as the avatar.
        run("type edt_otp_code " + sms, "tap btn_continue", "type edt_first_name Ana", "tap btn_continue",
                "type edt_last_name Lopez", "tap btn_continue", "tap layout_female", "tap btn_continue",
                "type edt_email ana@mail.test", "tap btn_continue", "type edt_password secret1", "tap btn_continue",
                "tap img_edit_avatar", "pick stubs/backend/images/logo.png");
        String fields = run("tap btn_continue", "wait 1");
        // FEST26 has custom fields, so registration opens CustomFieldsActivity before the
        // completion screen.
        assertTrue(fields, fields.contains("[activity] CustomFieldsActivity"));
        // Backing out of the custom fields still reaches RegistrationCompleteActivity: the fields
        // can be skipped and asked for again at a later login.
        assertTrue(run("back").contains("[activity] RegistrationCompleteActivity"));
        String home = run("tap btn_close", "up");
        assertTrue(home, home.contains("txt_name: Ana Lopez"));
        // Tapping layout_female stores the gender as the text "Female".
        assertEquals("Female", CachedData.getString("gender", ""));
        // The uploaded avatar is stored as the URL the backend returns, which contains "/photos/".
        assertTrue(CachedData.getString("photo", "").contains("/photos/"));
    }

    @Test
    public void passwordIsResetWithAWhatsAppCode() {
        start();
        signUp();
        logOut();
        // btn_forgot_password starts the reset flow from the password screen, and the reset code
        // goes to the same message log as a sign-up code.
        run("up", "tap ll_profile", "type edt_phone_number " + PHONE, "tap btn_continue", "tap btn_forgot_password",
                "tap btn_send_whatsapp");
        run("type edt_otp_code " + code(server.lastMessage(FULL_PHONE)), "tap btn_continue");
        String empty = run("tap btn_continue");
        // Continuing with an empty password keeps ResetPasswordActivity open with the "Invalid
        // password" toast.
        assertTrue(empty, empty.contains("[activity] ResetPasswordActivity") && empty.contains("[toast] Invalid password"));
        String back = run("type edt_password abc", "tap btn_continue");
        // Once the reset is accepted, "abc" becomes the password and the flow returns to the login
        // password screen.
        assertTrue(back, back.contains("[activity] LoginPasswordActivity"));
        String home = run("type edt_password abc", "tap btn_continue", "wait 1");
        assertTrue(home, home.contains("[activity] MainActivity"));
        assertTrue(CachedData.getBoolean("user_logged_in", false));
    }

    @Test
    public void codeIsSentAgainOnlyAfterThe180SecondLock() {
        start();
        join("WINTER26");
        run("up", "tap ll_profile", "type edt_phone_number " + PHONE, "tap chk_accept_term", "tap btn_continue",
                "tap btn_send_whatsapp");
        String first = server.lastMessage(FULL_PHONE);
        String locked = run("tap btn_resend");
        // Right after the first send the countdown is under 3:00; "2:5" matches 2:59 or 2:58
        // however little time passed.
        assertTrue(locked, locked.contains("btn_resend: Resend code in 2:5"));
        // The locked tap sent nothing, since the last message is still the first code.
        assertEquals(first, server.lastMessage(FULL_PHONE));
        // 181 seconds runs past the 180-second lock, so the countdown reads 0:00 and resend is
        // allowed.
        assertTrue(run("wait 181").contains("btn_resend: Resend code in 0:00"));
        String resent = run("tap btn_resend");
        // A successful resend restarts the countdown at 2:59.
        assertTrue(resent, resent.contains("btn_resend: Resend code in 2:59"));
        String second = server.lastMessage(FULL_PHONE);
        assertNotEquals(first, second);
        String old = run("type edt_otp_code " + code(first), "tap btn_continue");
        // Once a new code has been sent, the first code is refused; only the latest code leads on
        // to the password screen.
        assertTrue(old, old.contains("[toast] The verification code is not valid."));
        assertTrue(run("type edt_otp_code " + code(second), "tap btn_continue").contains("[activity] RegisterPasswordActivity"));
    }

    @Test
    public void customFieldsAreAskedOneByOneAtLoginAndStored() {
        start();
        signUp();
        logOut();
        // Leaving WINTER26 and joining FEST26 while logged out means the next login must collect
        // FEST26's custom fields.
        run("up", "tap ll_leave", "tap btn_confirm");
        join("FEST26");
        String first = logIn("secret1");
        assertTrue(first, first.contains("txt_title: T-shirt size (required)"));
        // The first field is required, so continuing with it empty shows a toast and stays on the
        // field.
        assertTrue(run("tap btn_continue").contains("[toast] Please fill in all required fields"));
        String second = run("type 0 L", "tap btn_continue");
        // Fields come one per page; the title counts pages, here 2 of 2.
        assertTrue(second, second.contains("Additional information (2/2)") && second.contains("Send me the newsletter"));
        String home = run("tap 1000", "tap btn_continue", "wait 1");
        assertTrue(home, home.contains("[activity] MainActivity"));
        // Finishing the last page sets is_complete_info before home opens.
        assertTrue(CachedData.getBoolean("is_complete_info", false));
        // a required box ticked then unticked is refused; a radio's first option can be chosen again
        CachedData.setString("pa_custom_fields", "[{\"type\":3,\"key\":\"adult\",\"title_en\":\"I am 18\","
                + "\"title_es\":\"Tengo 18\",\"required\":true},{\"type\":4,\"key\":\"day\",\"title_en\":\"Day\","
                + "\"title_es\":\"Dia\",\"values\":[{\"number\":7,\"value_en\":\"Sat\",\"value_es\":\"Sab\"},"
                + "{\"number\":8,\"value_en\":\"Sun\",\"value_es\":\"Dom\"}]}]");
        // The activity is started over the current screen and reads the custom fields stored just
        // above.
        device.activity().startActivity(new Intent(device.activity(), CustomFieldsActivity.class));
        String unticked = run("wait 1", "tap 0", "tap 0", "tap btn_continue");
        // Ticking a required box and unticking it counts as empty, so continue is refused.
        assertTrue(unticked, unticked.contains("[toast] Please fill in all required fields"));
        run("tap 0", "tap btn_continue", "tap 1001", "tap 1002", "tap 1001", "tap btn_continue", "wait 1");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(CustomFieldsActivity.TAG);
        // The last log entry under the activity's tag holds the body it sent to the server.
        String body = sent.get(sent.size() - 1).msg;
        // The final choice is the first option, whose number 7 is sent as the string "7".
        assertTrue(body, body.contains("\"day\":\"7\""));
    }

    @Test
    public void customFieldsWithNothingToAskMarkTheInfoComplete() {
        // No backend is started; the activity is opened directly for each stored value.
        for (String fields : new String[]{"", "[]", "not a list"}) {
            CachedData.setString("pa_custom_fields", fields);
            // Resetting the flag before each run makes every value prove on its own that the
            // activity sets it.
            CachedData.setBoolean("is_complete_info", false);
            // Each of the three stored values leaves no field to ask, and the activity marks the
            // info complete.
            Device.start(new Intent(RuntimeEnvironment.getApplication(), CustomFieldsActivity.class));
            assertTrue(fields, CachedData.getBoolean("is_complete_info", false));
        }
    }

    @Test
    public void profileIsEditedSavedAndGetsAPhoto() {
        start();
        signUp();
        run("up", "tap ll_profile", "tap btn_edit_save", "type edt_first_name Ana", "type edt_last_name Lopez",
                "type edt_email bad");
        // The bad email is refused on save with a toast, and the edit mode stays open.
        assertTrue(run("tap btn_edit_save").contains("[toast] Invalid email address"));
        String saved = run("type edt_email ana@mail.test", "tap btn_edit_save", "wait 1");
        // After a save the button reads Edit again and the fields are disabled.
        assertTrue(saved, saved.contains("btn_edit_save: Edit") && saved.contains("edt_first_name [edit]: Ana (disabled)"));
        assertEquals("ana@mail.test", CachedData.getString("email", ""));
        // The birthday was never edited, so the cache keeps it empty.
        assertEquals("", CachedData.getString("birthday", ""));
        String photo = run("tap img_edit_avatar", "pick stubs/backend/images/logo.png", "wait 1");
        // Picking a photo uploads it at once, without going back into edit mode.
        assertTrue(photo, photo.contains("btn_edit_save: Edit"));
        assertTrue(CachedData.getString("photo", "").contains("/photos/"));
        assertTrue(run("up").contains("txt_name: Ana Lopez"));

        // a save the server fails after the user went home
        run("tap ll_profile", "tap btn_edit_save", "type edt_first_name Eva");
        // The stub backend fails only the next call to this path, with status 500.
        server.failNext("/api/v2.0/users", 500);
        // Tapping directly, without run's wait, lets the request still be in flight when the
        // fragment changes.
        device.tap(device.find("btn_edit_save", 0));
        ((MainActivity) device.activity()).replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
        // The failure toast still shows after the profile screen was replaced, so the callback
        // does not depend on that screen being open.
        assertTrue(run("wait 2").contains("[toast] The service is unavailable"));
    }

    @Test
    public void logoutAndDeleteAccountEndTheSession() {
        start();
        signUp();
        String confirm = run("up", "tap ll_profile", "tap btn_logout");
        assertTrue(confirm, confirm.contains("Do you want to log out?"));
        String out = run("tap btn_confirm", "up");
        // After logout home shows the incognito name, and the token is cleared from the cache.
        assertTrue(out, out.contains("txt_name: Incognito mode"));
        assertEquals("", CachedData.getString("token", ""));
        logIn("secret1");
        // Deleting the account ends the session the same way as logout: not logged in and no
        // token.
        run("up", "tap ll_profile", "tap btn_delete_account", "tap btn_confirm", "wait 1");
        assertFalse(CachedData.getBoolean("user_logged_in", true));
        assertEquals("", CachedData.getString("token", ""));
        String again = run("up", "tap ll_profile", "type edt_phone_number " + PHONE, "tap chk_accept_term", "tap btn_continue");
        // The deleted number is treated as new, going through the terms box to
        // SendVerificationActivity instead of the password screen.
        assertTrue(again, again.contains("[activity] SendVerificationActivity"));
    }
}
