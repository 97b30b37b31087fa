/*
 * Shows an untitled dialog whose only content is a frame animation, which is started each time the
 * dialog is shown. onClick cancels and then dismisses the dialog.
 */
package com.brilevan.ucanwell.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brilevan.ucanwell.R;

/**
 * 正在连接设备的dialog
 */
public class ConnectingDeviceDialog extends Dialog implements DialogInterface, View.OnClickListener {

	private ImageView mConnectingIv;

	public ConnectingDeviceDialog(Context context) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获得一个LayoutInflater用于填充布局
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.dialog_connecting_device, null);
		mConnectingIv = (ImageView) contentView.findViewById(R.id.device_connecting_anim);

		setContentView(contentView);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		cancel();
		dismiss();
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void show() {
		// The cast requires the layout to give this image view an AnimationDrawable, or a
		// ClassCastException is thrown. Starting it before super.show() means the frames are
		// already running when the window appears.
		AnimationDrawable animDrawable = (AnimationDrawable) mConnectingIv.getDrawable();
		animDrawable.start();
		super.show();
	}
}
