package com.brilevan.ucanwell.zigbee.jw;

/**
 * 摄像头配置
 */
public class AppConfig {
    /** 监控时请求的画质：5 标清，6 普通，7 高清 */
    public static int VideoMode = 6;
}
