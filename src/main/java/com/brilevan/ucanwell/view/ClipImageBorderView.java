/*
 * Draws the crop-frame overlay: a dimmed mask around a rectangle inset by the horizontal padding
 * and centred vertically, plus a white border on that rectangle. Its padding and height must be
 * set to the same values as the matching ClipZoomImageView, so the frame shows exactly the region
 * that view clips.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * 裁剪框：左右各留 mHorizontalPadding，高 mBorderViewHeight，垂直居中；框外画半透明遮罩，框画白边。
 */
public class ClipImageBorderView extends View {

	private static final int BORDER_WIDTH_DIP = 1;

	private int mHorizontalPadding;
	private int mBorderViewHeight;
	private final int mBorderWidth;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ClipImageBorderView(Context context) {
		super(context);
		mBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_WIDTH_DIP,
				getResources().getDisplayMetrics());
	}

	public void setHorizontalPadding(int horizontalPadding) {
		mHorizontalPadding = horizontalPadding;
	}

	public void setBorderViewHeight(int borderViewHeight) {
		mBorderViewHeight = borderViewHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Example: a 1080×1920 view with a 600-pixel frame gives top 660 and bottom 1260.
		int top = (height - mBorderViewHeight) / 2;
		int bottom = top + mBorderViewHeight;
		int right = width - mHorizontalPadding;

		// 框外的遮罩
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.parseColor("#aa000000"));
		// The four rectangles cover the areas above, below, left and right of the frame without
		// overlapping, so the mask alpha is never doubled.
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);
		canvas.drawRect(0, top, mHorizontalPadding, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);

		// 白色边框
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(mBorderWidth);
		canvas.drawRect(mHorizontalPadding, top, right, bottom, mPaint);
	}
}
