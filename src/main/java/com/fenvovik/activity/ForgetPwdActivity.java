/*
 * Checks a phone number with an SMS code before the password-change page opens. The send button is
 * enabled only while the phone field holds 11 characters. Send posts iPwdSendSms, and a success
 * starts a 60-second countdown thread. Submit posts iVerSms with the phone and the code, and a
 * success opens one of two change-password pages, chosen by the "type" extra, passing the phone
 * and closing this page. Network replies and countdown ticks both reach mHandler as plain what
 * codes: 1 tick, 2 code sent, 3 server message, 4 failure, 5 verified.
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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{
	private EditText et_phone;
	private EditText et_yzm;
	private TextView send;
	private TextView tv_submit;
	private TextView tv_prompt;
	private MyTab myTab;
	private String sTitle;//标题栏
	/**
	 * Set from the "type" extra in initData; 1 selects ModifyPwdActivity and any other value
	 * selects MemberModifyPwdActivity.
	 */
	private int iType = 1;//验证成功后跳转的修改密码页面类型
	/**
	 * Volatile because mHandler resets and decrements it on the main thread while the countdown
	 * thread reads it in its loop condition.
	 */
	private volatile int iTime = 60;
	private Thread timeThread;

	@Override
	protected int setViewId() {		
		return R.layout.activity_forget;
	}

	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}
		
		myTab = (MyTab) findViewById(R.id.myTab);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_yzm = (EditText) findViewById(R.id.et_yzm);
		send = (TextView) findViewById(R.id.send);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
		tv_prompt.setVisibility(View.INVISIBLE);
		// Stays disabled until the phone watcher sees exactly 11 characters.
		send.setEnabled(false);
	}

	@Override
	protected void initEvent() {
		send.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = et_phone.getText().toString();
				if (StringUtils.isEmpty(str)) {
					send.setBackgroundResource(R.drawable.loginbutton_un);
					send.setEnabled(false);
				} else {
					// Only the length is tested, on untrimmed text, so any 11 characters enable
					// sending.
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
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		myTab.setOnClickTab(new MyTab.TopbarClickListener() {
			
			@Override
			public void rightClick() {			
			}
			
			@Override
			public void leftClick() {
			finish();			
			}
		});
	}

	@Override
	protected void initData() {
		sTitle = getIntent().getStringExtra("title");
		iType = getIntent().getIntExtra("type", 1);
		myTab.setText(sTitle);
	}
	@Override  
	public boolean dispatchTouchEvent(MotionEvent ev) {  
	   // On each touch-down, hides the keyboard when HideSoftInput.isShouldHideInput accepts the
	   // focused view and event; the event is still passed on through super.
	   if(ev.getAction() == MotionEvent.ACTION_DOWN){  
		// 获得当前得到焦点的View  
		   View v = getCurrentFocus();  
		   HideSoftInput hsf = new HideSoftInput();  
		   if (hsf.isShouldHideInput(v, ev)) {  
			   hsf.hideSoftInput(v.getWindowToken(),this.getApplicationContext());  
		   }  
		}
		return super.dispatchTouchEvent(ev);  
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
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
			// Both values are trimmed; the phone is checked before the code, so the prompt names
			// the first missing field.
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
		}	
	}
	
	//3秒后消失
	private void inVisibleTag(){
		// Hides the prompt 3000 ms after the call; onDestroy removes a hide that is still pending.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				tv_prompt.setVisibility(View.INVISIBLE);				
			}
		}, 3000);
	}

	//点击获取验证码
	private void sendSms(){
		 Map<String,Object> map =new HashMap<String,Object>();
		 map.put("tel", et_phone.getText().toString().trim());
		 // A reply with "result" "1" gives what 2, which starts the countdown; any other result
		 // gives 3 with the server's "message".
		 HttpUtils.getInstance().post(this, Commons.iPwdSendSms, map, true, new CallResult() {			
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
					// A reply that cannot be parsed and a failed request both end as what 4.
					Message msgs = mHandler.obtainMessage(4);
					mHandler.sendMessage(msgs);
					e.printStackTrace();
				}
			}		
			@Override
			public void ResultFail(String result) {
				Message msgs = mHandler.obtainMessage(4);
				mHandler.sendMessage(msgs);
			}
		});		
	}
	
	//点击进入设置密码
	private void verSms(){
		 Map<String,Object> map =new HashMap<String,Object>();
		 map.put("tel", et_phone.getText().toString().trim());
		 map.put("vercode", et_yzm.getText().toString().trim());
		 HttpUtils.getInstance().post(this, Commons.iVerSms, map, true, new CallResult() {			
			@Override
			public void ResultSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String isSucess = jsonObject.getString("result");
					Message msg = Message.obtain();
					msg.obj = jsonObject.getString("message");
					// Success gives what 5, which opens the change-password page; a rejected code
					// gives 3 with the server's text.
					if ("1".equals(isSucess)) {
						msg.what = 5;
					} else {
						msg.what = 3;
					}
					mHandler.sendMessage(msg);
				} catch (JSONException e) {
					Message msgs = mHandler.obtainMessage(4);
					mHandler.sendMessage(msgs);
					e.printStackTrace();
				}
			}		
			@Override
			public void ResultFail(String result) {
				Message msgs = mHandler.obtainMessage(4);
				mHandler.sendMessage(msgs);
			}
		});	
	}

	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each tick shows iTime and then decrements it: after a reset to 60 the first tick
				// shows 60 and leaves 59, and the tick that shows 0 leaves -1, which re-enables
				// send with a resend label.
				send.setText("发送验证码(" + iTime-- + ")");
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
				ToastUtils.show(ForgetPwdActivity.this, "短信验证码发送成功！");
				sendYzmTime();
				break;
			case 3:
				ToastUtils.show(ForgetPwdActivity.this, msg.obj.toString());
				break;
			case 4:
				ToastUtils.show(ForgetPwdActivity.this, "访问服务器失败");
				break;
			case 5:
				ToastUtils.show(ForgetPwdActivity.this, "短信验证成功!");
				Intent intent = new Intent();
				// The phone is passed on as "phone", and finish removes this page so that Back
				// does not return to it.
				if (iType ==1) {
					intent.setClass(ForgetPwdActivity.this, ModifyPwdActivity.class);
				} else {
					intent.setClass(ForgetPwdActivity.this, MemberModifyPwdActivity.class);
				}
				intent.putExtra("phone", et_phone.getText().toString().trim());
				startActivity(intent);
				finish();
				break;
			}
		};
	};
	
	private void sendYzmTime(){
		// A previous thread still counting is stopped first, so only one thread sends ticks.
		if (timeThread != null) timeThread.interrupt();
		// Reset before the new thread starts so that its loop condition sees 60.
		iTime = 60;
		timeThread = new Thread(){
			public void run() {
				try {
					// The loop stops once mHandler has lowered iTime to 0 or less; an interrupt
					// during sleep ends it through the InterruptedException.
					while (iTime>0) {
						sleep(1000);
						mHandler.sendEmptyMessage(1);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		};
		timeThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timeThread != null) timeThread.interrupt();
		// Drops queued ticks and delayed prompt hides so that none of them touch views after
		// destroy; the interrupt above stops new ticks.
		mHandler.removeCallbacksAndMessages(null);
	}
}
