// Part of the BaseRecyclerViewAdapterHelper 1.x stand-in (the registry serves only the 3.x/4.x line, whose
// API differs): an item touch listener of a RecyclerView that turns taps and long presses on its rows
// (or on the child views registered with BaseViewHolder.addOnClickListener) into the four callbacks.
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class SimpleClickListener implements RecyclerView.OnItemTouchListener {
	private GestureDetector gestureDetector;
	private RecyclerView recyclerView;

	public abstract void onItemClick(BaseQuickAdapter adapter, View view, int position);

	public abstract void onItemLongClick(BaseQuickAdapter adapter, View view, int position);

	public abstract void onItemChildClick(BaseQuickAdapter adapter, View view, int position);

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		if (recyclerView != rv) {
			recyclerView = rv;
			gestureDetector = new GestureDetector(rv.getContext(), new Gestures());
		}
		gestureDetector.onTouchEvent(e);
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		gestureDetector.onTouchEvent(e);
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	/**
	 * Unlike the library's listener, this stub gives no pressed-state feedback on the row or the
	 * child view while a finger is down.
	 */
	private final class Gestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
			if (row == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) {
				return false;
			}
			RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(row);
			int position = holder.getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				return false;
			}
			BaseQuickAdapter adapter = (BaseQuickAdapter) recyclerView.getAdapter();
			if (holder instanceof BaseViewHolder) {
				for (View child : childViews((BaseViewHolder) holder)) {
					if (hit(child, e)) {
						onItemChildClick(adapter, child, position);
						return true;
					}
				}
			}
			onItemClick(adapter, row, position);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
			if (row == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) {
				return;
			}
			int position = recyclerView.getChildViewHolder(row).getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				onItemLongClick((BaseQuickAdapter) recyclerView.getAdapter(), row, position);
			}
		}
	}

	private static java.util.List<View> childViews(BaseViewHolder holder) {
		java.util.List<View> views = new java.util.ArrayList<>();
		for (Integer id : holder.getChildClickViewIds()) {
			View v = holder.itemView.findViewById(id);
			if (v != null && v.isShown()) {
				views.add(v);
			}
		}
		return views;
	}

	/** Whether the touch (in RecyclerView coordinates) falls inside the view. */
	private boolean hit(View view, MotionEvent e) {
		float left = 0, top = 0;
		View v = view;
		while (v != null && v != recyclerView) {
			left += v.getLeft() + v.getTranslationX() - v.getScrollX();
			top += v.getTop() + v.getTranslationY() - v.getScrollY();
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		left += view.getScrollX();
		top += view.getScrollY();
		return e.getX() >= left && e.getX() < left + view.getWidth()
				&& e.getY() >= top && e.getY() < top + view.getHeight();
	}
}
