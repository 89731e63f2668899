/*
 * Drives the Q&A screens against the local test server: the question list with its all / mine /
 * answered tabs, paging with a load-more footer, a question's page with its replies and reply box,
 * the ask form, and the category popup. Rows are read straight from the list adapters, and each
 * check polls until the rows loaded over HTTP match. Some tests add questions by posting directly
 * to the server, and the login state comes from the stored member plus a login broadcast.
 */
package com.fenvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.bean.AnswerBean;
import com.fenvovik.bean.AnswerToQuestion;
import com.fenvovik.util.Commons;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Q&A list and its tabs, a question and its replies, asking, the category chooser. */
public class AnswerTest extends AppTestBase {

    /**
     * The server's seeded question titles. Lists show them newest first, as Q3, Q2, Q1.
     */
    private static final String Q1 = "电压报警怎么处理？", Q2 = "电阻值多少算正常？", Q3 = "设备温度偏高";

    /** The rows' texts (question titles or reply contents) the list's adapter holds now. */
    private static List<String> rows(Activity a, int listId) {
        // The ListView wraps its adapter because of its header and footer; unwrapping it leaves
        // only the data rows.
        ListAdapter rows = ((HeaderViewListAdapter) ((ListView) a.findViewById(listId)).getAdapter()).getWrappedAdapter();
        List<String> texts = new ArrayList<String>();
        try {
            for (int i = 0; i < rows.getCount(); i++) {
                Object row = rows.getItem(i);
                // Question lists hold AnswerBean rows and a question's reply list holds
                // AnswerToQuestion rows.
                texts.add(row instanceof AnswerBean ? ((AnswerBean) row).getaTitle() : ((AnswerToQuestion) row).gettContent());
            }
        } catch (RuntimeException stillLoading) {
            // the list is changed on the HTTP thread
        }
        // When a read fails midway, the partial list comes back and waitFor simply tries again.
        return texts;
    }

    private static void waitForRows(Activity a, int listId, String... texts) {
        // The whole ordered list must match, so an extra, missing or reordered row keeps waiting.
        waitFor(Arrays.toString(texts), () -> rows(a, listId).equals(Arrays.asList(texts)));
    }

    private static boolean highlighted(Activity a, int id) {
        // A tab counts as selected when its text has app_color.
        return ((TextView) a.findViewById(id)).getCurrentTextColor() == a.getResources().getColor(R.color.app_color);
    }

