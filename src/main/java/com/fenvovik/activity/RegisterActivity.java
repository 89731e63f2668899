/*
 * Completes registration for the phone number taken from the starting Intent: the user enters a
 * login name and the password twice, the input is checked locally, and a POST sends loginName,
 * phone and password. The network callback passes its outcome to mHandler as a SUCCESS, FAIL or
 * ERROR message. Only SUCCESS opens RegisterCompleteAvtivity and closes this screen. Local
 * validation errors appear in tv_prompt for three seconds.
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
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/****
 * 完善信息
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private MyTab myTab;
	
	private EditText et_username,et_password,et_repassword;
	private TextView tv_prompt,tv_submit;
	
	private String sPhone;
	
	/**
	 * For SUCCESS and FAIL, msg.obj carries the server's message text; ERROR carries none and
	 * shows fixed text.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	/**
	 * Created on the main thread with the activity, so toasts and navigation run there whichever
	 * thread the HTTP callback uses.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SUCCESS:
					ToastUtils.show(RegisterActivity.this, msg.obj.toString());
					Intent intent = new Intent(RegisterActivity.this, RegisterCompleteAvtivity.class);
					// RegisterCompleteAvtivity is opened with flag set to "1".
					intent.putExtra("flag", "1");
					startActivity(intent);
					finish();
					break;
				case FAIL:
					ToastUtils.show(RegisterActivity.this, msg.obj.toString());
					break;
				case ERROR:
					ToastUtils.show(RegisterActivity.this, "访问服务器失败");
					break;
			}
		}
	};
	
	@Override
	protected int setViewId() {
		return R.layout.activity_register;
	}

	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}
		myTab = (MyTab) findViewById(R.id.myTab);
		
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repassword = (EditText) findViewById(R.id.et_repassword);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		
		// The prompt stays hidden until a validation check fails.
		tv_prompt.setVisibility(View.INVISIBLE);
		tv_submit.setOnClickListener(this);
	}
	
	@Override
	protected void initEvent() {
		// 返回单击事件
		myTab.setOnClickTab(new MyTab.TopbarClickListener() {
					// 返回单击事件
					@Override
					public void leftClick() {
						finish();
					}

					// 更多单击事件
					@Override
					public void rightClick() {
					}
				});
	}
	
	@Override
	protected void initData() {
		Intent intent = getIntent();
		// Sent unchanged as the phone field; it is null if the extra is absent.
		sPhone = intent.getStringExtra("phone");
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked, so the keyboard closes as a tap starts; the event is always
		// passed on to super, so the tapped view still receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View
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
		// Clears any prompt left from before the screen was paused.
		tv_prompt.setVisibility(View.INVISIBLE);
	}
	
	private void inVisibleTag(String err) {
		tv_prompt.setVisibility(View.VISIBLE);
		tv_prompt.setText(err);
		// Each call posts its own hide after 3000 ms and none is cancelled, so a prompt shown soon
		// after another disappears when the earlier timer fires.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tv_prompt.setVisibility(View.INVISIBLE);
			}
		}, 3000);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_submit:
				// Only the login name is trimmed; the passwords are compared and sent exactly as
				// typed, spaces included.
				String sUserName = et_username.getText().toString().trim();
				String sPwd = et_password.getText().toString();
				String sRePwd = et_repassword.getText().toString();
				// The checks run in this order and only the first failing one is shown.
				if (StringUtils.isEmpty(sUserName)) {
					inVisibleTag("登录名不能为空!");
				} else if (StringUtils.isEmpty(sPwd)) {
					inVisibleTag("密码不能为空!");
				} else if (StringUtils.isEmpty(sRePwd)) {
					inVisibleTag("再次密码不能为空!");
				} else if (!sPwd.equals(sRePwd)) {
					inVisibleTag("两次密码不一致!");
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("loginName", sUserName);
					map.put("phone", sPhone);
					map.put("password", sPwd);
					HttpUtils.getInstance().post(this, Commons.IRegistMemberForPhoneAction, map, true, new CallResult() {
						@Override
						public void ResultSuccess(String result) {
							try {
								// If result or message is missing, the JSONException is caught and
								// no message reaches mHandler.
								JSONObject jsonObject = new JSONObject(result);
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
								e.printStackTrace();
							}
						}

						@Override
						public void ResultFail(String result) {
							// The server's failure text is ignored; the user sees only the fixed
							// ERROR toast.
							mHandler.sendEmptyMessage(ERROR);
						}
					});
				}
			break;
		}
	}
}
