package com.bradavan.dtcloud.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节与十六进制转换、报文校验
 */
public class BinaryUtils {

    /** short 转 2 字节，低字节在前 */
    public static byte[] shortToByte(short value) {
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff)};
    }

    /** int 转 4 字节，低字节在前 */
    public static byte[] int2BytesByLH(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return b;
    }

    /** 2 字节（低字节在前）转 short */
    public static short bytesToShortByLH(byte[] b, int offset) {
        return (short) ((b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8));
    }

    /** 4 字节（低字节在前）转 int */
    public static int bytes2IntByLH(byte[] b, int offset) {
        int value = 0;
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
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        String hex = "000" + Integer.toHexString(crc & 0xffff);
        return hex.substring(hex.length() - 4);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String bytesToHexString(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            String h = Integer.toHexString(x & 0xff);
            if (h.length() < 2) {
                sb.append('0');
            }
            sb.append(h);
        }
        return sb.toString();
    }
}
