package com.brilevan.ucanwell.zigbee.listener;

import android.view.View;

/**
 * 项目中所有子项包含点击详情以及开关项的，都使用该接口
 */
public interface OnItemClickComplexListener {
    /**
     * 点击某子项的事件代理
     * @param position
     */
    void onItemClick(int position );

    /**
     * 点击子项中某开关的事件代理
     * @param view
     * @param position
     */
    void onSwitchClick(View view, int position);
 }
