/*
 * Q&A list screen with three tabs, each of which shows a paged list. "All questions" (iType -1)
 * loads from IChoiceNessAnswer. "My questions" (0) and "my answers" (1) both load from MyAnswer,
 * with iType sent as the type parameter. currentPage and linesOfPage are shared by the tabs: a tab
 * switch or pull-to-refresh resets to page 1 and replaces the list, while load-more moves to the
 * next page, appends, and steps back a page when the request fails. The HTTP callbacks post the
 * list change and then a Refresh or Load message to mHandler, which updates the adapter and the
 * pull indicators on the main thread. A login broadcast, registered in findViews and unregistered
 * in onDestroy, reloads the current tab with the new member id.
 */
package com.fenvovik.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.R;
import com.fenvovik.activity.adapter.AnswerAdapter;
import com.fenvovik.bean.AnswerBean;
import com.fenvovik.control.MyTab;
import com.fenvovik.control.waterlistview.view.WaterDropListView;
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

public class AnswerActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes for mHandler; Refresh (1) is declared further down, and all four values
	 * differ.
	 */
	private static final int Load = 4;
	private static final int FAIL = 2;
	private static final int ERROR = 3;
	private MyTab myTab;
	private TextView my_question;
	private TextView my_answer;
	private TextView all_question;
	private WaterDropListView mListView;
	private AnswerAdapter mAdapter;
	/**
	 * Stays true until the first Refresh message of a tab load is handled. That first load was not
	 * started by a pull, so there is no refresh indicator to stop, and load-more is switched on
	 * instead.
	 */
	private boolean isFirst = true;
	private List<AnswerBean> mList = new ArrayList<AnswerBean>();
	private static final int Refresh = 1;
	/**
	 * -1 means all questions, 0 my questions, 1 my answers. It picks the loader, the highlighted
	 * tab and the type parameter, and is forwarded to AnswerQuestion.
	 */
	int iType = -1;
	private String sLimit = "";
	private String memberId = "";
	private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// After a login the member id is read again and the current view reloads from page 1,
			// so the member-specific lists pick up the new session.
			if (action.equals(MyCenter.LOGINBROAD)) {
				memberId = (String) SpUtils.getParam(AnswerActivity.this, "member",
						"memberId", "");
				currentPage = 1;
				if (iType == -1) {
					loadALLData(true);
				} else {
					loadMyAnswer(true);
				}
			}
		}
	};

	@Override
	protected int setViewId() {
		return R.layout.answer_activity;
	}

	@Override
	protected void findViews() {
		// 有虚拟导航栏时调整布局
		if (AndroidWorkaround
				.checkDeviceHasNavigationBar(AnswerActivity.this)) {
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyCenter.LOGINBROAD);
		// Registered as soon as the views are set up, and paired with unregisterReceiver in
		// onDestroy.
		registerReceiver(mLoginBroadCastReceiver, intentFilter);
		myTab = (MyTab) findViewById(R.id.myTab);
		my_question = (TextView) findViewById(R.id.my_question);
		my_answer = (TextView) findViewById(R.id.my_answer);
		all_question = (TextView) findViewById(R.id.all_question);
		mListView = (WaterDropListView) findViewById(R.id.list);
		// Load-more stays off until the first Refresh message enables it, so paging cannot start
		// before page 1 has arrived.
		mListView.setPullLoadEnable(false);
		mAdapter = new AnswerAdapter(this, mList);
		mListView.setAdapter(mAdapter);
		mListView
				.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
					@Override
					public void onRefresh() {
						currentPage = 1;
						if (iType == -1) {
							loadALLData(true);
						} else {
							loadMyAnswer(true);
						}
					}

					@Override
					public void onLoadMore() {
						// The page is raised before the request; every failure path of the
						// load-more request lowers it again. For example, 2 goes to 3, and a
						// failure takes it back to 2.
						currentPage++;
						if (iType == -1) {
							loadALLData(false);
						} else {
							loadMyAnswer(false);
						}
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The list view positions sit one ahead of the mList indexes. Any exception,
					// such as a tap on a position with no entry, is ignored, so the tap does
					// nothing.
					AnswerBean ab = mList.get(position - 1);
					Intent intent = new Intent(AnswerActivity.this,
							AnswerQuestion.class);
					intent.putExtra("bean", ab);
					intent.putExtra("type", iType);
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Gives the active tab app_color and the other two black, based on iType. The -1 branch looks
	 * the three views up again before coloring them.
	 */
	private void setSelectTextColor() {
		if (iType == -1) {
			my_question = (TextView) findViewById(R.id.my_question);
			my_answer = (TextView) findViewById(R.id.my_answer);
			all_question = (TextView) findViewById(R.id.all_question);
			my_question.setTextColor(getResources().getColor(
					android.R.color.black));
			my_answer.setTextColor(getResources().getColor(
					android.R.color.black));
			all_question.setTextColor(getResources().getColor(
					R.color.app_color));
		} else if (iType == 0) {
			my_question.setTextColor(getResources().getColor(
					R.color.app_color));
			my_answer.setTextColor(getResources().getColor(
					android.R.color.black));
			all_question.setTextColor(getResources().getColor(
					android.R.color.black));
		} else {
			my_question.setTextColor(getResources().getColor(
					android.R.color.black));
			my_answer.setTextColor(getResources().getColor(R.color.app_color));
			all_question.setTextColor(getResources().getColor(
					android.R.color.black));
		}
	}

	@Override
	protected void initEvent() {
		my_question.setOnClickListener(this);
		my_answer.setOnClickListener(this);
		all_question.setOnClickListener(this);
		myTab.setTopbarRight(new MyTab.TopbarRightText() {

			@Override
			public void rightTextClick() {
				// An empty memberId means no member is stored, so the login screen opens in place
				// of the reply screen.
				if (StringUtils.isEmpty(memberId)) {
					Intent intent = new Intent(AnswerActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(AnswerActivity.this,
							AnswerReply.class);
					startActivity(intent);
				}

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
		memberId = (String) SpUtils.getParam(AnswerActivity.this, "member",
				"memberId", "");
		// The first load always shows all questions from page 1 and an empty list.
		currentPage = 1;
		iType = -1;
		isFirst = true;
		mList.clear();
		loadALLData(true);
	}

	private void setAreaShow() {
		iType = -1;
		isFirst = true;
		loadALLData(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_question:
			// Each tab switch empties the list at once and sets isFirst, so the tab's first
			// Refresh enables load-more rather than stopping a pull indicator.
			currentPage = 1;
			iType = -1;
			isFirst = true;
			mList.clear();
			loadALLData(true);
			break;
		case R.id.my_answer:
			currentPage = 1;
			iType = 1;
			isFirst = true;
			mList.clear();
			loadMyAnswer(true);
			break;
		case R.id.my_question:
			currentPage = 1;
			iType = 0;
			isFirst = true;
			mList.clear();
			loadMyAnswer(true);
			break;
		}
	}

	/**
	 * Shared by both loaders and by every tab, so a tab switch must reset it to 1, as onClick
	 * does.
	 */
	private int currentPage = 1;
	private int linesOfPage = 10;

	private void loadALLData(final boolean flag) {
		Map<String, Object> map = new HashMap<String, Object>();
		String sUrl = Commons.IChoiceNessAnswer;
		// Page values are sent as strings, for example currentPage 1 with linesOfPage 10 for the
		// first ten items.
		map.put("currentPage", currentPage + "");
		map.put("linesOfPage", linesOfPage + "");
		// The tab colors change before the request goes out, so the highlight moves even when
		// loading fails.
		setSelectTextColor();
		HttpUtils.getInstance().get(AnswerActivity.this, sUrl, map, false,
				new CallResult() {
					@Override
					public void ResultSuccess(String result) {
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							String isSucess = jsonObject.getString("result");
							Message msg = Message.obtain();
							if ("1".equals(isSucess)) {
								msg.what = ERROR;
								String resultJson = jsonObject
										.getString("datalist");
								final List<AnswerBean> list = GsonUtils.GsonToList(
										resultJson, AnswerBean.class);
								// A refresh replaces the list and load-more appends to it.
								// Changed on the main thread, ahead of the message that tells the adapter.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (flag) {
											mList.clear();
										}
										if (list != null && list.size() > 0) {
											mList.addAll(list);
										}
									}
								});
								// The list-change Runnable and this message go to the same handler
								// in order, so the adapter is notified only after mList has
								// changed.
								if (flag) {
									msg.what = Refresh;
									mHandler.sendMessage(msg);
								} else {
									msg.what = Load;
									mHandler.sendMessage(msg);
								}
							} else {
								// A non-"1" result still sends Refresh/Load so the pull indicators
								// stop. A load-more steps the page counter back.
								if (flag) {
									msg.what = Refresh;
									mHandler.sendMessage(msg);
								} else {
									currentPage--;
									msg.what = Load;
									mHandler.sendMessage(msg);
								}

							}
						} catch (JSONException e) {
							// A reply that cannot be parsed is handled like a failed request: the
							// indicators stop and a load-more steps the page back, and no toast is
							// shown.
							Log.e("1111111111", "33333333");
							if (flag) {
								Message msgs = mHandler.obtainMessage(Refresh);
								mHandler.sendMessage(msgs);
							} else {
								currentPage--;
								Message msgs = mHandler
										.obtainMessage(Load);
								mHandler.sendMessage(msgs);
							}
							e.printStackTrace();
						}
					}

					@Override
					public void ResultFail(String result) {
						// On a network failure this loader shows no toast; it only stops the
						// indicator and, for load-more, lowers the page.
						if (flag) {
							Message msgs = mHandler.obtainMessage(Refresh);
							mHandler.sendMessage(msgs);
						} else {
							currentPage--;
							Message msgs = mHandler.obtainMessage(Load);
							mHandler.sendMessage(msgs);
						}
					}
				}, "");
	}

	private void loadMyAnswer(final boolean flag) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("currentPage", currentPage + "");
		map.put("linesOfPage", linesOfPage + "");
		// memberId can be empty when no member is stored, and it is still sent along with the
		// tab's type.
		map.put("memberId", memberId);
		map.put("type", iType + "");
		setSelectTextColor();
		HttpUtils.getInstance().get(AnswerActivity.this, Commons.MyAnswer, map,
				false, new CallResult() {
					@Override
					public void ResultSuccess(String result) {
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							String isSucess = jsonObject.getString("result");
							Message msg = Message.obtain();
							// The message text is put in msg.obj, but the Refresh and Load
							// branches never read it.
							msg.obj = jsonObject.getString("message");
							if ("1".equals(isSucess)) {
								String resultJson = jsonObject
										.getString("datalist");
								final List<AnswerBean> list = GsonUtils.GsonToList(
										resultJson, AnswerBean.class);
								// Changed on the main thread, ahead of the message that tells the adapter.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if (flag) {
											mList.clear();
										}
										if (list != null && list.size() > 0) {
											mList.addAll(list);
										}
									}
								});
								if (flag) {
									msg.what = Refresh;
									mHandler.sendMessage(msg);
								} else {
									msg.what = Load;
									mHandler.sendMessage(msg);
								}
							} else {
								if (flag) {
									msg.what = Refresh;
									mHandler.sendMessage(msg);
								} else {
									currentPage--;
									msg.what = Load;
									mHandler.sendMessage(msg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (flag) {
								Message msgs = mHandler.obtainMessage(Refresh);
								mHandler.sendMessage(msgs);
							} else {
								currentPage--;
								Message msgs = mHandler
										.obtainMessage(Load);
								mHandler.sendMessage(msgs);
							}
						}
					}

					@Override
					public void ResultFail(String result) {
						// Unlike loadALLData, a failure here first shows the server-error toast,
						// then sends Refresh or Load to stop the indicators.
						mHandler.sendEmptyMessage(ERROR);
						if (flag) {
							Message msg = mHandler.obtainMessage(Refresh);
							mHandler.sendMessage(msg);
						} else {
							currentPage--;
							Message msg = mHandler
									.obtainMessage(Load);
							mHandler.sendMessage(msg);
						}
					}
				}, "");
	}

	private android.os.Handler mHandler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Refresh:
				// After the first load, each Refresh comes from a pull or a tab reload and stops
				// the refresh indicator; the first Refresh only enables load-more. Both cases then
				// redraw the list.
				if (!isFirst) {
					mListView.stopRefresh();
				} else {
					isFirst = false;
					mListView.setPullLoadEnable(true);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case Load:
				mAdapter.notifyDataSetChanged();
				// The load-more footer is stopped after every Load message, whether or not new
				// rows were added.
				mListView.stopLoadMore();
				break;
			case FAIL:
				// Never sent in this class; msg.obj would need to be set, or toString() fails.
				ToastUtils.show(AnswerActivity.this, msg.obj.toString());
				break;
			case ERROR:
				ToastUtils.show(AnswerActivity.this, "访问服务器失败");
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in findViews, so the receiver does not outlive the
		// activity.
		unregisterReceiver(mLoginBroadCastReceiver);
	}
}
