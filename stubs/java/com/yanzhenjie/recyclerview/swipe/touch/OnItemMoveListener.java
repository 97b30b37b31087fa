// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// drag and swipe-dismiss callbacks of the rows.
package com.yanzhenjie.recyclerview.swipe.touch;

public interface OnItemMoveListener {
	boolean onItemMove(int fromAdapterPosition, int toAdapterPosition);

	void onItemDismiss(int position);
}
