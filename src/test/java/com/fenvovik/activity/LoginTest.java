/*
 * Tests LoginActivity: the inline prompt for empty fields that hides after 3000 ms, and a
 * successful login that stores the member in preferences and broadcasts. It also covers refusals
 * and failures that store nothing. Each test assigns the login field before the submit and
 * assertPrompt helpers use it.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.util.Commons;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login prompts, refusals, the stored member and its broadcast, and the links. */
public class LoginTest extends AppTestBase {

    /**
     * Set by each test to the started activity, and read by the helpers.
     */
    private LoginActivity login;

    /**
     * Fills both fields and presses submit.
     */
    private void submit(String name, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.id.tv_submit);
    }

    private void assertPrompt(String text) {
        TextView prompt = login.findViewById(R.id.tv_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(text, prompt.getText().toString());
        // The prompt hides itself after 3000 ms, and it becomes INVISIBLE rather than GONE.
        advance(3000);
        assertEquals(View.INVISIBLE, prompt.getVisibility());
    }

    @Test
    public void emptyFieldsArePromptedAndTheLinksOpen() {
        login = start(LoginActivity.class);
        submit("", "");
        assertPrompt("请输入账号和密码");
        submit("", "123456");
        assertPrompt("请输入账号");
        // A name wrapped in spaces still counts as a name, so only the password is reported
        // missing.
        submit(" member1 ", "");
        assertPrompt("请输入密码");

        click(login, R.id.tv_register);
        assertEquals(RegisterByFirstActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(login, R.id.tv_forget);
        Intent forget = nextStarted();
        assertEquals(ForgetPwdActivity.class.getName(), forget.getComponent().getClassName());
        // Forgot-password opens with type 1.
        assertEquals(1, forget.getIntExtra("type", 0));
    }

    @Test
    public void successStoresTheMemberBroadcastsLoginAndFinishes() {
        // Starting at tab 4 shows that the change to 3 came from this login.
        MyApplication.iSelectIndex = 4;
        login = start(LoginActivity.class);
        submit("staff1", "123456");
        waitForToast("登陆成功");
        // staff1 is member 1 with limit 1, and the username and password are stored as typed.
        assertEquals("1", stored("limit"));
        assertEquals(3, MyApplication.iSelectIndex);
        assertEquals("1", stored("memberId"));
        assertEquals("王工", stored("name"));
        assertEquals("staff1", stored("username"));
        assertEquals("123456", stored("password"));
        assertTrue(login.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MyCenter.LOGINBROAD.equals(i.getAction())));

        // A new login screen fills the name field from the stored username.
        login = start(LoginActivity.class);
        assertEquals("staff1", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void refusalsShowTheServersMessageAndStoreNothing() throws Exception {
        login = start(LoginActivity.class);
        String member = Commons.iMemberDataAction;
        // A member answer that lacks its address makes the whole login fail with the server-error
        // toast and store no member id.
        HttpServer partial = answering(MEMBER_WITHOUT_ADDRESS);
        try {
            Commons.iMemberDataAction = "http://127.0.0.1:" + partial.getAddress().getPort() + "/";
            submit("member1", "123456");
            waitForToast("访问服务器失败");
            assertEquals("", stored("memberId"));
        } finally {
            Commons.iMemberDataAction = member;
            partial.stop(0);
        }
        submit("member1", "wrong");
        waitForToast("用户名或密码错误");
        // With the server stopped, the request fails and the screen stays open.
        stopStandIn();
        submit("member1", "123456");
        waitForToast("访问服务器失败");
        assertEquals("", stored("memberId"));
        assertFalse(login.isFinishing());
    }
}
