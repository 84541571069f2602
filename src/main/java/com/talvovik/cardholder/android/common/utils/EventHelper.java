/*
 * Checks dates of the cached current event against the present time. It reads the event's time
 * zone and date texts from CachedData, parses them with TimeHelper.parse, and either stores the
 * results as refund-window flags or returns whether the event is over. Dates that are missing or
 * unreadable count as no limit.
 */
package com.talvovik.cardholder.android.common.utils;

import com.talvovik.cardholder.android.common.cache.CachedData;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date checks of the cached current event. Dates without an offset are read in the event's time
 * zone (cached "timezone").
 */
public class EventHelper {

    private static TimeZone getEventTimeZone() {
        String timezone = CachedData.getString(CachedData.kEventTimezone, "");
        // TimeZone.getTimeZone returns GMT for an id it does not recognise. Only an empty value
        // falls back to the device zone.
        return StringHelper.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
    }

    /**
     * Writes "not_activated" (the refund-request window has not started yet) and "is_ended" (it
     * is over) from the cached "initial_rr" and "final_rr". A missing date sets neither.
     */
    public static void checkRefundValid() {
        TimeZone zone = getEventTimeZone();
        Date start = TimeHelper.parse(CachedData.getString(CachedData.kInitialRR, ""), zone);
        Date end = TimeHelper.parse(CachedData.getString(CachedData.kFinalRR, ""), zone);
        Date now = new Date();

        // Both flags are written on every call, so a flag left from an earlier event or an earlier
        // date is cleared.
        CachedData.setBoolean(CachedData.kNotActivated, start != null && now.before(start));
        CachedData.setBoolean(CachedData.kIsEnded, end != null && now.after(end));
    }

    /**
     * True when the current event has ended (now is after the cached "date_end"). An event
     * without an end date never expires.
     */
    public static boolean isCurrentEventExpiration() {
        Date end = TimeHelper.parse(CachedData.getString(CachedData.kEventDateEnd, ""), getEventTimeZone());
        return end != null && new Date().after(end);
    }
}
