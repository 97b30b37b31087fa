// Stand-in for BaseRecyclerViewAdapterHelper 1.x's MultiItemEntity (the registry serves only the
// 3.x/4.x line, whose API differs): an item that names its view type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
	int getItemType();
}
