/*
 * Checks and splits one device frame, shared by the TCP, UDP and MQTT packet classes. The
 * constructor reads the total length, cuts the body out, and compares a CRC over the body with the
 * two stored checksum bytes. It throws if any check fails, so a constructed frame always has a
 * matching checksum.
 */
package com.bradavan.dtcloud.device.receive.packet;

import com.bradavan.dtcloud.utils.BinaryUtils;

import java.util.Arrays;

/**
 * 设备报文帧：protocol_type 2 字节、version 1 字节、total_length 4 字节、checksum 2 字节（报文体的 CRC16）、
 * extend 4 字节、报文体；多字节字段低字节在前
 */
final class PacketFrame {
    static final int HEADER_LENGTH = 13;

    final int protocolType;
    final byte[] body;

    /**
     * 报文过短、长度字段不符或校验和不符时抛出异常；total_length 之后的字节（如 UDP 缓冲区剩余的 0）不计入报文体
     */
    PacketFrame(byte[] data) throws Exception {
        if (data == null || data.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("packet too short");
        }
        // The total length sits after the 2-byte type and 1-byte version; for example bytes 0x20
        // 0x00 0x00 0x00 give 32, so the body is bytes 13 to 31.
        int total = BinaryUtils.bytes2IntByLH(data, 3);
        if (total < HEADER_LENGTH || total > data.length) {
            throw new IllegalArgumentException("bad packet length " + total);
        }
        protocolType = BinaryUtils.bytesToShortByLH(data, 0);
        // Ending at total rather than data.length drops any padding after the frame, such as the
        // unused part of a fixed receive buffer.
        body = Arrays.copyOfRange(data, HEADER_LENGTH, total);
        // The body is turned into text and back into UTF-8 bytes for the CRC, and the 4-digit hex
        // result is turned back into bytes; its first two bytes are compared with offsets 7 and 8.
        byte[] sum = BinaryUtils.hexStringToBytes(BinaryUtils.CRC16CCITT(new String(body, "utf-8"), "utf-8"));
        if (sum[0] != data[7] || sum[1] != data[8]) {
            throw new IllegalArgumentException("bad checksum");
        }
    }
}
