package com.fenvovik.control.mediachooser.util;

import android.content.Context;

/**
 * Upload log service of the media chooser; it holds the context it was created with.
 */
public class UploadLogService {

    private final Context context;

    /**
     * The context is held for as long as this object lives.
     */
    public UploadLogService(Context context) {
        this.context = context;
    }
}
