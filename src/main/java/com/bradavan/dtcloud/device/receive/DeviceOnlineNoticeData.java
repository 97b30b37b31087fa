/*
 * Parses a remote online/offline notice into a MAC and an online flag.
 */
package com.bradavan.dtcloud.device.receive;

/**
 * 远程（MQTT 类型 3）设备上线/离线通知：k1$<mac>&online$<1|0>
 */
public class DeviceOnlineNoticeData {
    private String mac;
    private boolean online;

    public static DeviceOnlineNoticeData obtainDeviceResult(String data) {
        DeviceKData kData = DeviceKData.obtainDeviceResult(data);
        DeviceOnlineNoticeData notice = new DeviceOnlineNoticeData();
        // The MAC may be null, and DeviceStateManager.updateRemoteStateMsg ignores such notices.
        notice.mac = kData.getMac();
        // Only the exact value "1" means online; "0", other text or a missing field all mean
        // offline.
        notice.online = "1".equals(kData.get("online"));
        return notice;
    }

    public String getMac() {
        return mac;
    }

    public boolean isOnline() {
        return online;
    }
}
