/*
 * Exercises PermissionUtils through RepairsUpload, where tapping the first cell of the form's grid
 * asks for camera and storage permissions and opens BucketHomeFragmentActivity only when all of
 * them are held. Permissions are granted in advance on the shadow application. A request is
 * answered by handing its ACTION_REQUEST_PERMISSIONS intent back to the activity as a result that
 * carries the names and grant codes, which Android routes to the activity's permission-result
 * callback.
 */
package com.fenvovik.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.activity.RepairsUpload;
import com.fenvovik.control.mediachooser.activity.BucketHomeFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** PermissionUtils' answers, as the repair report's add-picture cell asks for them. */
public class PermissionUtilsTest extends AppTestBase {

    /**
     * Short names for the grant codes passed to answer.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    private static void tapAddPicture(RepairsUpload form) {
        GridView grid = form.findViewById(R.id.gridview);
        // Position 0 of the form's grid is the add-picture cell.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    private static void chooserOpened() {
        // Takes the next started intent, so it fails when nothing was started.
        assertEquals(BucketHomeFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void allGrantedPassesAtOnceWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loggedIn("3", "0");
        RepairsUpload form = start(RepairsUpload.class);
        tapAddPicture(form);
        // Nothing was requested when every permission was already held.
        assertNull(shadowOf(form).getLastRequestedPermission());
        chooserOpened();
    }

    /** The system's answer to the permission request the screen started, delivered as Android delivers it. */
    private static void answer(RepairsUpload form, int... results) {
        // The request itself is recorded as a started activity, so it must be taken from the queue
        // before the chooser check.
        Intent request = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The names are echoed from the request so the results line up with what was asked, index
        // by index.
        String[] asked = shadowOf(form).getLastRequestedPermission().requestedPermissions;
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void missingPermissionsAreAskedAndTheAnswerPassesOrForbids() {
        // Only the camera is held, so the request names just the two storage permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        loggedIn("3", "0");
        RepairsUpload form = start(RepairsUpload.class);
        tapAddPicture(form);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(form).getLastRequestedPermission().requestedPermissions);
        answer(form, GRANTED, GRANTED);
        chooserOpened();

        // Storage was never granted on the application, so a second tap asks again, and one denial
        // is enough to show the toast and open no chooser.
        tapAddPicture(form);
        answer(form, GRANTED, DENIED);
        assertEquals("请打开相机权限!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
