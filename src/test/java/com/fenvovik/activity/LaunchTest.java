/*
 * Tests LaunchActivity, which after a 2000 ms splash opens MainActivity with flag 1. When a
 * username and password are stored, it first logs in and fetches the member into the "member"
 * preferences. Each case checks that home opens whatever the login outcome, and which member
 * values were kept.
 */
package com.fenvovik.activity;

import android.content.Intent;

import com.fenvovik.AppTestBase;
import com.fenvovik.util.Commons;
import com.fenvovik.util.SpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The splash logs a stored member in and opens the home screen. */
public class LaunchTest extends AppTestBase {

    private static void storedLogin(String name, String password) {
        // Writes the credentials the splash reads into the member preferences.
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "member", "username", name);
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "member", "password", password);
    }

    private static Intent homeOpened() {
        // The one-element array lets the lambda keep the intent it pops, and waitFor retries until
        // an activity start appears.
        Intent[] home = new Intent[1];
        waitFor("the home screen", () -> (home[0] = nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
        assertEquals("1", home[0].getStringExtra("flag"));
        return home[0];
    }

    @Test
    public void storedLoginLogsInAndFetchesTheMember() {
        storedLogin("member1", "123456");
        start(LaunchActivity.class);
        advance(2000);
        homeOpened();
        assertEquals("3", SpUtils.getParam(RuntimeEnvironment.getApplication(), "member", "memberId", ""));
        assertEquals("张三", SpUtils.getParam(RuntimeEnvironment.getApplication(), "member", "name", ""));
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoredLoginHomeOpensAfterTheSplash() {
        start(LaunchActivity.class);
        // Nothing opens before the splash delay has passed.
        assertNull(nextStarted());
        advance(2000);
        assertNotNull(homeOpened());
    }

    @Test
    public void refusedLoginShowsTheServersMessageAndStillOpensHome() {
        storedLogin("member1", "wrong");
        start(LaunchActivity.class);
        advance(2000);
        homeOpened();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A refused login keeps no member id.
        assertEquals("", SpUtils.getParam(RuntimeEnvironment.getApplication(), "member", "memberId", ""));
    }

    /**
     * First the login, then only the member, is answered with JSON without "result" (the version file);
     * last the member answer lacks its address, and no part of that member is kept.
     */
    @Test
    public void unreadableLoginOrMemberAnswerStillOpensHome() throws Exception {
        // The two service addresses are static fields, so they are saved here and restored in
        // finally; otherwise later tests would reach the wrong server.
        String login = Commons.IPhoneLoginAction;
        String member = Commons.iMemberDataAction;
        // A second server that answers with MEMBER_WITHOUT_ADDRESS.
        HttpServer partial = answering(MEMBER_WITHOUT_ADDRESS);
        try {
            Commons.IPhoneLoginAction = server.updateUrl();
            unreadableAnswerOpensHome();
            Commons.IPhoneLoginAction = login;
            Commons.iMemberDataAction = server.updateUrl();
            unreadableAnswerOpensHome();
            // Only the member request goes to that server, so the login succeeds and the member
            // answer comes back incomplete.
            Commons.iMemberDataAction = "http://127.0.0.1:" + partial.getAddress().getPort() + "/";
            unreadableAnswerOpensHome();
        } finally {
            partial.stop(0);
            Commons.IPhoneLoginAction = login;
            Commons.iMemberDataAction = member;
        }
    }

    private static void unreadableAnswerOpensHome() {
        storedLogin("member1", "123456");
        // Reset so the toast checked belongs to this run and not to the previous run's identical
        // one.
        ShadowToast.reset();
        start(LaunchActivity.class);
        advance(2000);
        homeOpened();
        assertEquals("访问服务器失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", SpUtils.getParam(RuntimeEnvironment.getApplication(), "member", "memberId", ""));
    }
}
