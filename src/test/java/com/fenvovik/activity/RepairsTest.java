/*
 * Tests the repair-order screens against the test server, whose private store of repairs is read
 * here by reflection. api() posts forms straight to the server's endpoints to play another user
 * taking, completing or reporting an order, bean() rebuilds the RepairsBean a list row would pass
 * on, and with() wraps it in the Intent each screen starts from. An order goes from open, to taken
 * by staff with a price, to confirmed done by the member, to evaluated. Each screen is checked for
 * the toast it shows when the order's state or the user's role forbids the step, and when the
 * server is stopped or answers without a result.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.bean.PriceBean;
import com.fenvovik.bean.RepairsBean;
import com.fenvovik.bean.ServerBean;
import com.fenvovik.control.mediachooser.MediaChooserConstants;
import com.fenvovik.util.Commons;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Repairs listed, reported, quoted and taken, completed and evaluated; 4S services. */
public class RepairsTest extends AppTestBase {

    /**
     * TemporaryFolder gives each test its own image files and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Calls the stand-in's API directly (another user's doing); returns its message. */
    private static String api(String path, String... kv) throws Exception {
        // Builds a urlencoded form from name and value pairs, encoding only the values:
        // ("rid","1001","price","500") gives rid=1001&price=500.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // setDoOutput makes HttpURLConnection send the form body as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The test fails with the whole answer unless result is "1"; for a new report the message
        // is the new repair's id, which callers use as its rId.
        assertEquals(answer.toString(), "1", answer.getString("result"));
        return answer.getString("message");
    }

    private static void take(String rId) throws Exception {
        // A take by member 1 with a quote of 500, as a staff login would make it.
        api("apprepair/IAddRepairsOrder", "rid", rId, "memberid", "1", "price", "500");
    }

    private static Object get(Object o, String name) throws Exception {
        // Reads a declared field of the object's own class, private or not; inherited fields are
        // not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The stand-in's repair whose field has this value (its store has no public view, so it is read by reflection). */
    private static Object kept(String field, String value) throws Exception {
        // Walks server.store.repairs and returns the first repair whose field equals value;
        // because equals is called on value, a null field never matches.
        for (Object r : (List<?>) get(get(server, "store"), "repairs")) {
            if (value.equals(get(r, field))) return r;
        }
        throw new AssertionError("no repair with " + field + " " + value);
    }

    /** The repair as the list hands it on. */
    private static RepairsBean bean(String rId) throws Exception {
        Object r = kept("rId", rId);
        // Copies only the id, title, content, state and order, which is what the screens receive
        // from a list row.
        RepairsBean b = new RepairsBean();
        b.setrId(rId);
        b.setrTitle((String) get(r, "rTitle"));
        b.setrContent((String) get(r, "rContent"));
        b.setrState((String) get(r, "rState"));
        b.setrOrder((String) get(r, "rOrder"));
        return b;
    }

    private static Intent with(Class<?> screen, RepairsBean b) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("bean", b);
    }

