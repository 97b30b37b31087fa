// Stand-in for the Zigbee gateway SDK's task summary (com.eltezo.zllctl), which is not available here;
// written from how the app fills it when it picks the tasks of a safe zone.
package com.eltezo.zllctl;

public class TaskInfo {

	private short taskId;
	private byte taskType;
	private String taskName;
	private boolean check;

	public TaskInfo() {
	}

	public short getTaskId() {
		return taskId;
	}

	public void setTaskId(short taskId) {
		this.taskId = taskId;
	}

	public void setTaskType(byte taskType) {
		this.taskType = taskType;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
