/*
 * Deletes one timer on the server by its timer id, and after the server confirms it also deletes
 * the local copy before reporting to the web page. postDeleteTimer takes the current user's uid
 * and token and starts a PostDelTimer with both listeners attached. A reply with errcode 0 removes
 * the local timer record and reports 200. A null reply, another errcode or any exception while
 * reading the reply reports 400. Volley errors map to 402 for no connection, 401 for timeout and
 * 400 otherwise.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceTimerDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostDelTimer;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import org.json.JSONObject;

/**
 * @ClassName: DtDeleteDeviceTimeTask.java
 * @Description: 删除定时
 */

public class DtDeleteDeviceTimeTask {


	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	String mTaskId;
	
	/**
	 * This is used only by the error listener, which logs the device's MAC.
	 */
	DeviceTable mDevice;
	String mTimerId;
	
	public DtDeleteDeviceTimeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId,String timerId) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mTimerId = timerId;
	}
	

	public void execute() {
		postDeleteTimer();
	}


	private void postDeleteTimer() {
		
		// The device is read before the request so that a later error can name it in the log.
		mDevice = MyApp.getInstance().getCurrentControlDevice();
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostDelTimer task = new PostDelTimer(user.getUid(), user.getToken(),mTimerId);
		task.setErrorListener(mErrorListener);
		task.setListener(mListener);
		task.execute();
	}
	
	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (response == null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			} else {
				try {
					int errorcode = response.getInt("errcode");
					if (errorcode == 0) {
						// 删除本地信息
						DeviceTimerDao.getInstance().deleteDeviceTimerByTimingId(mTimerId);
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
						return;
					}
					
				} catch (Throwable e) {
				}
				// This is reached both for a nonzero errcode and after a caught exception.
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			}
		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The log line dereferences mDevice, so it expects execute() to have stored a device
			// first.
			Debugger.logD("DtDeleteDeviceTimeTask", "error, mac=" + mDevice.getMac());
			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 402, null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 401, null);
			} else if (error != null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			}
		}
	};

}
