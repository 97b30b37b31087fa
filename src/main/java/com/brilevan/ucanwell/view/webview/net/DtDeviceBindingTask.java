/*
 * Binds the current control device to the user's cloud account, or removes that binding, depending
 * on the type given. It then keeps the local device record and the in-memory device info in step
 * with the outcome. execute() runs postDeviceBinding for type 1 and postRemoveBinding for type 2.
 * Any other type sends nothing and never reports. Each request carries the current user's uid and
 * token, and each has its own reply listener. Both requests share one error listener that maps no
 * connection to 402, timeout to 401 and other failures to 400.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.net.http.PostRemoveBinding;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import org.json.JSONObject;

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
		
		// The device record itself is handed to the request, together with the string "1".
		PostDeviceBinding task = new PostDeviceBinding(userTable.getUid(), userTable.getToken(), deviceTable,"1");
		task.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A null reply or a missing field throws inside this try, so the catch below lets
				// control fall through to 400 with nothing saved.
				try {
					// 400010: the cloud holds the device for this user already, as the SDK's bind reads it
					int errcode = response.getInt("errcode");
					if (errcode == 0 || errcode == 400010) {
						// 保存云端的设备id
						JSONObject dataInfo = response.getJSONObject("data");
						// The device is read again when the reply arrives, so the ids are written
						// to whichever device is current at that moment.
						DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
						// The cloud device_id and the binding's id are both kept, because other
						// tasks address the device by one or the other.
						device.setDeviceId(dataInfo.getString("device_id"));
						device.setDataId(dataInfo.getString("id"));
						// Bind state 2 is set here after a successful bind, and unbinding later
						// sets 1.
						device.setBind(2);
						DeviceDao.getInstance().update(device);
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
						return;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			}
		});
		task.setErrorListener(mErrorListener);
		task.execute();
	}
	
	private void postRemoveBinding() {
		UserTable userTable = MyApp.getInstance().getCurrentUser();
		// The device is captured when the request is made, so the reply deletes the same device
		// that the request named.
		final DeviceTable deviceTable = MyApp.getInstance().getCurrentControlDevice();

		// Unbinding names the binding by its data id, which a successful bind stored.
		PostRemoveBinding task = new PostRemoveBinding(userTable.getUid(), userTable.getToken(), deviceTable.getDataId());
		task.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int errcode = response.getInt("errcode");
					// Besides 0, errcode 400011 also counts as success and clears the local state.
					if (errcode == 0 || errcode == 400011) {
						// 先删除数据库，再删除内存中的状态值
						DeviceDao.getInstance().delete(deviceTable);
						// Because the row has already been deleted, setting bind to 1 changes only
						// the in-memory object.
						deviceTable.setBind(1);
						// Removing the DeviceInfo by MAC drops the device from the in-memory
						// device info held by DeviceInfoManager.
						DeviceInfoManager.getInstance().removeDeviceInfo(deviceTable.getMac());
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
						return;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
			}
		});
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

}
