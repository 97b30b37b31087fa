/*
 * Draws a 1dp line to the right of and below each grid cell of a RecyclerView. getItemOffsets
 * reserves that space and onDraw paints into it, and both use isLastColumn so the last cell of a
 * row gets no right line.
 */
package com.brilevan.ucanwell.zigbee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.brilevan.ucanwell.R;

/**
 * 网格的分割线：每格右边和下边各一条线，每行最后一格不画右边线。
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

	private final int mSpanCount;
	private final int mDividerSize;
	private final Paint mPaint = new Paint();

	public DividerGridItemDecoration(Context context, int spanCount) {
		mSpanCount = spanCount;
		// 1dp in pixels, cut to an int and kept at least 1, so the line does not vanish on screens
		// below 1x density.
		mDividerSize = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics()));
		mPaint.setColor(ContextCompat.getColor(context, R.color.divider_uipieces));
	}

	private boolean isLastColumn(int position) {
		// Assumes each item spans one column and rows fill from position 0: with a span count of
		// 3, positions 2, 5 and 8 are last. A view without an adapter position (-1) gives 0 and
		// counts as last.
		return (position + 1) % mSpanCount == 0;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		outRect.set(0, 0, isLastColumn(position) ? 0 : mDividerSize, mDividerSize);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The edges include the margins, so the lines fall outside them, in the space
			// getItemOffsets added.
			int left = child.getLeft() - params.leftMargin;
			int right = child.getRight() + params.rightMargin;
			int top = child.getTop() - params.topMargin;
			int bottom = child.getBottom() + params.bottomMargin;
			// 下边线
			c.drawRect(left, bottom, right + mDividerSize, bottom + mDividerSize, mPaint);
			// 右边线
			if (!isLastColumn(parent.getChildAdapterPosition(child))) {
				c.drawRect(right, top, right + mDividerSize, bottom, mPaint);
			}
		}
	}
}
