package com.fenvovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.fenvovik.activity.LoginActivity;

import com.fenvovik.control.mediachooser.MediaChooserConstants;
import com.fenvovik.util.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test help: the stand-in API server, started once for the test JVM with Commons pointed at it (the
 * properties are set before Commons loads) and reset to its data file before each test, and ways to let
 * the main looper run while the app waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Guarded so the server starts once per JVM although every test class runs this; port 0
        // takes a free port.
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("WEB_URL", server.baseUrl());
            System.setProperty("appUpdate", server.updateUrl());
        }
    }

    @Before
    public void freshState() throws Exception {
        // Each test starts from the data file again.
        restartStandIn();
        // These statics outlive a test, so each test sets them back to zero.
        MyApplication.iSelectIndex = 0;
        MediaChooserConstants.SELECTED_MEDIA_COUNT = 0;
    }

    /**
     * Takes the test's windows down: what still reaches their views later (a late answer, an image
     * load, a countdown tick) then lays nothing out in the next test.
     */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Iterates over a copy because removeView shrinks the live list.
        for (View root : new java.util.ArrayList<>(windows.getWindowViews())) {
            windows.removeView(root, true);
        }
    }

    /** Stops the stand-in: calls made now fail as on a network error. */
    protected static void stopStandIn() {
        server.stop();
    }

    /** Starts the stand-in again on the same port, back at its data file. */
    protected static void restartStandIn() throws Exception {
        // The same port, because the urls in Commons were fixed from the properties when it
        // loaded.
        int port = server.port();
        server.stop();
        server = StandInServer.start(port);
    }

    /** Stores a member as a login leaves it. */
    protected static void loggedIn(String memberId, String limit) {
        // Both are stored as strings, which stored() reads back with its String default.
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "member", "memberId", memberId);
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "member", "limit", limit);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs the main looper (and the calls to the stand-in) until done holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what was posted to the main looper before testing done, so answers delivered
            // there count; the sleep gives the HTTP threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected static void advance(long millis) {
        // Delayed posts, such as a countdown tick, run only when this clock is moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next screen the app asked to open, or null. */
    protected static Intent nextStarted() {
        // Each call takes the intent off Robolectric's list, so it is returned only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Sets the text directly; no key events or focus changes are sent.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** A second local server giving every call the one reply, one the stand-in never gives; stop it after. */
    protected static HttpServer answering(String json) throws IOException {
        // Loopback on a free port; backlog 0 leaves the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length counts the UTF-8 bytes, not the characters, since the JSON may hold
            // Chinese text.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    /** A member reply that says success but lacks the address, its last field. */
    protected static final String MEMBER_WITHOUT_ADDRESS = "{\"result\":\"1\",\"message\":\"成功\",\"id\":\"9\","
            + "\"name\":\"赵六\",\"head\":\"\",\"phone\":\"13900000009\",\"limit\":\"0\",\"company\":\"某公司\"}";

    /** A value of the stored member, "" when none. */
    protected static String stored(String key) {
        return (String) SpUtils.getParam(RuntimeEnvironment.getApplication(), "member", key, "");
    }

    /** The next screen opened, checked to be of the given class. */
    protected static Intent opened(Class<?> type) {
        Intent[] next = new Intent[1];
        // One-slot array so the lambda can keep the intent it took.
        waitFor(type.getSimpleName(), () -> (next[0] = nextStarted()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Clicks and returns the text of the toast that follows. */
    protected static String clickForToast(Activity activity, int id) {
        // Counted before the click, so an earlier toast with the same text is not taken for this
        // one.
        int shown = ShadowToast.shownToastCount();
        click(activity, id);
        waitFor("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in through the login screen; returns the toast it ends with. */
    protected static String logIn(String name, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_username, name);
        type(login, R.id.et_password, password);
        return clickForToast(login, R.id.tv_submit);
    }

    /** Types the phone and asks for a code; returns the toast. */
    protected static String sendCode(Activity activity, String phone) {
        type(activity, R.id.et_phone, phone);
        return clickForToast(activity, R.id.send);
    }

    protected static String verify(Activity activity, String code) {
        type(activity, R.id.et_yzm, code);
        return clickForToast(activity, R.id.tv_submit);
    }
}
