package com.fenvovik.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Small text helpers.
 */
public class StringUtils {

    /** True for null or "" (callers trim first). */
    public static boolean isEmpty(String str) {
        // Blank text such as "  " is not empty here.
        return str == null || str.length() == 0;
    }

    /**
     * Rewrites a date text from fromPattern to toPattern; text that does not parse comes back as it was.
     */
    public static String StringToDate(String date, String fromPattern, String toPattern) {
        try {
            // New formats on each call because SimpleDateFormat is not thread-safe; e.g.
            // "08:05:30" from "HH:mm:ss" to "HH:mm" gives "08:05".
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
