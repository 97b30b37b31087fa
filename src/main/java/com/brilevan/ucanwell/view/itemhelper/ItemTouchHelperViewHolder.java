package com.brilevan.ucanwell.view.itemhelper;

/**
 * 行的 ViewHolder 在被拖动时和放下后得到通知，用来改变行的样子。
 */
public interface ItemTouchHelperViewHolder {

	/**
	 * 开始拖动或滑动这一行。
	 */
	void onItemSelected();

	/**
	 * 拖动或滑动结束。
	 */
	void onItemClear();
}
