/*
 * Delivers each parsed firmware download notice.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备固件下载通知回调
 */
public interface DTIFirmwareUpgradeCallback {
    void onFirmwareData(DTFirmwareUpgradeResult result);
}
