/*
 * Walks registration through RegisterByFirstActivity, which sends the SMS code, runs the countdown
 * and verifies the code before it opens RegisterActivity with the phone as an extra; the form then
 * checks login name and password, and a successful registration opens RegisterCompleteAvtivity. A
 * login with the new account confirms what the server stored. A second test checks that the server
 * accepts only the newest code of the phone it was sent to.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.view.View;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.SmsGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering by phone, code, login name and password; the rules of the SMS code. */
public class RegisterTest extends AppTestBase {

    /**
     * Builds a code that differs from the given one by stepping its first digit up by one modulo
     * 10, so "123456" becomes "223456" and "923456" becomes "023456"; the first character must be
     * a digit.
     */
    private static String wrong(String code) {
        return (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
    }

    @Test
    public void registersByPhoneCodeAndPassword() {
        String phone = "13900000009";
        RegisterByFirstActivity first = start(RegisterByFirstActivity.class);
        View send = first.findViewById(R.id.send);
        // Ten digits leave send disabled, and the eleventh digit enables it.
        type(first, R.id.et_phone, "1390000000");
        assertFalse(send.isEnabled());
        type(first, R.id.et_phone, phone);
        assertTrue(send.isEnabled());
        assertEquals("短信验证码发送成功！", sendCode(first, phone));
        String code = SmsGateway.lastCode(phone);
        assertNotNull(code);
        advance(1000);
        // advance(1000) moves the clock on by one second before the test waits for the countdown
        // text.
        waitFor("the countdown", () -> text(first, R.id.send).equals("发送验证码(60)"));
        assertFalse(send.isEnabled());
        // the last ticks (the countdown thread sleeps a real second each): "send" comes back and stays
        ReflectionHelpers.setField(first, "iTime", 1);
        waitFor("the resend", send::isEnabled);
        // The further 1.5 seconds cover at least one more real tick of the countdown thread, so
        // the checks below show that the button stays enabled and keeps its resend text.
        long tickLater = System.currentTimeMillis() + 1500;
        waitFor("a tick's time", () -> System.currentTimeMillis() > tickLater);
        assertTrue(send.isEnabled());
        assertEquals("重新发送", text(first, R.id.send));
        assertEquals("验证码错误", verify(first, wrong(code)));
        assertNull(nextStarted());
        assertEquals("短信验证成功!", verify(first, code));
        Intent toForm = opened(RegisterActivity.class);
        assertEquals(phone, toForm.getStringExtra("phone"));

        RegisterActivity form = start(RegisterActivity.class, toForm);
        type(form, R.id.et_password, "abc123");
        type(form, R.id.et_repassword, "abc123");
        click(form, R.id.tv_submit);
        // The empty login name is checked first and shown in tv_prompt rather than as a toast.
        assertEquals("登录名不能为空!", text(form, R.id.tv_prompt));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_prompt).getVisibility());
        type(form, R.id.et_username, "newuser");
        type(form, R.id.et_repassword, "abc124");
        click(form, R.id.tv_submit);
        assertEquals("两次密码不一致!", text(form, R.id.tv_prompt));
        assertNull(nextStarted());
        type(form, R.id.et_repassword, "abc123");
        assertEquals("注册成功", clickForToast(form, R.id.tv_submit));
        Intent done = opened(RegisterCompleteAvtivity.class);
        assertEquals("1", done.getStringExtra("flag"));
        assertEquals("注册成功", text(start(RegisterCompleteAvtivity.class, done), R.id.tv_success));

        assertEquals("登陆成功", logIn("newuser", "abc123"));
        assertEquals(phone, stored("phone"));
        // A member who registers this way is stored with limit "0".
        assertEquals("0", stored("limit"));
    }

    @Test
    public void aCodeCountsOnlyForItsPhoneAndOnlyTheLatest() {
        RegisterByFirstActivity first = start(RegisterByFirstActivity.class);
        assertEquals("短信验证码发送成功！", sendCode(first, "13900000007"));
        String other = SmsGateway.lastCode("13900000007");
        assertEquals("短信验证码发送成功！", sendCode(first, "13900000008"));
        String old = SmsGateway.lastCode("13900000008");
        assertEquals("短信验证码发送成功！", sendCode(first, "13900000008"));
        // Only the newest code of its own phone is accepted, so both the other phone's code and
        // the overwritten code are refused.
        assertEquals("验证码错误", verify(first, other));
        assertEquals("验证码错误", verify(first, old));
        assertNull(nextStarted());
    }
}
