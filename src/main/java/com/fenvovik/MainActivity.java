/*
 * Hosts the app's bottom navigation, where a RadioGroup of five buttons drives a TabHost whose
 * tabs each launch a screen activity. init rebuilds the tabs from the member id and limit stored
 * through SpUtils, and drops the warning tab for a logged-in member whose limit is not "0".
 * loadBtn then restores the selection held in MyApplication.iSelectIndex. The login broadcast from
 * MyCenter triggers the same rebuild, and onCheckedChanged keeps iSelectIndex, the button text
 * colours and the current tab in step when the user taps a button.
 */
package com.fenvovik;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.fenvovik.activity.AnswerActivity;
import com.fenvovik.activity.EquipListActivity;
import com.fenvovik.activity.HomeActivity;
import com.fenvovik.activity.MyCenter;
import com.fenvovik.activity.RepairsActivity;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.Update;

public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	private RadioGroup rGroup;
	private RadioButton r_home;
	private RadioButton r_answer;
	private RadioButton r_repairs;
	private RadioButton r_warning;
	private RadioButton r_my;
	private TabHost tabHost;
	private TabHost.TabSpec tabSpec;
	private String sLimit = "";
	private String memberId = "";

	private final static String HOME = "home";
	private final static String ANSWER = "answer";
	private final static String REPAIRS = "repairs";
	private final static String WARNING = "warning";
	private final static String MY = "my";

	/**
	 * Rebuilds the tabs when MyCenter announces a login change, since the member id and limit
	 * decide which tabs exist. It is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mLoginBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyCenter.LOGINBROAD)) {
				// init reads the member data afresh and re-selects a tab through loadBtn before
				// the tab is set again here.
				init();
				if (sLimit.equals("0")) {
					tabHost.setCurrentTab(MyApplication.iSelectIndex);
				} else {
					tabHost.setCurrentTab(MyApplication.iSelectIndex);
				}

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		setStatusBar();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyCenter.LOGINBROAD);
		registerReceiver(mLoginBroadCastReceiver, intentFilter);

		Update update = new Update(this, false);
		update.getServerVer();
		// initUI comes after setContentView, since it looks up the layout's views.
		initUI();
	}

	/**
	 * 设置状态栏
	 */
	@SuppressLint("InlinedApi")
	private void setStatusBar() {
		if (Build.VERSION.SDK_INT >= 19) {
			// 透明状态栏
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// 透明导航栏
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	private void initUI() {

		if (AndroidWorkaround.checkDeviceHasNavigationBar(this)) {
			// Applied only when the device reports a navigation bar, and only to the root view of
			// the layout.
			AndroidWorkaround.assistActivity(findViewById(R.id.main));

		}

		r_home = (RadioButton) findViewById(R.id.home);
		r_answer = (RadioButton) findViewById(R.id.answer);
		r_repairs = (RadioButton) findViewById(R.id.repairs);
		r_warning = (RadioButton) findViewById(R.id.warning);
		r_my = (RadioButton) findViewById(R.id.my);
		rGroup = (RadioGroup) findViewById(R.id.RadioGroup);

		// The buttons and tabHost must be assigned before init, which uses both.
		tabHost = this.getTabHost();
		init();
		// The listener is attached after the first init, so the setChecked calls in loadBtn do not
		// reach onCheckedChanged on startup.
		setLister();

	}

	private void init() {
		// 设置第一个tab
		tabHost.setCurrentTab(0);
		// Clearing first lets init serve both the first build and each rebuild after a login
		// broadcast without duplicating tabs.
		tabHost.clearAllTabs();

		// home
		memberId = (String) SpUtils.getParam(MainActivity.this, "member",
				"memberId", "");
		// Missing values default to an empty member id and a limit of "0", so a user with no
		// stored member sees all five tabs.
		sLimit = (String) SpUtils.getParam(this, "member", "limit",
				"0");

		tabSpec = tabHost.newTabSpec(HOME).setIndicator(HOME)
				.setContent(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(tabSpec);

		// answer
		tabSpec = tabHost.newTabSpec(ANSWER).setIndicator(ANSWER)
				.setContent(new Intent(this, AnswerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(tabSpec);

		// 维修保养
		tabSpec = tabHost.newTabSpec(REPAIRS).setIndicator(REPAIRS)
				.setContent(new Intent(this, RepairsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(tabSpec);

		// 我的预警
		if (!StringUtils.isEmpty(memberId)) {

			// With a stored member id and a limit of "1", no warning tab is added, so the tabs are
			// home, answer, repairs and my, and my sits at index 3.
			if (sLimit.equals("0")) {// 普通用户
				r_warning.setVisibility(View.VISIBLE);
				tabSpec = tabHost
						.newTabSpec(WARNING)
						.setIndicator(WARNING)
						.setContent(
								new Intent(this, EquipListActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				tabHost.addTab(tabSpec);
			} else {// 其他用户 不显示该项
				r_warning.setVisibility(View.GONE);

			}
		} else {
			r_warning.setVisibility(View.VISIBLE);
			tabSpec = tabHost.newTabSpec(WARNING).setIndicator(WARNING)
					.setContent(new Intent(this, EquipListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabHost.addTab(tabSpec);
		}

		// my
		tabSpec = tabHost.newTabSpec(MY).setIndicator(MY)
				.setContent(new Intent(this, MyCenter.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Added last, so its index is 4 with the warning tab and 3 without it.
		tabHost.addTab(tabSpec);

		loadBtn();
	}

	private void loadBtn() {
		// Any index outside 0 to 4 changes nothing, and the tab stays at index 0. With the
		// warning button hidden, index 3 is "my".
		switch (MyApplication.iSelectIndex == 3 && r_warning.getVisibility() == View.GONE ? 4
				: MyApplication.iSelectIndex) {
		// Each case checks its button, colours it as selected and the others as not, stores the
		// index and switches the tab.
		case 0:
			Log.e("aaaaaaa", "0");
			r_home.setChecked(true);
			setRadioTextColor(r_home, true);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 0;
			tabHost.setCurrentTab(0);
			break;
		case 1:
			Log.e("aaaaaaa", "1");
			r_answer.setChecked(true);
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, true);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 1;
			tabHost.setCurrentTab(1);
			break;
		case 2:
			Log.e("aaaaaaa", "2");
			r_repairs.setChecked(true);
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, true);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 2;
			tabHost.setCurrentTab(2);
			break;
		case 3:
			Log.e("aaaaaaa", "3");
			r_warning.setChecked(true);
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, true);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 3;
			tabHost.setCurrentTab(3);
			break;
		case 4:
			Log.e("aaaaaaa", "4");
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, true);
			// Once setLister has run, checking a different button here also fires
			// onCheckedChanged, which sets the same index and tab.
			r_my.setChecked(true);
			// The tab index follows sLimit rather than the warning button's visibility; with a
			// limit of "0" the warning tab exists and my is the fifth tab.
			if (sLimit.equals("0")) {
				MyApplication.iSelectIndex = 4;
				tabHost.setCurrentTab(4);
			} else {
				MyApplication.iSelectIndex = 3;
				tabHost.setCurrentTab(3);
			}
			break;
		default:
			break;
		}
	}

	private void setLister() {
		rGroup.setOnCheckedChangeListener(this);

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Home, answer, repairs and warning map straight to indices 0 to 3. iSelectIndex is
		// updated alongside the tab so that a rebuild in init can restore the same tab.
		switch (checkedId) {
		case R.id.home: // 首页
			setRadioTextColor(r_home, true);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 0;
			tabHost.setCurrentTab(0);
			break;
		case R.id.answer: // 问答
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, true);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 1;
			tabHost.setCurrentTab(1);
			break;
		case R.id.repairs: // 维修保养
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, true);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 2;
			tabHost.setCurrentTab(2);
			break;
		case R.id.warning: // 我的设备
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, true);
			setRadioTextColor(r_my, false);
			MyApplication.iSelectIndex = 3;
			tabHost.setCurrentTab(3);
			break;
		case R.id.my: // 我的
			setRadioTextColor(r_home, false);
			setRadioTextColor(r_answer, false);
			setRadioTextColor(r_repairs, false);
			setRadioTextColor(r_warning, false);
			setRadioTextColor(r_my, true);
			// Same limit rule as in loadBtn: index 4 when the warning tab is present for a limit
			// of "0", otherwise 3.
			if (sLimit.equals("0")) {
				MyApplication.iSelectIndex = 4;
				tabHost.setCurrentTab(4);
			} else {
				MyApplication.iSelectIndex = 3;
				tabHost.setCurrentTab(3);
			}
			break;
		default:
			break;
		}

	}

	private void setRadioTextColor(RadioButton rb, boolean tag) {
		if (tag) {
			rb.setTextColor(getResources().getColor(R.color.app_color));
		} else {
			rb.setTextColor(getResources().getColor(R.color.xbt));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		this.unregisterReceiver(mLoginBroadCastReceiver);
	}
}
