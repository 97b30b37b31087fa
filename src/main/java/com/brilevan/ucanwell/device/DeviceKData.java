package com.brilevan.ucanwell.device;

/**
 * K-protocol text of a Wi-Fi device ("k0$1&k1$mac&k2$1"), parsed by the SDK's
 * com.bradavan.dtcloud.device.receive.DeviceKData, with the keys the app reads named.
 */
public class DeviceKData {

    private final com.bradavan.dtcloud.device.receive.DeviceKData mData;

    private DeviceKData(com.bradavan.dtcloud.device.receive.DeviceKData data) {
        mData = data;
    }

    /**
     * Same rules as the SDK parser: a pair without "$" throws.
     */
    public static DeviceKData obtainDeviceResult(String data) {
        return new DeviceKData(com.bradavan.dtcloud.device.receive.DeviceKData.obtainDeviceResult(data));
    }

    public String getMac() {
        return mData.getMac();
    }

    /**
     * k0: the command the message answers (1 switch, 3 query, 7 indicator light).
     */
    public String getProtocolType() {
        return mData.get("k0");
    }

    /**
     * k2: the switch state, "0" or "1".
     */
    public String getSwitchState() {
        return mData.get("k2");
    }
}
