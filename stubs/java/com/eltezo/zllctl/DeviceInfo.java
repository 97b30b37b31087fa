// Stand-in for the Zigbee gateway SDK's device record (com.eltezo.zllctl), which is not available here;
// written from how the app reads it. The simulated gateway in Serial fills it in.
package com.eltezo.zllctl;

import java.io.Serializable;

/**
 * One device joined to the gateway, as the gateway reports it. The app addresses a device by its uid
 * alone (new DeviceInfo() + setUId), so the other fields matter only in what the gateway sends.
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	int uId;
	String deviceName;
	short deviceId;
	/** 0 = offline, above 0 = online. */
	byte deviceStatus;
	/** On/off (0/1); curtains also 2 = paused; door lock 1 = open. */
	byte deviceState;
	int sensordata;

	/** Zone type of an IAS sensor (16 bits, so 0x8000 reads as -32768). */
	public short zoneType;
	/** Capability flags: 1 = the device has the cluster. */
	public int hasSwitchable;
	public int hasSensor;
	public int hasColourable;
	public int hasDimmable;
	public int hasThermometer;
	public int hasPowerUsage;
	public int hasOutLeveL;

	public DeviceInfo() {
	}

	public int getUId() {
		return uId;
	}

	public void setUId(int uId) {
		this.uId = uId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public short getDeviceId() {
		return deviceId;
	}

	public byte getDeviceStatus() {
		return deviceStatus;
	}

	public byte getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(byte deviceState) {
		this.deviceState = deviceState;
	}

	public int getSensordata() {
		return sensordata;
	}

	public void setSensordata(int sensordata) {
		this.sensordata = sensordata;
	}
}
