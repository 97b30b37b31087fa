/*
 * Little-endian packing and unpacking of shorts and ints, plus the CRC used by PacketFrame. Hex
 * conversion comes from the parent class.
 */
package com.bradavan.dtcloud.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节转换、报文校验（十六进制互转见 com.brilevan.ucanwell.utils.BinaryUtils）
 */
public class BinaryUtils extends com.brilevan.ucanwell.utils.BinaryUtils {

    /** short 转 2 字节，低字节在前 */
    public static byte[] shortToByte(short value) {
        // For example 0x1234 becomes {0x34, 0x12}.
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff)};
    }

    /** int 转 4 字节，低字节在前 */
    public static byte[] int2BytesByLH(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Shifting by 8 times i puts byte i of the value at index i, lowest first.
            b[i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return b;
    }

    /** 2 字节（低字节在前）转 short */
    public static short bytesToShortByLH(byte[] b, int offset) {
        // The 0xff masks stop sign extension of negative bytes; {0x34, 0x12} gives 0x1234.
        return (short) ((b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8));
    }

    /** 4 字节（低字节在前）转 int */
    public static int bytes2IntByLH(byte[] b, int offset) {
        int value = 0;
        // Starts from the highest byte and shifts left, so {0x20, 0, 0, 0} gives 32; values with
        // the top bit set come out negative.
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * CRC-16/CCITT（多项式 0x1021，初值 0xFFFF），返回 4 位十六进制
     */
    public static String CRC16CCITT(String data, String charset) throws UnsupportedEncodingException {
        int crc = 0xffff;
        for (byte b : data.getBytes(charset)) {
            // Each byte is folded into the high half, then shifted out bit by bit.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Padding with zeros then keeping the last four digits makes 0x1a come out as "001a".
        String hex = "000" + Integer.toHexString(crc & 0xffff);
        return hex.substring(hex.length() - 4);
    }
}
