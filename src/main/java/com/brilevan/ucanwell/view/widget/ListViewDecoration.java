/*
 * Draws a one-pixel divider under each row of a vertical RecyclerView. getItemOffsets reserves
 * that pixel below every child, and onDraw then paints a grey rectangle into each reserved strip,
 * spanning the parent's width inside its left and right padding.
 */
package com.brilevan.ucanwell.view.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 竖直列表的分割线：每行下面一条 1 像素的灰线。
 */
public class ListViewDecoration extends RecyclerView.ItemDecoration {

	private static final int DIVIDER_HEIGHT = 1;

	private final Paint mPaint = new Paint();

	public ListViewDecoration() {
		mPaint.setColor(Color.parseColor("#dddddd"));
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Only the bottom offset is set, so the first row has no line above it and the last row
		// still has one below.
		outRect.set(0, 0, 0, DIVIDER_HEIGHT);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The line starts below the child's bottom margin, which is where the reserved offset
			// strip lies, so it is drawn beside the row rather than over it.
			int top = child.getBottom() + params.bottomMargin;
			c.drawRect(left, top, right, top + DIVIDER_HEIGHT, mPaint);
		}
	}
}
