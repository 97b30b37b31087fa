/*
 * Shows or hides the soft keyboard for a view through InputMethodManager.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

	/**
	 * show 为 true 时对 view 弹出软键盘，否则收起
	 */
	public static void showOrHideInputMethod(Context context, View view, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view or a missing service makes the call do nothing.
		if (imm == null || view == null) {
			return;
		}
		if (show) {
			// The view takes focus first, because showSoftInput works on the focused view.
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// Hiding uses the view's window token, so any view in that window will do.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 收起 view 所在窗口的软键盘
	 */
	public static void hideInputMethodWindow(Context context, View view) {
		showOrHideInputMethod(context, view, false);
	}
}
