/*
 * Reads the name of the Wi-Fi network the app is joined to from the system WifiManager, and checks
 * whether a name follows the camera hotspot pattern. The singleton holds no state, so each call
 * asks the system again.
 */
package com.brilevan.ucanwell.zigbee.jw;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brilevan.ucanwell.MyApp;

/**
 * Wi-Fi 工具：当前连接的热点，以及是否为摄像头的 AP 热点（GW_IPC_<id>）
 */
public class WifiUtils {
    private static final String AP_PREFIX = "GW_IPC_";
    private static WifiUtils instance;

    public static synchronized WifiUtils getInstance() {
        if (instance == null) {
            instance = new WifiUtils();
        }
        return instance;
    }

    /** 当前连接的 Wi-Fi 名称（去掉引号），未连接时为 "" */
    public String getConnectWifiName() {
        WifiManager manager = (WifiManager) MyApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID();
        // The system wraps UTF-8 names in double quotes. Both quotes must be present and the
        // length must be above one, so a lone quote character comes back unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public boolean isApDevice(String ssid) {
        // At least one character must follow the prefix: "GW_IPC_" alone is false, while
        // "GW_IPC_12" is true.
        return ssid != null && ssid.startsWith(AP_PREFIX) && ssid.length() > AP_PREFIX.length();
    }
}
