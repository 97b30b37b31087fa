/*
 * Wraps one TCP reply; parsePacket runs PacketFrame over the raw bytes and copies out type and
 * body, passing any frame exception to the caller unchanged.
 */
package com.bradavan.dtcloud.device.receive.packet;

/**
 * 设备 TCP 回复报文；mType 为协议类型（1 为 K 文本设备数据）
 */
public class TcpReceivePacket {
    private byte[] mRaw;

    public int mType;
    public byte[] mData;

    public TcpReceivePacket(byte[] data) {
        this.mRaw = data;
    }

    public void parsePacket() throws Exception {
        PacketFrame frame = new PacketFrame(mRaw);
        mType = frame.protocolType;
        mData = frame.body;
    }
}
