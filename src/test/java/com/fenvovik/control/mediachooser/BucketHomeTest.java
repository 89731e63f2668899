/*
 * Checks BucketHomeFragmentActivity against a fake media store. mediaStore registers a
 * ContentProvider under the MediaStore authority that answers each query with one path column
 * taken from a map keyed by the queried Uri. The single test fills the image and video tables,
 * sets the application's rowNum and the chooser's SELECTED_MEDIA_COUNT, opens the chooser and
 * finds its grid by child position. It then taps cells by file name and clicks a child of the
 * root's first child. The chosen paths come back in the "list" extras of two broadcasts, one for
 * images and one for videos.
 */
package com.fenvovik.control.mediachooser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.MyApplication;
import com.fenvovik.control.mediachooser.activity.BucketHomeFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media chooser lists the device's images and videos, picks up to the limit and sends the paths back. */
public class BucketHomeTest extends AppTestBase {

    /**
     * The device's media store answering with these file paths per table (Robolectric's own media
     * provider puts every file in every table).
     */
    private static void mediaStore(final Map<Uri, String[]> tables) {
        // Registered under the real authority, so the chooser's queries reach this provider
        // instead of Robolectric's.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                // The cursor takes the caller's projection as its columns and each row carries
                // only the path, so it suits one-column queries; only Uris put in the map may be
                // queried.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (String path : tables.get(uri)) cursor.addRow(new Object[] {path});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /**
     * The cell's second child holds the label; a selected cell shows a check-mark prefix before
     * the name, as the test asserts.
     */
    private static String name(GridView grid, int position) {
        return ((TextView) ((ViewGroup) grid.getAdapter().getView(position, null, grid)).getChildAt(1)).getText().toString();
    }

    /** Taps the cell showing this file's name. */
    private static void tap(GridView grid, String path) {
        // Matches on the file-name suffix and clicks the first match, so the names in a test must
        // be distinct.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name(grid, i).endsWith(new File(path).getName())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        // A name with no cell fails the test at once.
        throw new AssertionError("no cell " + path);
    }

    /** The paths sent in the broadcast with this action. */
    private static List<String> sent(String action) {
        // The first recorded broadcast with the action wins; the result is null when none was
        // sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return i.getStringArrayListExtra("list");
        }
        return null;
    }

    @Test
    public void listsTheMediaPicksUpToTheLimitAndSendsThePathsBack() {
        String[] images = {"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg"};
        String video = "/sdcard/DCIM/v.mp4";
        Map<Uri, String[]> tables = new HashMap<>();
        tables.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        tables.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {video});
        mediaStore(tables);
        ((MyApplication) RuntimeEnvironment.getApplication()).rowNum = 9;
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 6;
        BucketHomeFragmentActivity chooser = start(BucketHomeFragmentActivity.class);
        // The test reaches the grid as the second child of the chooser's root layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        // Three images plus one video make four cells, so both tables are shown in one grid.
        assertEquals(4, grid.getAdapter().getCount());

        // Three picks fill the room, so the fourth tap is refused with the limit toast.
        tap(grid, images[0]);
        tap(grid, images[1]);
        tap(grid, video);
        tap(grid, images[2]);
        assertEquals("最多只能选择3个", ShadowToast.getTextOfLatestToast());
        // Tapping b.jpg again deselects it and frees room for c.jpg, which sits at position 2 and
        // now shows the mark.
        tap(grid, images[1]);
        tap(grid, images[2]);
        assertEquals("✓ c.jpg", name(grid, 2));

        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        // Images and the video go out in separate broadcasts; the image list is a then c, since b
        // was dropped.
        assertEquals(Arrays.asList(images[0], images[2]), sent("lNc_imageSelectedAction"));
        assertEquals(Arrays.asList(video), sent("lNc_videoSelectedAction"));
        assertEquals(9, MediaChooserConstants.SELECTED_MEDIA_COUNT);
        // The chooser finishes after it sends the paths.
        assertTrue(chooser.isFinishing());
    }
}
