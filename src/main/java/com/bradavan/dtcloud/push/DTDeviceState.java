/*
 * Copies mac and the three online flags out of a DeviceState when instance is called. Later
 * changes to that DeviceState do not show here. The copy has no setters.
 */
package com.bradavan.dtcloud.push;

import com.brilevan.ucanwell.zigbee.device.DeviceState;

/**
 * 设备状态快照
 */
public class DTDeviceState {
    private String mac;
    private boolean online;
    private boolean nearOnline;
    private boolean remoteOnline;

    /**
     * state must not be null; every field is read from it directly.
     */
    public static DTDeviceState instance(DeviceState state) {
        DTDeviceState s = new DTDeviceState();
        s.mac = state.getMac();
        s.online = state.isOnline();
        s.nearOnline = state.isNearOnline();
        s.remoteOnline = state.isRemoteOnline();
        return s;
    }

    public String getMac() {
        return mac;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isNearOnline() {
        return nearOnline;
    }

    public boolean isRemoteOnline() {
        return remoteOnline;
    }
}
