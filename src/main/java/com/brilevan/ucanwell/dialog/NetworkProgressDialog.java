/*
 * Shows the progress layout in a custom-styled dialog with no window title. The caller chooses
 * whether back and an outside touch cancel it. setProgressText replaces the single line of text.
 */
package com.brilevan.ucanwell.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

/**
 * 网络请求时的等待框：转圈加一行提示文字。
 */
public class NetworkProgressDialog extends Dialog {

	private TextView mTvProgress;

	public NetworkProgressDialog(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_network_progress, null);
		mTvProgress = (TextView) contentView.findViewById(R.id.progress_text);
		setContentView(contentView);

		// Order matters here, because Dialog.setCanceledOnTouchOutside(true) turns cancelable back
		// on. Passing false and then true therefore still lets back cancel the dialog.
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
	}

	public void setProgressText(String text) {
		mTvProgress.setText(text);
	}
}
