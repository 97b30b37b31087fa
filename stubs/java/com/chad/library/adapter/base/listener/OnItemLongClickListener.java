// Stand-in for BaseRecyclerViewAdapterHelper 1.x's OnItemLongClickListener (the registry serves only the
// 3.x/4.x line, where this is a plain interface): a long press on a row calls SimpleOnItemLongClick.
package com.chad.library.adapter.base.listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemLongClickListener extends SimpleClickListener {
	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
	}

	@Override
	public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
		SimpleOnItemLongClick(adapter, view, position);
	}

	@Override
	public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
	}

	public abstract void SimpleOnItemLongClick(BaseQuickAdapter adapter, View view, int position);
}
