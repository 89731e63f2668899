/*
 * Settings screen with a voice toggle, an update check and a logout entry. initData decides which
 * entries are visible from the "show" extra and the stored member id, and restores the voice box
 * from the "voice" preference, which defaults to checked. Toggling the box broadcasts
 * PushService's open or close voice action and stores the choice. Logout runs only after the
 * confirm dialog.
 */
package com.fenvovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvovik.AndroidWorkaround;
import com.fenvovik.BaseActivity;
import com.fenvovik.MyApplication;
import com.fenvovik.R;
import com.fenvovik.services.PushService;
import com.fenvovik.util.SpUtils;
import com.fenvovik.util.StringUtils;
import com.fenvovik.util.ToastUtils;
import com.fenvovik.util.Update;

/**
 * 设置
 */
public class SetupActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_exit, tv_update;
	private String sLimit = "", memberId = "";

	private CheckBox cb_voice;
	private Boolean check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int setViewId() {
		return R.layout.activity_setup;
	}

	@Override
	protected void findViews() {
		if (AndroidWorkaround.checkDeviceHasNavigationBar(this))
			AndroidWorkaround.assistActivity(findViewById(R.id.main));
		cb_voice = (CheckBox) findViewById(R.id.cb_voice);
		tv_exit = (TextView) findViewById(R.id.tv_exit);
		tv_update = (TextView) findViewById(R.id.tv_update);
	}

	@Override
	protected void initEvent() {
		tv_exit.setOnClickListener(this);
		tv_update.setOnClickListener(this);
		cb_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The broadcast goes out before the preference is written. Both branches write the
				// same "yuyin" key, so the last toggle wins.
				if (isChecked) {

					Intent intent = new Intent(PushService.OPENVOICEBROADCAST);
					sendBroadcast(intent);
					SpUtils.setParam(SetupActivity.this, "voice", "yuyin", true);
				} else {

					Intent intent = new Intent(PushService.CLOSEVOICEBROADCAST);
					sendBroadcast(intent);
					SpUtils.setParam(SetupActivity.this, "voice", "yuyin", false);
				}
			}
		});
	}

	@Override
	protected void initData() {
		boolean isShow = getIntent().getBooleanExtra("show", true);

		// The "show" extra defaults to true. Passing false hides both update and exit, whatever
		// the member state.
		if(!isShow){
			tv_update.setVisibility(View.GONE);
		}else{
			tv_update.setVisibility(View.VISIBLE);
		}
		
		memberId = (String) SpUtils.getParam(this, "member", "memberId", "");
		// Exit is visible only when a member id is stored and "show" is true.
		if (StringUtils.isEmpty(memberId)) {
			tv_exit.setVisibility(View.GONE);
		} else {
			if(!isShow)
				tv_exit.setVisibility(View.GONE);
			else
				tv_exit.setVisibility(View.VISIBLE);
		}
		
		// If the change listener is already attached, setChecked fires it when the state differs
		// from the box's current one, which rebroadcasts and rewrites the same value.
		check = (Boolean) SpUtils.getParam(this, "voice", "yuyin", true);
		if (check)
			cb_voice.setChecked(true);
		else
			cb_voice.setChecked(false);
	}

	/**
	 * The member preferences are cleared before the login broadcast, so any receiver reading them
	 * sees no member. finish removes this screen, so going back from LoginActivity does not return
	 * here.
	 */
	private void logout() {
		SpUtils.clear(this, "member");

		Intent intent = new Intent(getApplicationContext(), PushService.class);
		stopService(intent);

		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(MyCenter.LOGINBROAD);
		sendBroadcast(intentBroadcast);

		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_exit:
			ToastUtils.showDialog(this, "确定退出？",
					new ToastUtils.backInfo() {
						@Override
						public void back() {
							// The index is set before logout so it is in place when the login
							// broadcast and LoginActivity start.
							MyApplication.iSelectIndex = 4;
							logout();
						}
					});
			break;
		case R.id.tv_update:
			Update update = new Update(this, true);
			update.getServerVer();
			break;
		}
	}
}
