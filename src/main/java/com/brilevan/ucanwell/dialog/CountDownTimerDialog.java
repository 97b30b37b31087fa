/*
 * Wraps a non-cancelable AlertDialog that shows a message and a counter of whole seconds, which
 * drops by one at each interval. createAlertDialog must run first to build the view and store the
 * timing. show resets the counter and starts a Handler loop, and dismiss stops that loop.
 */
package com.brilevan.ucanwell.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

public class CountDownTimerDialog {
	private AlertDialog mAlertDialog;

	private TextView mTimer;

	private long mMillisInFuture;

	private long mCountDownInterval;

	/**
	 * Seconds left to display, derived by truncation, e.g. 5500 ms gives 5.
	 */
	private int mTempInFuture;

	public void createAlertDialog(Context context, String strContent, long millisInFuture,
			long countDownInterval) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_count_down_timer, null);
		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		mTimer = (TextView) view.findViewById(R.id.dialog_timer);
		mMillisInFuture = millisInFuture;
		mCountDownInterval = countDownInterval;

		if (strContent != null) {
			content.setText(strContent);
		}

		mAlertDialog = new AlertDialog.Builder(context).create();
		mAlertDialog.setView(view, 0, 0, 0, 0);
		mAlertDialog.setCancelable(false);
	}

	public void show() {
		if (mAlertDialog != null) {
			mAlertDialog.show();
		}
		resetMillisInFuture();
		// The first tick comes after 20 ms, and later ticks come every mCountDownInterval.
		mHandler.postDelayed(mRunnable, 20);
	}

	public void dismiss() {
		if (mAlertDialog != null) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
		}
		resetMillisInFuture();
		// Removing the pending runnable ends the loop, so the label is not updated after the
		// dialog closes.
		mHandler.removeCallbacks(mRunnable);
	}

	/**
	 * Bound to the Looper of the thread that constructs this object.
	 */
	Handler mHandler = new Handler();

	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mTimer != null) {
				mTimer.setText(String.valueOf(mTempInFuture));
			}
			// At zero no further tick is posted, so 3000 ms shows 3, 2, 1, 0 and then stops. The
			// reset readies the next show while the label keeps 0.
			if (mTempInFuture == 0) {
				resetMillisInFuture();
			} else {
				mTempInFuture--;
				mHandler.postDelayed(this, mCountDownInterval);
			}
		}
	};

	public void resetMillisInFuture() {
		mTempInFuture = (int) (mMillisInFuture / 1000);
	}
}
