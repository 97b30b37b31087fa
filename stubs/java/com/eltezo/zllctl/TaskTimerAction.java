// Stand-in for the Zigbee gateway SDK's timer condition of a task (com.eltezo.zllctl), which is not
// available here; written from how the app fills and reads it.
package com.eltezo.zllctl;

import java.io.Serializable;

/**
 * When a timer task fires: h:m:s on the weekdays set in workMode (bit 0 = Monday ... bit 6 = Sunday).
 */
public class TaskTimerAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte h;
	private byte m;
	private byte s;
	private byte workMode;

	public TaskTimerAction() {
	}

	public byte getH() {
		return h;
	}

	public void setH(byte h) {
		this.h = h;
	}

	public byte getM() {
		return m;
	}

	public void setM(byte m) {
		this.m = m;
	}

	public void setS(byte s) {
		this.s = s;
	}

	public byte getWorkMode() {
		return workMode;
	}

	public void setWorkMode(byte workMode) {
		this.workMode = workMode;
	}
}
