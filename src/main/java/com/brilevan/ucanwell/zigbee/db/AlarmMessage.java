/*
 * Stores alarm records as rows of the AlarmMessage table through ActiveAndroid. Each row holds a
 * device uid, a time and a state, and static helpers look up one row by device or fetch all rows.
 */
package com.brilevan.ucanwell.zigbee.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@Table(name = "AlarmMessage")
public class AlarmMessage extends Model implements Serializable
{
	@Column(name = "deviceUid")
	public int deviceUid;
	@Column(name = "time")
	public long time;
	/**
	 * The column is named "sate", not "state", so any raw where clause on this field must use
	 * "sate".
	 */
	@Column(name = "sate")
	public int state;

	private static final long serialVersionUID = -5802046019766543842L;

	/**
	 * Returns the first row whose deviceUid matches, or null when the query gives back null or no
	 * rows.
	 */
	public static AlarmMessage getByDeviceId(int devId)
	{
		List<AlarmMessage> results = new Select().from(AlarmMessage.class).where("deviceUid = ?", devId).execute();
		AlarmMessage alarmMessage = null;
		if ((results != null) && (!results.isEmpty())) {
			alarmMessage = results.get(0);
		}
		return alarmMessage;
	}

	public static List<AlarmMessage> getAll()
	{
		List<AlarmMessage> results = new Select().from(AlarmMessage.class).execute();
		// Reverses the list in place. The query has no ORDER BY, so the result is the reverse of
		// whatever order the database returns.
		Collections.reverse(results);
		return results;
	}
}
