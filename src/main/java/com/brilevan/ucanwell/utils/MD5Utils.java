/*
 * Hashes a string into the hex text of its MD5 digest.
 */
package com.brilevan.ucanwell.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * 字符串（UTF-8）的 MD5，32 位小写十六进制
	 */
	public static String stringToMD5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// The 16 digest bytes become 32 characters. For example, "abc" gives
			// 900150983cd24fb0d6963f7d28e17f72.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
