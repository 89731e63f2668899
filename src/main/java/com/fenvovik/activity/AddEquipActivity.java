/*
 * Adds a device for the stored member: the user enters a device number, which is required, and
 * optionally materials and an address, then submits. The request result reaches the main thread
 * through mHandler. If the server returns result "1", the screen shows a toast, sends the
 * EquipListActivity.EQUIPBROADCAST broadcast, opens RegisterCompleteAvtivity with flag "2" and
 * closes itself. Any other result shows the server's message. A request failure shows a generic
 * server error.
 */
package com.fenvovik.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.control.EditTextWithDelete;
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

public class AddEquipActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Message codes passed from the HTTP callback to mHandler; each one selects a branch in
	 * handleMessage.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	 private EditTextWithDelete et_equip;
	 private EditTextWithDelete et_goods;
	 private EditTextWithDelete et_spot;
	 
	 
	 private String deviceId;	//必填
	 private String dmaterials;
	 private String daddress;
	 
	 private String memberId;
	 
	private TextView tv_submit;
	@Override
	protected int setViewId() {
		return R.layout.activity_addequip;
	}

	@Override
	protected void findViews() {
		et_equip = (EditTextWithDelete) findViewById(R.id.et_equip);
		et_goods = (EditTextWithDelete) findViewById(R.id.et_goods);
		et_spot = (EditTextWithDelete) findViewById(R.id.et_spot);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		
		//有虚拟导航栏时调整布局
		if(AndroidWorkaround.checkDeviceHasNavigationBar(AddEquipActivity.this)){
				AndroidWorkaround.assistActivity (findViewById(R.id.main));  
		}
	}

	@Override
	protected void initEvent() {
		tv_submit.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Read once at start-up, with an empty string when nothing is stored; it is sent
		// unchanged, so an empty id still goes to the server.
		memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
	}
	/**
	 * Expects onClick to have just filled the three fields and checked that deviceId is not empty.
	 * memberId and deviceId are always sent, while the two optional keys are left out of the map
	 * when empty.
	 */
	private void loadData() {
    	Map<String, Object> map=new HashMap<String, Object>();
    	map.put("memberId", memberId);
		map.put("deviceId", deviceId);
		if(!StringUtils.isEmpty(dmaterials)){
			map.put("dmaterials", dmaterials);
		}
		if(!StringUtils.isEmpty(daddress)){
			map.put("daddress", daddress);
		}
    	HttpUtils.getInstance().post(AddEquipActivity.this, Commons.IAddDevice, map, true, new CallResult() {
			@Override
			public void ResultSuccess(String result) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					String isSucess = jsonObject.getString("result");
					//提示语
					Message msg = Message.obtain();
					// The server's message text rides in msg.obj, but only the FAIL branch reads
					// it.
					msg.obj = jsonObject.getString("message");
					if ("1".equals(isSucess)) {
						msg.what = SUCCESS;
						mHandler.sendMessage(msg);
					}else{
						msg.what = FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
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
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch views and start activities.
	 */
	@SuppressLint("HandlerLeak")
	private android.os.Handler mHandler = new android.os.Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				ToastUtils.show(AddEquipActivity.this, "添加成功");
				sendBroadcast(new Intent(EquipListActivity.EQUIPBROADCAST));
				// The completion screen receives flag "2"; finish() then takes this screen off the
				// back stack.
				Intent intent = new Intent(AddEquipActivity.this, RegisterCompleteAvtivity.class);
				intent.putExtra("flag", "2");
				startActivity(intent);
				finish();
				break;
			case FAIL:
				ToastUtils.show(AddEquipActivity.this, msg.obj.toString());
				break;
			case ERROR:
				ToastUtils.show(AddEquipActivity.this, "访问服务器失败");
				break;
			}
		}
		
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// All inputs are trimmed, so a device number of only spaces counts as empty and is
			// rejected before any request.
			deviceId = et_equip.getText().toString().trim();
			dmaterials = et_goods.getText().toString().trim();
			daddress = et_spot.getText().toString().trim();
			if(StringUtils.isEmpty(deviceId)){
				ToastUtils.show(AddEquipActivity.this, "请输入设备号");
			}else{
				loadData();
			}
			break;
		default:
			break;
		}
	}
}
