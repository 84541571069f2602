/*
 * Device-level helpers. It generates and persists a device UDID, derives a per-event chip id from
 * it, and computes the user's age from the cached birthday. It also reports device, language and
 * connectivity details, shows and hides the keyboard, measures distances and converts between
 * bytes and hex text. The UDID and the birthday come from CachedData, so getEventDChipId and
 * getUserAge depend on what earlier code stored there.
 */
package com.talvovik.cardholder.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talvovik.cardholder.android.common.cache.CachedData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {

    /* Built-in key of the event option (Event.pa_option is encrypted with it). 32 ASCII chars. */
    private static final String OPTION_KEY = "Qm7vR2xK9pLt4ZcW8nHs3JdY6gBf1TeA";

    /**
     * Upper-case digits, so every hex string this class produces is upper case, for example
     * "1FA0".
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The built-in key that decrypts the event's pa_option.
     */
    public static byte[] getOption() {
        // The 32 ASCII characters give exactly 32 bytes.
        return OPTION_KEY.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The device UDID kept under CachedData.kDeviceUDID; "" until generateDeviceUDID runs.
     */
    public static String getUDID() {
        return CachedData.getString(CachedData.kDeviceUDID, "");
    }

    public static void generateDeviceUDID() {
        // Replaces any earlier UDID. Every chip id derived from the old one then changes.
        CachedData.setString(CachedData.kDeviceUDID, UUID.randomUUID().toString());
    }

    /**
     * This device's chip id for the current event: 16 hex digits derived from the device UDID and
     * the cached event id, so it stays the same for this device and event.
     */
    public static String getEventDChipId() {
        // The UDID is created on first use, so the chip id is stable from the first call onward.
        if (StringHelper.isEmpty(getUDID())) generateDeviceUDID();
        // The seed is the UDID, a colon and the cached event id, for example "…:42". With no event
        // cached, the id is 0, so every device still gets a stable id.
        String seed = getUDID() + ":" + CachedData.getInt(CachedData.kEventId, 0);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            byte[] id = new byte[8];
            // Only the first 8 of the 32 SHA-256 bytes are kept. Hex-encoded, they give the 16
            // characters of the chip id.
            System.arraycopy(digest, 0, id, 0, id.length);
            return ByteArrayToHexString(id);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Age in whole years from the cached birthday; 0 when none is cached.
     */
    public static int getUserAge() {
        String birthday = CachedData.getString(CachedData.kBirthday, "");
        if (StringHelper.isEmpty(birthday)) return 0;

        // getDateFromYYYYMMDD returns the current date for unreadable text, so an unreadable
        // birthday gives age 0.
        Date date = TimeHelper.getDateFromYYYYMMDD(birthday);
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts one year while this year's birthday is still ahead. Example: born 2000-06-15,
        // today 2025-06-14. The years give 25, the months are equal and 14 < 15, so the age is 24.
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--;
        // A birthday in the future would give a negative age; it is shown as 0.
        return Math.max(age, 0);
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The device's language, such as "en" or "es".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // NET_CAPABILITY_INTERNET means the network claims internet access. It does not prove the
        // server can be reached.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Hides the keyboard of the activity's focused view.
     */
    public static void closeKeyboard(Context context) {
        // Only an activity has a focused view and a window, so any other context does nothing.
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) view = activity.getWindow().getDecorView();
        closeKeyboard(context, view);
    }

    public static void closeKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        // The input method shows the keyboard only for a focused view, so focus is requested
        // first.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Distance in metres between two points.
     */
    public static double getDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0]. It would also write the bearings
        // only if the array were longer.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static byte[] HexStringToByteArray(String hex) {
        // Each pair of hex digits becomes one byte, and either letter case is read. An odd
        // trailing character is ignored. Example: "0A1f" gives {0x0A, 0x1F}.
        int length = hex.length() / 2;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    public static String ByteArrayToHexString(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // A shift on a negative byte extends its sign, and the mask keeps only the high
            // nibble. Example: -1 (0xFF) gives "FF".
            chars[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(chars);
    }
}
