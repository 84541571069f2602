/*
 * Decides when to ask the user for an app rating, using three CachedData values: a transaction
 * counter that stops at 2, a rated flag, and a "not now" timestamp that holds the prompt back for
 * one day.
 */
package com.talvovik.cardholder.android.common.utils;

import android.text.format.DateUtils;

import com.talvovik.cardholder.android.common.cache.CachedData;

import java.util.Date;

public class RatingUtil {

    /**
     * Counts one transaction. While a "not now" is less than a day old, the count still rises but
     * stops at 2. Once a day has passed, the first call clears the timestamp and restarts the
     * count at 1.
     */
    public static void updateTransactionCount() {
        long rate_not_now_time = CachedData.getLong("rate_not_now_time", 0);
        int transaction_count = CachedData.getInt("transaction_count", 0);
        if (rate_not_now_time > 0){
            // one day since "not now" was chosen
            if (new Date().getTime() - rate_not_now_time < DateUtils.DAY_IN_MILLIS){
                if (transaction_count < 2)
                    CachedData.setInt("transaction_count", (transaction_count + 1));
                return;
            }else {
                CachedData.setLong("rate_not_now_time", 0);
                CachedData.setInt("transaction_count", 1);
                return;
            }
        }
        if (transaction_count < 2){
            CachedData.setInt("transaction_count", (transaction_count + 1));
            return;
        }

    }

    /**
     * True only when the rated flag is unset, no "not now" is pending or it is at least a day old,
     * and at least two transactions have been counted. An expired "not now" is honoured here even
     * before updateTransactionCount clears it.
     */
    public static boolean isRatable() {
        boolean isRated = CachedData.getBoolean("rated", false);
        if (!isRated){
            long rate_not_now_time = CachedData.getLong("rate_not_now_time", 0);
            if (rate_not_now_time == 0 || (new Date().getTime() - rate_not_now_time >= DateUtils.DAY_IN_MILLIS)){
                int transaction_count = CachedData.getInt("transaction_count", 0);
                return (transaction_count >= 2);
            }
        }
        return false;
    }

}
