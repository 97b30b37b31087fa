// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// a row that slides its content sideways over the menu buttons; a tap on a button reaches the
// list's OnSwipeMenuItemClickListener with this row as the Closeable, a tap on the closed row is its click.
package com.yanzhenjie.recyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opens and closes a row by drag distance alone: on release it snaps straight to a menu dragged
 * past half its width, and animates only when closing. The library's SwipeMenuLayout also opens or
 * closes on a fast fling by its velocity and animates opening too.
 */
class SwipeMenuLayout extends FrameLayout implements Closeable {
	private final SwipeMenuRecyclerView list;
	private final View content;
	private final LinearLayout leftMenu;
	private final LinearLayout rightMenu;
	private final int touchSlop;
	private float downX, downY, startOffset;
	private boolean dragging;

	SwipeMenuLayout(SwipeMenuRecyclerView list, View content, SwipeMenu left, SwipeMenu right) {
		super(list.getContext());
		this.list = list;
		this.content = content;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
		leftMenu = menu(left, Gravity.START, SwipeMenuRecyclerView.LEFT_DIRECTION);
		rightMenu = menu(right, Gravity.END, SwipeMenuRecyclerView.RIGHT_DIRECTION);
		addView(content);
		setOffset(0);
	}

	private LinearLayout menu(SwipeMenu menu, int gravity, final int direction) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < menu.items.size(); i++) {
			SwipeMenuItem item = menu.items.get(i);
			TextView button = new TextView(getContext());
			button.setGravity(Gravity.CENTER);
			button.setBackgroundColor(item.backgroundColor);
			if (item.textRes != 0) {
				button.setText(item.textRes);
			}
			button.setTextColor(item.textColor);
			final int menuPosition = i;
			button.setOnClickListener(v -> {
				int position = list.getChildAdapterPosition(SwipeMenuLayout.this);
				if (list.menuItemClickListener != null && position != RecyclerView.NO_POSITION) {
					list.menuItemClickListener.onItemClick(SwipeMenuLayout.this, position, menuPosition, direction);
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams(item.width, item.height));
		}
		addView(layout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
				gravity | Gravity.CENTER_VERTICAL));
		return layout;
	}

	private float offset() {
		return content.getTranslationX();
	}

	/** Positive offsets show the left menu, negative ones the right menu. */
	private void setOffset(float offset) {
		offset = Math.max(-rightMenu.getWidth(), Math.min(leftMenu.getWidth(), offset));
		content.setTranslationX(offset);
		leftMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		rightMenu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	public void smoothCloseMenu() {
		content.animate().cancel();
		content.animate().translationX(0).setDuration(200).withEndAction(() -> setOffset(0)).start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			startOffset = offset();
			dragging = false;
			// While a menu is open a touch on the content closes it.
			return startOffset != 0 && e.getX() >= content.getLeft() + startOffset
					&& e.getX() < content.getRight() + startOffset;
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				content.animate().cancel();
				setOffset(startOffset + dx);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float offset = offset();
			if (!dragging && startOffset == 0) {
				// a finger's tap on the row: its click
				performClick();
			} else if (!dragging) {
				smoothCloseMenu();
			} else if (offset < 0 && -offset > rightMenu.getWidth() / 2f) {
				setOffset(-rightMenu.getWidth());
			} else if (offset > 0 && offset > leftMenu.getWidth() / 2f) {
				setOffset(leftMenu.getWidth());
			} else {
				smoothCloseMenu();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
