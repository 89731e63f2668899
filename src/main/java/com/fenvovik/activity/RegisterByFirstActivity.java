/*
 * Collects a phone number and an SMS code, asks the server to send a code, then asks it to verify
 * the code, and on success opens RegisterActivity with the phone number. The network callbacks
 * only post numbered messages to mHandler. mHandler shows toasts, starts the resend countdown or
 * moves on to the next screen. The send button is enabled only while the phone field holds exactly
 * 11 characters, and each countdown tick disables it until the counter runs out. The timer thread
 * started by sendYzmTime ticks once a second into mHandler; onDestroy interrupts it and clears the
 * handler's queue.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterByFirstActivity extends BaseActivity implements View.OnClickListener {

    private MyTab myTab;
    private EditText et_phone, et_yzm;
    private TextView send, tv_submit, tv_prompt;
    /**
     * Seconds left in the resend countdown. sendYzmTime and the main-thread handler write it and
     * the timer thread reads it, hence volatile.
     */
    private volatile int iTime = 60;
    /**
     * Current countdown thread, kept so that a new send or onDestroy can interrupt it.
     */
    private Thread timeThread;

    @Override
    protected int setViewId() {
        return R.layout.activity_register_first;
    }

    @Override
    protected void findViews() {
        // The navigation-bar layout workaround is applied only when such a bar is detected on the
        // device.
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
            AndroidWorkaround.assistActivity(findViewById(R.id.main));
        }
        myTab = (MyTab) findViewById(R.id.myTab);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_yzm = (EditText) findViewById(R.id.et_yzm);
        send = (TextView) findViewById(R.id.send);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        // The prompt starts hidden and the send button disabled until the watcher sees an
        // 11-character number.
        tv_prompt.setVisibility(View.INVISIBLE);
        send.setEnabled(false);
    }

    @Override
    protected void initEvent() {
        send.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        et_phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads the whole field rather than s. An empty field or any other length (10
                // digits, say) greys out and disables send, and exactly 11 enables it. Only the
                // length is checked, not whether the characters are digits.
                String str = et_phone.getText().toString();
                if (StringUtils.isEmpty(str)) {
                    send.setBackgroundResource(R.drawable.loginbutton_un);
                    send.setEnabled(false);
                } else {
                    if (str.length() == 11) {
                        send.setBackgroundResource(R.drawable.loginbutton);
                        send.setEnabled(true);
                    } else {
                        send.setBackgroundResource(R.drawable.loginbutton_un);
                        send.setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // Only the left top-bar action does anything: it closes this screen.
        myTab.setOnClickTab(new MyTab.TopbarClickListener() {

            @Override
            public void rightClick() {

            }

            @Override
            public void leftClick() {
                RegisterByFirstActivity.this.finish();
            }
        });
    }

    @Override
    protected void initData() {

    }

    // 点击空白处隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_DOWN, HideSoftInput decides from the focused view and the touch point
        // whether to hide the keyboard. The event always goes on to super, so normal touch
        // handling still happens.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            HideSoftInput hsf = new HideSoftInput();
            if (hsf.isShouldHideInput(v, ev)) {
                hsf.hideSoftInput(v.getWindowToken(),
                        getApplicationContext());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                // Only emptiness is checked here, because the watcher enables this button only at
                // 11 characters.
                if (StringUtils.isEmpty(et_phone.getText().toString())) {
                    tv_prompt.setVisibility(View.VISIBLE);
                    tv_prompt.setText("请输入手机号码！");
                    inVisibleTag();
                } else {
                    tv_prompt.setVisibility(View.INVISIBLE);
                    sendSms();
                }
                break;
            case R.id.tv_submit:
                // Both fields are trimmed. The phone is checked before the code, so only one
                // prompt shows at a time, and each shown prompt is scheduled to hide after 3 s.
                String sPhone = et_phone.getText().toString().trim();
                String sYzm = et_yzm.getText().toString().trim();
                if (StringUtils.isEmpty(sPhone)) {
                    tv_prompt.setVisibility(View.VISIBLE);
                    tv_prompt.setText("请输入手机号码！");
                    inVisibleTag();
                } else {
                    tv_prompt.setVisibility(View.INVISIBLE);
                    if (StringUtils.isEmpty(sYzm)) {
                        tv_prompt.setVisibility(View.VISIBLE);
                        tv_prompt.setText("请输入验证码！");
                        inVisibleTag();
                    } else {
                        tv_prompt.setVisibility(View.INVISIBLE);
                        verSms();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call queues its own hide runnable. After several quick failed clicks, the earliest
     * runnable hides whichever prompt is showing at that moment.
     */
    private void inVisibleTag() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                tv_prompt.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    /**
     * Sends the trimmed phone as "tel" to Commons.iSendSms. A reply whose result is "1" becomes
     * message 2 (toast plus countdown), and any other result becomes message 3 carrying the
     * server's text. A missing key, unparsable JSON or a failed request becomes message 4. The
     * "message" key is read before result is checked, so a success reply without it still ends as
     * 4.
     */
    private void sendSms() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tel", et_phone.getText().toString().trim());
        HttpUtils.getInstance().post(this, Commons.iSendSms, map, true,
                new CallResult() {

                    @Override
                    public void ResultSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String isSucess = jsonObject.getString("result");
                            Message msg = Message.obtain();
                            msg.obj = jsonObject.getString("message");
                            if ("1".equals(isSucess)) {
                                msg.what = 2;
                            } else {
                                msg.what = 3;
                            }
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            Message msgs = mHandler
                                    .obtainMessage(4);
                            mHandler.sendMessage(msgs);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void ResultFail(String result) {
                        Message msgs = mHandler
                                .obtainMessage(4);
                        mHandler.sendMessage(msgs);
                    }
                });
    }

    /**
     * Handles the reply the same way as sendSms, but posts tel and vercode to Commons.iVerSms.
     * Result "1" maps to message 5, so the next screen opens only after the server accepts the
     * code.
     */
    private void verSms() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("tel", et_phone.getText().toString().trim());
        map.put("vercode", et_yzm.getText().toString().trim());
        HttpUtils.getInstance().post(this, Commons.iVerSms, map, true,
                new CallResult() {

                    @Override
                    public void ResultSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String isSucess = jsonObject.getString("result");
                            Message msg = Message.obtain();
                            msg.obj = jsonObject.getString("message");
                            if ("1".equals(isSucess)) {
                                msg.what = 5;
                            } else {
                                msg.what = 3;
                            }
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            Message msgs = mHandler
                                    .obtainMessage(4);
                            mHandler.sendMessage(msgs);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void ResultFail(String result) {
                        Message msgs = mHandler
                                .obtainMessage(4);
                        mHandler.sendMessage(msgs);
                    }
                });
    }

    /**
     * Created with the activity's looper, so every view change from the network callbacks and the
     * timer thread runs here on the main thread. The codes are: 1 countdown tick, 2 code sent, 3
     * server rejection with its text, 4 request or parse failure, 5 code verified.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Shows the value before the decrement. With iTime at 60, the first tick shows
                    // 60 and leaves 59; the tick that shows 0 leaves -1.
                    send.setText("发送验证码(" + iTime-- + ")");
                    // At -1 this is the last tick, and the button is re-enabled for a resend.
                    if (iTime == -1) {
                        send.setBackgroundResource(R.drawable.loginbutton);
                        send.setEnabled(true);
                        send.setText("重新发送");
                    } else {
                        send.setBackgroundResource(R.drawable.loginbutton_un);
                        send.setEnabled(false);
                    }
                    break;
                case 2:
                    ToastUtils.show(RegisterByFirstActivity.this, "短信验证码发送成功！");
                    // The countdown starts only after the server confirms the send, so a failed
                    // send leaves the button usable.
                    sendYzmTime();
                    break;
                case 3:
                    ToastUtils.show(RegisterByFirstActivity.this, msg.obj.toString());
                    break;
                case 4:
                    ToastUtils.show(RegisterByFirstActivity.this, "访问服务器失败");
                    break;
                case 5:
                    ToastUtils.show(RegisterByFirstActivity.this, "短信验证成功!");
                    // Hands the trimmed phone on under "phone". Calling finish removes this screen
                    // from the back stack.
                    Intent intent = new Intent(RegisterByFirstActivity.this, RegisterActivity.class);
                    intent.putExtra("phone", et_phone.getText().toString().trim());
                    RegisterByFirstActivity.this.startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Starting a second send before the countdown ends stops the old thread and resets iTime to
     * 60, so one thread ticks the counter.
     */
    private void sendYzmTime() {
        if (timeThread != null) timeThread.interrupt();
        iTime = 60;
        timeThread = new Thread() {
            public void run() {
                try {
                    // Reads iTime before the main thread counts the last tick down, so it stops
                    // after the tick that shows 0, which re-enables the send button.
                    while (iTime > 0) {
                        // Sleeps before each tick, so the first tick arrives one second after the
                        // start.
                        sleep(1000);
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (InterruptedException e) {
                    // An interrupt from a new send or from onDestroy lands in sleep and ends the
                    // loop here.
                    e.printStackTrace();
                }
            }
        };
        timeThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeThread != null) timeThread.interrupt();
        // Removes ticks, results and delayed prompt hides still queued when the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
