package com.brilevan.ucanwell.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

public class ConfirmDialog extends Dialog implements DialogInterface, View.OnClickListener {

	private Button mBtOk;
	private Button mBtCancel;
	private Button mBtNeutral;
	private LinearLayout mLayoutContent;
	private LinearLayout mLayoutTitle;
	private LinearLayout mLayoutContorller;
	private TextView mTextView;
	private TextView mTvTitle;
	private ImageView mGap;
	private ImageView mGap2;
	private ImageView mIcon;

	private OnClickListener mBtOkListener;
	private OnClickListener mBtCancelListener;
	private OnClickListener mBtNeutralListener;

	public ConfirmDialog(Context context, int iconId, int titleId, String msg, int okStrId,
			OnClickListener listener) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获得一个LayoutInflater用于填充布局
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);

		mTvTitle = (TextView) contentView.findViewById(R.id.title);
		mIcon = (ImageView) contentView.findViewById(R.id.icon);
		mLayoutTitle = (LinearLayout) contentView.findViewById(R.id.layout_title);
		mLayoutContent = (LinearLayout) contentView.findViewById(R.id.layout_content);
		mLayoutContorller = (LinearLayout) contentView.findViewById(R.id.layout_contorller);
		mTextView = (TextView) contentView.findViewById(R.id.textView);
		mBtOk = (Button) contentView.findViewById(R.id.ok);
		mBtCancel = (Button) contentView.findViewById(R.id.cancel);
		mBtNeutral = (Button) contentView.findViewById(R.id.neutral);

		mGap = (ImageView) contentView.findViewById(R.id.gap);
		mGap2 = (ImageView) contentView.findViewById(R.id.gap2);

		if (titleId > 0) {
			mTvTitle.setText(titleId);
		} else {
			mLayoutTitle.setVisibility(View.GONE);
		}

		if (iconId > 0) {
			mIcon.setImageResource(iconId);
		} else {
			mIcon.setVisibility(View.GONE);
		}

		mBtOk.setOnClickListener(this);
		mBtCancel.setOnClickListener(this);
		mBtNeutral.setOnClickListener(this);

		if (okStrId <= 0) {
			okStrId = R.string.dialog_button_ok;
		}

		if (msg != null) {
			mTextView.setText(msg);
		}

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okStrId), listener);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.dialog_button_cancel), listener);

		setContentView(contentView);
	}

	@Override
	public void dismiss() {
		mLayoutContent.removeAllViews();
		super.dismiss();
	}

	public Button getButton(int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			return mBtOk;
		} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			return mBtCancel;
		} else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
			return mBtNeutral;
		}
		return null;
	}

	/**
	 * Gets the view used to display the dialog message.
	 * 
	 * @return The view used to display the dialog message.
	 */
	public TextView getMessageView() {
		return mTextView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok && mBtOkListener != null) {
			mBtOkListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		} else if (v.getId() == R.id.cancel && mBtCancelListener != null) {
			mBtCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		} else if (v.getId() == R.id.neutral && mBtNeutralListener != null) {
			mBtNeutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
		}
		dismiss();
	}

	@Override
	public void cancel() {
		// 先关闭再通知：监听者里再调用 cancel() 时对话框已关闭，不会反复通知
		boolean showing = isShowing();
		super.cancel();
		if (showing && mBtCancelListener != null) {
			mBtCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	public void setButton(int whichButton, int textId, OnClickListener listener) {
		setButton(whichButton, getContext().getResources().getString(textId), listener);
	}

	/**
	 * Set the text and the click listener of one of the dialog buttons and
	 * make it visible.
	 * 
	 * @param whichButton
	 *            Which button to set, can be one of
	 *            {@link DialogInterface#BUTTON_POSITIVE},
	 *            {@link DialogInterface#BUTTON_NEGATIVE}, or
	 *            {@link DialogInterface#BUTTON_NEUTRAL}
	 * @param text
	 *            The text to display in the button.
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {

		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			mBtOk.setText(text);
			mBtOk.setVisibility(View.VISIBLE);
			mGap2.setVisibility(View.VISIBLE);
			mBtOkListener = listener;
		}
		if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
			mBtCancel.setText(text);
			mBtCancel.setVisibility(View.VISIBLE);
			mGap.setVisibility(View.VISIBLE);
			mBtCancelListener = listener;
		}
		if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
			mBtNeutral.setText(text);
			mBtNeutral.setVisibility(View.VISIBLE);
			mGap.setVisibility(View.VISIBLE);
			mGap2.setVisibility(View.VISIBLE);
			mBtNeutralListener = listener;
		}
	}

	/**
	 * Set a custom view to be the contents of the Dialog. The message view is
	 * hidden.
	 * 
	 * @param view
	 *            The view to use as the contents of the Dialog.
	 */
	public void setCustomContent(View view) {
		mTextView.setVisibility(View.GONE);
		mLayoutContent.addView(view);
	}

	/**
	 * Set the Dialog title to display.
	 * 
	 * @param titleId
	 *            The resource id of the string resource to use. Can be
	 *            formatted text.
	 */
	@Override
	public void setTitle(int titleId) {
		mTvTitle.setText(getContext().getText(titleId));
	}

	/**
	 * Set the Dialog title to display.
	 * 
	 * @param title
	 *            The title to display in the Dialog's title area.
	 */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}

	@Override
	public void show() {

		if (mBtCancel.getVisibility() != View.VISIBLE) {
			mGap.setVisibility(View.GONE);
		}
		if (mBtNeutral.getVisibility() != View.VISIBLE) {
			mGap2.setVisibility(View.GONE);
		}
		if (mBtOk.getVisibility() != View.VISIBLE) {
			mGap2.setVisibility(View.GONE);
		}

		if (mBtCancel.getVisibility() != View.VISIBLE
				&& mBtNeutral.getVisibility() != View.VISIBLE
				&& mBtOk.getVisibility() != View.VISIBLE) {
			mLayoutContorller.setVisibility(View.GONE);
		}
		if (mLayoutTitle.getVisibility() != View.VISIBLE) {
			int mimHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
					getContext().getResources().getDisplayMetrics());
			mLayoutContent.setMinimumHeight(mimHeight);
		}
		super.show();
	}
}
