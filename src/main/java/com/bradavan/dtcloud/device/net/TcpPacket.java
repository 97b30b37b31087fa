/*
 * Serializes a protocol type and body into a device frame, with a 13-byte header ahead of the
 * body.
 */
package com.bradavan.dtcloud.device.net;

import com.bradavan.dtcloud.utils.BinaryUtils;

import java.io.ByteArrayOutputStream;

/**
 * 发往设备的报文，帧格式与 DeviceScanBroadcast 相同：
 * protocol_type 2 字节、version 1 字节、total_length 4 字节、checksum 2 字节、extend 4 字节、报文体
 */
public class TcpPacket {
    private static final int PACKET_HEADER_FIXED_LENGTH = 13;

    public short mProtocolType;
    public byte[] mBodyBytes;

    public byte[] WrapPacketData() {
        try {
            byte[] body = mBodyBytes == null ? new byte[0] : mBodyBytes;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(BinaryUtils.shortToByte(mProtocolType));
            out.write(1);
            // total_length counts header plus body: a 5-byte body gives 18 and a null body gives
            // 13.
            out.write(BinaryUtils.int2BytesByLH(body.length + PACKET_HEADER_FIXED_LENGTH));
            // 校验和只算报文体，与扫描报文相同
            byte[] sumBytes = BinaryUtils.hexStringToBytes(BinaryUtils.CRC16CCITT(new String(body, "utf-8"), "utf-8"));
            // Only the first two bytes of the CRC's byte form are written.
            out.write(sumBytes, 0, 2);
            out.write(BinaryUtils.int2BytesByLH(0));
            out.write(body);
            return out.toByteArray();
        } catch (Exception e) {
            // Encoding or stream errors come out as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
