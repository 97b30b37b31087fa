// Stand-in for BaseRecyclerViewAdapterHelper 1.x's AbstractExpandableItem (the registry serves only the
// 3.x/4.x line, whose API differs): an item at some level of a tree, holding its sub items.
package com.chad.library.adapter.base.entity;

public abstract class AbstractExpandableItem<T> {
	public abstract int getLevel();
}
