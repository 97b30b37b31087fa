/*
 * Null-tolerant emptiness test for strings; whitespace-only text counts as non-empty.
 */
package com.brilevan.ucanwell.utils;

public class StringUtils {

	/**
	 * null 或空串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
