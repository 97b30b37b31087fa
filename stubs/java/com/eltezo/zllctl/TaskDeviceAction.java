// Stand-in for the Zigbee gateway SDK's device condition of a task (com.eltezo.zllctl), which is not
// available here; written from how the app fills and reads it.
package com.eltezo.zllctl;

import java.io.Serializable;

/**
 * The device (uid, device id) whose report triggers a task, with two condition/value pairs.
 */
public class TaskDeviceAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private short deviceId;
	private int uId;
	private byte condition1;
	private byte data1;
	private byte condition2;
	private byte data2;

	public TaskDeviceAction() {
	}

	public short getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}

	public int getuId() {
		return uId;
	}

	public void setuId(int uId) {
		this.uId = uId;
	}

	public byte getCondition1() {
		return condition1;
	}

	public void setCondition1(byte condition1) {
		this.condition1 = condition1;
	}

	public byte getData1() {
		return data1;
	}

	public void setData1(byte data1) {
		this.data1 = data1;
	}

	public byte getCondition2() {
		return condition2;
	}

	public void setCondition2(byte condition2) {
		this.condition2 = condition2;
	}

	public byte getData2() {
		return data2;
	}

	public void setData2(byte data2) {
		this.data2 = data2;
	}
}
