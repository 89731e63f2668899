package com.fenvovik;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * Application object: keeps the open screens so that exit() can close them all, the tab index the
 * tab screen shows next, and the number of images a repair may carry.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/** Index of the tab the tab screen selects when it is built next. */
	public static int iSelectIndex = 0;

	/** Most media items a repair report may carry. */
	public int rowNum;

	private final List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this has run.
		instance = this;
	}

	public void addActivity(Activity activity) {
		// The same screen added twice gives two entries, and removeActivity drops only one of
		// them.
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Finishes every screen held; the process itself is left to the system.
	 */
	public void exit() {
		// Iterating a copy keeps the loop intact if removeActivity runs for one of these screens
		// meanwhile.
		for (Activity activity : new LinkedList<Activity>(activityList)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
