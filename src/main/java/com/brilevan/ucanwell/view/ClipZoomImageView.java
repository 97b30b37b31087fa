/*
 * Lets the user pan and pinch an image behind a crop frame, then cut out the framed part. Callers
 * set the padding and frame height, then the bitmap; the next layout builds the initial matrix.
 * After that, drags and scale gestures edit the same matrix, and each edit is followed by
 * keepInBorder so the image keeps covering the frame. clip() renders the view and crops the frame
 * rectangle from that rendering.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片，配合 ClipImageBorderView 裁剪头像：图片至少铺满裁剪框，且不能拖出框外；
 * clip() 返回框内的部分。
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

	private static final float MAX_SCALE_TIMES = 4f;

	private int mHorizontalPadding;
	private int mBorderViewHeight;

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	/**
	 * The scale at which the image just covers the frame; pinching cannot go below it or above
	 * four times it.
	 */
	private float mMinScale;
	private boolean mInitialized;
	private float mLastX;
	private float mLastY;
	private int mLastPointerCount;

	public ClipZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, this);
	}

	public void setHorizontalPadding(int horizontalPadding) {
		mHorizontalPadding = horizontalPadding;
	}

	public void setBorderViewHeight(int borderViewHeight) {
		mBorderViewHeight = borderViewHeight;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mInitialized = false;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width must be positive because the fit scale depends on it; before the first real layout
		// the matrix is left untouched.
		if (!mInitialized && getDrawable() != null && getWidth() > 0) {
			initMatrix();
			mInitialized = true;
		}
	}

	/**
	 * 图片缩放到刚好盖住裁剪框并居中。
	 */
	private void initMatrix() {
		Drawable d = getDrawable();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) {
			return;
		}
		// The larger ratio makes both sides cover the frame. Example: a 1000×500 image with a
		// 1000-pixel frame width and a 600-pixel frame height gives max(1.0, 1.2) = 1.2.
		float scale = Math.max(getBorderWidth() / (float) dw, mBorderViewHeight / (float) dh);
		mMinScale = scale;
		mMatrix.reset();
		mMatrix.postTranslate((getWidth() - dw) / 2f, (getHeight() - dh) / 2f);
		mMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(mMatrix);
	}

	private int getBorderWidth() {
		return getWidth() - mHorizontalPadding * 2;
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		// Only the X scale is read; every scale applied here is uniform, so it equals the Y scale.
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return true;
		}
		mScaleDetector.onTouchEvent(event);

		// 多指时用各指的中心点拖动
		float x = 0, y = 0;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// When a finger is added or lifted, the centroid jumps, so the reference point is reset to
		// avoid a sudden drag.
		if (count != mLastPointerCount) {
			mLastX = x;
			mLastY = y;
			mLastPointerCount = count;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			keepInBorder();
			setImageMatrix(mMatrix);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastPointerCount = 0;
			break;
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = getScale();
		float factor = detector.getScaleFactor();
		float target = scale * factor;
		if (target < mMinScale) {
			// The clamp works by rewriting the factor: at scale 2 with a minimum of 1.5, a factor
			// of 0.5 becomes 0.75, landing exactly on 1.5.
			factor = mMinScale / scale;
		} else if (target > mMinScale * MAX_SCALE_TIMES) {
			factor = mMinScale * MAX_SCALE_TIMES / scale;
		}
		mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		keepInBorder();
		setImageMatrix(mMatrix);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * 图片边缘不能进入裁剪框。
	 */
	private void keepInBorder() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float left = mHorizontalPadding;
		float right = getWidth() - mHorizontalPadding;
		float top = (getHeight() - mBorderViewHeight) / 2f;
		float bottom = top + mBorderViewHeight;
		float dx = 0, dy = 0;
		// Only one side per axis is corrected; because the image is at least as large as the
		// frame, moving one edge back cannot expose the opposite one.
		if (rect.left > left) {
			dx = left - rect.left;
		} else if (rect.right < right) {
			dx = right - rect.right;
		}
		if (rect.top > top) {
			dy = top - rect.top;
		} else if (rect.bottom < bottom) {
			dy = bottom - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}

	/**
	 * 裁剪出框内的图片。
	 */
	public Bitmap clip() {
		// Draws the whole view into an ARGB_8888 bitmap, then copies the frame rectangle, so the
		// result has the frame's on-screen pixel size, not the source image's resolution.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return Bitmap.createBitmap(bitmap, mHorizontalPadding, (getHeight() - mBorderViewHeight) / 2,
				getBorderWidth(), mBorderViewHeight);
	}
}