    /** Member 3 asks a question straight at the stand-in. */
    private static void ask(String title) throws Exception {
        // Posts the question as a form, bypassing the app, so the data changes without any UI.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "appask/IAnswerToReply").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("memberid=3&rcontent=x&rtitle=" + title).getBytes(StandardCharsets.UTF_8));
        }
        // Opening the input stream sends the request and waits for the answer, so the question
        // exists before the test goes on.
        c.getInputStream().close();
    }

    /** Opens the category popup and picks the row at index; returns the category text shown. */
    private static String chooseCategory(Activity a, int index) {
        click(a, R.id.answer_classify);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is the window added last.
        ListView popup = (ListView) windows.get(windows.size() - 1).findViewById(R.id.list);
        assertEquals(4, popup.getAdapter().getCount());
        popup.performItemClick(popup.getAdapter().getView(index, null, popup), index, 0);
        // The pick must close the popup, leaving one window fewer.
        assertEquals(windows.size() - 1, WindowManagerGlobal.getInstance().getWindowViews().size());
        return text(a, R.id.answer_classify_text);
    }

    @Test
    public void listShowsTabsAsksAfterLoginAndOpensAQuestion() {
        AnswerActivity out = start(AnswerActivity.class);
        waitForRows(out, R.id.list, Q3, Q2, Q1);
        // While logged out, the right header text leads to login instead of the ask form.
        click(out, R.id.mt_tab_text_right);
        opened(LoginActivity.class);
        ListView list = out.findViewById(R.id.list);
        // Position 0 is the list header, so position 2 is the second question row, Q2 with id 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AnswerBean tapped = (AnswerBean) opened(AnswerQuestion.class).getSerializableExtra("bean");
        assertEquals("2", tapped.getaId());
        assertEquals("张三", tapped.getaReplyer());

        // The tab chosen while logged out is kept, so the broadcast reloads it as member 3's
        // questions, Q2 and Q1.
        click(out, R.id.my_question);
        loggedIn("3", "0");
        out.sendBroadcast(new Intent(MyCenter.LOGINBROAD));
        waitForRows(out, R.id.list, Q2, Q1);
        click(out, R.id.mt_tab_text_right);
        opened(AnswerReply.class);
        // A fresh screen with a member already stored starts on the all tab.
        AnswerActivity in = start(AnswerActivity.class);
        waitForRows(in, R.id.list, Q3, Q2, Q1);
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(highlighted(in, R.id.all_question),
                highlighted(in, R.id.my_question), highlighted(in, R.id.my_answer)));
        click(in, R.id.my_question);
        waitForRows(in, R.id.list, Q2, Q1);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(highlighted(in, R.id.all_question),
                highlighted(in, R.id.my_question), highlighted(in, R.id.my_answer)));
        click(in, R.id.my_answer);
        waitForRows(in, R.id.list, Q3);
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(highlighted(in, R.id.all_question),
                highlighted(in, R.id.my_question), highlighted(in, R.id.my_answer)));
        click(in, R.id.mt_tab_text_right);
        opened(AnswerReply.class);
    }

    @Test
    public void loadMoreFailureShowsTheErrorAndAsksForTheSamePageAgain() throws Exception {
        // Nine new questions plus member 3's seeded Q2 and Q1 make 11, one more than the first
        // page of 10.
        for (int i = 1; i <= 9; i++) {
            ask("Q" + i);
        }
        loggedIn("3", "0");
        AnswerActivity a = start(AnswerActivity.class);
        waitFor("the first page", () -> rows(a, R.id.list).size() == 10);
        click(a, R.id.my_question);
        // Newest first, the first page ends at Q2 and leaves Q1 for page 2.
        waitForRows(a, R.id.list, "Q9", "Q8", "Q7", "Q6", "Q5", "Q4", "Q3", "Q2", "Q1", Q2);
        ListView list = a.findViewById(R.id.list);
        // Footer position 11 is the header plus ten rows; its first child is the load-more text.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(11, null, list);
        waitFor("load more offered", () -> ((TextView) footer.getChildAt(0)).getVisibility() == View.VISIBLE);
        // With the server stopped, the footer click fails as it would on a network error.
        stopStandIn();
        list.performItemClick(footer, 11, 0);
        waitForToast("访问服务器失败");
        waitFor("load more offered again", () -> "点击加载更多".equals(((TextView) footer.getChildAt(0)).getText().toString()));

        // The restart resets the data, so the nine questions are added again. Page 2 then yields
        // exactly Q1 as the eleventh row, which shows the failed page was asked for again rather
        // than skipped.
        restartStandIn();
        for (int i = 1; i <= 9; i++) {
            ask("Q" + i);
        }
        list.performItemClick(footer, 11, 0);
        waitFor("page 2", () -> rows(a, R.id.list).size() == 11 && rows(a, R.id.list).get(10).equals(Q1));
    }

    @Test
    public void questionShowsItsRepliesAndTakesANewOne() throws Exception {
        ask("NEW");
        AnswerBean bean = new AnswerBean();
        bean.setaId("1");
        bean.setaTitle(Q1);
        bean.setaReplyer("张三");
        bean.setaDate("2024-04-02");
        AnswerQuestion q = start(AnswerQuestion.class,
                new Intent(RuntimeEnvironment.getApplication(), AnswerQuestion.class).putExtra("bean", bean));
        assertEquals(Q1, text(q, R.id.title));
        assertEquals("发布者：张三", text(q, R.id.user));
        // The bean's date is shown as month and day only.
        assertEquals("04/02", text(q, R.id.time));
        waitFor("the body", () -> text(q, R.id.content).equals("监测仪显示电压报警，需要断电吗？"));
        waitForRows(q, R.id.listview, "先检查供电线路，必要时断电检修。");
        assertEquals(View.GONE, q.findViewById(R.id.noquestion).getVisibility());

        type(q, R.id.et_add, "断电后再查一次。");
        click(q, R.id.send);
        // Sending while logged out opens login and posts nothing.
        opened(LoginActivity.class);
        loggedIn("2", "1");
        // Text made only of spaces is rejected with the "enter content" toast.
        type(q, R.id.et_add, "  ");
        click(q, R.id.send);
        assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
        type(q, R.id.et_add, "断电后再查一次。");
        click(q, R.id.send);
        waitForToast("提交成功!");
        ListView replies = q.findViewById(R.id.listview);
        // Equal counts show the ListView was told about the adapter's new row.
        assertEquals(replies.getAdapter().getCount(), replies.getCount());
        waitForRows(q, R.id.listview, "先检查供电线路，必要时断电检修。", "断电后再查一次。");
        assertEquals("", text(q, R.id.et_add));
        String post = Commons.IAnswerToQuestion;
        // This URL answers with JSON that has no "result" field, so a successful HTTP answer must
        // still end in the failure toast. The finally block restores the static URL for later
        // tests.
        Commons.IAnswerToQuestion = server.updateUrl(); // JSON without "result"
        try {
            type(q, R.id.et_add, "再问一次");
            click(q, R.id.send);
            waitForToast("访问服务器失败");
        } finally {
            Commons.IAnswerToQuestion = post;
        }

        // Id 5000 has no replies, so the empty view shows and the reply area is hidden.
        bean.setaId("5000");
        AnswerQuestion empty = start(AnswerQuestion.class,
                new Intent(RuntimeEnvironment.getApplication(), AnswerQuestion.class).putExtra("bean", bean));
        waitFor("the empty view", () -> empty.findViewById(R.id.noquestion).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.area).getVisibility());
    }

    @Test
    public void askedQuestionAppearsInTheLists() {
        loggedIn("3", "0");
        AnswerActivity list = start(AnswerActivity.class);
        waitForRows(list, R.id.list, Q3, Q2, Q1);
        AnswerReply ask = start(AnswerReply.class);
        assertEquals("分类3", chooseCategory(ask, 2));
        click(ask, R.id.btn);
        // The title is checked before the content, and nothing is sent until both are filled in.
        assertEquals("请填写标题!", ShadowToast.getTextOfLatestToast());
        type(ask, R.id.answer_title_text, "漏电保护器跳闸");
        click(ask, R.id.btn);
        assertEquals("请填写内容!", ShadowToast.getTextOfLatestToast());
        type(ask, R.id.answer_content_text, "一开机就跳闸，是什么原因？");
        click(ask, R.id.btn);
        waitForToast("提交成功，等待问题解决！");
        // A successful submit closes the ask form.
        assertTrue(ask.isFinishing());
        // The list screen, still open, shows the new question at the top without any action in it.
        waitForRows(list, R.id.list, "漏电保护器跳闸", Q3, Q2, Q1);
        click(list, R.id.my_question);
        waitForRows(list, R.id.list, "漏电保护器跳闸", Q2, Q1);
    }

    @Test
    public void categoryChooserSetsTheChosenCategory() {
        AnswerReplyToOperate chooser = start(AnswerReplyToOperate.class);
        // The chooser screen uses the same four-row popup; index 3 picks the last category.
        assertEquals("分类4", chooseCategory(chooser, 3));
    }
}
