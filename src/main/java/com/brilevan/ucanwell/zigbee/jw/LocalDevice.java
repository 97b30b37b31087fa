/*
 * One LAN search hit: the camera id, a display name that FList.searchLocalDevice sets to the id,
 * and the resolved address.
 */
package com.brilevan.ucanwell.zigbee.jw;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * 局域网搜索到的摄像头
 */
public class LocalDevice implements Serializable {
    public String contactId;
    public String name;
    public InetAddress address;
}
