/*
 * Holds one raw MQTT payload and, once parsePacket runs it through PacketFrame, its protocol type
 * and body. Until then mType is 0 and mData is null. Any frame failure reaches the caller only as
 * an IllegalArgumentException.
 */
package com.bradavan.dtcloud.device.receive.packet;

/**
 * 设备经 MQTT 上报的报文（与 TCP 同一帧格式）；mType 1 为 K 文本设备数据，3 为上线/离线通知
 */
public class MqttReceivePacket {
    private byte[] mRaw;

    public int mType;
    public byte[] mData;

    public MqttReceivePacket(byte[] data) {
        this.mRaw = data;
    }

    /**
     * 帧无法解析时抛出 IllegalArgumentException
     */
    public void parsePacket() {
        try {
            PacketFrame frame = new PacketFrame(mRaw);
            mType = frame.protocolType;
            mData = frame.body;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
