/*
 * Exercises the news list on HomeActivity and the MyHtml article page. The list is a
 * WaterDropListView whose adapter puts a header cell at position 0 and a footer cell at the last
 * position around the article rows, so the helpers subtract two to count rows and read the first
 * child of those cells for their state text. Loading more is a tap on the footer and refreshing is
 * a simulated drag, and each helper waits until the cell's text is back to its idle wording before
 * any rows are checked.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.bean.ArticleBean;
import com.fenvovik.control.WaterDropListViewTest;
import com.fenvovik.control.waterlistview.view.WaterDropListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news list, paged 10 at a time with refresh and load more, and the article page. */
public class NewsTest extends AppTestBase {

    private HomeActivity news;
    private WaterDropListView list;

    /** Opens the news screen and waits for its first page (the footer shows once it is in). */
    private void openNews() {
        news = start(HomeActivity.class);
        list = news.findViewById(R.id.list);
        waitFor("the first page", () -> footer().getVisibility() == View.VISIBLE);
    }

    private int rows() {
        // Two is subtracted for the header and footer cells, so 12 articles give an adapter count
        // of 14.
        return list.getAdapter().getCount() - 2;
    }

    private String title(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }

    private TextView header() {
        return (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
    }

    private TextView footer() {
        return (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
    }

    private void tap(int position) {
        // The position is passed as the id as well, and position 0 is the header cell.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void loadMore() {
        tap(list.getAdapter().getCount() - 1);
        // The footer returns to its idle text when the load ends, whether it succeeded or failed.
        waitFor("the load-more to end", () -> footer().getText().toString().equals("点击加载更多"));
    }

    private void pullToRefresh() {
        // Uses WaterDropListViewTest's drag helper to pull the list down, and treats the header
        // text returning to its idle wording as the end of the refresh.
        WaterDropListViewTest.drag(list, 100, 200, 300, 400);
        waitFor("the refresh to end", () -> header().getText().toString().equals("下拉刷新"));
    }

    @Test
    public void articlesComeTenAPageWithLoadMoreAndRefresh() {
        openNews();
        assertEquals(10, rows());
        assertEquals("监测终端固件升级通知", title(1));
        loadMore();
        // The second page holds two articles, 12 in all; a third load adds none, and a refresh
        // goes back to the first page of 10.
        assertEquals(12, rows());
        assertEquals("防雷接地装置的验收", title(12));
        loadMore();
        assertEquals(12, rows());
        pullToRefresh();
        assertEquals(10, rows());
        assertEquals("监测终端固件升级通知", title(1));

        click(news, R.id.mt_tab_image_right);
        // While logged out, the right tab icon opens login; after the login broadcast the list
        // reloads and the same click starts nothing.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        loggedIn("3", "0");
        news.sendBroadcast(new Intent(MyCenter.LOGINBROAD));
        waitFor("the reload after login", () -> rows() == 10 && footer().getVisibility() == View.VISIBLE);
        click(news, R.id.mt_tab_image_right);
        assertNull(nextStarted());
    }

    @Test
    public void failedLoadMoreStepsThePageBackAndFailedRefreshKeepsTheRows() throws Exception {
        openNews();
        stopStandIn();
        loadMore();
        // A failed load-more keeps the 10 rows and steps the page back, so the next load, after
        // restartStandIn, fetches page two again and reaches 12.
        assertEquals(10, rows());
        restartStandIn();
        loadMore();
        assertEquals(12, rows());
        assertEquals("防雷接地装置的验收", title(12));

        stopStandIn();
        pullToRefresh();
        // A failed refresh keeps the 12 rows already shown rather than clearing them.
        assertEquals(12, rows());
    }

    @Test
    public void tappedArticleOpensWithItsContentAndTitle() {
        openNews();
        tap(0);
        // Position 0 is the header, so tapping it opens nothing, while tapping an article row
        // opens MyHtml with that row's ArticleBean.
        assertNull(nextStarted());
        tap(3);
        Intent intent = nextStarted();
        assertEquals(MyHtml.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", ((ArticleBean) intent.getSerializableExtra("bean")).getaId());

        MyHtml page = start(MyHtml.class, intent);
        // The MyWebView is reached as the first child of myrel rather than by an id.
        MyWebView web = (MyWebView) ((ViewGroup) page.findViewById(R.id.myrel)).getChildAt(0);
        // The article HTML is loaded with loadDataWithBaseURL once it has been fetched, so the
        // test waits until the shadow has recorded such a call.
        waitFor("the article", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://articles.vendor.example/", loaded.baseUrl);
        assertTrue(loaded.data.contains("配电柜日常巡检要点"));
        assertTrue(loaded.data.contains("<p>检查电压、温度与连接端子。</p>"));
    }
}
