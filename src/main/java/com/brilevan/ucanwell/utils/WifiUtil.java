/*
 * Queries the Wi-Fi and connectivity system services about the current connection: MAC address,
 * SSID, and whether any network, or Wi-Fi specifically, is connected. Each method returns null or
 * false when the service or its connection info is unavailable.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brilevan.ucanwell.MyApp;

public class WifiUtil {

	/**
	 * 本机 Wi-Fi 的 MAC 地址
	 */
	public static String getMacAddress() {
		return getMacAddress(MyApp.getInstance());
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * 当前连接的 Wi-Fi 名（去掉两侧引号），未连接时为 null
	 */
	public static String getWifiSSID(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		// The platform wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes "Home"; the
		// length check leaves a lone quote unchanged.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * 有可用的网络连接
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// When mobile data or another non-Wi-Fi network is the active connection this returns
		// false, while isOnline returns true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
