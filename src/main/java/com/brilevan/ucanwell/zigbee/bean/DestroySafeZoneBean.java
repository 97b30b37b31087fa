/*
 * A serializable holder for a zone byte, a task id byte array and a result byte, all set by its
 * one constructor.
 */
package com.brilevan.ucanwell.zigbee.bean;

import java.io.Serializable;

public class DestroySafeZoneBean implements Serializable{

    public byte zone;//区域

    public byte[] taskId;

    public byte ret;
	
	public DestroySafeZoneBean(byte zone, byte[] taskId, byte ret) {
		super();
		this.zone = zone;
		this.taskId = taskId;
		this.ret = ret;
	}

}
