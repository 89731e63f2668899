/*
 * Shows a splash screen and, after two seconds, tries to log in automatically with the account and
 * password saved in the "member" preferences. When both values are present, they are posted to the
 * login endpoint. On a result of "1", the reply's message is used as the member id to fetch the
 * profile, and the profile's fields are written back into "member" preferences. Every outcome
 * mHandler receives ends by starting MainActivity with flag "1" and finishing this screen. A
 * missing login also ends that way. Network callbacks only build messages, and onDestroy clears
 * the handler's queue.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {

    /**
     * Delay in milliseconds before the saved login is checked; used only by the postDelayed call
     * in initData.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Message codes posted by the network callbacks. The literal 4 used below marks a profile that
     * has been fetched and saved.
     */
    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;
    private String username;
    private String password;

    /**
     * Built with the no-argument constructor, so it is tied to the Looper of the thread that
     * creates the activity (the main thread). That lets it start activities and show toasts for
     * results that callbacks hand over as messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // For a successful login, msg.obj holds the server's "message" field, and this
                    // code passes it on as the member id for the profile request.
                    loadMemberData(msg.obj.toString());
                    break;
                // FAIL messages always carry the server's message text in obj. ERROR messages are
                // sent empty, so only FAIL reads obj.
                case FAIL:
                    ToastUtils.show(LaunchActivity.this, msg.obj.toString());
                    Intent intentFail = new Intent(LaunchActivity.this, MainActivity.class);
                    intentFail.putExtra("flag", "1");
                    startActivity(intentFail);
                    finish();
                    break;
                case ERROR:
                    ToastUtils.show(LaunchActivity.this, "访问服务器失败");
                    Intent intentError = new Intent(LaunchActivity.this, MainActivity.class);
                    intentError.putExtra("flag", "1");
                    startActivity(intentError);
                    finish();
                    break;
                // Reached only from loadMemberData, after the profile fields have been handed to
                // SpUtils.
                case 4:
                    ToastUtils.show(LaunchActivity.this, "登陆成功");
                    Intent intentSuccess = new Intent(LaunchActivity.this, MainActivity.class);
                    intentSuccess.putExtra("flag", "1");
                    startActivity(intentSuccess);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int setViewId() {
        return R.layout.launch;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
        // The "" default means a missing key reads as empty, which the check in the delayed
        // runnable treats as no saved login.
        username = (String) SpUtils.getParam(this, "member", "username", "");
        password = (String) SpUtils.getParam(this, "member", "password", "");

        // Posting on mHandler, not a separate Handler, means onDestroy's clear also cancels this
        // runnable if the screen closes within the 2000 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both values must be non-empty. If only one was saved, the user goes straight to
                // MainActivity and no request is made.
                if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                    loadData();
                } else {
                    Intent intentMain = new Intent(LaunchActivity.this, MainActivity.class);
                    intentMain.putExtra("flag", "1");
                    startActivity(intentMain);
                    finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * 用户登陆
     */
    private void loadData() {
        Map<String, Object> map = new HashMap<>();
        map.put("loginName", username);
        map.put("password", password);

        HttpUtils.getInstance().post(this, Commons.IPhoneLoginAction, map, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException when "result" or "message" is missing, and
                    // the catch turns that into ERROR.
                    String isSucess = jsonObject.getString("result");

                    Message msg = Message.obtain();
                    msg.obj = jsonObject.getString("message");
                    // Only the string "1" counts as success. Any other value, for example "0",
                    // becomes FAIL with the server's message.
                    if ("1".equals(isSucess)) {
                        msg.what = SUCCESS;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = FAIL;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(ERROR);
                    e.printStackTrace();
                }
            }

            @Override
            public void ResultFail(String result) {
                mHandler.sendEmptyMessage(ERROR);
            }
        });
    }

    /**
     * 获取用户信息
     *
     * @param memberId
     */
    private void loadMemberData(String memberId) {
        // The id travels as an Id query parameter, so no parameter map is sent with this GET.
        HttpUtils.getInstance().get(this, Commons.iMemberDataAction + "?Id=" + memberId, null, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String isSucess = jsonObject.getString("result");

                    Message msg = Message.obtain();
                    msg.obj = jsonObject.getString("message");
                    if ("1".equals(isSucess)) {
                        msg.what = 4;
                        // All seven fields are read before any is saved. If any one is missing,
                        // getString throws, ERROR is sent and nothing is written.
                        String id = jsonObject.getString("id"), name = jsonObject.getString("name"), head = jsonObject.getString("head"),
                                phone = jsonObject.getString("phone"), limit = jsonObject.getString("limit"),
                                company = jsonObject.getString("company"), address = jsonObject.getString("address");
                        SpUtils.setParam(LaunchActivity.this, "member", "memberId", id);
                        SpUtils.setParam(LaunchActivity.this, "member", "name", name);
                        SpUtils.setParam(LaunchActivity.this, "member", "head", head);
                        SpUtils.setParam(LaunchActivity.this, "member", "phone", phone);
                        SpUtils.setParam(LaunchActivity.this, "member", "limit", limit);
                        SpUtils.setParam(LaunchActivity.this, "member", "company", company);
                        SpUtils.setParam(LaunchActivity.this, "member", "address", address);
                        // Sent after the seven setParam calls, so the success branch of the
                        // handler runs only once the profile has been handed to SpUtils.
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = FAIL;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(ERROR);
                    e.printStackTrace();
                }
            }

            @Override
            public void ResultFail(String result) {
                mHandler.sendEmptyMessage(ERROR);
            }
        }, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every runnable and message queued on this handler, including the
        // pending splash runnable.
        mHandler.removeCallbacksAndMessages(null);
    }
}
