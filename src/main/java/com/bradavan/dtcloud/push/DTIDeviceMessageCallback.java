/*
 * Delivers a device's message body keyed by its mac.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备通知及回执回调
 */
public interface DTIDeviceMessageCallback {
    void onMessageReceive(String mac, byte[] data);
}
