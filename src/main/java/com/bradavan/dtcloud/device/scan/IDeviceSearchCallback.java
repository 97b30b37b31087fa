/*
 * Called on the search receive thread for each device reply.
 */
package com.bradavan.dtcloud.device.scan;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

/**
 * 设备搜索回调
 */
public interface IDeviceSearchCallback {
    void onReceiveDevice(BroadcastDeviceInfo deviceInfo);
}
