/*
 * Reports one outcome of binding a device: the device on success, or a code and message.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备配网绑定结果回调
 */
public interface DTIDeviceConnectCallback {
    void onSuccess(DTConnectedDevice device);

    void onFail(int code, String message);
}
