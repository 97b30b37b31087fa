/*
 * A RelativeLayout that forwards each size change to one registered listener after the superclass
 * has handled it, so an activity can react when its window shrinks or grows.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 尺寸变化时通知监听者的 RelativeLayout（例如软键盘弹出、收起时）。
 */
public class CustomRelativeLayout extends RelativeLayout {

	/**
	 * Holds a single listener; setting another replaces it, and null stops notifications.
	 */
	private onSizeChangedListener mListener;

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(onSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public interface onSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
