/*
 * Lets a logged-in member change their password by checking the old, new and repeated entries
 * locally, then posting the member id and new password to the modify-password endpoint. The old
 * password is compared with the copy kept in the "member" preferences, and that copy is replaced
 * only when the server answers result "1". Network callbacks only build Message objects, and
 * mHandler turns them into toasts. On success it also opens RegisterCompleteAvtivity with flag
 * "10" and closes this screen. Validation errors appear in tv_prompt, which hides itself after
 * three seconds.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HideSoftInput;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberModifyPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_oldpwd, et_password, et_repassword;
    private TextView tv_prompt, tv_submit;
    private MyTab myTab;
    private String sPhone;
    /**
     * Message codes for mHandler: the server answered "1", the server answered anything else, or
     * the request or JSON parsing failed.
     */
    private static final int SUCCESS = 1;
    private static final int FAIL = 2;
    private static final int ERROR = 3;
    /**
     * Read from preferences in initData and sent as "mid"; it is "" if no member is stored.
     */
    private String memberId;

    @Override
    protected int setViewId() {
        return R.layout.activity_modify_pwd_member;
    }

    @Override
    protected void findViews() {
        if (AndroidWorkaround.checkDeviceHasNavigationBar(MemberModifyPwdActivity.this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        myTab = (MyTab) findViewById(R.id.myTab);
        et_oldpwd = (EditText) findViewById(R.id.et_oldpwd);
        et_password = (EditText) findViewById(R.id.et_password);
        et_repassword = (EditText) findViewById(R.id.et_repassword);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        // The prompt starts hidden but keeps its space (INVISIBLE, not GONE), so showing a message
        // does not shift the layout.
        tv_prompt.setVisibility(View.INVISIBLE);
        tv_submit.setOnClickListener(this);
    }

    @Override
    protected void initEvent() {
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {
            @Override
            public void leftClick() {
                finish();
            }

            @Override
            public void rightClick() {

            }
        });
    }

    @Override
    protected void initData() {
        sPhone = getIntent().getStringExtra("phone");
        memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down the focused view is checked and the keyboard is hidden when
        // HideSoftInput says so; the event is passed on to super in every case.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            HideSoftInput hsf = new HideSoftInput();
            if (hsf.isShouldHideInput(v, ev)) {
                hsf.hideSoftInput(v.getWindowToken(), getApplicationContext());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any prompt still showing when the user returns to this screen.
        tv_prompt.setVisibility(View.INVISIBLE);
    }

    //tip的信息和显示方式
    private void inVisibleTag(String err) {
        tv_prompt.setVisibility(View.VISIBLE);
        tv_prompt.setText(err);
        // Each call schedules its own hide, and earlier ones are not cancelled: with messages at
        // t=0 and t=2000 ms, the second is hidden at t=3000, one second after it appeared.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_prompt.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity; handleMessage runs there whatever thread the HTTP callback used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    ToastUtils.show(MemberModifyPwdActivity.this, msg.obj.toString());
                    // The completion screen gets flag "10", and finish removes this form from the
                    // back stack.
                    Intent intent = new Intent(MemberModifyPwdActivity.this, RegisterCompleteAvtivity.class);
                    intent.putExtra("flag", "10");
                    startActivity(intent);
                    finish();
                    break;
                case FAIL:
                    ToastUtils.show(MemberModifyPwdActivity.this, msg.obj.toString());
                    break;
                case ERROR:
                    ToastUtils.show(MemberModifyPwdActivity.this, "访问服务器失败");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                String sOldPwd = et_oldpwd.getText().toString();
                String sPwd = et_password.getText().toString();
                String sRePwd = et_repassword.getText().toString();
                // Checks run in this order, and the first failure shows its prompt and stops: old
                // empty, old not matching the stored password, new empty, new equal to old, repeat
                // empty, repeat differing from new.
                if (StringUtils.isEmpty(sOldPwd)) {
                    inVisibleTag("旧密码不能为空!");
                    return;
                }
                // The typed text is compared with whatever is stored; the "" default can never
                // match here because empty input was already rejected.
                if (!sOldPwd.equals(SpUtils.getParam(this, "member", "password", ""))) {
                    inVisibleTag("旧密码错误!");
                    return;
                }
                if (StringUtils.isEmpty(sPwd)) {
                    inVisibleTag("新密码不能为空!");
                    return;
                }
                if (sOldPwd.equals(sPwd)) {
                    inVisibleTag("新旧密码不能一致!");
                    return;
                }
                if (StringUtils.isEmpty(sRePwd)) {
                    inVisibleTag("再次密码不能为空!");
                    return;
                }
                if (!sPwd.equals(sRePwd)) {
                    inVisibleTag("两次密码不一致!");
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("mid", memberId);
                map.put("mpwd", sPwd);
                HttpUtils.getInstance().post(this, Commons.iModifyPwd, map, true, new CallResult() {
                    @Override
                    public void ResultSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String isSucess = jsonObject.getString("result");
                            Message msg = Message.obtain();
                            // Read before the result branch, so a reply without "message" throws
                            // and ends as ERROR even when result is "1", and the password is then
                            // not saved.
                            msg.obj = jsonObject.getString("message");
                            if ("1".equals(isSucess)) {
                                msg.what = SUCCESS;
                                // The stored copy is updated before the message is sent, so later
                                // old-password checks on this device use the new value.
                                SpUtils.setParam(MemberModifyPwdActivity.this, "member", "password", sPwd);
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
                        // Transport failures share the ERROR code with malformed replies, and the
                        // result text is not shown.
                        mHandler.sendEmptyMessage(ERROR);
                    }
                });
                break;
            default:
                break;
        }
    }
}
