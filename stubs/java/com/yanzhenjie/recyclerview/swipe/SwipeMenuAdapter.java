// Stand-in for SwipeRecyclerView 1.0.x (the registry serves only 1.1.x, which dropped this API):
// the adapter puts each row's content view into a SwipeMenuLayout holding the menus.
package com.yanzhenjie.recyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public abstract View onCreateContentView(ViewGroup parent, int viewType);

	public abstract VH onCompatCreateViewHolder(View realContentView, int viewType);

	@Override
	public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
		View content = onCreateContentView(parent, viewType);
		if (parent instanceof SwipeMenuRecyclerView) {
			SwipeMenuRecyclerView list = (SwipeMenuRecyclerView) parent;
			if (list.menuCreator != null) {
				SwipeMenu left = new SwipeMenu();
				SwipeMenu right = new SwipeMenu();
				list.menuCreator.onCreateMenu(left, right, viewType);
				if (!left.items.isEmpty() || !right.items.isEmpty()) {
					content = new SwipeMenuLayout(list, content, left, right);
				}
			}
		}
		return onCompatCreateViewHolder(content, viewType);
	}
}
