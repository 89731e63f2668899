// A small stand-in for an outside utility library that no registry here serves: only the member the app calls.
package com.ab.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date text formatting.
 */
public class AbDateUtil {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    /** The date, read with the first pattern that fits, written in outFormat; unreadable text as it was. */
    public static String formatDateStr2Desc(String date, String outFormat) {
        for (String p : PATTERNS) {
            try {
                return new SimpleDateFormat(outFormat, Locale.US).format(new SimpleDateFormat(p, Locale.US).parse(date));
            } catch (ParseException ignored) {
            }
        }
        return date;
    }
}
