/*
 * Stores room groups in the Room ActiveAndroid table, keyed by groupId. Each row has a name, an
 * icon path and an int array of members held in the column "devices". setWithGroup fills the
 * scalar fields from a GroupInfo, and static helpers return the first row matching an id or a
 * name, or every row.
 */
package com.brilevan.ucanwell.zigbee.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.eltezo.zllctl.GroupInfo;

import java.io.Serializable;
import java.util.List;

@Table(name = "Room")
public class Room extends Model implements Serializable
{
	@Column(name = "groupId")
	public int groupId;
	@Column(name = "groupName")
	public String groupName;
	@Column(name = "groupIconPath")
	public String groupIconPath;
	/**
	 * The field is members but the column is named devices, so queries must use the column name.
	 */
	@Column(name = "devices")
	public int[] members;

	private static final long serialVersionUID = -5802046019766543842L;

	/**
	 * Copies only the id, name and icon path. members keeps its current value, and nothing reaches
	 * the table until the model is saved.
	 */
	public void setWithGroup(GroupInfo groupInfo)
	{
		this.groupId = groupInfo.getGroupId();
		this.groupName = groupInfo.getGroupName();
		this.groupIconPath = groupInfo.getGroupIconPath();
	}

	/**
	 * Despite its name, devId is matched against groupId. Returns the first match, or null when
	 * there are no rows.
	 */
	public static Room getById(int devId)
	{
		List<Room> results = new Select().from(Room.class).where("groupId = ?", devId).execute();
		Room groupInfo = null;
		if ((results != null) && (!results.isEmpty())) {
			groupInfo = results.get(0);
		}
		return groupInfo;
	}

	public static Room getByName(String scenName)
	{
		List<Room> results = new Select().from(Room.class).where("groupName = ?", scenName).execute();
		Room groupInfo = null;
		if ((results != null) && (!results.isEmpty())) {
			groupInfo = results.get(0);
		}
		return groupInfo;
	}

	public static List<Room> getAll()
	{
		return new Select().from(Room.class).execute();
	}
}
