/*
 * Parses a device UDP body into MAC, module address, product type and result.
 */
package com.bradavan.dtcloud.device.receive;

import java.net.InetAddress;

/**
 * 设备 UDP 报文体中的设备信息：k1$<mac>&ip$<模块IP>&type$<产品类型>[&result$<结果>]
 */
public class BroadcastDeviceInfo {
    private String mac;
    private InetAddress moduleIp;
    private String type;
    private String result;

    public static BroadcastDeviceInfo parse(String body) throws Exception {
        DeviceKData data = DeviceKData.obtainDeviceResult(body);
        // Without a MAC or an ip the result is null; type and result may still be null on a
        // returned object.
        if (data.getMac() == null || data.get("ip") == null) {
            return null;
        }
        BroadcastDeviceInfo info = new BroadcastDeviceInfo();
        info.mac = data.getMac();
        // A literal IP needs no DNS lookup; a value that cannot be resolved throws
        // UnknownHostException out of parse.
        info.moduleIp = InetAddress.getByName(data.get("ip"));
        info.type = data.get("type");
        info.result = data.get("result");
        return info;
    }

    public String getMac() {
        return mac;
    }

    public InetAddress getModuleIp() {
        return moduleIp;
    }

    public String getType() {
        return type;
    }

    public String getResult() {
        return result;
    }
}
