package com.fenvovik.control.mediachooser.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Makes thumbnails of video files.
 */
public class VideoThumbnail {

    /**
     * A frame of the video at path scaled to width by height, or null when none can be read;
     * kind is a MediaStore.Images.Thumbnails kind (1 is MINI_KIND).
     */
    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        // Returns null when no frame can be read from the file.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        if (bitmap == null) {
            return null;
        }
        // Centre-crops to width x height; OPTIONS_RECYCLE_INPUT recycles the full frame, so it
        // must not be used afterwards.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
