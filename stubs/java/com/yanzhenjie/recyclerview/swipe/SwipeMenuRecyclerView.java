// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// a RecyclerView whose SwipeMenuAdapter rows get the menus of its creator.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

public class SwipeMenuRecyclerView extends RecyclerView {
	public static final int LEFT_DIRECTION = 1;
	public static final int RIGHT_DIRECTION = -1;

	SwipeMenuCreator menuCreator;
	OnSwipeMenuItemClickListener menuItemClickListener;
	/** Kept for drag and swipe-dismiss, which stay off: this list never enables either. */
	OnItemMoveListener onItemMoveListener;

	public SwipeMenuRecyclerView(Context context) {
		super(context);
	}

	public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSwipeMenuCreator(SwipeMenuCreator creator) {
		this.menuCreator = creator;
	}

	public void setSwipeMenuItemClickListener(OnSwipeMenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	public void setOnItemMoveListener(OnItemMoveListener listener) {
		this.onItemMoveListener = listener;
	}
}
