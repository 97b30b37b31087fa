/*
 * Intercepts window insets. Below KitKat it passes them to the default handling; on KitKat and
 * later it applies zero insets and instead publishes the top inset, capped at the status bar
 * height, through FitSystemWindowsHelper.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brilevan.ucanwell.utils.SystemBarUtils;

public class MyLinearLayout extends LinearLayout {
	private Rect windowInsets = new Rect();
	private Rect tempInsets = new Rect();

	public MyLinearLayout(Context context) {
		super(context, null);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		windowInsets.set(insets);
		System.out.println("Test: Drag fitSystemWindows"
				+ windowInsets.toString());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			super.fitSystemWindows(insets);
		} else {
			// Zero insets keep this layout from padding itself under the status bar.
			super.fitSystemWindows(new Rect(0, 0, 0, 0));
			updateTitleBarEmptyView();
		}
		// Returning false leaves the insets unconsumed, so child views also receive
		// fitSystemWindows.
		return false; // false 向子view分发事件
	}

	private void updateTitleBarEmptyView() {
		int insetHight = windowInsets.top;
		int statusBarHeight = SystemBarUtils.getStatusBarHeight(getContext());
		// The top inset covers the status bar, e.g. top 72 gives 72; min caps it at the
		// status bar height.
		int emptyViewHight = Math.min(insetHight, statusBarHeight);
		FitSystemWindowsHelper.getInstance().onUpdateTitleBarEmptyView(
				emptyViewHight);
	}

}
