/*
 * Callbacks of Wi-Fi provisioning: a timeout, or a reported device, where returning true ends
 * provisioning.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

/**
 * 配网监听
 */
public interface IDeviceConnectListener {
    void onConnectTimeOut();

    /**
     * @return true 表示是要配网的设备，配网结束
     */
    boolean onConnect(BroadcastDeviceInfo deviceInfo);
}
