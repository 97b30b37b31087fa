/*
 * Mutable holder filled through setters and read through getters, with no checks on either. Every
 * field starts null until a setter runs. moduleIp holds an InetAddress while the other four are
 * strings.
 */
package com.bradavan.dtcloud.push;

import java.net.InetAddress;

/**
 * 配网绑定（或搜索）得到的设备
 */
public class DTConnectedDevice {
    private String mac;
    private String dataId;
    private String deviceId;
    private InetAddress moduleIp;
    private String type;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public InetAddress getModuleIp() {
        return moduleIp;
    }

    public void setModuleIp(InetAddress moduleIp) {
        this.moduleIp = moduleIp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
