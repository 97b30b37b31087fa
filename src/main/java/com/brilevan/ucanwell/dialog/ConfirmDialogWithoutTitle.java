/*
 * Fills ConfirmDialog's other constructor arguments with 0 or null, keeping only the OK text id
 * and the listener.
 */
package com.brilevan.ucanwell.dialog;

import android.content.Context;

/**
 * 没有标题和图标的确认框：就是 ConfirmDialog，内容用 setContent 设置。
 * okStrId 为 0 时确定按钮显示“确定”。
 */
public class ConfirmDialogWithoutTitle extends ConfirmDialog {

	public ConfirmDialogWithoutTitle(Context context, int okStrId, OnClickListener listener) {
		super(context, 0, 0, null, okStrId, listener);
	}

	public void setContent(String content) {
		getMessageView().setText(content);
	}
}
