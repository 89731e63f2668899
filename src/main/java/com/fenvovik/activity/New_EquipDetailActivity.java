/*
 * Shows one device's alarm state and its latest readings in a horizontally sized grid. initData
 * reads the member id and the EquipList from the starting Intent. It then calls initWarn, which
 * sets the safe, alarm or danger look and calls loadDetail. loadDetail fetches the readings,
 * refills mGListData (the list the GridView adapter shares) and has changeGridView give the grid
 * one column per reading. A receiver for the UPDATEBROADCAST action repeats initWarn whenever a
 * broadcast list holds an entry with this screen's DeviceId, so each matching update both repaints
 * and refetches; the receiver is registered in initData and unregistered in onDestroy.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.GlistAdapter;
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

public class New_EquipDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created with the activity, so it is bound to the main thread; loadDetail posts its view
	 * updates through it.
	 */
	Handler mHandler = new Handler();
	private ImageView iv_state, iv_bottom, iv_log, setting;
	private ImageView back;
	private TextView tv_state, equipName, time;

	private HorizontalScrollView horizon;
	private GridView glist;
	private EquipList equipDetail;
	/**
	 * DeviceId comes only from the starting Intent's EquipList; if that extra is missing it stays
	 * null, no broadcast ever matches and loadDetail never runs.
	 */
	private String memberId, DeviceId;
	private RelativeLayout rl_background;
	/**
	 * Public and static, so other code can send an Intent with the same action string this
	 * receiver filters on.
	 */
	public static String UPDATEBROADCAST = "action.update";
	private List<EquipList> detailList;
	/**
	 * Shared with mGListAdapter: loadDetail clears and refills this same list instance rather than
	 * replacing it, because the adapter keeps reading this reference.
	 */
	private List<EquipDetailNew> mGListData;
	private int LIEWIDTH;
	private GlistAdapter mGListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected int setViewId() {
		return R.layout.activity_newequipdetails;
	}

	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.rl_background));
		}
		equipName = (TextView) findViewById(R.id.equipName);
		iv_state = (ImageView) findViewById(R.id.iv_state);
		iv_bottom = (ImageView) findViewById(R.id.iv_bottom1);
		iv_log = (ImageView) findViewById(R.id.iv_log);
		tv_state = (TextView) findViewById(R.id.tv_state);
		rl_background = (RelativeLayout) findViewById(R.id.rl_background);
		back = (ImageView) findViewById(R.id.back);
		setting = (ImageView) findViewById(R.id.setting);
		horizon = (HorizontalScrollView) findViewById(R.id.horizon);
		glist = (GridView) findViewById(R.id.glist);
		time = (TextView) findViewById(R.id.time);
		// 150dp converted to pixels, the same column width changeGridView computes.
		LIEWIDTH = UIHelper.dp2px(this, 150.0F);
		mGListData = new ArrayList<>();
		mGListAdapter = new GlistAdapter(this, mGListData);
		glist.setAdapter(mGListAdapter);

	}

	@Override
	protected void initEvent() {
		iv_log.setOnClickListener(this);
		back.setOnClickListener(this);
		setting.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATEBROADCAST);
		// From Android 13 (TIRAMISU) on, registerReceiver accepts an export flag, and
		// RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching this receiver;
		// older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mUPDATEBroadCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mUPDATEBroadCastReceiver, intentFilter);
		}

		// Needs findViews to have run first, since equipName and the views initWarn changes are
		// looked up there.
		memberId = getIntent().getStringExtra("memberId");
		equipDetail = (EquipList) getIntent().getSerializableExtra("equipDetail");
		if (equipDetail != null) {
			DeviceId = equipDetail.getDid();
			equipName.setText(equipDetail.getDname());
			initWarn(equipDetail);
		}
	}

	private void loadDetail() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("memberId", memberId);
		map.put("devices", DeviceId);
		// ResultFail does nothing, so a failed request leaves the previous time and readings on
		// screen.
		HttpUtils.getInstance().get(this, Commons.ISearchDeviceInfoNew, map, false, new CallResult() {

			@Override
			public void ResultSuccess(String result) {
				try {
					// If the body is not JSON or lacks result or dtime, the JSONException is
					// caught below and nothing is posted, so the screen keeps its old values.
					final JSONObject jsonObject = new JSONObject(result);
					final String isSucess = jsonObject.getString("result");
					final String dtime = jsonObject.getString("dtime");
					// View updates go through mHandler so they run on the main thread whichever
					// thread calls ResultSuccess.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// dtime is shown even when result is not "1"; only the readings depend
							// on success.
							time.setText(dtime);
							if ("1".equals(isSucess)) {
								try {
									String resultJson = jsonObject.getString("datalist");
									List<EquipDetailNew> list = GsonUtils.GsonToList(resultJson, EquipDetailNew.class);
									// Cleared before the size check, so a null or empty datalist
									// empties the grid but keeps its previous width and column
									// count, because changeGridView is skipped.
									mGListData.clear();
									if (list != null && list.size() > 0) {
										for (int i = 0; i < list.size(); i++) {
											mGListData.add(list.get(i));
										}
										changeGridView(glist, list.size());
									}
									// Must follow the in-place refill, because the adapter reads
									// mGListData directly.
									mGListAdapter.notifyDataSetChanged();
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
		// Example, assuming a 1080 px screen where px2dp gives 360, dp2px(150) gives 450 and
		// dp2px(10) gives 30: for 4 readings hsp is 120 and shang is 360 / 150 + 120 = 122, which
		// exceeds 4, so the grid is centred and gridviewWidth is 4 * 450 + 120 = 1920 px.
		int with = getWindowManager().getDefaultDisplay().getWidth();
		int withdip = (int) UIHelper.px2dp(New_EquipDetailActivity.this, with);
		int size = listSize;
		int itemWidth = UIHelper.dp2px(New_EquipDetailActivity.this, 150.0F);
		int hsp = UIHelper.dp2px(New_EquipDetailActivity.this, 10.0F) * listSize;
		// shang adds hsp, a pixel count that grows with listSize, to how many 150dp columns fit
		// the screen width in dp (integer division).
		int shang = withdip / 150 + hsp;

		int gridviewWidth = 0; // 控件实际总宽度

		if (shang > size) {
			gridviewWidth = size * (itemWidth);
			mContentGv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (shang <= size) {
			// Reached only when shang is at most size; this branch adds one extra pixel per
			// column.
			gridviewWidth = size * (itemWidth) + size;
		}
		gridviewWidth += hsp;

		// The grid gets a fixed pixel width on every call, so it can be wider than the screen.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		mContentGv.setLayoutParams(params);
		mContentGv.setColumnWidth(itemWidth);
		mContentGv.setStretchMode(GridView.NO_STRETCH);
		// Every reading gets its own column, so the items form a single row.
		mContentGv.setNumColumns(size);// 设置显示listSize列
	}

	private BroadcastReceiver mUPDATEBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Log.e("aaaaa", "bbbbbbbbbbbbbbbbbbbbbb");
					// Anything other than a List under the result extra is ignored.
					Object extra = intent.getSerializableExtra("result");
					if (!(extra instanceof List)) {
						return;
					}
					// detailList keeps the whole broadcast list, including entries for other
					// devices.
					detailList = (List<EquipList>) extra;
					for (Object item : (List<?>) extra) {
						// Only the first entry whose did equals DeviceId is used; a broadcast
						// without a match changes nothing on screen.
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
	 * iswarn values other than "0", "1" and "2" leave the previous look in place but still lead to
	 * loadDetail.
	 */
	public void initWarn(EquipList equipDetail) {
		String sWarn = equipDetail.getIswarn();
		if (sWarn.equals("0")) {
			iv_state.setImageResource(R.mipmap.safe_img_behave);
			iv_bottom.setImageResource(R.mipmap.safe_img_bg);
			tv_state.setText("安全");
			tv_state.setTextColor(Color.parseColor("#ffffff"));
			rl_background.setBackgroundColor(Color.parseColor("#0442b4"));
		} else if (sWarn.equals("1")) {
			iv_state.setImageResource(R.mipmap.alarm_img_behave);
			iv_bottom.setImageResource(R.mipmap.alarm_img_bg);
			tv_state.setTextColor(Color.parseColor("#ffffff"));
			tv_state.setText("警报");
			rl_background.setBackgroundColor(Color.parseColor("#ff1e26"));
		} else if (sWarn.equals("2")) {
			iv_state.setImageResource(R.mipmap.fire_img_behave);
			iv_bottom.setImageResource(R.mipmap.fire_img_bg);
			tv_state.setTextColor(Color.parseColor("#FF0000"));
			tv_state.setText("危险");
			rl_background.setBackgroundColor(Color.parseColor("#202020"));
		}
		// Every call, whether from initData or a matching broadcast, refetches the readings.
		loadDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.iv_log:
			// MLogActivity receives the ids under the keys memberId and DeviceId.
			Intent intent = new Intent(New_EquipDetailActivity.this, MLogActivity.class);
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
		// Pairs with the registration in initData; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(mUPDATEBroadCastReceiver);
		super.onDestroy();
	}
}
