package com.fenvovik.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions not yet granted and answers the caller's IPermissionsResult.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE = 100;
    private static PermissionUtils instance;
    private IPermissionsResult result;

    public static synchronized PermissionUtils getInstance() {
        if (instance == null) instance = new PermissionUtils();
        return instance;
    }

    /** Requests the missing permissions; when none is missing, answers passPermissons at once. */
    public void chekPermissions(Activity activity, String[] permissions, IPermissionsResult result) {
        List<String> missing = new ArrayList<>();
        // Below API 23 permissions are granted at install, so nothing is missing and
        // passPermissons answers at once.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String p : permissions) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            result.passPermissons();
        } else {
            // Only one request waits at a time; a second call before the answer replaces this
            // result.
            this.result = result;
            activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    /** Forwarded from the activity: all granted answers passPermissons, else forbitPermissons. */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || result == null) return;
        IPermissionsResult r = result;
        // Cleared before answering, so a repeated or late callback for REQUEST_CODE does nothing.
        result = null;
        // An empty grantResults, as when the request is interrupted, counts as refused.
        boolean granted = grantResults.length > 0;
        for (int g : grantResults) {
            if (g != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) r.passPermissons();
        else r.forbitPermissons();
    }

    /** The answer to chekPermissions. */
    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}
