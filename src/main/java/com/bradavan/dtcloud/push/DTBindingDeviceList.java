/*
 * Gson fills all three fields; data stays null when the reply has no data array.
 */
package com.bradavan.dtcloud.push;

/**
 * 用户已绑定设备列表（Gson，device/get_user_device）
 */
public class DTBindingDeviceList {
    public int errcode;
    public String errmsg;
    public DTBindingDevice[] data;
}
