/*
 * Regex checks on user input for the phone number shape and for letters-or-digits text. Null is
 * rejected.
 */
package com.brilevan.ucanwell.utils;

import java.util.regex.Pattern;

public class PatternUtils {

	/**
	 * 11 位手机号，1 开头
	 */
	public static boolean isPhone(String str) {
		// For example, 13800138000 passes, while 10 digits or a leading 2 fails.
		return str != null && Pattern.matches("^1\\d{10}$", str);
	}

	/**
	 * 只含字母和数字（非空）
	 */
	public static boolean isCharacterByLetterOrNumber(String str) {
		return str != null && Pattern.matches("^[A-Za-z0-9]+$", str);
	}
}
