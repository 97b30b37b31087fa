/*
 * Reads the platform's status bar height dimension; getIdentifier returns 0 when the resource is
 * absent, which the guard below turns into a height of 0 pixels.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;

public class SystemBarUtils {

	/**
	 * 状态栏高度（像素），取系统 status_bar_height，取不到时为 0
	 */
	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}
}
