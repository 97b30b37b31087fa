/*
 * Sends one curtain command over the app's serial link on a background thread and then reports
 * completion to the web page's executor. The constructor takes the Serial instance from MyApp and
 * keeps the command type. execute() builds a DeviceInfo that carries only the current device's
 * UId, then starts a thread that picks open, close, pause or query by type. Once that serial call
 * returns, the thread reports 200 for the task id.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;

/**
 * @ClassName: DtCurtainWebCommandTask.java
 * @Description:Curtain—Control Command 窗帘-控制命令
 */
public class DtCurtainWebCommandTask {
	
	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;
	
	ArrayList<String> mParams;
	
	public static final int TYPE_CLOSE = 0;
	public static final int TYPE_OPEN = 1;
	public static final int TYPE_PAUSE = 2;
	public static final int TYPE_QUERY_STATUS = 3;
	int mType;
	String mCommand;
	
	
	DeviceInfo mCurdeviceInfo;
	Serial serial;
	
	Device mCurrentDevice;
	
	public DtCurtainWebCommandTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, int type,ArrayList<String> params) {
		this.mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		// The Serial instance is taken when the task is built, not when it runs.
		serial=MyApp.getInstance().getSerial();
		mTaskId = taskId;
		mType = type;
		mParams = params;
	}
	
	public void execute() {
		// The device is read when execute() runs: the curtain the page was opened for (MyApp.mCurrentDeviceInfo).
		mCurdeviceInfo = new DeviceInfo();
		// Only the UId is copied into a fresh DeviceInfo, so the serial calls address the device
		// by that id alone.
		mCurdeviceInfo.setUId(MyApp.mCurrentDeviceInfo.getUId());
		
		// Because the serial call runs on a new thread, execute() returns before the command is
		// sent.
		new Thread(new Runnable() {
			 @Override
			 public void run() {
				 // A type outside 0 to 3 matches no case, so nothing is sent but 200 is still
				 // reported.
				 switch (mType) {
				 	case TYPE_CLOSE:
				 		close(mCurdeviceInfo);
				 		break;
				 	case TYPE_OPEN:
				 		open(mCurdeviceInfo);
				 		break;
				 	case TYPE_PAUSE:
				 		pause(mCurdeviceInfo);
				 		break;
				 	case TYPE_QUERY_STATUS:
				 		query(mCurdeviceInfo);
				 		break;
				 }
				 // The curtain's state comes back to the page as ACTION_CURTAIN_STATE_UPDATE.
				 mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
			 }
		 }).start();
	}

	private void open(DeviceInfo deviceInfo) {
		// The state values sent are 1 for open, 0 for close and 2 for pause.
		serial.setDeviceState(deviceInfo, 1);
	}

	private void close(DeviceInfo deviceInfo) {
		serial.setDeviceState(deviceInfo, 0);
	}

	private void pause(DeviceInfo deviceInfo) {
		serial.setDeviceState(deviceInfo, 2);
	}

	private void query(DeviceInfo deviceInfo) {
		// A query only asks the device for its state, and nothing here reads a reply.
		serial.getDeviceState(deviceInfo);
	}


}
