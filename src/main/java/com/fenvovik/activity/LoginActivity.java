/*
 * Login screen. It checks the typed account and password, posts them to the login endpoint and, on
 * success, saves them and loads the member profile into "member" preferences. Callbacks only post
 * message codes, and mHandler acts on them on the main thread. SUCCESS saves the credentials and
 * starts the profile request. Code 4 broadcasts MyCenter.LOGINBROAD and closes the screen. FAIL
 * and ERROR only show a toast and leave the form open for another try. The username and password
 * fields link onClick, loadData and the handler: whatever they hold when SUCCESS is handled is
 * what gets saved.
 */
package com.fenvovik.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;
import com.fenvovik.util.Update;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Inline validation prompt under the form. It is hidden at start, on every resume, and 3 s
     * after each message.
     */
    private TextView tv_prompt;
    private EditText et_username;
    private EditText et_password;
    private TextView tv_submit;
    private TextView tv_register;//注册
    /**
     * Filled from the trimmed inputs on submit. The request sends these values, and the handler
     * saves them on SUCCESS.
     */
    private String username;
    private String password;
    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;

    private MyTab myTab;
    private TextView tv_forget;

    /**
     * SuppressLint only silences lint's warning about this non-static inner Handler. The handler
     * runs on the main thread's Looper because the activity is built there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // Credentials are stored only after the server accepts them. These are the
                    // values LaunchActivity reads for its automatic login.
                    SpUtils.setParam(LoginActivity.this, "member", "username", username);
                    SpUtils.setParam(LoginActivity.this, "member", "password", password);
                    // msg.obj is the server's "message" field from the login reply, used here as
                    // the member id.
                    loadMemberData(msg.obj.toString());
                    break;
                case FAIL:
                    ToastUtils.show(LoginActivity.this, msg.obj.toString());
                    break;
                case ERROR:
                    ToastUtils.show(LoginActivity.this, "访问服务器失败");
                    break;
                // Code 4 comes only from loadMemberData after the profile is saved. The broadcast
                // tells receivers of MyCenter.LOGINBROAD about the login before this screen
                // finishes.
                case 4:
                    ToastUtils.show(LoginActivity.this, "登陆成功");
                    Intent intent = new Intent();
                    intent.setAction(MyCenter.LOGINBROAD);
                    sendBroadcast(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int setViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void findViews() {

        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }

        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_register = (TextView) findViewById(R.id.tv_register);
        myTab = (MyTab) findViewById(R.id.myTab);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
    }

    @Override
    protected void initEvent() {
        tv_submit.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {
            @Override
            public void rightClick() {
            }

            @Override
            public void leftClick() {
                // The left tab button closes the screen without logging in. The right button does
                // nothing.
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        tv_prompt.setVisibility(View.INVISIBLE);

        // Only an extra of exactly "1" starts a server version check through Update. A missing or
        // empty extra, or any other value, skips it.
        String flag = getIntent().getStringExtra("flag");
        if (!StringUtils.isEmpty(flag)) {
            if (flag.equals("1")) {
                Update update = new Update(this, false);
                update.getServerVer();
            }
        }

        // Prefills the account field from the last successful login. The password field is never
        // prefilled.
        username = (String) SpUtils.getParam(this, "member", "username", "");
        if (!StringUtils.isEmpty(username)) {
            et_username.setText(username);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any prompt still showing when the user returns from the register or
        // forgot-password screens.
        tv_prompt.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // Both inputs are trimmed, so leading or trailing spaces are never sent or saved.
                username = et_username.getText().toString().trim();
                password = et_password.getText().toString().trim();
                tv_prompt.setVisibility(View.VISIBLE);
                // Chooses one message per case. For example, an empty account with password "abc"
                // gives "请输入账号", and both empty gives "请输入账号和密码". Only when both are filled is the
                // prompt hidden and the request sent.
                if (StringUtils.isEmpty(username)) {
                    if (StringUtils.isEmpty(password)) {
                        inVisibleTag("请输入账号和密码");
                    } else {
                        inVisibleTag("请输入账号");
                    }
                } else {
                    if (StringUtils.isEmpty(password)) {
                        inVisibleTag("请输入密码");
                    } else {
                        tv_prompt.setVisibility(View.INVISIBLE);
                        loadData();
                    }
                }
                break;
            case R.id.tv_register:
                Intent intent_register = new Intent(this, RegisterByFirstActivity.class);
                startActivity(intent_register);
                break;
            // The title and the type value 1 are passed as extras to the shared ForgetPwdActivity
            // screen.
            case R.id.tv_forget: //忘记密码
                Intent intent_forget = new Intent(this, ForgetPwdActivity.class);
                intent_forget.putExtra("title", "忘记密码");
                intent_forget.putExtra("type", 1);
                startActivity(intent_forget);
                break;
        }
    }

    /**
     * Shows err and schedules the prompt to hide 3000 ms later on mHandler. Each call posts its
     * own timer, so an earlier timer can hide text set by a later call before that call's 3 s
     * pass.
     */
    private void inVisibleTag(String err) {
        tv_prompt.setVisibility(View.VISIBLE);
        tv_prompt.setText(err);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_prompt.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    private void loadData() {
        Map<String, Object> map = new HashMap<>();
        map.put("loginName", username);
        map.put("password", password);

        // Same login request and reply handling as LaunchActivity.loadData, but the outcome goes
        // to this screen's handler, which keeps the form open on failure.
        HttpUtils.getInstance().post(this, Commons.IPhoneLoginAction, map, false, new CallResult() {
            @Override
            public void ResultSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "result" or "message" key throws JSONException, which is reported
                    // as ERROR.
                    String isSucess = jsonObject.getString("result");

                    Message msg = Message.obtain();
                    msg.obj = jsonObject.getString("message");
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

    private void loadMemberData(String memberId) {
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
                        // All seven profile fields must be present. A missing one throws before
                        // any setParam call, so nothing is saved and ERROR is shown.
                        String id = jsonObject.getString("id"), name = jsonObject.getString("name"), head = jsonObject.getString("head"),
                                phone = jsonObject.getString("phone"), limit = jsonObject.getString("limit"),
                                company = jsonObject.getString("company"), address = jsonObject.getString("address");
                        SpUtils.setParam(LoginActivity.this, "member", "memberId", id);
                        SpUtils.setParam(LoginActivity.this, "member", "name", name);
                        SpUtils.setParam(LoginActivity.this, "member", "head", head);
                        SpUtils.setParam(LoginActivity.this, "member", "phone", phone);
                        SpUtils.setParam(LoginActivity.this, "member", "limit", limit);
                        SpUtils.setParam(LoginActivity.this, "member", "company", company);
                        SpUtils.setParam(LoginActivity.this, "member", "address", address);

                        // iSelectIndex changes only when it is already 4. A limit of "0" keeps it
                        // at 4, and any other limit moves it to 3. Other index values are left as
                        // they are.
                        if (MyApplication.iSelectIndex == 4) {
                            if (limit.equals("0")) {
                                MyApplication.iSelectIndex = 4;
                            } else {
                                MyApplication.iSelectIndex = 3;
                            }
                        }
                        // Sent after the profile is handed to SpUtils and the index is adjusted,
                        // so code 4's broadcast comes after both.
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
        },"");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches no child view consumed. On each such
        // finger-down, it hides the soft keyboard if a focused view has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The event still goes on to the default handling, so this never consumes the touch
        // itself.
        return super.onTouchEvent(event);
    }

}
