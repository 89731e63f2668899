package com.fenvovik.control.mediachooser;

/**
 * State shared between the media chooser and the screen it feeds.
 */
public class MediaChooserConstants {

    /** Number of media items already chosen for the current repair report. */
    public static int SELECTED_MEDIA_COUNT = 0;
}
