package com.brilevan.ucanwell.zigbee.jw.data;

/**
 * 摄像头账号
 */
public class Account {
    /** 账号 id */
    public String three_number;
}
