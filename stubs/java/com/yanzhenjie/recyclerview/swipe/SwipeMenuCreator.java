// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// fills the left and right menu of each row.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuCreator {
	void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
