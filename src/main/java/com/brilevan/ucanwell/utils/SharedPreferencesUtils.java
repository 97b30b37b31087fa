/*
 * Stores and reads small app settings in a private SharedPreferences file, and reads the gateway
 * snid from a second preferences file. Every writer uses apply(), so later reads in this process
 * see the change at once while the disk write happens in the background.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 零散的本地设置。网关 snid 在 AndroidAnnotations 的 DHomePrefs 文件中，其余在 ucanwell_prefs。
 */
public class SharedPreferencesUtils {

	private static final String PREFS_NAME = "ucanwell_prefs";
	private static final String KEY_DIGITAL_PASSWORD = "key_digital_password";
	private static final String KEY_EXIT_USER_NAME = "key_exit_user_name";
	/**
	 * This is only a prefix, and the SSID is appended to it, so each network gets its own key,
	 * e.g. "key_wifi_password_Home".
	 */
	private static final String KEY_WIFI_PASSWORD = "key_wifi_password_";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void editBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void editDigitalPassword(Context context, String password) {
		prefs(context).edit().putString(KEY_DIGITAL_PASSWORD, password).apply();
	}

	public static String getDigitalPassword(Context context) {
		// Returns "" when no password was ever saved, so callers should test for empty rather than
		// null.
		return prefs(context).getString(KEY_DIGITAL_PASSWORD, "");
	}

	/**
	 * 退出登录的用户名（登录页据此回填）
	 */
	public static void editExitUserName(Context context, String userName) {
		prefs(context).edit().putString(KEY_EXIT_USER_NAME, userName).apply();
	}

	public static String getGatewaySnid(Context context) {
		return context.getSharedPreferences("DHomePrefs", Context.MODE_PRIVATE).getString("gatewaySnid", "");
	}

	/**
	 * 记住某个 Wi-Fi（name 为 SSID）的密码
	 */
	public static void rememberPassword(Context context, String name, String password) {
		prefs(context).edit().putString(KEY_WIFI_PASSWORD + name, password).apply();
	}

	public static String getPassword(Context context, String name) {
		return prefs(context).getString(KEY_WIFI_PASSWORD + name, "");
	}
}
