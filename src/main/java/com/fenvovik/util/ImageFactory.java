package com.fenvovik.util;

import android.os.Environment;

/**
 * Image storage helper.
 */
public class ImageFactory {

    /** True when external storage is mounted. */
    public static boolean hasSdcard() {
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
