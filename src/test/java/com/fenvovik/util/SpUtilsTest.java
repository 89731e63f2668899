/*
 * Writes and reads through SpUtils.setParam, getParam and clear against two preference files,
 * "member" and "voice".
 */
package com.fenvovik.util;

import android.content.Context;

import com.fenvovik.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** SpUtils keeps each value's type, and clearing one file (logout) leaves the others. */
public class SpUtilsTest extends AppTestBase {

    @Test
    public void valuesKeepTheirTypeAndTheDefaultsTypeDecidesTheRead() {
        Context c = RuntimeEnvironment.getApplication();
        // String, Integer, Boolean, Float and Long values, each with a default of the same type;
        // with a stored 7 and the default 0, getParam reads an Integer 7 back.
        Object[] values = {"张三", 7, true, 2.5f, 1234567890123L};
        Object[] defaults = {"", 0, false, 0f, 0L};
        for (int i = 0; i < values.length; i++) {
            SpUtils.setParam(c, "member", "k" + i, values[i]);
            assertEquals(values[i], SpUtils.getParam(c, "member", "k" + i, defaults[i]));
            // A key that was never written returns the given default itself.
            assertEquals(defaults[i], SpUtils.getParam(c, "member", "missing", defaults[i]));
        }
    }

    @Test
    public void clearEmptiesOneFileAndLeavesTheOther() {
        Context c = RuntimeEnvironment.getApplication();
        SpUtils.setParam(c, "member", "memberId", "3");
        SpUtils.setParam(c, "voice", "yuyin", false);
        // Clearing "member" drops memberId back to its default, while "voice" keeps its stored
        // false.
        SpUtils.clear(c, "member");
        assertEquals("", SpUtils.getParam(c, "member", "memberId", ""));
        assertEquals(false, SpUtils.getParam(c, "voice", "yuyin", true));
    }
}
