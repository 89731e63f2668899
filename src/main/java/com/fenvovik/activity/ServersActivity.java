/*
 * Shows the member's service list. initData reads the member id from the "member" preferences,
 * binds an empty mList to the adapter and requests the list from Commons.IServiceList. The success
 * callback posts the begin and end dates to their views, replaces mList on the handler's thread
 * and then sends what 3, which picks the list or the empty-state text. A non-"1" result, a JSON
 * error or a network failure sends what 4 or 5, which shows the empty state and a toast.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.util.AbDateUtil;
import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.ServersAdapter;
import com.fenvovik.bean.ServerBean;
import com.fenvovik.control.MyTab;
import com.fenvovik.i_interface.CallResult;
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

/**
 * 运维服务
 */
public class ServersActivity extends BaseActivity {
	private ListView listView;
	private ServersAdapter mAdapter;
	private List<ServerBean> mList;
	private TextView start, end, tv_show;
	private String sLimit, memberId;
	private MyTab myTab;
	private LinearLayout ll_show;

	/**
	 * Created with the activity, so its messages and posted runnables run on that thread and may
	 * touch views. What 3 means success, 4 a server or parse message, and 5 a network failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// A successful reply with no rows counts as no data, so the empty-state text
				// replaces the list container.
				if (mList.size() > 0) {
					tv_show.setVisibility(View.GONE);
					ll_show.setVisibility(View.VISIBLE);
				} else {
					tv_show.setVisibility(View.VISIBLE);
					ll_show.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				tv_show.setVisibility(View.VISIBLE);
				ll_show.setVisibility(View.GONE);
				// msg.obj holds either the server's "message" field or, after a JSON error, the
				// fixed text set in the catch block.
				ToastUtils.show(ServersActivity.this, msg.obj.toString());
				break;
			case 5:
				tv_show.setVisibility(View.VISIBLE);
				ll_show.setVisibility(View.GONE);
				ToastUtils.show(ServersActivity.this, "访问服务器失败");
				break;
			}
		};
	};

	@Override
	protected int setViewId() {
		return R.layout.servers_activity;
	}

	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this))
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		listView = (ListView) findViewById(R.id.list);
		myTab = (MyTab) findViewById(R.id.myTab);
		start = (TextView) findViewById(R.id.start);
		end = (TextView) findViewById(R.id.end);
		tv_show = (TextView) findViewById(R.id.tv_show);
		ll_show = (LinearLayout) findViewById(R.id.ll_show);
	}

	@Override
	protected void initEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any exception from the lookup or the launch is caught and dropped, so a failed
				// tap leaves the screen as it was.
				try {
					ServerBean rb = mList.get(position);
					Intent intent = new Intent(ServersActivity.this,
							RepairsUploadOperate.class);
					intent.putExtra("bean", rb);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
	}

	private void loadData() {
		Map<String, Object> map = new HashMap<String, Object>();
		String sUrl = Commons.IServiceList;
		map.put("mid", memberId);
		HttpUtils.getInstance().get(this, sUrl, map, false, new CallResult() {

			@SuppressWarnings("deprecation")
			@Override
			public void ResultSuccess(final String result) {
				try {
					// A missing "result", "begindate", "enddate" or "message" key, or "datalist"
					// when the result is "1", makes getString throw and lands in the catch.
					JSONObject jsonObject = new JSONObject(result);
					String isSucess = jsonObject.getString("result");
					final String sStart = jsonObject.getString("begindate");
					final String sEnd = jsonObject.getString("enddate");
					// The dates are posted before the result is checked, so they are shown even
					// for a non-"1" result. An empty date leaves its view blank.
					handler.post(new Runnable() {
						@Override
						public void run() {
							String startText = "";
							String endText = "";
							if (!StringUtils.isEmpty(sStart))
								startText = AbDateUtil.formatDateStr2Desc(sStart,
										"yyyy-MM-dd");
							if (!StringUtils.isEmpty(sEnd))
								endText = AbDateUtil.formatDateStr2Desc(sEnd,
										"yyyy-MM-dd");
							start.setText("" + startText);
							end.setText("" + endText);
						}
					});
					// The server message is attached before the branch so that what 4 can show it.
					Message msg = Message.obtain();
					msg.obj = jsonObject.getString("message");
					if ("1".equals(isSucess)) {
						msg.what = 3;
						String resultJson = jsonObject.getString("datalist");
						final List<ServerBean> list = GsonUtils.GsonToList(
								resultJson, ServerBean.class);
						// A null or empty parse leaves it empty, and what 3 then shows tv_show.
						// Changed on the main thread, ahead of the message that tells the adapter.
						handler.post(new Runnable() {
							@Override
							public void run() {
								mList.clear();
								if (list != null && list.size() > 0) {
									mList.addAll(list);
								}
							}
						});
						handler.sendMessage(msg);
					} else {
						msg.what = 4;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					Message msg = Message.obtain();
					msg.what = 4;
					msg.obj = "暂无4s服务";
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

			@Override
			public void ResultFail(String result) {
				Message msg = handler.obtainMessage(5);
				handler.sendMessage(msg);
			}
		}, "正在加载...");
	}

	@Override
	protected void initData() {
		// This needs findViews to have run, since listView is used below. loadData comes last so
		// the adapter already wraps mList when the reply arrives.
		memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
		sLimit = (String) SpUtils.getParam(this, "member", "limit", "");
		mList = new ArrayList<ServerBean>();
		mAdapter = new ServersAdapter(this, mList);
		listView.setAdapter(mAdapter);
		loadData();
	}

}
