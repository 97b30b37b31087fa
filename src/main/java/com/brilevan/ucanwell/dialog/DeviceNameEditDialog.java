/*
 * Shows an untitled dialog with a text field, an OK button and a cancel button, and reads a name
 * from the user. Both buttons send clicks to onClick. OK calls the stored positive listener and
 * then dismisses the dialog, while cancel goes through cancel(), which notifies the negative
 * listener before closing. The constructors set only the positive listener, so the cancel listener
 * stays null until setButton(BUTTON_NEGATIVE, ...) is called. getEditText lets callers read the
 * typed text, typically inside the positive listener.
 */
package com.brilevan.ucanwell.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

/**
 * 修改设备名称等的输入dialog
 */
public class DeviceNameEditDialog extends Dialog implements DialogInterface, View.OnClickListener {

	private Button mBtOk;
	private Button mBtCancel;
	private EditText mName;
	private TextView mTitle;

	private OnClickListener mBtOkListener;
	private OnClickListener mBtCancelListener;

	/**
	 * titleId and hintId are used as resources directly, so they must be valid ids. An okStrId of
	 * zero or less falls back to the default OK string.
	 */
	public DeviceNameEditDialog(Context context, int titleId, int okStrId, int hintId,
			OnClickListener listener) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获得一个LayoutInflater用于填充布局
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_device_name_edit,
				null);

		mTitle = (TextView) contentView.findViewById(R.id.title);
		mName = (EditText) contentView.findViewById(R.id.name);
		mBtOk = (Button) contentView.findViewById(R.id.ok);
		mBtCancel = (Button) contentView.findViewById(R.id.cancel);

		mTitle.setText(context.getString(titleId));
		mName.setHint(hintId);

		mBtOk.setOnClickListener(this);
		mBtCancel.setOnClickListener(this);

		if (okStrId <= 0) {
			okStrId = R.string.dialog_button_ok;
		}

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okStrId), listener);

		setContentView(contentView);
	}

	/**
	 * Leaves the title and hint as the layout defines them, because no title or hint id is passed.
	 */
	public DeviceNameEditDialog(Context context, int okStrId, OnClickListener listener) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获得一个LayoutInflater用于填充布局
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_device_name_edit,
				null);

		mTitle = (TextView) contentView.findViewById(R.id.title);
		mName = (EditText) contentView.findViewById(R.id.name);
		mBtOk = (Button) contentView.findViewById(R.id.ok);
		mBtCancel = (Button) contentView.findViewById(R.id.cancel);

		mBtOk.setOnClickListener(this);
		mBtCancel.setOnClickListener(this);

		if (okStrId <= 0) {
			okStrId = R.string.dialog_button_ok;
		}

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okStrId), listener);

		setContentView(contentView);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Returns null for BUTTON_NEUTRAL or any other value, because only two buttons exist.
	 */
	public Button getButton(int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			return mBtOk;
		} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			return mBtCancel;
		}
		return null;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public EditText getEditText() {
		return mName;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			if (mBtOkListener != null) {
				mBtOkListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			// Dismissing only after the listener returns lets the listener still read getEditText
			// while the dialog is open.
			dismiss();
		} else if (v.getId() == R.id.cancel) {
			// Goes through cancel(), the same path the back key takes on a cancelable Dialog, so
			// the negative listener fires in both cases.
			cancel();
		}
	}

	@Override
	public void cancel() {
		// Clearing the field while the listener runs makes a nested cancel() from inside the
		// listener skip the notice and just close the dialog, which avoids recursion. The finally
		// block restores the field even if the listener throws, so later cancels notify again.
		OnClickListener listener = mBtCancelListener;
		if (listener != null) {
			mBtCancelListener = null;
			try {
				listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			} finally {
				mBtCancelListener = listener;
			}
		}
		// The dialog closes only after the listener has been told.
		super.cancel();
	}

	public void setButton(int whichButton, int textId, OnClickListener listener) {
		setButton(whichButton, getContext().getResources().getString(textId), listener);
	}

	/**
	 * Set the text and the click listener of one of the dialog buttons.
	 * 
	 * @param whichButton
	 *            Which button to set, can be one of
	 *            {@link DialogInterface#BUTTON_POSITIVE} or
	 *            {@link DialogInterface#BUTTON_NEGATIVE}
	 * @param text
	 *            The text to display in the button.
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {

		// Other button values are ignored. Button visibility is left unchanged, so both buttons
		// show as the layout defines them.
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			mBtOk.setText(text);
			mBtOkListener = listener;
		}
		if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			mBtCancel.setText(text);
			mBtCancelListener = listener;
		}
	}
}
