/*
 * Drives MainActivity under Robolectric to check which tabs it builds from the stored member id
 * and limit, how its five radio buttons switch tabs and recolour themselves, and how a login
 * broadcast rebuilds the tabs while keeping the chosen button. It also checks that a start shows
 * an update dialog only once the server reports a higher version. Tab tags are read from the
 * TabHost shadow's private tabSpecs list. MyApplication.iSelectIndex is static state shared with
 * the app, which freshState resets to 0 before each test.
 */
package com.fenvovik;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.fenvovik.activity.MyCenter;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tab screen's tabs by login and limit, its buttons, the rebuild on login and the update check. */
public class TabScreenTest extends AppTestBase {

    /**
     * Button indices passed to assertShown follow this order, so they differ from tab indices when
     * the warning tab is missing: my is button 4 but tab 3.
     */
    private static final int[] BUTTONS = {R.id.home, R.id.answer, R.id.repairs, R.id.warning, R.id.my};
    private MainActivity tabs;

    /** The tags of the tabs, in order. */
    private List<String> tags() {
        // TabHost has no public list of its specs, so this reads the shadow's tabSpecs field, the
        // same list ClearableTabHostShadow empties on each rebuild.
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(tabs.getTabHost()), "tabSpecs");
        List<String> tags = new ArrayList<>();
        for (TabHost.TabSpec spec : specs) {
            tags.add(spec.getTag());
        }
        return tags;
    }

    /** The current tab is the one tagged tag, and only the button at index button is checked and coloured. */
    private void assertShown(String tag, int button) {
        assertEquals(tag, tabs.getTabHost().getCurrentTabTag());
        for (int i = 0; i < BUTTONS.length; i++) {
            RadioButton b = tabs.findViewById(BUTTONS[i]);
            // Exactly one button may be checked, and only that one may carry app_color; every
            // other button must show xbt.
            assertEquals(i == button, b.isChecked());
            int colour = tabs.getResources().getColor(i == button ? R.color.app_color : R.color.xbt);
            assertEquals(colour, b.getCurrentTextColor());
        }
    }

    private void loginBroadcast(String memberId, String limit) {
        loggedIn(memberId, limit);
        tabs.sendBroadcast(new Intent(MyCenter.LOGINBROAD));
        // Advancing by zero runs the broadcast's delivery on the main looper without moving its
        // clock.
        advance(0);
    }

    /** Waits until the app has no call to the stand-in left open. */
    private static void waitForCalls() {
        // client() is package-private, so reflection reaches the very client the app calls
        // through, whose dispatcher then sees the app's calls.
        OkHttpClient client = ReflectionHelpers.callInstanceMethod(com.fenvovik.util.HttpUtils.getInstance(), "client");
        waitFor("the calls", () -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
    }

    @Test
    public void buttonsSwitchTabsAndLoginRebuildsThemAtTheSameIndex() {
        tabs = start(MainActivity.class);
        // With no stored member, all five tabs are built.
        assertEquals(Arrays.asList("home", "answer", "repairs", "warning", "my"), tags());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.warning).getVisibility());
        assertShown("home", 0);
        click(tabs, R.id.repairs);
        assertShown("repairs", 2);
        click(tabs, R.id.my);
        assertShown("my", 4);
        assertEquals(4, MyApplication.iSelectIndex);

        loginBroadcast("1", "1");
        assertEquals(Arrays.asList("home", "answer", "repairs", "my"), tags());
        assertEquals(View.GONE, tabs.findViewById(R.id.warning).getVisibility());
        // After the rebuild the my button stays chosen, but iSelectIndex drops from 4 to 3 because
        // the stored index is a tab position.
        assertShown("my", 4);
        assertEquals(3, MyApplication.iSelectIndex);
    }

    @Test
    public void staffHaveNoWarningTabAndMyIsTheFourth() {
        loggedIn("1", "1");
        // A preset index of 3 makes the start open the fourth tab, which is my when there is no
        // warning tab.
        MyApplication.iSelectIndex = 3;
        tabs = start(MainActivity.class);
        assertEquals(Arrays.asList("home", "answer", "repairs", "my"), tags());
        assertEquals(View.GONE, tabs.findViewById(R.id.warning).getVisibility());
        assertShown("my", 4);
        click(tabs, R.id.answer);
        assertShown("answer", 1);
        click(tabs, R.id.my);
        assertShown("my", 4);
        assertEquals(3, MyApplication.iSelectIndex);

        // An empty member id brings the warning tab back even though one was shown before.
        loginBroadcast("", "0");
        assertEquals(Arrays.asList("home", "answer", "repairs", "warning", "my"), tags());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.warning).getVisibility());

        loginBroadcast("3", "0");
        assertEquals(Arrays.asList("home", "answer", "repairs", "warning", "my"), tags());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.warning).getVisibility());
        // The kept index 3 now lands on the warning tab, so button 3 is chosen instead of my.
        assertShown("warning", 3);
    }

    @Test
    public void startAsksForTheVersionFileAndOffersANewerVersion() {
        tabs = start(MainActivity.class);
        // Waiting for the version call to finish makes the missing dialog mean "no newer version",
        // not "not answered yet".
        waitForCalls();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Raising the server's version makes the next start offer the update.
        server.setVersion(2);
        tabs = start(MainActivity.class);
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }
}
