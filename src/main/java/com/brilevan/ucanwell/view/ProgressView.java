package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brilevan.ucanwell.R;

/**
 * 下载进度条：灰色底条上画出 0~100 的进度。
 */
public class ProgressView extends View {

	private int mProgress;
	private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBgPaint.setColor(ContextCompat.getColor(context, R.color.progress_bg_uipieces));
		mProgressPaint.setColor(ContextCompat.getColor(context, R.color.progress_fg_uipieces));
	}

	/**
	 * @param progress 0~100
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getHeight() / 2f;
		mRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(mRect, radius, radius, mBgPaint);
		mRect.right = getWidth() * mProgress / 100f;
		canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
	}
}
