/*
 * Text helpers for checks, number parsing, amounts and version numbers. Amounts are integer cents.
 * They are formatted with US symbols and prefixed with a currency mark found from the cached event
 * and personal-account currencies; formatSmall makes the decimals smaller. Parsing helpers return
 * 0 instead of throwing. versionCompare compares dotted versions numerically, part by part.
 */
package com.talvovik.cardholder.android.common.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;

import com.talvovik.cardholder.android.common.cache.CachedData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.Currency;
import java.util.Locale;

/**
 * Text helpers. Amounts are integer cents; "Small" variants return the text with the decimals
 * drawn smaller.
 */
public class StringHelper {
    private static final float SMALL_SIZE = 0.7f;

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // The address is trimmed before matching, so surrounding spaces do not make it fail.
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * null becomes "".
     */
    public static String getNullableString(String value) {
        return value == null ? "" : value;
    }

    /**
     * null becomes "".
     */
    public static String getNotNullString(String value) {
        return value == null ? "" : value;
    }

    /**
     * The device's language, such as "en" or "es".
     */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 0 for null or text that is not a number.
     */
    public static float decodeFloat(String value) {
        if (isEmpty(value)) return 0;
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 0 for null or text that is not a number; a decimal number is cut to its whole part.
     */
    public static int decodeInt(String value) {
        if (isEmpty(value)) return 0;
        try {
            // When integer parsing fails, the value is read as a float and cut toward zero. For
            // example, "12.9" gives 12, "-3.7" gives -3 and "abc" gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return (int) decodeFloat(value);
        }
    }

    /**
     * The amount without a currency sign, such as "1,234.50".
     */
    public static String getCurrencyNumber(long cents) {
        // US symbols always give a comma for grouping and a dot for decimals, whatever the device
        // locale. For example, 123450 gives "1,234.50". formatSmall depends on that dot.
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(cents / 100.0);
    }

    /**
     * The amount in the event's currency (cached "currency_mark", else "currency").
     */
    public static CharSequence getCurrencySmall(long cents) {
        return formatSmall(getEventCurrencyMark(), cents);
    }

    /**
     * The amount in the personal account's currency (cached "pa_currency").
     */
    public static CharSequence getPACurrencySmall(long cents) {
        return formatSmall(getPACurrencyMark(), cents);
    }

    /**
     * The link-card amount in the personal account's currency.
     */
    public static String getCardAmount(long cents) {
        return getPACurrencyMark() + getCurrencyNumber(cents);
    }

    /**
     * A percentage such as "15%" or "12.5%", the decimals drawn smaller.
     */
    public static CharSequence getFloatPercentSmall(float percent) {
        // "0.#" keeps at most one decimal. For example, 15 gives "15", 12.5 gives "12.5", and
        // 12.25 gives "12.2" under DecimalFormat's default half-even rounding.
        String number = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(percent);
        SpannableString text = new SpannableString(number + "%");
        int dot = number.indexOf('.');
        if (dot >= 0) {
            // The span runs from the dot to the end of the number, so the "%" keeps full size.
            text.setSpan(new RelativeSizeSpan(SMALL_SIZE), dot, number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Removes accents: "José" becomes "Jose".
     */
    public static String removeAccent(String value) {
        if (value == null) return "";
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        // NFD splits "é" into "e" plus a combining accent, and the regex then removes the accent.
        return normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Compares dotted version numbers part by part ("2.0.9" < "2.0.86"); negative when a is
     * older than b, 0 when equal, positive when newer.
     */
    public static int versionCompare(String a, String b) {
        // null becomes "", which splits into one empty part that reads as 0.
        String[] partsA = getNullableString(a).trim().split("\\.");
        String[] partsB = getNullableString(b).trim().split("\\.");
        // Missing parts count as 0, so "1.0" equals "1". For example, "2.0.9" against "2.0.86" is
        // settled by the third part, 9 < 86.
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            int valueA = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            int valueB = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (valueA != valueB) return Integer.compare(valueA, valueB);
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    private static String getEventCurrencyMark() {
        String mark = CachedData.getString(CachedData.kCurrencyMark, "");
        if (!isEmpty(mark)) return mark;
        // With no mark cached, the mark comes from the event's currency code.
        return getMarkOfCode(CachedData.getString(CachedData.kCurrency, ""));
    }

    private static String getPACurrencyMark() {
        String paCurrency = CachedData.getString(CachedData.kPACurrency, "");
        String currency = CachedData.getString(CachedData.kCurrency, "");
        // The same currency as the event's: use the event's own mark.
        if (isEmpty(paCurrency) || paCurrency.equalsIgnoreCase(currency)) return getEventCurrencyMark();
        return getMarkOfCode(paCurrency);
    }

    private static String getMarkOfCode(String code) {
        if (isEmpty(code)) return "";
        try {
            // The symbol depends on the device locale, so the same code can show differently on
            // different devices.
            return Currency.getInstance(code.trim().toUpperCase(Locale.US)).getSymbol();
        } catch (IllegalArgumentException e) {
            // An unknown code is shown as the code and a space, for example "XYZ 5.00".
            return code + " ";
        }
    }

    private static CharSequence formatSmall(String mark, long cents) {
        // The minus sign goes before the mark. For example, -150 gives "-" + mark + "1.50".
        String sign = cents < 0 ? "-" : "";
        String number = getCurrencyNumber(Math.abs(cents));
        String text = sign + mark + number;
        SpannableString spannable = new SpannableString(text);
        // lastIndexOf finds the dot of the number even when the mark itself contains a dot.
        // getCurrencyNumber always writes two decimals, so a dot is always found.
        int dot = text.lastIndexOf('.');
        if (dot >= 0) {
            spannable.setSpan(new RelativeSizeSpan(SMALL_SIZE), dot, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
