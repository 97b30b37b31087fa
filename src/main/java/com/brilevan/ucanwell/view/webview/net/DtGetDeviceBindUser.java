/*
 * Asks the server which users are bound to the current control device and passes the answer to the
 * web page. execute posts the user's uid and token with the device id through
 * PostGetDeviceBindUser. On errcode 0 the listener copies admin_uid and the data array into a new
 * object and replies 200; every other outcome replies 400, 401 or 402.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostGetDeviceBindUser;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtGetDeviceBindUser {
    DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    String mTaskId;

    public DtGetDeviceBindUser(DtJsCallNativeExecutor dtJsCallNativeExecutor,String taskId) {
        this.mDtJsCallNativeExecutor =dtJsCallNativeExecutor;
        this.mTaskId = taskId;
    }

    public void execute() {
        postDeviceBindUser();
    }

    private void postDeviceBindUser() {
        UserTable user = MyApp.getInstance().getCurrentUser();
        DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
        // The device is identified by getDeviceId here, where the timer task uses the MAC.
        PostGetDeviceBindUser postTask = new PostGetDeviceBindUser(user.getUid(), user.getToken(), device.getDeviceId());
        postTask.setListener(mListener);
        postTask.setErrorListener(mErrorListener);
        postTask.execute();
    }

    private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
            } else {
                try {
                    int errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        // A reply missing admin_uid or data throws JSONException, which the catch
                        // below turns into 400, so a partial object is never sent.
                        String adminUid = response.getString("admin_uid");
                        JSONArray jsonArray = response.getJSONArray("data");
                        JSONObject object = new JSONObject();
                        object.put("admin_uid",adminUid );
                        // The data array is passed on as received, with no filtering.
                        object.put("data",jsonArray);
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, object);
                    } else {
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
                }
            }
        }
    };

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
