package com.fenvovik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's folder on external storage and the files kept there.
 */
public class FileUtils {

    /** The app's root folder ("…/fenvovik/", ending in "/"), created when missing; never throws. */
    public static String createRootDir() {
        // The result of mkdirs is not checked, so the path is returned even when the folder could
        // not be made.
        String root = Environment.getExternalStorageDirectory() + "/fenvovik/";
        new File(root).mkdirs();
        return root;
    }

    /** The folder name under the root (no trailing "/"), created when missing. */
    public static String getFileDirectory(String name) {
        // mkdirs also makes any folders named in between, e.g. "a/b".
        String dir = createRootDir() + name;
        new File(dir).mkdirs();
        return dir;
    }

    /** Writes the bitmap as PNG into the root folder and returns its absolute path, or null on failure. */
    public static String saveFile(Context context, String fileName, Bitmap bitmap) {
        // An existing file of that name is overwritten.
        File file = new File(createRootDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless and the quality argument does not apply to it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The finally block closes the stream before the caller gets the path.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
