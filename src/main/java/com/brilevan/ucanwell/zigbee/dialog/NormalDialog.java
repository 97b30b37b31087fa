/*
 * A loading dialog with no title, in the custom dialog theme. The window feature has to be
 * requested in the constructor, because Android rejects it once a content view is set, and
 * showLoadingDialog2 sets the content view.
 */
package com.brilevan.ucanwell.zigbee.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.brilevan.ucanwell.R;

/**
 * 等待设备回应时显示的加载框（转圈和“正在加载...”）。
 */
public class NormalDialog extends Dialog {

	public NormalDialog(Context context) {
		super(context, R.style.Theme_CustomDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * 显示加载框。
	 */
	public void showLoadingDialog2() {
		setContentView(R.layout.dialog_normal_loading);
		show();
	}
}
