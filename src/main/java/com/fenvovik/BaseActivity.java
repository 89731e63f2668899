/*
 * Base screen that fixes the order in which a subclass's window is set up. It first lets the
 * subclass adjust flags in initParms, then applies the title, status bar and full-screen window
 * settings. It then inflates the layout id the subclass returns and calls findViews, initEvent and
 * initData in that order. Each instance is added to the MyApplication registry on creation and
 * removed on destroy, and resources are reset to the default configuration whenever they are
 * fetched.
 */
package com.fenvovik;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Read only in onCreate, so only changes made from initParms take effect.
	 */
	private boolean isNoTitle = true;// 是否隐藏标题
	private boolean isSetStatusBar = true;// 是否统一状态栏
	private boolean isSetStatusBarColor = false;// 是否设置状态栏背景色
	private boolean mAllowFullScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initParms();

		if (isNoTitle) {
			// A window feature has to be requested before setContentView, or the framework throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		if (isSetStatusBar) {
			setStatusBar();
		}

		/* APP 全屏 设置 */
		if (mAllowFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(setViewId());
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		// Paired with removeActivity in onDestroy.
		MyApplication.getInstance().addActivity(this);
		// Views exist only after setContentView, so the subclass hooks run after it.
		findViews();
		initEvent();
		initData();
	}

	/**
	 * 设置状态栏
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setStatusBar() {
		// Status bar flags are only applied on API 19 and above; older devices keep the default
		// bar. The bar's colour can only be set from API 21; below it the bar stays translucent.
		if (Build.VERSION.SDK_INT >= 19) {
			if (isSetStatusBarColor && Build.VERSION.SDK_INT >= 21) { // 根据状态栏背景色设置
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.parseColor("#3B4DC3"));
			} else {
				getWindow()
						.addFlags(
								WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}

			// Applied on API 19 and above, whichever status bar branch ran.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * 设置全局参数
	 */
	protected void initParms() {
	}

	/**
	 * 设置APP全屏
	 */
	public void setAllowFullScreen(boolean allow) {
		mAllowFullScreen = allow;
	}

	/**
	 * 是否设置状态栏
	 */
	public void setSteepStatusBar(boolean isSet) {
		isSetStatusBar = isSet;
	}

	/**
	 * 状态栏背景色
	 */
	public void setSteepStatusBarColor(boolean isSet) {
		isSetStatusBarColor = isSet;
	}

	/**
	 * 是否隐藏标题 true 为不显示
	 */
	public void setNotitle(boolean notitle) {
		isNoTitle = notitle;
	}

	/**
	 * 屏蔽字体大小设置
	 */
	@Override
	public Resources getResources() {

		Resources res = super.getResources();
		// A fresh default configuration is pushed into the resources on every call, so each lookup
		// sees the default font scale rather than the system one.
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());

		return res;
	}

	/**
	 * 找出layout里的控件
	 */
	protected abstract void findViews();

	/**
	 * 设置监听事件
	 */
	protected abstract void initEvent();

	/**
	 * 初始化数据
	 */
	protected abstract void initData();

	/**
	 * 关联布局文件
	 */
	protected abstract int setViewId();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
	}

}
