/*
 * Shows a repair record passed in the launching Intent under "bean" and lets the user confirm it
 * as complete. Pressing the button posts the record id to the complete-order endpoint. The HTTP
 * callback parses the JSON reply and hands an outcome code to mHandler, which shows a toast. On
 * success it clears isFirst and calls exit(), which broadcasts MyCenter.LOGINBROAD and opens
 * RepairsUploadOperate with the same bean before finishing. Every other way out just finishes,
 * because isFirst stays true.
 */
package com.fenvovik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.bean.RepairsBean;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairsOk extends BaseActivity implements View.OnClickListener{

	
	private MyTab myTab;
	
	
	private MyApplication myApp;
	private Button btn;
	private RepairsBean rb;
	/**
	 * Outcome codes sent to mHandler; only FAIL reads msg.obj, which holds the server's message
	 * text.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
    
	private TextView answer_title_text;//标题
	private TextView answer_content_text;//内容
	
	String memberId;
	
	/**
	 * HTTP results go through this handler, so the toasts and exit() run on the handler's thread
	 * rather than in the callback.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case SUCCESS:
				ToastUtils.show(RepairsOk.this, "订单已确认");
				// Must be cleared before exit() so exit takes the branch that broadcasts and opens
				// the next screen.
				isFirst=false;
				exit();
				break;
			case FAIL:
				ToastUtils.show(RepairsOk.this, msg.obj.toString());
				break;
				
			case ERROR:
				ToastUtils.show(RepairsOk.this, "访问服务器失败");
				break;
				
			}
		}
		
	};
	
	@Override
	protected int setViewId() {
		return R.layout.repairsok;
	}

	@Override
	protected void findViews() {
		if(AndroidWorkaround.checkDeviceHasNavigationBar(this)){
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}
		
		btn = (Button)findViewById(R.id.btn);
		myTab = (MyTab)findViewById(R.id.myTab);
		myApp = (MyApplication) getApplication();
	
		answer_title_text = (TextView)findViewById(R.id.answer_title_text);
		answer_content_text = (TextView)findViewById(R.id.answer_content_text);
		// Lets long repair content scroll inside the TextView instead of being cut off.
		answer_content_text.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		
		
		
	}

	@Override
	protected void initEvent() {
		btn.setOnClickListener(this);
		myTab.setOnClickTab(new MyTab.TopbarClickListener() {
			
			@Override
			public void rightClick() {
			
				
			}
			
			@Override
			public void leftClick() {
				exit();
			}
		});
	}

	@Override
	protected void initData() {
		// Reset on each load, so leaving before a successful confirm only finishes the activity.
		isFirst=true;
		memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
		// Requires the "bean" extra; without it rb is null and the next line throws.
		rb = (RepairsBean) getIntent().getSerializableExtra("bean");
		answer_title_text.setText(rb.getrTitle());
		answer_content_text.setText(rb.getrContent());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn://完成订单
			Map<String, Object> map = new HashMap<String, Object>();
			// The server expects the record id under the key "uid".
			map.put("uid", rb.getrId());
			HttpUtils.getInstance().post(RepairsOk.this, Commons.iCompleteOrder, map, true, new CallResult() {
				
				@Override
				public void ResultSuccess(String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						
						// Only the string "1" counts as success. A reply without "result" makes
						// getString throw and lands in the ERROR branch.
						String isSucess = jsonObject.getString("result");//1 成功
						android.os.Message msg = android.os.Message.obtain();
						// Read before the result check, so a reply lacking "message" is reported
						// as ERROR even when result is "1".
						msg.obj = jsonObject.getString("message");//提示信息
						if("1".equals(isSucess)){//成功 
							msg.what = SUCCESS;
							mHandler.sendMessage(msg);
						}else{
							msg.what = FAIL;
							mHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(ERROR);
					}
				}
				
				@Override
				public void ResultFail(String result) {
					// A failed request shows the same toast as an unparsable reply.
					mHandler.sendEmptyMessage(ERROR);
				}
			});
			break;
		default:
			break;
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down that reaches the activity hides the soft keyboard of whichever view has
		// focus, if it has a window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	/**
	 * Stays true until a successful confirmation; exit() uses it to choose its branch.
	 */
	boolean isFirst = true;
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		exit();
	}
	
	/**
	 * Only after a successful confirm does leaving notify listeners of LOGINBROAD and move on to
	 * the upload screen.
	 */
	private void exit(){
		if (!isFirst) {
			Intent intent = new Intent();
			intent.setAction(MyCenter.LOGINBROAD);
			sendBroadcast(intent);
			
			Intent intentOp = new Intent(this, RepairsUploadOperate.class);
			// Passes the same record on, so the next screen works on this repair.
			intentOp.putExtra("bean", rb);
			startActivity(intentOp);
			finish();
		} else {
			finish();
		}
	}
	
}
