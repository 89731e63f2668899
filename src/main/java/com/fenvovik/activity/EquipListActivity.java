/*
 * Shows the member's devices in a list and keeps that list current from the server and from
 * broadcasts. findViews registers the login receiver and binds the views, initEvent wires the
 * clicks, and initData reads memberId, creates mList and the adapter that shares it, registers the
 * update receiver and calls loadData. The network callbacks in loadData and delete parse the JSON
 * reply and pass their work to mHandler. mHandler changes mList first and then switches between
 * the list and the empty layout, starting PushService while any devices remain. onDestroy stops
 * PushService and unregisters both receivers.
 */
package com.fenvovik.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.EquiplistAdapter;
import com.fenvovik.bean.EquipList;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.services.PushService;
import com.fenvovik.util.Commons;
import com.fenvovik.util.GsonUtils;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipListActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Values for Message.what handled by mHandler: SUCCESS and FAIL come from loadData,
	 * DELETESUCCESS and DELETEFAIL come from delete, and either request sends ERROR when the reply
	 * cannot be parsed or the request fails.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	private static final int DELETESUCCESS = 4;
	private static final int DELETEFAIL = 5;
	//推送更新设备列表
	public static String UPDATEBROADCAST = "action.update";
	//添加设备更新设备列表
	public static String EQUIPBROADCAST = "action.equip";	
	private TextView tv_addequip;
	private ListView equiplist;
	/**
	 * One instance, created in initData and held by the adapter; other code clears, refills or
	 * removes from it instead of replacing it, so the adapter keeps showing it.
	 */
	private List<EquipList> mList;
	private EquiplistAdapter adapter;
	private MyTab myTab;
	private LinearLayout ll_noequip;
	/**
	 * Read from the "member" preferences with "" as the default; an empty value sends the
	 * add-device actions to LoginActivity instead.
	 */
	private String memberId;
	/**
	 * Last list taken from the "result" extra of UPDATEBROADCAST; it may be null.
	 */
	private ArrayList<EquipList> detailList;
	private ImageView mt_tab_image_left;
	private ImageView mt_tab_image_right;
	private Animation animation;
	private Animation animation1;
	@Override
	protected int setViewId() {
		return R.layout.activity_equiplist;
	}
	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}

		//登陆广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyCenter.LOGINBROAD);
        // This receiver is registered here and the update receiver in initData; onDestroy
        // unregisters both.
        registerReceiver(mLoginBroadCastReceiver, intentFilter);
        
		myTab = (MyTab) findViewById(R.id.myTab);
		ll_noequip = (LinearLayout) findViewById(R.id.ll_noequip);
		tv_addequip = (TextView) findViewById(R.id.tv_addequip);
		equiplist = (ListView) findViewById(R.id.equiplist);
	    mt_tab_image_left = (ImageView) findViewById(R.id.mt_tab_image_left);
	    mt_tab_image_right = (ImageView) findViewById(R.id.mt_tab_image_right);
	}
	
	@Override
	protected void initEvent() {
		tv_addequip.setOnClickListener(this);
		//标题栏右侧点击事件
		myTab.setTopbarRight(new MyTab.TopbarRightText() {
			@Override
			public void rightTextClick() {
				// An empty memberId counts as not logged in; onClick makes the same choice for
				// tv_addequip.
				if (StringUtils.isEmpty(memberId)) {
					Intent intent = new Intent(EquipListActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(EquipListActivity.this, AddEquipActivity.class);
					startActivity(intent);
				}	
			}
		});	
		//标题栏顶部点击事件
		myTab.setOnClickTab(new MyTab.TopbarClickListener() {
			Intent intent = null;
			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});
		//设备列表点击进入相应设备的详情页面
		equiplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail page receives memberId and the EquipList at the tapped position as
				// extras; passing it through putExtra requires EquipList to be Serializable or
				// Parcelable.
				Intent intent = new Intent(EquipListActivity.this, New_EquipDetailActivity2.class);
				intent.putExtra("memberId", memberId);
				// Sent before the detail page opens, so PushService receives OPENVOICEBROADCAST
				// ahead of the new activity.
				sendBroadcast(new Intent(PushService.OPENVOICEBROADCAST));
				intent.putExtra("equipDetail", mList.get(position));
				startActivity(intent);
			}
		});
		//设备列表长按删除设备
		equiplist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The device pressed, kept so that a list pushed before the confirm or the reply
				// cannot change which device is deleted.
				final EquipList equip = mList.get(position);
				ToastUtils.showDialog(EquipListActivity.this, "确定删除该设备？", new ToastUtils.backInfo() {
				
					@Override
					public void back() {
						delete(equip);
						
					}
				});
				// Returning true consumes the long press, so the item click listener does not also
				// open the detail page.
				return true;
			}
		});
	}
	
	@Override
	protected void initData() {
		initAnimal();
		// 监听所有更新设备详情的广播
		IntentFilter intentFilter = new IntentFilter();
		// UPDATEBROADCAST carries a whole replacement list in its extras, while EQUIPBROADCAST
		// carries nothing and only triggers a new loadData.
		intentFilter.addAction(UPDATEBROADCAST);
		intentFilter.addAction(EQUIPBROADCAST);
		registerReceiver(mUPDATEBroadCastReceiver, intentFilter);
		String flag = getIntent().getStringExtra("flag");
		if (!StringUtils.isEmpty(flag)) {
			if (flag.equals("1")) {
			}
		}
		// Read before loadData, so the request carries it; with no login it is "".
		memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
		mList =new ArrayList<EquipList>();
		adapter = new EquiplistAdapter(this, mList);
		equiplist.setAdapter(adapter);
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_addequip:
			if (StringUtils.isEmpty(memberId)) {
				Intent intent = new Intent(EquipListActivity.this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(EquipListActivity.this, AddEquipActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	protected void initAnimal() {
		// Rotates a full turn around the view's centre; the scale below grows from 1 to 1.5 times,
		// also about the centre.
		animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation1 = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
	}


	//加载数据
	private void loadData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("memberId", memberId);
		// GET request with memberId; the reply must be JSON with "result" ("1" means success),
		// "message" and, on success, "datalist" as a JSON array that Gson turns into EquipList
		// items.
		HttpUtils.getInstance().get(this, Commons.ISearchDeviceAndMemberNew, map, false, new CallResult() {
			@Override
			public void ResultSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String isSucess = jsonObject.getString("result");
					Message msg = Message.obtain();
					// "message" is read before "result" is checked, so both outcomes need that
					// key. If it is missing, the JSONException ends as ERROR.
					msg.obj = jsonObject.getString("message");
					if ("1".equals(isSucess)) {
						String resultJson = jsonObject.getString("datalist");
						final List<EquipList> list= GsonUtils.GsonToList(resultJson,EquipList.class);
						// The list is replaced in place, so the adapter, which holds this same
						// instance, sees the new data after notifyDataSetChanged.
						// Changed on the main thread, ahead of the message that tells the adapter.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mList.clear();
								mList.addAll(list);
							}
						});
						msg.what = SUCCESS;
						mHandler.sendMessage(msg);
					} else {
						msg.what = FAIL;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// ERROR carries no obj; mHandler shows fixed text for it and never reads
					// msg.obj.
					mHandler.sendEmptyMessage(ERROR);
				}
			}
			@Override
			public void ResultFail(String result) {
				mHandler.sendEmptyMessage(ERROR);
			}
		}, "");
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case SUCCESS:
				// An empty reply hides the list and shows the no-device layout; otherwise
				// PushService is started, and calling startService on a running service only
				// delivers another start to it.
				if (mList.size() == 0) {
					equiplist.setVisibility(View.GONE);
					ll_noequip.setVisibility(View.VISIBLE);
				} else {
					equiplist.setVisibility(View.VISIBLE);
					ll_noequip.setVisibility(View.GONE);
					//EquipListActivity里面去启动
					Intent intent = new Intent(EquipListActivity.this, PushService.class);
					startService(intent);
					
				}
				adapter.notifyDataSetChanged();
				break;
			// Same display rules as SUCCESS, applied after the posted remove has shrunk mList.
			case DELETESUCCESS:
				if (mList.size() == 0) {
					equiplist.setVisibility(View.GONE);
					ll_noequip.setVisibility(View.VISIBLE);
				} else {
					equiplist.setVisibility(View.VISIBLE);
					ll_noequip.setVisibility(View.GONE);
					// EquipListActivity里面去启动
					Intent intent = new Intent(EquipListActivity.this, PushService.class);
					startService(intent);
				}
				adapter.notifyDataSetChanged();
				break;
			case FAIL:
				// A failed load hides the list even if mList still holds earlier items, and shows
				// the server's "message" text.
				equiplist.setVisibility(View.GONE);
				ll_noequip.setVisibility(View.VISIBLE);
				ToastUtils.show(EquipListActivity.this,msg.obj.toString());
				break;
			case DELETEFAIL:
				ToastUtils.show(EquipListActivity.this,msg.obj.toString());
				break;
			case ERROR:
				ToastUtils.show(EquipListActivity.this, "访问服务器失败");
				break;

			default:
				break;
			}
		}
	};
	

	private BroadcastReceiver mUPDATEBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Posting to mHandler queues this work behind messages already waiting, such as a
			// pending refill and its SUCCESS.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String mAction = intent.getAction();
					if (mAction.equals(UPDATEBROADCAST)) {
						detailList = (ArrayList<EquipList>) intent.getSerializableExtra("result");
						// Refilled in place: the adapter, clicks and deletes all use this list.
						mList.clear();
						// A null or empty extra leaves mList empty; only the adapter is notified,
						// and the list and empty layout keep their current visibility.
						if (detailList != null) {
							if (detailList.size() > 0) {
								mList.addAll(detailList);
							}
						}
						adapter.notifyDataSetChanged();
					}
					if(mAction.equals(EQUIPBROADCAST)){
						loadData();
					}
				}
			});
		}
	};

	//登陆成功后更新数据
	private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
         	String action = intent.getAction();
         	if(action.equals(MyCenter.LOGINBROAD)){
         		// Running initData again re-reads memberId after login and reloads the list with a
         		// new mList and adapter.
         		initData();
         	}
         }
     };
     
 	//删除设备
 	private void delete(final EquipList equip){
 		 Map<String,Object> map =new HashMap<String,Object>();
 		 map.put("memberId", memberId);
 		 // The same device is removed only after the server replies.
 		 map.put("deviceId", equip.getDid());
 		 // POST with memberId and deviceId; the reply has the same "result" and "message" shape as
 		 // in loadData.
 		 HttpUtils.getInstance().post(this, Commons.IDeleteDevice, map, false, new CallResult() {			
			@Override
			public void ResultSuccess(String result) {
			try {
					JSONObject jsonObject = new JSONObject(result);
					String isSucess = jsonObject.getString("result");
					Message msg = Message.obtain();
					msg.obj = jsonObject.getString("message");
					if ("1".equals(isSucess)) {
						// Removes this device, if mList still holds it when the reply arrives.
						// Changed on the main thread, ahead of the message that tells the adapter.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// List.remove(Object) removes the first element that
								// EquipList.equals matches and does nothing if there is none.
								mList.remove(equip);
							}
						});
						msg.what = DELETESUCCESS;
						mHandler.sendMessage(msg);
					} else {
						msg.what = DELETEFAIL;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR);
				}
			}		
			@Override
			public void ResultFail(String result) {
				mHandler.sendEmptyMessage(ERROR);
			}
		});
 	}
 	
 	@Override
 	protected void onDestroy() {
 	    //EquipListActivity里面去暂停
 		Intent intent = new Intent(EquipListActivity.this, PushService.class);
		// PushService is started by mHandler in this activity, so it is stopped together with it.
		stopService(intent);
		unregisterReceiver(mUPDATEBroadCastReceiver);
		unregisterReceiver(mLoginBroadCastReceiver);
 		super.onDestroy();	
 	}

}
