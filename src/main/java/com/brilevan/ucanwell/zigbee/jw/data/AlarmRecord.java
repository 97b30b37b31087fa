/*
 * Plain mutable holder for one alarm entry, with no behaviour, and unlike AlarmMask it is not
 * Serializable.
 */
package com.brilevan.ucanwell.zigbee.jw.data;

/**
 * 数据库报警记录
 */

public class AlarmRecord {
    public int id;
    public int group;
    public int item;
    public String deviceId;
    public String alarmTime;
    public int alarmType;
    public String activeUser;
    /**
     * Only this string field is initialised, so it starts non-null while deviceId, alarmTime and
     * activeUser start null.
     */
    public String alarmPictruePath = "";
}
