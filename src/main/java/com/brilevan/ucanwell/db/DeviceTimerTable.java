/*
 * Maps one timer record for a device to the ORMLite table device_timer. Each persisted field has a
 * public string constant with the same text as the field name, so queries can name columns without
 * literal strings. Records are keyed by the string timingId, and the int id is stored as an
 * ordinary column. Apart from getters and setters the class has no logic, and Serializable lets
 * whole records be passed between components.
 */
package com.brilevan.ucanwell.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "device_timer")
public class DeviceTimerTable implements Serializable {

	/**
	 * Column-name constants. Each value must stay equal to its field name, because ORMLite names a
	 * column after its field when no columnName is given. Renaming a field without changing its
	 * constant breaks queries built from these.
	 */
	public static final String TIMING_ID = "timingId";
	
	public static final String USER_NAME = "userName";
	
	public static final String DEVICE_MAC = "deviceMac";

	public static final String DEVICE_TYPE = "deviceType";

	public static final String TIMING_DATE = "timingDate";

	public static final String TIMING_OPEN_TIME = "timingOpenTime";
	
	public static final String TIMING_CLOSE_TIME = "timingCloseTime";
	
	public static final String TIMING_OPEN_SWITCH = "timingOpenSwitch";

	public static final String TIMING_CLOSE_SWITCH = "timingCloseSwitch";
	
	public static final String TIMING_SWITCH = "timingSwitch";

	public static final String CREATE_TIME = "createTime";

	public static final String UPDATE_TIME = "updateTime";
	

	public static final String ID = "id";
	
	/**
	 * Primary key, supplied by the caller rather than generated. It must be set and unique before
	 * a record is saved, and ORMLite uses it for lookups, updates and deletes by id.
	 */
	@DatabaseField(id = true)
	private String timingId;
	
	@DatabaseField
	private String userName;
	
	@DatabaseField
	private String deviceMac;

	@DatabaseField
	private int deviceType;

	@DatabaseField
	private String timingDate;

	@DatabaseField
	private String timingOpenTime;
	
	@DatabaseField
	private String timingCloseTime;
	
	@DatabaseField
	private int timingOpenSwitch;

	@DatabaseField
	private int timingCloseSwitch;
	
	@DatabaseField
	private int timingSwitch;

	/**
	 * Both timestamps default to 0, which is the value stored if no caller sets them.
	 */
	@DatabaseField
	private long createTime = 0;

	@DatabaseField
	private long updateTime = 0;
	

    /**
     * Separate from timingId. This is a plain int column, not the key, so ORMLite neither
     * generates it nor enforces uniqueness on it.
     */
    @DatabaseField
    private int id;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


	public String getTimingId() {
		return timingId;
	}

	public void setTimingId(String timingId) {
		this.timingId = timingId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getTimingDate() {
		return timingDate;
	}

	public void setTimingDate(String timingDate) {
		this.timingDate = timingDate;
	}

	public String getTimingOpenTime() {
		return timingOpenTime;
	}

	public void setTimingOpenTime(String timingOpenTime) {
		this.timingOpenTime = timingOpenTime;
	}

	public String getTimingCloseTime() {
		return timingCloseTime;
	}

	public void setTimingCloseTime(String timingCloseTime) {
		this.timingCloseTime = timingCloseTime;
	}

	public int getTimingOpenSwitch() {
		return timingOpenSwitch;
	}

	public void setTimingOpenSwitch(int timingOpenSwitch) {
		this.timingOpenSwitch = timingOpenSwitch;
	}

	public int getTimingCloseSwitch() {
		return timingCloseSwitch;
	}

	public void setTimingCloseSwitch(int timingCloseSwitch) {
		this.timingCloseSwitch = timingCloseSwitch;
	}

	public int getTimingSwitch() {
		return timingSwitch;
	}

	public void setTimingSwitch(int timingSwitch) {
		this.timingSwitch = timingSwitch;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	
}
