/*
 * Wraps one UDP datagram. parsePacket checks it through PacketFrame and fills protocolType and
 * body. parseBody then turns a body into BroadcastDeviceInfo by reading it as UTF-8 text.
 */
package com.bradavan.dtcloud.device.receive.packet;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.utils.LogTrackingObject;

/**
 * 设备 UDP 报文（扫描回复、类型 9 在线广播、类型 12 固件下载通知）
 */
public class UdpReceivePacket {
    private byte[] mData;
    private LogTrackingObject mLogObject;

    public int protocolType;
    public byte[] body;

    public UdpReceivePacket(byte[] data, LogTrackingObject logObject) {
        this.mData = data;
        this.mLogObject = logObject;
    }

    public void parsePacket() throws Exception {
        PacketFrame frame = new PacketFrame(mData);
        protocolType = frame.protocolType;
        body = frame.body;
        // The log object may be null, in which case parsing simply records nothing.
        if (mLogObject != null) {
            mLogObject.addLog("udp type " + protocolType);
        }
    }

    /**
     * Takes the body as an argument, so callers pass the body field only after parsePacket has
     * filled it.
     */
    public BroadcastDeviceInfo parseBody(byte[] body) throws Exception {
        return BroadcastDeviceInfo.parse(new String(body, "utf-8"));
    }
}
