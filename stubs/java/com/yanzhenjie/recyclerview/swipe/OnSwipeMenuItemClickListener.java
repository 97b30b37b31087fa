// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// a tap on a menu button.
package com.yanzhenjie.recyclerview.swipe;

public interface OnSwipeMenuItemClickListener {
	void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction);
}
