// Stand-in for BaseRecyclerViewAdapterHelper 1.x's OnItemClickListener (the registry serves only the
// 3.x/4.x line, where this is a plain interface): a tap on a row calls SimpleOnItemClick.
package com.chad.library.adapter.base.listener;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemClickListener extends SimpleClickListener {
	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		SimpleOnItemClick(adapter, view, position);
	}

	@Override
	public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
	}

	@Override
	public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
	}

	public abstract void SimpleOnItemClick(BaseQuickAdapter adapter, View view, int position);
}
