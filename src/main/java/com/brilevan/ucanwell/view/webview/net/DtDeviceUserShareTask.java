/*
 * Shares the current control device with the user who has the given mobile number, through a
 * PostShareDevice request, and reports the outcome to the web page. postShareDevice reads the
 * current user's uid and token and the device's data id, then starts the request with both
 * listeners attached. Volley failures map to 402 for no connection, 401 for timeout and 400
 * otherwise. A reply reports 200 only when its errcode is 0.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostShareDevice;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: DtDeviceUserShareTask.java
 * @Description: 分享设备
 */

public class DtDeviceUserShareTask {

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	String mTaskId;

	public static final int TYPE_BINDING = 1;
	public static final int TYPE_REMOVE_BINDING = 2;

	String mobile;

	public DtDeviceUserShareTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String mobile) {
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		this.mobile = mobile;
	}

	public void execute() {
		postShareDevice();
	}

	private void postShareDevice() {
		// The user and device are read when execute() runs, and a null from either getter throws
		// before any request is made.
		UserTable userTable = MyApp.getInstance().getCurrentUser();
		DeviceTable deviceTable = MyApp.getInstance().getCurrentControlDevice();

		// Appending an empty string turns the data id into the string form the request takes,
		// whatever type the getter returns.
		PostShareDevice task = new PostShareDevice(userTable.getUid(), userTable.getToken(), deviceTable.getDataId() + "", mobile);
		task.setListener(mListener);
		task.setErrorListener(mErrorListener);
		task.execute();
	}

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof NoConnectionError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 402, null);
			} else if (error instanceof TimeoutError) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 401, null);
			} else {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			}
		}
	};

	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {

			// A null reply is treated like a server refusal and reports 400.
			if (response == null) {
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);

			} else {
				try {
					// getInt throws JSONException when errcode is missing or not a number, and the
					// catch below then reports 400.
					int errorCode = response.getInt("errcode");
					if (errorCode == 0) {

						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
					} else {
						// Every nonzero errcode is reported as 400, so the page cannot tell server
						// refusals apart.
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
				}
			}
		}
	};


}
