package com.brilevan.ucanwell.zigbee.listener;

/**
 * 项目中所有子项只有点击详情的，都使用该接口
 */
public interface OnItemClickListener {
    /**
     * 点击某子项的事件代理
     * @param position
     */
    void onItemClick(int position );
 }
