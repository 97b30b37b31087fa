/*
 * Separate methods for a device going online and going offline.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备在线离线状态回调
 */
public interface DTIDeviceStateCallback {
    void onDeviceOnlineNotice(DTDeviceState state);

    void onDeviceOfflineNotice(DTDeviceState state);
}
