/*
 * Converts between byte arrays and hex strings with two characters per byte. Both directions
 * return null, not an empty result, for null or empty input.
 */
package com.brilevan.ucanwell.utils;

/**
 * 字节数组与十六进制文本互转
 */
public class BinaryUtils {

	/**
	 * 每字节两位大写十六进制，如 {0x0a, (byte) 0xff} 为 "0AFF"；null 或空数组为 null
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null || src.length == 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder(src.length * 2);
		for (byte b : src) {
			// Masking with 0xff turns a negative byte such as (byte) 0xff into 255, so it prints
			// as FF.
			builder.append(String.format("%02X", b & 0xff));
		}
		return builder.toString();
	}

	/**
	 * bytesToHexString 的逆过程，大小写均可；null 或空串为 null
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.length() == 0) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// An odd length drops the last character: "0AF" gives length 1 and the single byte 0x0A. A
		// pair that is not hex throws NumberFormatException.
		int length = hexString.length() / 2;
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			// Pairs above 7F wrap on the cast. For example, FF parses to 255 and is stored as -1.
			d[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return d;
	}
}
