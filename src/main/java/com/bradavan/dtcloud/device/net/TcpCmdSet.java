/*
 * Builds the text bodies for device TCP commands. Three of them are the same "k6$<uid>" and differ
 * only by the protocol type on the frame. Example: uid 42 gives "k6$42", and deleting account abc
 * gives "k6$42&k8$abc".
 */
package com.bradavan.dtcloud.device.net;

/**
 * 设备 TCP 命令的报文体（命令由协议类型区分：6 账户列表、7 删除账户、11 固件检测、13 固件升级）
 */
public class TcpCmdSet {

    public static String getDeviceAccountCmd(String uid) {
        return "k6$" + uid;
    }

    public static String getDeleteAccountCmd(String uid, String account) {
        return "k6$" + uid + "&k8$" + account;
    }

    public static String getFirmwareCheckCmd(String uid) {
        return "k6$" + uid;
    }

    public static String getFirmwareUpgradeCmd(String uid) {
        return "k6$" + uid;
    }
}
