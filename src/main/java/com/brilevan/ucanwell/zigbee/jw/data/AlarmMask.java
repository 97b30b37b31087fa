/*
 * Serializable plain holder with public id, device id and active user fields and no behaviour.
 */
package com.brilevan.ucanwell.zigbee.jw.data;

import java.io.Serializable;

/**
 *
 * 表中数据，是用户屏蔽的报警，你可以在APP上有一个通知的开关，如果该项关闭，则屏蔽该报警，用户则不会收到推送。
 */

public class AlarmMask implements Serializable {
    public int id;
    public String deviceId;
    public String activeUser;
}
