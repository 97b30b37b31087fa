/*
 * A PullToRefreshGridView under its own class name for use in layouts, with no behaviour of its
 * own.
 */
package com.brilevan.ucanwell.zigbee.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/**
 * 下拉刷新的网格，布局里按类名使用；行为就是 PullToRefresh 的 PullToRefreshGridView。
 */
public class ZjzPullToRefreshGridView extends PullToRefreshGridView {

	public ZjzPullToRefreshGridView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this (Context, AttributeSet) constructor.
	 */
	public ZjzPullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
