// Stand-in for android-spinnerwheel (no registry serves it): a wheel that shows the adapter's items
// around the current one (the current item in the middle) as child views; a vertical drag moves the
// current item one step per item height, wrapping round when cyclic.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends LinearLayout {
	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private boolean cyclic;
	private int visibleItems = 5;
	private float lastY;
	private float dragOffset;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		int count = itemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		rebuild();
	}

	/** Told when a drag on the wheel starts and when it ends. */
	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		rebuild();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Out-of-range indexes wrap round on a cyclic wheel and stop at the ends otherwise. */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index != currentItem) {
			currentItem = index;
			rebuild();
		}
	}

	/** Moves the current item by itemsToScroll; the move is shown at once. */
	public void scroll(int itemsToScroll, int time) {
		setCurrentItem(currentItem + itemsToScroll);
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void rebuild() {
		removeAllViews();
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			int index = cyclic ? ((i % count) + count) % count : i;
			View item = index >= 0 && index < count ? viewAdapter.getItem(index, null, this)
					: viewAdapter.getEmptyItem(null, this);
			if (item != null) {
				addView(item);
			}
		}
		applyOffset();
	}

	private void applyOffset() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationY(dragOffset);
		}
	}

	private float itemHeight() {
		View middle = getChildAt(getChildCount() / 2);
		int h = middle != null ? middle.getHeight() : 0;
		return h > 0 ? h : Math.max(1, getHeight() / Math.max(1, visibleItems));
	}

	/** One step towards the previous (-1) or next (+1) item; false at the end of a non-cyclic wheel. */
	private boolean step(int direction) {
		int before = currentItem;
		setCurrentItem(currentItem + direction);
		return currentItem != before;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			dragOffset = 0;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			dragOffset += event.getY() - lastY;
			lastY = event.getY();
			float h = itemHeight();
			// dragging down brings the previous items into the middle
			while (dragOffset >= h) {
				dragOffset = step(-1) ? dragOffset - h : 0;
			}
			while (dragOffset <= -h) {
				dragOffset = step(1) ? dragOffset + h : 0;
			}
			applyOffset();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (Math.abs(dragOffset) > itemHeight() / 2) {
				step(dragOffset > 0 ? -1 : 1);
			}
			dragOffset = 0;
			applyOffset();
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			return true;
		default:
			return true;
		}
	}
}
