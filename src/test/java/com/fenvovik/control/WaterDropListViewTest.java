/*
 * Builds a bare Activity that holds a WaterDropListView over three strings, and counts the
 * listener's onRefresh and onLoadMore calls in two fields. Touches are fed in by drag, which
 * dispatches synthetic MotionEvents and then idles the main looper so that posted work runs. The
 * header and footer are read back by asking the list's adapter for the view at its first and last
 * position. The tests check that refresh and load-more each fire once per gesture, that a running
 * load blocks a refresh, and that both reset on stopRefresh and stopLoadMore.
 */
package com.fenvovik.control;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.control.waterlistview.view.WaterDropListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paging list of the news and log screens: pull-down refresh and footer load-more. */
public class WaterDropListViewTest extends AppTestBase {

    /**
     * Rebuilt by showList before each test, so no state carries over between tests.
     */
    private WaterDropListView list;
    /**
     * JUnit makes a new instance for each test, so both counters start at zero every time.
     */
    private int refreshes, loads;

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new WaterDropListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        list.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(list);
        // Idling the looper lets the list lay out before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down at the first y, moved through the others and lifted at the last. */
    public static void drag(View view, float... ys) {
        // Events are 20 ms apart in event time, all at x=100, and only the first is a DOWN; for
        // example, drag(list, 100, 200, 300, 400) sends DOWN at y 100, MOVEs at 200, 300 and 400,
        // then UP at 400 at time 80.
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 100, ys[i], 0));
        }
        // The UP repeats the last y, so lifting the finger adds no distance to the pull.
        view.dispatchTouchEvent(MotionEvent.obtain(0, ys.length * 20, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
        // Runs posted callbacks such as header animations before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView header() {
        // The tests treat position 0 as the header row and its first child as the status TextView.
        return (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }

    private TextView footer() {
        // The last position, count minus one, is treated as the footer row, with its text as the
        // first child.
        return (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
    }

    private void tapFooter() {
        int last = list.getAdapter().getCount() - 1;
        // Goes through the list's item-click path as a tap would, with the position also passed as
        // the id.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
    }

    @Test
    public void pullPastTheThresholdRefreshesOnceUntilStopped() {
        // A 40-pixel pull stays below the refresh threshold, so there is no callback and the
        // header collapses to height 0 with its idle prompt.
        drag(list, 100, 130, 140);
        assertEquals(0, refreshes);
        assertEquals(0, header().getLayoutParams().height);
        assertEquals("下拉刷新", header().getText().toString());

        // A 300-pixel pull crosses the threshold: one refresh, and the header stays open with the
        // refreshing text.
        drag(list, 100, 200, 300, 400);
        assertEquals(1, refreshes);
        assertEquals("正在刷新...", header().getText().toString());
        assertTrue(header().getLayoutParams().height > 0);
        // Another pull and a footer tap during the refresh change neither counter.
        drag(list, 100, 200, 300, 400);
        tapFooter();
        assertEquals(1, refreshes);
        assertEquals(0, loads);

        // stopRefresh restores the idle prompt and collapses the header.
        list.stopRefresh();
        assertEquals("下拉刷新", header().getText().toString());
        assertEquals(0, header().getLayoutParams().height);
    }

    @Test
    public void loadMoreRunsOnceAtATimeAndOnlyWhenEnabled() {
        // Pull-load starts disabled, so the footer is hidden, and neither a tap nor an upward drag
        // (y falling from 300 to 100) loads.
        assertEquals(View.GONE, footer().getVisibility());
        tapFooter();
        drag(list, 300, 200, 100);
        assertEquals(0, loads);

        // Enabling pull-load shows the footer, and a tap now loads once.
        list.setPullLoadEnable(true);
        assertEquals(View.VISIBLE, footer().getVisibility());
        tapFooter();
        assertEquals(1, loads);
        assertEquals("正在加载...", footer().getText().toString());
        // While loading, a second tap and a pull-down that would otherwise refresh do nothing, and
        // the header stays closed.
        tapFooter();
        drag(list, 100, 200, 300, 400);
        assertEquals(1, loads);
        assertEquals(0, refreshes);
        assertEquals(0, header().getLayoutParams().height);

        // After stopLoadMore the footer returns to its tap prompt, and an upward drag loads as
        // well as a tap does.
        list.stopLoadMore();
        assertEquals("点击加载更多", footer().getText().toString());
        drag(list, 300, 200, 100);
        assertEquals(2, loads);

        // Disabling pull-load hides the footer again and turns off both triggers.
        list.setPullLoadEnable(false);
        assertEquals(View.GONE, footer().getVisibility());
        tapFooter();
        drag(list, 300, 200, 100);
        assertEquals(2, loads);
    }
}
