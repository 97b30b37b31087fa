/*
 * Persists tasks in the Task ActiveAndroid table. Each row links a scene id and device ids with
 * two condition values, two data values and an int alarm flag. Static helpers return the first
 * task matching an id or a name, or lists of all tasks or of the tasks for one device uid.
 */
package com.brilevan.ucanwell.zigbee.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "Task")
public class Task extends Model implements Serializable
{
	@Column(name = "taskId")
	public int taskId;
	@Column(name = "sceneId")
	public int sceneId;
	@Column(name = "taskName")
	public String taskName;
	@Column(name = "deviceId")
	public int deviceId;
	@Column(name = "deviceUId")
	public int deviceUId;
	@Column(name = "condition1")
	public int condition1;
	@Column(name = "condition2")
	public int condition2;
	@Column(name = "data1")
	public int data1;
	@Column(name = "data2")
	public int data2;
	/**
	 * isAlarm is stored as an int, not a boolean, so callers compare it against numbers.
	 */
	@Column(name = "isAlarm")
	public int isAlarm;

	/**
	 * Returns the first row whose taskId matches, or null when the query gives back null or no
	 * rows.
	 */
	public static Task getById(int taskId)
	{
		List<Task> results = new Select().from(Task.class).where("taskId = ?", taskId).execute();
		Task task = null;
		if ((results != null) && (!results.isEmpty())) {
			task = results.get(0);
		}
		return task;
	}

	/**
	 * scenName is matched against taskName. Returns the first match, or null.
	 */
	public static Task getByName(String scenName)
	{
		List<Task> results = new Select().from(Task.class).where("taskName = ?", scenName).execute();
		Task task = null;
		if ((results != null) && (!results.isEmpty())) {
			task = results.get(0);
		}
		return task;
	}

	public static List<Task> getAll()
	{
		return new Select().from(Task.class).execute();
	}

	/**
	 * Returns every task whose deviceUId matches, as a list, since one device uid can appear on
	 * several rows.
	 */
	public static List<Task> getAllByDeviceUid(int deviceUId)
	{
		return new Select().from(Task.class).where("deviceUId = ?", deviceUId).execute();
	}
}