    /** Taps the list row showing this title; returns the screen it opens. */
    private static Intent tap(ListView list, String title) {
        // Only RepairsBean items are compared, so the header and footer cells are skipped; the
        // first row whose title matches is clicked, and its started Intent, or null, is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof RepairsBean && title.equals(((RepairsBean) item).getrTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return nextStarted();
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String rowState(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_state)).getText().toString();
    }

    private static void assertOpens(Class<?> screen, String rId, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The started screen must carry the same repair id in its "bean" extra.
        assertEquals(rId, ((RepairsBean) started.getSerializableExtra("bean")).getrId());
    }

    @Test
    public void memberSeesOwnOrdersStaffAllAndATapOpensTheScreenForTheState() throws Exception {
        // Four orders are prepared: the preset 1001 taken, a completed order and an open order of
        // member 3, and one order of member 1.
        take("1001");
        String done = api("apprepair/IAddRepairsToEvaluate", "memberid", "3", "rtitle", "已修好", "rcontent", "x");
        take(done);
        api("apprepair/ICompleteOrder", "uid", done);
        String open = api("apprepair/IAddRepairsToEvaluate", "memberid", "3", "rtitle", "新报修", "rcontent", "y");
        api("apprepair/IAddRepairsToEvaluate", "memberid", "1", "rtitle", "别人的", "rcontent", "z");

        loggedIn("3", "0");
        RepairsActivity member = start(RepairsActivity.class);
        ListView list = member.findViewById(R.id.list);
        // 3 + 2 means member 3's three orders plus the header and footer cells; staff see all four
        // orders.
        waitFor("the member's orders", () -> list.getAdapter().getCount() == 3 + 2);
        assertEquals("新报修", ((RepairsBean) list.getAdapter().getItem(1)).getrTitle());
        assertEquals("已完成 未评价", rowState(list, 2));
        assertEquals(View.VISIBLE, member.findViewById(R.id.mt_tab_text_right).getVisibility());
        // The screen opened follows the order's state: a taken order opens RepairsOk, a completed
        // one that has no evaluation opens RepairsUploadOperate, and an open one opens
        // RepairsOrder with isser false.
        assertOpens(RepairsOk.class, "1001", tap(list, "配电柜跳闸"));
        assertOpens(RepairsUploadOperate.class, done, tap(list, "已修好"));
        Intent other = tap(list, "新报修");
        assertOpens(RepairsOrder.class, open, other);
        // The default of true makes this assertion fail if isser is missing.
        assertFalse(other.getBooleanExtra("isser", true));

        loggedIn("1", "1");
        RepairsActivity staff = start(RepairsActivity.class);
        ListView all = staff.findViewById(R.id.list);
        waitFor("all orders", () -> all.getAdapter().getCount() == 4 + 2);
        assertEquals(View.GONE, staff.findViewById(R.id.mt_tab_text_right).getVisibility());
        Intent quote = tap(all, "配电柜跳闸");
        assertOpens(RepairsOrder.class, "1001", quote);
        // For staff, RepairsOrder opens without isser, so the quoting controls are not hidden.
        assertFalse(quote.hasExtra("isser"));
    }

    @Test
    public void reportOpensLoginWhenLoggedOutElseTheReportForm() {
        click(start(RepairsActivity.class), R.id.mt_tab_text_right);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        loggedIn("3", "0");
        click(start(RepairsActivity.class), R.id.mt_tab_text_right);
        assertEquals(RepairsUpload.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void reportNeedsTitleAndContentThenUploadsTheChosenImagesToTheNewOrder() throws Exception {
        loggedIn("3", "0");
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 8; // the picks of a report left unsent
        RepairsUpload form = start(RepairsUpload.class);
        assertEquals(0, MediaChooserConstants.SELECTED_MEDIA_COUNT);
        click(form, R.id.btn);
        // The title is checked before the content, and each has its own toast.
        assertEquals("请填写标题!", ShadowToast.getTextOfLatestToast());
        type(form, R.id.title_text, "水泵异响");
        click(form, R.id.btn);
        assertEquals("请填写内容!", ShadowToast.getTextOfLatestToast());

        ArrayList<String> paths = new ArrayList<>();
        // Each of the nine files has its own content, so every uploaded image can be matched back
        // to its file later.
        for (int i = 0; i < 9; i++) {
            File f = tmp.newFile("p" + i + ".png");
            Files.write(f.toPath(), ("image " + i).getBytes(StandardCharsets.UTF_8));
            paths.add(f.getPath());
        }
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 9;
        // The form takes picks from this broadcast, so the test sends it directly with the paths
        // and sets the shared count to match.
        form.sendBroadcast(new Intent("lNc_imageSelectedAction").putStringArrayListExtra("list", paths));
        GridView grid = form.findViewById(R.id.gridview);
        waitFor("the nine images", () -> grid.getAdapter().getCount() == 9);
        // A long click at position 1 removes p1, which is why "image 1" is missing from what the
        // server serves below.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        assertEquals(9, grid.getAdapter().getCount()); // eight images, some off screen, and the add cell
        assertEquals(8, MediaChooserConstants.SELECTED_MEDIA_COUNT);

        type(form, R.id.content_text, "二号水泵运行时异响");
        click(form, R.id.btn);
        // The test treats the form finishing as the end of the uploads before it reads the
        // server's record.
        waitFor("the uploads", form::isFinishing);
        Object repair = kept("rTitle", "水泵异响");
        assertEquals("3", get(repair, "mid"));
        assertEquals("二号水泵运行时异响", get(repair, "rContent"));
        List<?> images = (List<?>) get(repair, "images");
        List<String> served = new ArrayList<>();
        for (Object url : images) {
            // Each stored image URL is fetched back from the server, and the contents are sorted
            // so that the check does not depend on the order of the uploads.
            try (InputStream in = new URL((String) url).openStream()) {
                served.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        served.sort(null);
        assertEquals(Arrays.asList("image 0", "image 2", "image 3", "image 4", "image 5", "image 6", "image 7", "image 8"),
                served);
        // A sent report resets the shared count to 0.
        assertEquals(0, MediaChooserConstants.SELECTED_MEDIA_COUNT);
    }

    /** Opens the report form, picks these images and submits the title with some content. */
    private static RepairsUpload submit(String title, File... images) {
        // The form is left open after the click, and callers wait for its toast or for it to
        // finish.
        RepairsUpload form = start(RepairsUpload.class);
        ArrayList<String> paths = new ArrayList<>();
        for (File f : images) paths.add(f.getPath());
        form.sendBroadcast(new Intent("lNc_imageSelectedAction").putStringArrayListExtra("list", paths));
        type(form, R.id.title_text, title);
        type(form, R.id.content_text, "内容");
        click(form, R.id.btn);
        return form;
    }

    @Test
    public void aRefusedUnreadableOrFailedReportTakesTheProgressDown() throws Exception {
        loggedIn("99", "0"); // a member the server does not know
        RepairsUpload form = submit("水泵异响");
        waitForToast("请先登录");
        // The progress dialog must also be dismissed when the server refuses the report.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String was = Commons.IAddRepairsToEvaluate;
        // Points the report endpoint at server.updateUrl(); the finally restores the static URL
        // even if the wait fails, so later tests use the real endpoint.
        Commons.IAddRepairsToEvaluate = server.updateUrl(); // JSON without "result"
        try {
            click(form, R.id.btn);
            waitForToast("访问服务器失败");
        } finally {
            Commons.IAddRepairsToEvaluate = was;
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Toasts are reset so that waitForToast cannot match the earlier, identical failure toast.
        ShadowToast.reset();
        stopStandIn();
        click(form, R.id.btn);
        waitForToast("访问服务器失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDeletedImageOrAFailedUploadStillEndsTheReport() throws Exception {
        loggedIn("3", "0");
        File gone = tmp.newFile("gone.png");
        assertTrue(gone.delete());
        RepairsUpload form = submit("缺图", tmp.newFile("a.png"), gone);
        waitFor("the report to end", form::isFinishing);
        // The deleted file is skipped and only a.png reaches the repair, yet the report still
        // finishes.
        assertEquals(1, ((List<?>) get(kept("rTitle", "缺图"), "images")).size());

        String was = Commons.ImageUpload;
        // The same override for the image upload shows that a failed upload still lets the form
        // finish.
        Commons.ImageUpload = server.updateUrl(); // JSON without "result"
        try {
            RepairsUpload failed = submit("传图失败", tmp.newFile("b.png"));
            waitFor("the report to end", failed::isFinishing);
        } finally {
            Commons.ImageUpload = was;
        }
    }

    @Test
    public void staffSeesTheQuotesNeedsAPriceAndTakesTheOrder() throws Exception {
        loggedIn("1", "1");
        RepairsOrder order = start(RepairsOrder.class, with(RepairsOrder.class, bean("1001")));
        assertEquals("配电柜跳闸", text(order, R.id.answer_title_text));
        // Quotes load after the screen starts; with none, nullprice shows, pricelist is hidden and
        // the price field stays empty.
        waitFor("no quotes yet", () -> visibility(order, R.id.nullprice) == View.VISIBLE);
        assertEquals(View.GONE, visibility(order, R.id.pricelist));
        assertEquals("", text(order, R.id.price));
        click(order, R.id.btn);
        // An empty price is refused with a toast.
        assertEquals("请填写价格！", ShadowToast.getTextOfLatestToast());
        type(order, R.id.price, "800");
        click(order, R.id.btn);
        waitForToast("接单成功");
        assertTrue(order.isFinishing());
        // The server records the take by changing the repair's rState.
        assertEquals("已派单", get(kept("rId", "1001"), "rState"));

        RepairsOrder again = start(RepairsOrder.class, with(RepairsOrder.class, bean("1001")));
        waitFor("the quotes", () -> visibility(again, R.id.pricelist) == View.VISIBLE);
        ListView quotes = again.findViewById(R.id.pricelist);
        PriceBean q = (PriceBean) quotes.getAdapter().getItem(0);
        // Reopening lists the quote just made, and the price field shows this staff member's 800.
        assertEquals("王工 800", q.getpMember() + " " + q.getpPrice());
        assertEquals(View.GONE, visibility(again, R.id.nullprice));
        assertEquals("800", text(again, R.id.price));
    }

    @Test
    public void withIsserFalseOnlyTheOrderShows() throws Exception {
        loggedIn("3", "0");
        // isser false hides the quote list, the operate area and the button, leaving only the
        // order's text.
        RepairsOrder order = start(RepairsOrder.class, with(RepairsOrder.class, bean("1001")).putExtra("isser", false));
        assertEquals("一号车间配电柜频繁跳闸，请派人检修。", text(order, R.id.answer_content_text));
        assertEquals(View.GONE, visibility(order, R.id.bjlist));
        assertEquals(View.GONE, visibility(order, R.id.operate));
        assertEquals(View.GONE, visibility(order, R.id.btn));
    }

    @Test
    public void onlyStaffTakeAnOpenOrderAndOnlyATakenOrderIsCompleted() throws Exception {
        loggedIn("3", "0");
        RepairsOk early = start(RepairsOk.class, with(RepairsOk.class, bean("1001")));
        click(early, R.id.btn);
        // RepairsOk refuses to complete an order that has not been taken, and opens nothing.
        waitForToast("该报修单当前状态为未派单，不能确认完成");
        assertNull(nextStarted());
        RepairsOrder member = start(RepairsOrder.class, with(RepairsOrder.class, bean("1001")));
        type(member, R.id.price, "100");
        click(member, R.id.btn);
        // A member's attempt to take the order is refused; the state is unchanged and the screen
        // stays open.
        waitForToast("只有服务人员可以接单");
        assertFalse(member.isFinishing());
        assertEquals("未派单", get(kept("rId", "1001"), "rState"));

        // After member 1 takes the order, staff login 2 sees the quote list with an empty price
        // field, since it has not quoted.
        take("1001");
        loggedIn("2", "1");
        RepairsOrder late = start(RepairsOrder.class, with(RepairsOrder.class, bean("1001")));
        waitFor("the quotes", () -> visibility(late, R.id.pricelist) == View.VISIBLE);
        assertEquals("", text(late, R.id.price));
        type(late, R.id.price, "450");
        click(late, R.id.btn);
        waitForToast("该报修单已派单");
        assertFalse(late.isFinishing());
        // The refused take adds no quote, so member 1's is still the only one.
        assertEquals(1, ((List<?>) get(kept("rId", "1001"), "quotes")).size());
    }

    @Test
    public void withoutTheServerTheQuotesAndTheTakingFail() throws Exception {
        RepairsBean b = bean("1001");
        stopStandIn();
        loggedIn("1", "1");
        RepairsOrder order = start(RepairsOrder.class, with(RepairsOrder.class, b));
        waitForToast("访问服务器失败");
        // When the quotes fail to load, the empty-quotes view stays shown.
        assertEquals(View.VISIBLE, visibility(order, R.id.nullprice));
        ShadowToast.reset();
        type(order, R.id.price, "800");
        click(order, R.id.btn);
        waitForToast("访问服务器失败");
        assertFalse(order.isFinishing());
    }

    @Test
    public void confirmingATakenOrderCompletesItAndOpensTheEvaluation() throws Exception {
        take("1001");
        loggedIn("3", "0");
        RepairsOk ok = start(RepairsOk.class, with(RepairsOk.class, bean("1001")));
        assertEquals("配电柜跳闸", text(ok, R.id.answer_title_text));
        click(ok, R.id.btn);
        waitForToast("订单已确认");
        Object r = kept("rId", "1001");
        // Confirming marks the order completed without an evaluation, opens the evaluation for the
        // same repair and finishes the screen.
        assertEquals("已完成 未评价", get(r, "rState") + " " + get(r, "rOrder"));
        assertOpens(RepairsUploadOperate.class, "1001", nextStarted());
        assertTrue(ok.isFinishing());
    }

    @Test
    public void evaluationNeedsACommentAndKeepsTheFourRatings() throws Exception {
        take("1001");
        api("apprepair/ICompleteOrder", "uid", "1001");
        loggedIn("3", "0");
        RepairsUploadOperate eval = start(RepairsUploadOperate.class, with(RepairsUploadOperate.class, bean("1001")));
        click(eval, R.id.btn);
        assertEquals("请填写评价内容！", ShadowToast.getTextOfLatestToast());
        // The four bars are set to 5, 4, 3 and 2 in this order, and the server keeps them as the
        // comma-joined score "5,4,3,2".
        int[] bars = {R.id.rating_tsaz, R.id.rating_cppx, R.id.rating_xwgf, R.id.rating_zzgf};
        for (int i = 0; i < 4; i++) {
            ((RatingBar) eval.findViewById(bars[i])).setRating(5 - i);
        }
        type(eval, R.id.answer_content_evaluate, "维修及时");
        click(eval, R.id.btn);
        waitForToast("评价成功");
        assertTrue(eval.isFinishing());
        Object r = kept("rId", "1001");
        assertArrayEquals(new Object[] {"5,4,3,2", "维修及时", "已评价"},
                new Object[] {get(r, "score"), get(r, "evaluation"), get(r, "rOrder")});

        RepairsUploadOperate twice = start(RepairsUploadOperate.class, with(RepairsUploadOperate.class, bean("1001")));
        type(twice, R.id.answer_content_evaluate, "再评一次");
        click(twice, R.id.btn);
        // An order that has been evaluated cannot be evaluated again, and the screen stays open.
        waitForToast("该报修单当前不能评价");
        assertFalse(twice.isFinishing());
    }

    @Test
    public void servicesShowTheirDatesAndListOrTheEmptyText() {
        loggedIn("3", "0");
        ServersActivity services = start(ServersActivity.class);
        ListView list = services.findViewById(R.id.list);
        // Member 3 has two services; the start and end dates load separately, so the test waits
        // for them on their own.
        waitFor("the services", () -> list.getAdapter().getCount() == 2);
        waitFor("the dates", () -> !text(services, R.id.end).isEmpty());
        assertEquals("2024-01-01 2030-12-31", text(services, R.id.start) + " " + text(services, R.id.end));
        assertEquals(View.VISIBLE, visibility(services, R.id.ll_show));
        assertEquals(View.GONE, visibility(services, R.id.tv_show));
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("年度巡检", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent eval = nextStarted();
        assertEquals(RepairsUploadOperate.class.getName(), eval.getComponent().getClassName());
        // Tapping a service opens RepairsUploadOperate with a ServerBean whose rId is that
        // service's.
        assertEquals("S1", ((ServerBean) eval.getSerializableExtra("bean")).getrId());

        loggedIn("1", "1");
        ServersActivity none = start(ServersActivity.class);
        // Staff login 1 has no services, so a toast appears and tv_show replaces the list area.
        waitForToast("暂无4s服务");
        assertEquals(View.VISIBLE, visibility(none, R.id.tv_show));
        assertEquals(View.GONE, visibility(none, R.id.ll_show));
    }
}
