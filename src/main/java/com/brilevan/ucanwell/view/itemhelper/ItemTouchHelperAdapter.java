package com.brilevan.ucanwell.view.itemhelper;

/**
 * 列表适配器接收拖动排序和滑动删除的回调。
 */
public interface ItemTouchHelperAdapter {

	/**
	 * 一行从 fromPosition 拖到了 toPosition。
	 *
	 * @return 是否移动了
	 */
	boolean onItemMove(int fromPosition, int toPosition);

	/**
	 * 第 position 行被滑走。
	 */
	void onItemDismiss(int position);
}
