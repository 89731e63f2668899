/*
 * Tests the home MainActivity: its auto-turning banner, its entry buttons, the avatar button that
 * depends on the login, and the double-back exit, plus the introduction and customer service
 * screens. Entry buttons open com.fenvovik.MainActivity, a different class from this package's
 * MainActivity, and leave the tab to show in the static MyApplication.iSelectIndex. assertOpened
 * checks both the started class and that tab.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.MyApplication;
import com.fenvovik.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (banner, entries, avatar, exit), the introduction and customer service. */
public class HomeScreenTest extends AppTestBase {

    private static void assertOpened(Class<?> screen, int tabIndex) {
        // Pops the next started intent; tabIndex is the value the click must have left in the
        // shared static.
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
        assertEquals(tabIndex, MyApplication.iSelectIndex);
    }

    /** The banner page whose title reads title. */
    private static View bannerPage(ViewPager pager, String title) {
        // Pages are found by their title text, which is taken from each page's second child,
        // rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            if (title.equals(((TextView) page.getChildAt(1)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no banner page " + title);
    }

    @Test
    public void bannerTurnsAndOpensItsLink() {
        MainActivity home = start(MainActivity.class);
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.bm_banner)).getChildAt(0);
        // There are four pages, turning every 5000 ms: page 1 after 5000 ms, then page 3 after
        // another 10000 ms.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        advance(5000);
        assertEquals(1, pager.getCurrentItem());
        advance(10000);
        assertEquals(3, pager.getCurrentItem());
        // Clicking a partner page views its link with ACTION_VIEW.
        bannerPage(pager, "本平台由示例公司协办").performClick();
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.partner-c.example/", link.getDataString());
        // From the last page, the next turn wraps back to page 0.
        advance(5000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void entriesOpenTheirScreensAndTwoBacksExit() {
        MainActivity home = start(MainActivity.class);
        click(home, R.id.js);
        assertEquals(JSActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The five entries map in order to tabs 0 to 4.
        int[] ids = {R.id.zx, R.id.lt, R.id.bx, R.id.yj, R.id.wd};
        for (int i = 0; i < ids.length; i++) {
            click(home, ids[i]);
            assertOpened(com.fenvovik.MainActivity.class, i);
        }

        // Resetting to 0 after the loop left 4 shows that the logged-out avatar click opens login
        // without setting a tab.
        MyApplication.iSelectIndex = 0;
        click(home, R.id.mt_tab_image_right);
        assertOpened(LoginActivity.class, 0);
        loggedIn("1", "1");
        // The login broadcast makes the home screen read the stored login again, and advance(0)
        // lets the receiver run. The two logins then open tabs 3 and 4.
        home.sendBroadcast(new Intent(MyCenter.LOGINBROAD));
        advance(0);
        click(home, R.id.mt_tab_image_right);
        assertOpened(com.fenvovik.MainActivity.class, 3);
        loggedIn("3", "0");
        home.sendBroadcast(new Intent(MyCenter.LOGINBROAD));
        advance(0);
        click(home, R.id.mt_tab_image_right);
        assertOpened(com.fenvovik.MainActivity.class, 4);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only toasts a hint and keeps the activity; the second back finishes it.
        home.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void introductionOpensAndGoesBack() {
        JSActivity intro = start(JSActivity.class);
        assertEquals("介绍", ((TextView) intro.findViewById(R.id.mt_tab_text)).getText().toString());
        click(intro, R.id.mt_tab_image_left);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void customerServiceRowsDialAndBrowse() {
        KefuActivity kefu = start(KefuActivity.class);
        // The phone row dials a tel: URI built from the shown number, and the site row views the
        // shown address.
        assertEquals("0000-00000000", ((TextView) kefu.findViewById(R.id.tv_call)).getText().toString());
        assertEquals("http://www.company.example", ((TextView) kefu.findViewById(R.id.tv_guanwang)).getText().toString());
        click(kefu, R.id.rl_call);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0000-00000000", dial.getDataString());
        click(kefu, R.id.rl_guanwang);
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.company.example", site.getDataString());

        click(kefu, R.id.mt_tab_image_left);
        assertTrue(kefu.isFinishing());
        // Leaving customer service broadcasts the login action as well as finishing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MyCenter.LOGINBROAD.equals(i.getAction())));
    }
}
