/*
 * Shows the latest readings of one device as a vertical list, with no alarm-state visuals.
 * initData reads memberId and the EquipList from the starting Intent and calls initWarn, which
 * here only calls loadDetail. The response refills mGListData, the list shared with the ListView
 * adapter, and the check time is shown with a label. A receiver for UPDATEBROADCAST starts another
 * fetch whenever a broadcast list contains this DeviceId; it is registered in initData and
 * unregistered in onDestroy.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.ListAdapter;
import com.fenvovik.bean.EquipDetailNew;
import com.fenvovik.bean.EquipList;
import com.fenvovik.i_interface.CallResult;
import com.fenvovik.util.Commons;
import com.fenvovik.util.GsonUtils;
import com.fenvovik.util.HttpUtils;
import com.fenvovik.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class New_EquipDetailActivity2 extends BaseActivity implements View.OnClickListener {
	/**
	 * Bound to the main thread, where the activity is constructed; loadDetail posts its view
	 * updates through it.
	 */
	Handler mHandler = new Handler();
	private ImageView back;
	private TextView equipName, time;
	private EquipList equipDetail;
	/**
	 * DeviceId stays null if the starting Intent has no EquipList; then no broadcast matches and
	 * nothing is ever fetched.
	 */
	private String memberId, DeviceId;
	public static String UPDATEBROADCAST = "action.update";
	private List<EquipList> detailList;
	/**
	 * Shared with mAdapter, so it is only cleared and refilled in place, never replaced.
	 */
	private List<EquipDetailNew> mGListData;
	private ImageView setting;
	private ListView mListView;
	private ListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected int setViewId() {
		return R.layout.activity_newequipdetails2;
	}

	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.rl_background));
		}
		equipName = (TextView) findViewById(R.id.equipName);
		back = (ImageView) findViewById(R.id.back);
		setting = (ImageView) findViewById(R.id.setting);
		time = (TextView) findViewById(R.id.time);
		mListView = (ListView) findViewById(R.id.listview);

		mGListData = new ArrayList<>();
		mAdapter = new ListAdapter(this, mGListData);
		mListView.setAdapter(mAdapter);

	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		setting.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATEBROADCAST);
		// On Android 13 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps away from this receiver; earlier versions register without a flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mUPDATEBroadCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mUPDATEBroadCastReceiver, intentFilter);
		}

		memberId = getIntent().getStringExtra("memberId");
		equipDetail = (EquipList) getIntent().getSerializableExtra("equipDetail");
		if (equipDetail != null) {
			DeviceId = equipDetail.getDid();
			equipName.setText(equipDetail.getDname());
			// Needs findViews to have run, since equipName and time are set up there.
			initWarn(equipDetail);
		}
	}

	private void loadDetail() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("memberId", memberId);
		map.put("devices", DeviceId);
		// With ResultFail empty, a failed request leaves the last readings and time visible.
		HttpUtils.getInstance().get(this, Commons.ISearchDeviceInfoNew, map, false, new CallResult() {

			@Override
			public void ResultSuccess(String result) {
				try {
					// A body without result or dtime throws JSONException, which is caught below,
					// so nothing is posted.
					final JSONObject jsonObject = new JSONObject(result);
					final String isSucess = jsonObject.getString("result");
					final String dtime = jsonObject.getString("dtime");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The labelled time is set even when result is not "1"; only the list
							// depends on success.
							time.setText("检测时间：" + dtime);
							if ("1".equals(isSucess)) {
								try {
									String resultJson = jsonObject.getString("datalist");
									List<EquipDetailNew> list = GsonUtils.GsonToList(resultJson, EquipDetailNew.class);
									// An empty or null datalist still clears the list, so the
									// screen shows no readings until the next successful fetch.
									mGListData.clear();
									if (list != null && list.size() > 0) {
										for (int i = 0; i < list.size(); i++) {
											mGListData.add(list.get(i));
										}
									}
									// Called after the in-place refill, because the adapter reads
									// mGListData directly.
									mAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void ResultFail(String result) {

			}
		}, "");
	}

	/**
	 * 根據item數目改變gridview寬度
	 * 
	 * @param mContentGv
	 * @param listSize
	 */
	private void changeGridView(GridView mContentGv, int listSize) {
		// Sizes a GridView to one fixed-width column per item. Example, assuming dp2px(150) gives
		// 450 and dp2px(10) gives 30: for 2 items hsp is 60, shang is at least 60 and exceeds 2,
		// so the width is 2 * 450 + 60 = 960 px.
		int with = getWindowManager().getDefaultDisplay().getWidth();
		int withdip = (int) UIHelper.px2dp(New_EquipDetailActivity2.this, with);
		int size = listSize;
		int itemWidth = UIHelper.dp2px(New_EquipDetailActivity2.this, 150.0F);
		int hsp = UIHelper.dp2px(New_EquipDetailActivity2.this, 10.0F) * listSize;
		int shang = withdip / 150 + hsp;

		int gridviewWidth = 0; // 控件实际总宽度

		if (shang > size) {
			gridviewWidth = size * (itemWidth);
			mContentGv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (shang <= size) {
			gridviewWidth = size * (itemWidth) + size;
		}
		gridviewWidth += hsp;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		mContentGv.setLayoutParams(params);
		mContentGv.setColumnWidth(itemWidth);
		mContentGv.setStretchMode(GridView.NO_STRETCH);
		mContentGv.setNumColumns(size);// 设置显示listSize列
	}

	private BroadcastReceiver mUPDATEBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Posted to the main looper, because the receiver's work touches views.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Object extra = intent.getSerializableExtra("result");
					if (!(extra instanceof List)) {
						return;
					}
					// detailList keeps the entire broadcast list, not just this device's entry.
					detailList = (List<EquipList>) extra;
					for (Object item : (List<?>) extra) {
						// Only the first entry whose did equals DeviceId triggers a fetch; other
						// broadcasts change nothing.
						if (item instanceof EquipList && DeviceId != null && DeviceId.equals(((EquipList) item).getDid())) {
							initWarn((EquipList) item);
							break;
						}
					}

				}
			});
		}
	};

	/**
	 * iswarn is not read here; each call only refetches the readings.
	 */
	public void initWarn(EquipList equipDetail) {
		loadDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.iv_log:
			// MLogActivity gets the ids under the keys memberId and DeviceId.
			Intent intent = new Intent(New_EquipDetailActivity2.this, MLogActivity.class);
			intent.putExtra("memberId", memberId);
			intent.putExtra("DeviceId", DeviceId);
			startActivity(intent);
			break;
		case R.id.setting: {
			Intent intent1 = new Intent(this, SetupActivity.class);
			// SetupActivity is opened with show set to false.
			intent1.putExtra("show", false);
			startActivity(intent1);
		}
			break;

		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in initData; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mUPDATEBroadCastReceiver);
		super.onDestroy();
	}
}
