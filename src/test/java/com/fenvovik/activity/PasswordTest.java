/*
 * Runs the two password flows end to end against the test server: the reset of a forgotten
 * password, started from the login screen, and a logged-in member's change, started from MyCenter.
 * Both send an SMS code through ForgetPwdActivity, read the issued code back with
 * SmsGateway.lastCode and verify it, which opens the next screen with the phone as an extra. Both
 * end on RegisterCompleteAvtivity with flag "10", and a login afterwards shows that the server
 * took the new password.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.view.View;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;

import org.junit.Test;

import standin.SmsGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The forgotten password reset by SMS code, and the member's change of password. */
public class PasswordTest extends AppTestBase {

    private static final String PHONE = "13900000001";

    /** Sends a code to the member's phone and enters it; returns what the code check opens. */
    private static Intent verified(ForgetPwdActivity code, Class<?> next) {
        // SmsGateway.lastCode returns the code issued for this phone, so the test can enter it
        // without receiving the SMS.
        assertEquals("短信验证码发送成功！", sendCode(code, PHONE));
        assertEquals("短信验证成功!", verify(code, SmsGateway.lastCode(PHONE)));
        Intent intent = opened(next);
        assertEquals(PHONE, intent.getStringExtra("phone"));
        return intent;
    }

    private static void doneWithChangedPassword() {
        Intent done = opened(RegisterCompleteAvtivity.class);
        // Flag "10" makes the completion screen show the password-changed text, while RegisterTest
        // shows flag "1" for registration.
        assertEquals("10", done.getStringExtra("flag"));
        assertEquals("密码修改成功", text(start(RegisterCompleteAvtivity.class, done), R.id.tv_success));
    }

    @Test
    public void forgottenPasswordIsResetByCode() {
        click(start(LoginActivity.class), R.id.tv_forget);
        ForgetPwdActivity code = start(ForgetPwdActivity.class, opened(ForgetPwdActivity.class));
        // An unregistered number is refused as soon as the code is sent, and no screen opens.
        assertEquals("该手机号未注册", sendCode(code, "13900000099"));
        assertNull(nextStarted());

        ModifyPwdActivity modify = start(ModifyPwdActivity.class, verified(code, ModifyPwdActivity.class));
        type(modify, R.id.et_password, "654321");
        type(modify, R.id.et_repassword, "654321");
        assertEquals("密码修改成功", clickForToast(modify, R.id.tv_submit));
        doneWithChangedPassword();
        // The old password is refused afterwards, which shows that the change reached the server.
        assertEquals("用户名或密码错误", logIn("member1", "123456"));
        assertEquals("登陆成功", logIn("member1", "654321"));
    }

    @Test
    public void memberChangesPasswordFromMyCenter() {
        assertEquals("登陆成功", logIn("member1", "123456"));
        MyCenter center = start(MyCenter.class);
        assertEquals(View.VISIBLE, center.findViewById(R.id.modify_pwd).getVisibility());
        click(center, R.id.modify_pwd);
        Intent toCode = opened(ForgetPwdActivity.class);
        assertEquals(2, toCode.getIntExtra("type", 0));
        ForgetPwdActivity code = start(ForgetPwdActivity.class, toCode);
        assertEquals("修改密码", text(code, R.id.mt_tab_text));

        MemberModifyPwdActivity modify = start(MemberModifyPwdActivity.class,
                verified(code, MemberModifyPwdActivity.class));
        // Each row holds the old password, the new one, the repeat and the prompt expected in
        // tv_prompt; none of them may start a screen.
        String[][] refused = {{"", "654321", "654321", "旧密码不能为空!"}, {"111111", "654321", "654321", "旧密码错误!"},
                {"123456", "123456", "123456", "新旧密码不能一致!"},
                {"123456", "654321", "654322", "两次密码不一致!"}};
        for (String[] r : refused) {
            type(modify, R.id.et_oldpwd, r[0]);
            type(modify, R.id.et_password, r[1]);
            type(modify, R.id.et_repassword, r[2]);
            click(modify, R.id.tv_submit);
            assertEquals(r[3], text(modify, R.id.tv_prompt));
        }
        assertNull(nextStarted());
        // Only the repeat is retyped, because the last refused row left 123456 as the old password
        // and 654321 as the new one in their fields.
        type(modify, R.id.et_repassword, "654321");
        assertEquals("密码修改成功", clickForToast(modify, R.id.tv_submit));
        doneWithChangedPassword();
        // The member's change also updates the locally stored password.
        assertEquals("654321", stored("password"));
        assertEquals("登陆成功", logIn("member1", "654321"));
    }
}
