package com.bradavan.dtcloud.utils;

/**
 * SDK 常量与设置
 */
public class Constants {
    /** 配网及设备命令中未指定用户时使用的用户 */
    public static final String DEFAULT_USER = "dtcloud";

    /** 设置 dtcloud.scan_target：没有 Wi-Fi DHCP 信息时扫描、搜索、配网报文的目标地址（运行与测试时指向本机） */
    public static final String SCAN_TARGET = System.getProperty("dtcloud.scan_target", "127.0.0.1");
    /** 设备扫描、搜索、配网的 UDP 端口 */
    public static final int DEVICE_UDP_PORT = 8090;
    /** 设备命令的 TCP 端口 */
    public static final int DEVICE_TCP_PORT = 8091;
    /** 设备上报广播（类型 9、12）的 UDP 接收端口 */
    public static final int BROADCAST_LISTEN_PORT = 8092;
    /** 设置 dtcloud.mqtt_broker：远程通道的 MQTT 服务器 */
    public static final String MQTT_BROKER = System.getProperty("dtcloud.mqtt_broker", "tcp://127.0.0.1:1883");
}
