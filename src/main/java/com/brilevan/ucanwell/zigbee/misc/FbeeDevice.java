/*
 * Holds only constants, with no state or methods. The ID_ group and the ZT_ group use separate
 * numbering, so an ID_ value and a ZT_ value for a similar device kind generally differ and should
 * not be compared with each other. Within the ID_ group some codes are short and some are int, so
 * callers see mixed types.
 */
package com.brilevan.ucanwell.zigbee.misc;

/**
 * 服务器中的设备类型定义以及 zigbee注册的设备类型定义
 */

public class FbeeDevice {
    public static final short ID_SWITCH = 2; // 智能开关
    public static final short ID_SCENE_SWITCH = 4; // 情景开关
    public static final short ID_PLUG = 9; // 智能插座
    public static final short ID_DOORLOCK = 10; // 智能门锁
    public static final short ID_COLORFUL = 0x101; // 彩光
    public static final short ID_SENSOR = 0x402; // 各类传感器
    public static final short ID_CURTAIN = 0x202; // 智能窗帘
    public static final short ID_LIGHTSENSOR = 0x106; // 光照度传感器
    public static final short ID_REMOTECTRL = 0x161; // 遥控设备
    public static final short ID_SOUNDLIGHT = 0x403; // 声光报警器
    /**
     * Declared int because 0x1984D is 104525, above the short maximum of 32767; a short constant
     * would not compile without a cast.
     */
    public static final int ID_FLUXGATESENSOR = 0x1984D; // 门磁
    public static final int ID_THERMO = 0x302; // 地暖
    /**
     * 0x8A9A6 is 567718, so it also needs int; 0x1F6AD, 0x10286 and 0x172E3 below exceed short in
     * the same way.
     */
    public static final int ID_THERMOSTAT = 0x8A9A6; // 恒温器
    public static final short ID_COLORTEMP1 = 0x210; // 色温 1.0
    public static final short ID_COLORTEMP2 = 0x220; // 色温 2.0
    public static final int ID_GASSENSOR = 0x312B; // 甲烷气体传感器
    public static final int ID_HUMANSENSOR = 0x1F6AD; // 人体检测
    public static final int ID_SMOKESENSOR = 0x10286; // 烟雾报警器
    public static final int ID_WATERSENSOR = 0x172E3; // 水浸传感器

    public static final short ZT_HUMANCIE = (short)0x0000; // CIE人体
    public static final short ZT_HUMANSENSOR = (short)0x000D; // 人体虚拟
    public static final short ZT_FLUXGATESENSOR = (short)0x0015; // 门磁
    public static final short ZT_GASSENSOR = (short)0x002B; // 燃气传感器
    public static final short ZT_WATERSENSOR = (short)0x002A; // 水浸
    /**
     * The cast is needed because 0x8000 is the int 32768, so this constant holds -32768; when
     * widened back to int it stays -32768 and equals only -32768, never 32768. ZT_COSENSOR
     * likewise holds -32767.
     */
    public static final short ZT_SMOKESENSOR1 = (short)0x8000; // YunZ烟感
    public static final short ZT_COSENSOR = (short)0x8001; // 一氧化碳传感器
    public static final short ZT_SMOKESENSOR2 = (short)0x0028; // 烟感
    public static final short ZT_REMOTECTRL = (short)0x010F; // 红外转发器
    public static final short ZT_URGENCYBTN = (short)0x002C; // 紧急按钮
    public static final short ZT_VIBRATESENSOR = (short)0x002D; // 震动传感器
    public static final short ZT_SAFETYSENSOR = (short)0x0115; // 安防设备类型
    public static final short ZT_KEYPAD = (short)0x021D; // 矩阵键盘
    public static final short ZT_ALARM = (short)0x0225; // 声光报警器
}
