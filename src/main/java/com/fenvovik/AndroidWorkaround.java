/*
 * assistActivity hangs a listener on the given root view. After every layout pass of its tree, the
 * listener reads the bottom edge of the window's visible area and, when that value has changed,
 * makes it the root's height and asks for a new layout. checkDeviceHasNavigationBar is a separate
 * static check that callers can use before attaching.
 */
package com.fenvovik;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps a screen's root view above an on-screen navigation bar: while one shows, the root's height
 * follows the visible part of the window.
 */
public class AndroidWorkaround {

	private final View mChildOfContent;
	private int usableHeightPrevious;

	public static boolean checkDeviceHasNavigationBar(Context context) {
		Resources rs = context.getResources();
		// The framework resource is looked up by name. An id of 0 means the platform does not
		// define it, which counts as no navigation bar.
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && rs.getBoolean(id);
	}

	public static void assistActivity(View content) {
		if (content != null) {
			// No reference is kept here; the registered layout listener holds the new object.
			new AndroidWorkaround(content);
		}
	}

	private AndroidWorkaround(View content) {
		mChildOfContent = content;
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						possiblyResizeChildOfContent();
					}
				});
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom;
		ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
		// Comparing with the last applied height stops a loop: requestLayout causes another global
		// layout pass, which then finds the same bottom and changes nothing. Example: a bottom of
		// 1800 is applied once, and later passes with 1800 do nothing.
		if (usableHeightNow > 0 && usableHeightNow != usableHeightPrevious && params != null) {
			params.height = usableHeightNow;
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
}
