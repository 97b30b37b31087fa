/*
 * Maps one device to a row of the Device ActiveAndroid table and offers static lookups by user id,
 * device uid and MAC address. Only fields marked @Column are persisted. checkMark and the byte
 * fields lighteness, colorness, saturability and delay live only in memory, so a row loaded back
 * from the table has them at their Java defaults. The copy constructor duplicates every declared
 * field into a new instance.
 */
package com.brilevan.ucanwell.zigbee.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "Device")
public class Device extends Model implements Serializable {

	public static final int ACCESS_YES = 1;
	public static final int ACCESS_NO = 0;

	public static final int PROTECTION_MODE_OFF = 0;
	public static final int PROTECTION_MODE_ON = 1;

	/**
	 * Bind values start at 1. A new Device leaves bind at 0, which matches neither constant.
	 */
	public static final int BIND_HAS = 2;
	public static final int BIND_NON = 1;
	public static final int TYPE_PLUG = 1;
	private static final long serialVersionUID = 5423083013475017400L;
	@Column(name = "deviceName")
	public String deviceName;
	@Column(name = "deviceStatus")
	public byte deviceStatus;
	@Column(name = "deviceState")
	public byte deviceState;
	@Column(name = "uId")
	public int uId;
	@Column(name = "deviceId")
	public int deviceId;
	@Column(name = "deviceUId")
	public int deviceUId;
	@Column(name = "profileId")
	public int profileId;
	@Column(name = "iconPath")
	public String iconPath;
	@Column(name = "zoneType")
	public int zoneType;
	@Column(name = "room")
	public String room;
	public boolean checkMark;
	@Column(name = "mac")
	public String mac;
	@Column(name = "ip")
	public String ip;
	@Column(name = "bind")
	public int bind;
	@Column(name = "controlType")
	public int controlType;
	@Column(name = "groupId")
	public int groupId;
	@Column(name = "sceneId")
	public int sceneId;
	@Column(name = "type")
	public int type;
	@Column(name = "access")
	public int access;
	@Column(name = "protectionMode")
	public int protectionMode;
	@Column(name = "toggleState")
	public int toggleState;
	@Column(name = "toggleAction")
	public int toggleAction;
	public byte lighteness;
	public byte colorness;
	public byte saturability;
	public byte delay;

	/**
	 * Sets the defaults. groupId and sceneId start at -1, type at 1 (equal to TYPE_PLUG), access
	 * at ACCESS_YES and protectionMode at PROTECTION_MODE_OFF. Fields not set here, such as bind,
	 * mac or deviceName, keep their Java defaults of 0 or null.
	 */
	public Device() {
		this.controlType = 1;
		this.groupId = -1;
		this.sceneId = -1;
		this.type = 1;
		this.access = 1;
		this.protectionMode = 0;
		this.toggleState = 0;
		this.toggleAction = 0;
		this.checkMark = false;

		this.lighteness = 0;
		this.colorness = 0;
		this.saturability = 0;
		this.delay = 0;
	}

	/**
	 * Copies each declared field one by one, so String fields share references with the source,
	 * and a null device throws NullPointerException. Any field added to the class must also be
	 * added here, or the copy keeps its Java default.
	 */
	public Device(Device device) {
		this.deviceName = device.deviceName;
		this.deviceStatus = device.deviceStatus;
		this.deviceState = device.deviceState;
		this.uId = device.uId;
		this.deviceId = device.deviceId;
		this.deviceUId = device.deviceUId;
		this.profileId = device.profileId;
		this.iconPath = device.iconPath;
		this.zoneType = device.zoneType;
		this.room = device.room;
		this.mac = device.mac;
		this.ip = device.ip;
		this.bind = device.bind;

		this.controlType = device.controlType;
		this.groupId = device.groupId;
		this.sceneId = device.sceneId;
		this.type = device.type;
		this.access = device.access;
		this.protectionMode = device.protectionMode;
		this.toggleState = device.toggleState;
		this.toggleAction = device.toggleAction;
		this.checkMark = device.checkMark;
		this.lighteness = device.lighteness;
		this.colorness = device.colorness;
		this.saturability = device.saturability;
		this.delay = device.delay;
	}

	/**
	 * Returns every row owned by the user, with userId bound as a query parameter.
	 */
	public static List<Device> getAllByUId(int userId) {
		return new Select().from(Device.class).where("uId = ?", userId).execute();
	}

	public static List<Device> getAll() {
		return new Select().from(Device.class).execute();
	}

	/**
	 * Matches deviceUId across all users and returns the first row, or null. Use getDeviceByUId to
	 * limit the match to one user.
	 */
	public static Device getDeviceByDeviceUId(int deviceUId) {
		List<Device> results = new Select().from(Device.class).where("deviceUId = ?", deviceUId).execute();
		Device device = null;
		if ((results != null) && (!results.isEmpty())) {
			device = results.get(0);
		}
		return device;
	}

	public static Device getDeviceByUId(int userId, int deviceUId) {
		List<Device> results = new Select().from(Device.class).where("uId = ? and deviceUId = ?", userId, deviceUId).execute();
		Device device = null;
		if ((results != null) && (!results.isEmpty())) {
			device = results.get(0);
		}
		return device;
	}

	/**
	 * Finds a device by owner and MAC address and returns the first match or null. It returns the
	 * whole Device, so the caller reads the access field from the result.
	 */
	public static Device getDeviceAccess(int userId, String mac) {
		List<Device> results = new Select().from(Device.class).where("uId = ? and mac = ?", userId, mac).execute();
		Device device = null;
		if ((results != null) && (!results.isEmpty())) {
			device = results.get(0);
		}
		return device;
	}
}
