/*
 * A serializable holder for a zone's number, defense flag, name, task states and task ids.
 */
package com.brilevan.ucanwell.zigbee.bean;

import java.io.Serializable;

public class SafeZoneBean implements Serializable {
    
    public byte zone;


    public byte isdefense;
    public String zoneName;//区域名称
    public byte[] taskIsAble;
    public byte[] taskId;
}
