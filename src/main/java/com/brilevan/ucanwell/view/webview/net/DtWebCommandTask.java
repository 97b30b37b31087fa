/*
 * Sends a command string to the current control device through DeviceManager if the device is
 * online, and reports success or failure to the web page. An offline device gets an
 * ACTION_STATE_UPDATE message with online -1 and an HTTP_OK result without any send. With retry
 * enabled, a failed send re-runs execute after a one-second pause, up to two times, before
 * HTTP_BAD_REQUEST is reported.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.common.ProtocolType;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class DtWebCommandTask {
	private final static int RETRY_COUNT_DEFAULT = 2;
	/**
	 * Milliseconds, as passed to Thread.sleep.
	 */
	private final static int RETRY_INTERVAL_TIME = 1000;

	// 是否开启失败重试
	boolean isRetry = false;

	/**
	 * Remaining retries; it is never reset, so one task object retries at most twice in total.
	 */
	int mRetryCount = RETRY_COUNT_DEFAULT;

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	DeviceTable mCurrentDevice;

	String mTaskId;

	short mProtocolType;

	String mCommand;

	public DtWebCommandTask(DtJsCallNativeExecutor executor, String taskId,
			short protocolType, String command) {
		this(executor, taskId, protocolType, command, false);
	}

	public DtWebCommandTask(DtJsCallNativeExecutor executor, String taskId,
			short protocolType, String command, boolean isRetry) {
		mDtJsCallNativeExecutor = executor;
		mTaskId = taskId;
		mProtocolType = protocolType;
		mCommand = command;
		this.isRetry = isRetry;
	}

	public void execute() {
		mCurrentDevice = MyApp.getInstance().getCurrentControlDevice();
		DTDeviceState devicesState = DeviceManager
				.getDevicesState(mCurrentDevice.getMac());
		if (devicesState != null && devicesState.isOnline()) {
            String currentCmdUser = MyApp.getInstance().getCurrentUser().getCmdUser();
            // DEVICE_COMMAND goes through sendMessage; every other protocol type goes through
            // sendOldMessage with the type. The command is encoded with the platform default
            // charset.
            if (mProtocolType == ProtocolType.DEVICE_COMMAND){
                DeviceManager.sendMessage(devicesState.getMac(), currentCmdUser, mCommand.getBytes(), mOperateCallback);
            }else {
                DeviceManager.sendOldMessage(devicesState.getMac(), currentCmdUser, mProtocolType, mCommand.getBytes(), mOperateCallback);
            }
		} else {
			// 设备离线通知前段
			offLineNotice();
			// The offline path still reports HTTP_OK with null; the page learns of the offline
			// state only from the preceding notice.
			mDtJsCallNativeExecutor
					.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, null);
		}
	}

	/**
	 * 设备离线通知页面
	 */
	private void offLineNotice() {
		try {
			JSONObject object = new JSONObject();
			JSONObject root = new JSONObject();
			// The page receives action "ACTION_STATE_UPDATE" with result {"online":-1}.
			object.put("online", -1);
			root.put("action", "ACTION_STATE_UPDATE");
			root.put("result", object);
			mDtJsCallNativeExecutor.getDtWebView()
					.dtNativeCallJs(root.toString());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private DTIOperateCallback mOperateCallback = new DTIOperateCallback() {
		@Override
		public void onSuccess(Object result, int code) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
					HttpURLConnection.HTTP_OK, null);
		}

		@Override
		public void onFail(Object result, int code, String message) {
			// A true return means a retry is scheduled, so no result is reported yet; the retried
			// execute reports later, possibly through the offline path.
			if (!retryIfNeed()) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,
						HttpURLConnection.HTTP_BAD_REQUEST, null);
			}
		}
	};

	/**
	 * 失败时，如果设置重试就进行重试
	 */
	private boolean retryIfNeed() {
		boolean result = false;
		if (isRetry && mRetryCount > 0) {
			mRetryCount--;
			// The retry sleeps on a new thread, then calls execute, which rereads the current
			// control device; if that changed in the meantime, the command goes to the new device.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(RETRY_INTERVAL_TIME);
						execute();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}).start();
			result = true;
		}
		return result;
	}
}
