/*
 * Drives the MyCenter and InformationChange screens under Robolectric by writing member fields
 * into the "member" preferences, setting the login with loggedIn, starting a screen, then reading
 * view text and visibility and checking the Intent each click starts. A screen that is already
 * running picks up a login only through the LOGINBROAD broadcast, so the broadcast test logs in
 * after start() and sends it. Saving the profile and uploading the avatar go to the test server,
 * and after stopStandIn() the same save ends in the server-failure toast.
 */
package com.fenvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvovik.AppTestBase;
import com.fenvovik.R;
import com.fenvovik.util.SpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My center logged in or out and its entries, and editing the profile and the avatar. */
public class MyCenterTest extends AppTestBase {

    /**
     * Writes one key of the "member" preference group that the screens take the member's name and
     * phone from; it must run before start(), or before a LOGINBROAD broadcast, for a screen to
     * show the value.
     */
    private static void member(String key, String value) {
        SpUtils.setParam(RuntimeEnvironment.getApplication(), "member", key, value);
    }

    /**
     * Clicks a view and returns the Intent it started; with opens null the component is not
     * checked, which the dial and web entries need because their intents carry an action and data
     * instead of a target class.
     */
    private static Intent clicked(Activity a, int id, Class<?> opens) {
        click(a, id);
        Intent next = nextStarted();
        if (opens != null) {
            assertEquals(opens.getName(), next.getComponent().getClassName());
        }
        return next;
    }

    @Test
    public void loggedOutOffersLogin() {
        MyCenter a = start(MyCenter.class);
        assertEquals("点击登录", text(a, R.id.my_name));
        assertEquals(View.VISIBLE, visibility(a, R.id.no_login));
        assertEquals(View.GONE, visibility(a, R.id.setting_server));
        assertEquals(View.GONE, visibility(a, R.id.modify_pwd));
        clicked(a, R.id.my_name, LoginActivity.class);
    }

    @Test
    public void loginBroadcastShowsTheMemberAndRegistersNothingMore() {
        MyCenter a = start(MyCenter.class);
        // The receiver count is taken before the broadcast so the test can check that handling
        // LOGINBROAD refreshes the name without registering another receiver.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        loggedIn("3", "0");
        member("name", "张三");
        a.sendBroadcast(new Intent(MyCenter.LOGINBROAD));
        advance(0);
        assertEquals("张三", text(a, R.id.my_name));
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void loggedInMemberSeesNameAndEntries() {
        loggedIn("3", "0");
        member("name", "张三");
        member("phone", "13900000001");
        MyCenter a = start(MyCenter.class);
        assertEquals("张三", text(a, R.id.my_name));
        assertEquals(View.GONE, visibility(a, R.id.no_login));
        assertEquals(View.VISIBLE, visibility(a, R.id.setting_server));
        clicked(a, R.id.my_head, InformationChange.class);
        clicked(a, R.id.setting_warning, SetupActivity.class);
        // The password change reuses ForgetPwdActivity, and the extra type 2 marks that use; the
        // default 0 makes a missing extra fail the assertion.
        assertEquals(2, clicked(a, R.id.modify_pwd, ForgetPwdActivity.class).getIntExtra("type", 0));
        clicked(a, R.id.setting_server, ServersActivity.class);
        Intent dial = clicked(a, R.id.rl_call, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial target is built from the number shown on screen: the data string is "tel:"
        // followed by the tv_call text.
        assertEquals("tel:" + text(a, R.id.tv_call), dial.getDataString());
        Intent web = clicked(a, R.id.rl_guanwang, null);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(text(a, R.id.tv_guanwang), web.getDataString());

        click(a, R.id.rl_ewm);
        // The QR entry shows a PopupWindow, not an activity, so the test finds it as the
        // application's latest popup and clicks the share button inside its content view.
        PopupWindow qr = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(qr.isShowing());
        qr.getContentView().findViewById(R.id.fx).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
    }

    @Test
    public void nameFallsBackToPhoneThenLoginNameAndStaffHaveNo4S() {
        // This login is the one the test name calls staff, and for it setting_server stays GONE.
        loggedIn("1", "1");
        member("phone", "13800000001");
        member("username", "staff1");
        MyCenter a = start(MyCenter.class);
        assertEquals("13800000001", text(a, R.id.my_name));
        assertEquals(View.GONE, visibility(a, R.id.setting_server));
        // Once the phone is blanked, the shown name falls back to the login name.
        member("phone", "");
        // A new MyCenter is started so that the blanked phone is read afresh.
        assertEquals("staff1", text(start(MyCenter.class), R.id.my_name));
    }

    @Test
    public void profileIsSavedUnlessAllEmpty() {
        loggedIn("3", "0");
        InformationChange a = start(InformationChange.class);
        click(a, R.id.save);
        // A save with every field empty is refused with a toast.
        waitForToast("请完善个人资料!");
        ((TextView) a.findViewById(R.id.et_name)).setText("张三丰");
        ((TextView) a.findViewById(R.id.et_company)).setText("华东化工");
        ((TextView) a.findViewById(R.id.et_company_address)).setText("苏州");
        click(a, R.id.save);
        waitForToast("信息保存成功");
        // A successful save also writes the values to local storage, which is why a newly started
        // InformationChange shows the name again.
        assertEquals("张三丰", stored("name"));
        assertEquals("华东化工", stored("company"));
        assertEquals("苏州", stored("address"));
        InformationChange again = start(InformationChange.class);
        assertEquals("张三丰", text(again, R.id.et_name));
        stopStandIn();
        click(again, R.id.save);
        // With the server stopped, the same save ends in the failure toast.
        waitForToast("访问服务器失败");
    }

    @Test
    public void albumPhotoIsCroppedThenUploadedAndItsUrlStored() {
        loggedIn("3", "0");
        InformationChange a = start(InformationChange.class);
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        // onActivityResult is called by reflection; request code 2 with a picked content Uri is
        // answered by starting the crop action.
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, picked));
        assertEquals("com.android.camera.action.CROP", nextStarted().getAction());
        // Request code 3 hands back the crop as a Bitmap in the "data" extra, which the screen
        // uploads before it stores the returned URL as head.
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, cropped));
        waitFor("the stored head", () -> !stored("head").isEmpty());
        // The stored URL must be server.root() followed by files/f, a number and .png, for example
        // root + files/f7.png.
        assertTrue(stored("head"), stored("head").matches(server.root() + "files/f\\d+\\.png"));
    }
}
