package com.brilevan.ucanwell.view.itemhelper;

import android.support.v7.widget.RecyclerView;

/**
 * 行里的拖动把手被按下时请求开始拖动。
 */
public interface OnStartDragListener {

	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
