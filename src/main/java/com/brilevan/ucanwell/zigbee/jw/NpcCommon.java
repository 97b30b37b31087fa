package com.brilevan.ucanwell.zigbee.jw;

/**
 * 摄像头账号的公共数据
 */
public class NpcCommon {
    /** 当前登录的摄像头账号 id（登录后由 MainActivity 设置），联系人按它区分 */
    public static String mThreeNum;
}
