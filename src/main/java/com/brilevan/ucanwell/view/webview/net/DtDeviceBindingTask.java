package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

/**
 * @ClassName: DtDeviceBindingTask.java
 * @Description: DeviceBindingTask-绑定操作
 */

public class DtDeviceBindingTask {

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	String mTaskId;
	
	public static final int TYPE_BINDING = 1;
	public static final int TYPE_REMOVE_BINDING = 2;
	int mType;
	
	

	public DtDeviceBindingTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, int type) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mType = type;
	}

	/**
	 * Type values other than 1 and 2 do nothing.
	 */
	public void execute() {
		if (mType == TYPE_BINDING) {
			postDeviceBinding();
		} else if (mType == TYPE_REMOVE_BINDING) {
			postRemoveBinding();
		}

	}

	private void postDeviceBinding() {
		UserTable userTable = MyApp.getInstance().getCurrentUser();
		DeviceTable deviceTable = MyApp.getInstance().getCurrentControlDevice();
		
		// No listener is attached, so this task never reports back through onTaskFinished.
		PostDeviceBinding task = new PostDeviceBinding(userTable.getUid(), userTable.getToken(), deviceTable,"1");
		task.execute();
	}
	
	private void postRemoveBinding() {
		
	}

}
