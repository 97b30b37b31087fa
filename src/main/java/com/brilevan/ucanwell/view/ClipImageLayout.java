/*
 * Stacks a ClipZoomImageView under a ClipImageBorderView, both filling the layout, and gives them
 * the same horizontal padding and crop height so the zoomable image and the frame line up. The
 * padding centers a 183 dip wide crop across the screen width. Setters push new values to both
 * children and request layout, and clip delegates to the image view.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout
{

	private ClipZoomImageView mZoomImageView;
	private ClipImageBorderView mClipImageView;


	private static final int DEFAULT_HORIZONTAL_PADDING_DIP = 10;
	private int mHorizontalPadding;

	private static final int DEFAULT_BORDER_VIEW_WIDTH_DIP = 183;
	private static final int DEFAULT_BORDER_VIEW_HEIGHT_DIP = 183;
	private int mBorderViewWidth;
	private int mBorderViewHeight;

	public ClipImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mZoomImageView = new ClipZoomImageView(context);
		mClipImageView = new ClipImageBorderView(context);

		ViewGroup.LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The border view is added second so it draws on top of the image.
		this.addView(mZoomImageView, lp);
		this.addView(mClipImageView, lp);
		
		mBorderViewHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_VIEW_HEIGHT_DIP,
				getResources().getDisplayMetrics());
		

		int borderViewWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_VIEW_WIDTH_DIP,
				getResources().getDisplayMetrics());
		// Example: a 1080 pixel screen at density 3 gives a width of 549 pixels and a padding of
		// (1080-549)/2 = 265.
		mHorizontalPadding = (getResources().getDisplayMetrics().widthPixels - borderViewWidth) / 2;

		mZoomImageView.setHorizontalPadding(mHorizontalPadding);
		mZoomImageView.setBorderViewHeight(mBorderViewHeight);
		mClipImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setBorderViewHeight(mBorderViewHeight);

		// Recomputed from the padding rather than kept at 549, so the integer remainder drops:
		// 1080-2*265 = 550.
		mBorderViewWidth = getResources().getDisplayMetrics().widthPixels
				- mHorizontalPadding * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.mHorizontalPadding = horizontalPadding;
		mZoomImageView.setHorizontalPadding(this.mHorizontalPadding);
		mClipImageView.setHorizontalPadding(this.mHorizontalPadding);
		this.requestLayout();
	}
	public void setBorderViewHeight(int borderViewHeight) {
		mBorderViewHeight = borderViewHeight;
		mZoomImageView.setBorderViewHeight(mBorderViewHeight);
		mClipImageView.setBorderViewHeight(mBorderViewHeight);
		this.requestLayout();
	}
	public void setPicBitmap(Bitmap bmp){
		mZoomImageView.setImageBitmap(bmp);
	}
	public int getBorderViewWidth() {
		return mBorderViewWidth;
	}
	public int getBorderViewHeight() {
		return mBorderViewHeight;
	}

	/**
	 * 裁剪图片
	 */
	public Bitmap clip()
	{
		// The crop result comes entirely from ClipZoomImageView, which holds the padding and
		// height set here.
		return mZoomImageView.clip();
	}


}
