/*
 * Removes a shared account from the current device through the cloud DeviceManager and reports the
 * result to the web page. execute() looks up the in-memory DeviceInfo by the current device's MAC
 * and reports 400 at once if there is none. Otherwise it calls deleteAccounts with that MAC, the
 * current user's command account and the target account. The reply arrives in mDTIOperateCallback.
 * That callback may update the local device record and push an "online": -2 state update to the
 * page through noAccessNotice.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTAccountDeleteResult;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONObject;

/**
 * @ClassName: DtDeleteDeviceAccountTask.java
 * @Description: 删除分享设备的设备
 */

public class DtDeleteDeviceAccountTask {

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	String mTaskId;


	String mAccount;

	/**
	 * This is kept in a field because the callback reads its MAC again and may change and save it.
	 */
	DeviceTable mCurrentDevice;
	
	

	public DtDeleteDeviceAccountTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String account) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mAccount = account;
	}

	public void execute() {
		UserTable userTable = MyApp.getInstance().getCurrentUser();
		mCurrentDevice = MyApp.getInstance().getCurrentControlDevice();
		DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
		if (deviceInfo == null) {
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
		} else {
			// The current user's command account is passed as the one performing the removal.
			DeviceManager.deleteAccounts(deviceInfo.getMac(), userTable.getCmdUser(), mAccount, mDTIOperateCallback);
		}

	}

	private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {

		@Override
		public void onSuccess(Object object, int operateCode) {
			// Result "2" sends the notice if the device info still exists, and 400. Result
			// "1" reports 200. Null or any other result reports 400.
			DTAccountDeleteResult deleteResult = (DTAccountDeleteResult) object;
			String result = deleteResult.getResult();

			if (result != null && result.equals("2")) {
				// The device info is looked up again when the reply arrives, so the notice goes
				// out only while the manager still holds the device.
				DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
				if (deviceInfo != null) {
					noAccessNotice();
				}
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			} else if (result != null && result.equals("1")) {// 取消分享成功
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
				// 判断是否是自己取消分享
				UserTable user = MyApp.getInstance().getCurrentUser();
				if(user != null && user.getCmdUser() != null && user.getCmdUser().equals(mAccount) ){
					// Access 0 is written to the database, so the local record no longer grants
					// this user the device.
					mCurrentDevice.setAccess(0);
					DeviceDao.getInstance().update(mCurrentDevice);
					noAccessNotice();
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
				}
			} else {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			}

		}

		@Override
		public void onFail(Object object, int errorCode, String errorMsg) {
			// Every SDK failure reports 400, whatever the error code or message.
			mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);

		}
	};

	// 通知无权限访问设备
		private void noAccessNotice() {
			try {
				// This builds {"action":"ACTION_STATE_UPDATE","result":{"online":-2}} and hands it
				// to the page through dtNativeCallJs.
				JSONObject value = new JSONObject();
				JSONObject data = new JSONObject();
				value.put("online", -2);
				data.put("action", "ACTION_STATE_UPDATE");
				data.put("result", value);
				mDtJsCallNativeExecutor.getDtWebView().dtNativeCallJs(data.toString());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
}
