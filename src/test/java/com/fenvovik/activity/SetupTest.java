/*
 * Drives SetupActivity under Robolectric with the base class's start and click helpers, then
 * checks the results in stored preferences, recorded broadcasts and the latest dialog shown. The
 * voice test reads the "yuyin" key of the "voice" file after each click and looks for the matching
 * open or close action. The update tests wait on the dialog title, which depends on the version
 * the base class's server reports. The logout test stores a member with loggedIn first and then
 * follows the confirm dialog to the login screen.
 */
package com.fenvovik.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.services.PushService;
import com.fenvovik.util.Commons;
import com.fenvovik.util.FileUtils;
import com.fenvovik.util.SpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings keep the voice switch, check for updates and log out. */
public class SetupTest extends AppTestBase {

    /**
     * The Boolean default true makes an unset flag read as on, so the first click in the voice
     * test is expected to store false.
     */
    private static boolean voice() {
        return (Boolean) SpUtils.getParam(RuntimeEnvironment.getApplication(), "voice", "yuyin", true);
    }

    /**
     * Searches every broadcast recorded so far without clearing them, so a match can come from any
     * earlier step of the same test.
     */
    private static boolean sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * Null before any AlertDialog is shown; callers wrap the result in String.valueOf, so a null
     * compares as "null" and the wait simply goes on.
     */
    private static CharSequence dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getTitle();
    }

    @Test
    public void voiceSwitchIsKeptAndTellsTheAlarm() {
        // With no stored flag, voice() reads true, so this one click must turn the voice off.
        SetupActivity a = start(SetupActivity.class);
        click(a, R.id.cb_voice);
        assertFalse(voice());
        assertTrue(sent(PushService.CLOSEVOICEBROADCAST));
        // A fresh activity must read the stored false back into the checkbox, which shows the flag
        // outlives the first screen.
        SetupActivity again = start(SetupActivity.class);
        assertFalse(((android.widget.CheckBox) again.findViewById(R.id.cb_voice)).isChecked());
        click(again, R.id.cb_voice);
        assertTrue(voice());
        assertTrue(sent(PushService.OPENVOICEBROADCAST));
    }

    @Test
    public void updateCheckSaysLatestForTheSameVersion() {
        // The server's version is left as it is, so the check should find nothing newer; the
        // answer arrives asynchronously, hence waitFor rather than an immediate assert.
        click(start(SetupActivity.class), R.id.tv_update);
        waitFor("the answer", () -> "当前已是最新版本".equals(String.valueOf(dialogTitle())));
    }

    @Test
    public void aNewVersionIsDownloadedAndAPackageOfAnotherSignerDiscarded() {
        // External storage is reported as mounted before the check starts, so the activity has
        // somewhere to save the package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Raising the server's version to 2 makes the check offer an update instead of the
        // latest-version answer.
        server.setVersion(2);
        click(start(SetupActivity.class), R.id.tv_update);
        waitFor("the offer", () -> "软件版本更新".equals(String.valueOf(dialogTitle())));
        // Accepting the offer starts the download, which the next wait expects to show a
        // ProgressDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The end of the download is taken to be the progress dialog's dismissal; a progress above
        // zero shows that data arrived.
        waitFor("the download", () -> !progress.isShowing());
        assertTrue(progress.getProgress() > 0);
        // The package is expected to be deleted from the newApk directory, and no activity such as
        // an installer may have been started.
        assertFalse(new File(FileUtils.getFileDirectory("newApk"), Commons.appName).exists());
        assertNull(nextStarted());
    }

    @Test
    public void logoutAfterAConfirmClearsTheMemberAndOpensLogin() {
        loggedIn("3", "0");
        // Opened with show=false, the screen must hide the update and exit rows.
        Intent fromDetail = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("show", false);
        SetupActivity hidden = start(SetupActivity.class, fromDetail);
        assertEquals(View.GONE, hidden.findViewById(R.id.tv_update).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.tv_exit).getVisibility());
        // A default intent shows the rows again, so the exit row can be clicked.
        SetupActivity a = start(SetupActivity.class);
        click(a, R.id.tv_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout empties the member file, so memberId falls back to the empty default; this
        // happens asynchronously, so the test polls.
        waitFor("the logout", () -> "".equals(SpUtils.getParam(RuntimeEnvironment.getApplication(), "member", "memberId", "")));
        assertTrue(sent(MyCenter.LOGINBROAD));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The settings screen finishes itself after it starts the login screen.
        assertTrue(a.isFinishing());
    }
}
