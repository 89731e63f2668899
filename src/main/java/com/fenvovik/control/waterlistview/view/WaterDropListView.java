/*
 * Handles touch moves itself: while the list is at its top and not refreshing, downward motion
 * grows the header's inner text view by the finger's travel divided by 1.8, and the list does not
 * scroll. If the header is past refreshHeight when the finger lifts, onRefresh is called and the
 * header stays open until stopRefresh; otherwise it collapses. Load-more starts on a footer tap,
 * an upward push with the last row in sight, or a user scroll reaching the end, but only while
 * enabled and idle. Refresh and load-more exclude each other, and the listener ends each with its
 * stop method.
 */
package com.fenvovik.control.waterlistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-down refresh and load-more. A header row (position 0) grows while it is pulled
 * down and refreshes when let go past a threshold; a footer row loads more when tapped or scrolled to.
 */
public class WaterDropListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Finger travel is divided by this, so a 90 px drag grows the header by 50 px.
     */
    private static final float PULL_RATIO = 1.8f;

    private IWaterDropListViewListener listener;
    private LinearLayout headerView, footerView;
    private TextView headerText, footerText;
    /**
     * 60 dp; a header taller than this when released starts a refresh, and a refresh holds the
     * header at this height.
     */
    private int refreshHeight;
    /**
     * lastY is -1 between gestures; downY is where the gesture began, used to detect an upward
     * push on release.
     */
    private float lastY = -1, downY;
    private boolean pulling, refreshing, loading, pullLoadEnable;
    /**
     * The last scroll state, which lets onScroll tell a user scroll from a layout pass.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public WaterDropListView(Context context) {
        super(context);
        init(context);
    }

    public WaterDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        refreshHeight = (int) (60 * density);
        // The rows sit inside wrapping containers, so setting the inner height shrinks the row.
        headerView = new LinearLayout(context);
        headerText = makeText(context, "下拉刷新");
        // The header text starts at height 0, so the header row is invisible until pulled.
        headerView.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView);
        footerView = new LinearLayout(context);
        footerText = makeText(context, "点击加载更多");
        footerView.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * density)));
        // The footer row stays in the list, but its text is hidden until setPullLoadEnable(true).
        footerText.setVisibility(View.GONE);
        addFooterView(footerView);
        setOnScrollListener(this);
    }

    private TextView makeText(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFF888888);
        tv.setText(text);
        return tv;
    }

    public void setWaterDropListViewListener(IWaterDropListViewListener l) {
        listener = l;
    }

    /** Shows the footer and allows load-more, or hides it. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
        // Disabling also clears the loading flag, so the text is reset just below.
        if (!enable) {
            loading = false;
        }
        if (!loading) {
            footerText.setText("点击加载更多");
        }
    }

    /** Ends a refresh: the header collapses. */
    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
        headerText.setText("下拉刷新");
    }

    /** Ends a load-more: the footer offers loading again. */
    public void stopLoadMore() {
        loading = false;
        footerText.setText("点击加载更多");
    }

    /**
     * The header's height is the text view's layout height, which only setHeaderHeight sets.
     */
    private int getHeaderHeight() {
        return headerText.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
        // Clamped at 0, so an upward drag can shrink the header but never below nothing.
        lp.height = Math.max(0, height);
        headerText.setLayoutParams(lp);
    }

    private void startRefresh() {
        // A refresh cannot start during a load-more or during another refresh.
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        setHeaderHeight(refreshHeight);
        headerText.setText("正在刷新...");
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Refused while disabled or while either operation runs, so onScroll firing many times
        // calls onLoadMore only once.
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        footerText.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                downY = y;
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down event seen first starts tracking here, so the first delta is
                // 0.
                if (lastY == -1) {
                    lastY = y;
                    downY = y;
                }
                float deltaY = y - lastY;
                lastY = y;
                // Pulls only at the top, and only when the header is already open (so an upward
                // move can shrink it) or the finger moves down. Returning true keeps the list from
                // scrolling at the same time.
                if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    pulling = true;
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
                    // The text switches to the release prompt once the height passes
                    // refreshHeight.
                    headerText.setText(getHeaderHeight() > refreshHeight ? "松开刷新" : "下拉刷新");
                    // Keeps the list pinned at its first row while the header grows.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pulling) {
                    pulling = false;
                    // A cancel never refreshes, and a pull released during a load-more collapses
                    // instead.
                    if (ev.getAction() == MotionEvent.ACTION_UP && getHeaderHeight() > refreshHeight && !loading) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                        headerText.setText("下拉刷新");
                    }
                    // The list saw a tap that never moved: cancel it so no row gets clicked.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                // A push upward that leaves the footer in sight loads more, even on a short list.
                if (ev.getAction() == MotionEvent.ACTION_UP && downY - y > 0
                        && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // A footer tap asks for load-more, and header clicks are swallowed; every other row goes
        // to the list's normal click handling.
        if (view == footerView) {
            startLoadMore();
            return true;
        }
        if (view == headerView) {
            return false;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        scrollState = state;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll by the user reaching the footer loads more, not a layout pass.
        if (scrollState != SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }

    /** Receives the refresh and load-more requests. */
    public interface IWaterDropListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
