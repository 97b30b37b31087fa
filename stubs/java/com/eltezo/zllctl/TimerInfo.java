// Stand-in for the Zigbee gateway SDK's device timer record (com.eltezo.zllctl), which is not
// available here; written from how the app builds it from a timer_get broadcast and reads it.
package com.eltezo.zllctl;

/**
 * A device timer: at h:m:s on the weekdays of workMode, send data1 (on/off) to the device uid.
 */
public class TimerInfo {

	int uId;
	byte addrMode;
	byte timerId;
	byte workMode;
	byte h;
	byte m;
	byte s;
	byte taskType;
	byte data1;
	byte data2;
	byte timerType;
	int device;

	public TimerInfo(int uId, byte addrMode, byte timerId, byte workMode, byte h, byte m, byte s,
			byte taskType, byte data1, byte data2) {
		this.uId = uId;
		this.addrMode = addrMode;
		this.timerId = timerId;
		this.workMode = workMode;
		this.h = h;
		this.m = m;
		this.s = s;
		this.taskType = taskType;
		this.data1 = data1;
		this.data2 = data2;
	}

	public void setTimerType(byte timerType) {
		this.timerType = timerType;
	}

	public void setDevice(int device) {
		this.device = device;
	}

	public byte getTimerId() {
		return timerId;
	}

	public byte getH() {
		return h;
	}

	public byte getM() {
		return m;
	}

	public byte getData1() {
		return data1;
	}

	public byte getWorkMode() {
		return workMode;
	}
}
