// Stand-in for the Zigbee gateway SDK's group record (com.eltezo.zllctl), which is not available here;
// written from how the app reads it.
package com.eltezo.zllctl;

import java.io.Serializable;

/**
 * A gateway group (a room in the app). The gateway keeps id and name; the icon path is the app's own.
 */
public class GroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private short groupId;
	private String groupName;
	private String groupIconPath;

	public GroupInfo() {
	}

	public short getGroupId() {
		return groupId;
	}

	public void setGroupId(short groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupIconPath() {
		return groupIconPath;
	}

	public void setGroupIconPath(String groupIconPath) {
		this.groupIconPath = groupIconPath;
	}
}
