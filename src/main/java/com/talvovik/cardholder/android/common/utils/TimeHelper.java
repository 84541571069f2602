/*
 * Converts between date texts and Date values. Output times use one UTC millisecond ISO format.
 * Input times are read by parse, which tries PARSE_FORMATS in order in a given zone and requires
 * the whole text to match. The public readers choose that zone: UTC for birthdays, the device zone
 * for notifications, and the event zone for refund dates. They then format the result for display
 * or storage.
 */
package com.talvovik.cardholder.android.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are stored and sent as ISO-8601 text in one fixed format, UTC with milliseconds
 * ("2025-03-07T18:05:09.123Z"), so that they compare and sort correctly as text.
 */
public class TimeHelper {
    /**
     * 'Z' is literal text. It is correct only because isoFormat sets the zone to UTC.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String YYYYMMDD_FORMAT = "yyyy-MM-dd";

    /* Formats accepted when reading a time, most specific first. */
    private static final String[] PARSE_FORMATS = new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm",
            YYYYMMDD_FORMAT
    };

    /**
     * A new formatter is built for each call because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Reads a time in any of PARSE_FORMATS; text without an offset is taken in the given zone.
     * Returns null for empty or unreadable text.
     */
    static Date parse(String value, TimeZone zone) {
        if (StringHelper.isEmpty(value)) return null;
        // Fractions finer than milliseconds are cut to milliseconds.
        String text = value.trim().replaceFirst("(\\.\\d{3})\\d+", "$1");
        for (String pattern : PARSE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects impossible dates such as "2025-02-30" instead of rolling
            // them into March.
            format.setLenient(false);
            format.setTimeZone(zone);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be consumed. Otherwise "2025-03-07 18:05:09" would also match
            // "yyyy-MM-dd HH:mm" and silently lose its seconds.
            if (date != null && position.getIndex() == text.length()) return date;
        }
        // Text with more digits or a suffix the formats do not cover: read its date part alone.
        if (text.length() > 10) return parse(text.substring(0, 10), zone);
        return null;
    }

    private static TimeZone zoneOf(String timezone) {
        if (StringHelper.isEmpty(timezone)) return TimeZone.getDefault();
        return TimeZone.getTimeZone(timezone);
    }

    public static String getCurrentISO8601Time() {
        return isoFormat().format(new Date());
    }

    public static String getISO8601Time(long timestamp) {
        return isoFormat().format(new Date(timestamp));
    }

    public static String getISO8601Timestamp(Date date) {
        return isoFormat().format(date);
    }

    /**
     * Start of today (00:00 local time), in milliseconds.
     */
    public static long getTodayStartTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default zone. On a daylight-saving change the day can be 23 or 25
        // hours long.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * A date (such as a birthday) as year-month-day text; "" when it cannot be read. The date
     * part is taken as written, so no time zone moves it to another day.
     */
    public static String getISO8601TimeFromString(String value) {
        if (StringHelper.isEmpty(value)) return "";
        String text = value.trim();
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The first 10 characters are read and written in UTC. So "1990-05-20T23:00:00-05:00"
        // stays 1990-05-20 instead of moving to the 21st.
        Date date = text.length() >= 10 ? parse(text.substring(0, 10), utc) : null;
        if (date == null) date = parse(text, utc);
        if (date == null) return "";
        SimpleDateFormat format = new SimpleDateFormat(YYYYMMDD_FORMAT, Locale.US);
        format.setTimeZone(utc);
        return format.format(date);
    }

    /**
     * Reads year-month-day text (a longer ISO text is read by its date part) at local midnight.
     * Never null: empty or unreadable text gives the current date.
     */
    public static Date getDateFromYYYYMMDD(String value) {
        Date date = null;
        if (!StringHelper.isEmpty(value) && value.trim().length() >= 10) {
            // Reading in the device zone gives local midnight, which getUserAge then compares
            // field by field.
            date = parse(value.trim().substring(0, 10), TimeZone.getDefault());
        }
        return date == null ? new Date() : date;
    }

    /**
     * Short display date such as "Fri, Mar 07", in local time; "" when the text cannot be read.
     */
    public static String getEMMMddTimeFromString(String value) {
        Date date = parse(value, TimeZone.getDefault());
        if (date == null) return "";
        // Day and month names follow the device language.
        return new SimpleDateFormat("EEE, MMM dd", Locale.getDefault()).format(date);
    }

    /**
     * Creation time of a notification. Never null: unreadable text gives the current time.
     */
    public static Date getNotificationDate(String value) {
        Date date = parse(value, TimeZone.getDefault());
        return date == null ? new Date() : date;
    }

    /**
     * Event date shown in the event's time zone, such as "Mar 07, 2025"; "" when it cannot be read.
     */
    public static String getRefundDate(String value, String timezone) {
        // An empty zone means the device zone. An unknown zone id means GMT.
        TimeZone zone = zoneOf(timezone);
        Date date = parse(value, zone);
        if (date == null) return "";
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * One end of a refund period shown in the event's time zone, such as "Mar 07, 2025 18:00";
     * "" when it cannot be read.
     */
    public static String getRefundDateRange(String value, String timezone) {
        TimeZone zone = zoneOf(timezone);
        Date date = parse(value, zone);
        if (date == null) return "";
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        format.setTimeZone(zone);
        return format.format(date);
    }
}
