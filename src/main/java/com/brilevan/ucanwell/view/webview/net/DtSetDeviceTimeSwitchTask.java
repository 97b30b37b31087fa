/*
 * Sets one timer's switch on the server and, when the server accepts it, writes the same value to
 * the locally stored timer before reporting to the web page. Failures are reported as status codes
 * rather than falling back to local data: success gives HTTP_OK, a rejected or unparsable response
 * gives HTTP_BAD_REQUEST, and network errors map to other HTTP codes in the error listener.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.dao.DeviceTimerDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.DeviceTimerTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostSetTimerSwitch;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class DtSetDeviceTimeSwitchTask
{
    DeviceTable mDevice;

    String mTaskId;

    DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    
    String mTimerId;

    /**
     * Switch value as a string; it is parsed with Integer.valueOf only after the server reports
     * success.
     */
    String mSwitch;
    
    public DtSetDeviceTimeSwitchTask(DtJsCallNativeExecutor executor, String taskId, String timerId, String switchString)
    {
        mDtJsCallNativeExecutor = executor;
        mTaskId = taskId;
        mTimerId = timerId;
        mSwitch = switchString;
    }

    public void execute()
    {
        postDeleteTimer();
    }

    /**
     * Sends uid, token, timer id and switch string; mDevice is captured here for the error
     * listener's log line.
     */
    private void postDeleteTimer()
    {
        mDevice = MyApp.getInstance().getCurrentControlDevice();
        UserTable user = MyApp.getInstance().getCurrentUser();
        PostSetTimerSwitch req = new PostSetTimerSwitch(user.getUid(), user.getToken(), mTimerId, mSwitch);
        req.setErrorListener(mErrorListener);
        req.setListener(mListener);
        req.execute();
    }

    private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                if (response == null)
                {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
                else
                {
                    try
                    {
                        int errcode = response.getInt("errcode");
                        // Only errcode 0 counts as success; any other code, or a missing errcode,
                        // falls through to HTTP_BAD_REQUEST.
                        if (errcode == 0)
                        {
                            // 更新数据库
                            DeviceTimerTable deviceTimerTable = DeviceTimerDao.getInstance().getDeviceTimerByTimingId(mTimerId);
                            // If the timer is not stored locally, no row is created, but the
                            // server success is still reported as HTTP_OK.
                            if (deviceTimerTable != null)
                            {
                                // A non-numeric mSwitch makes Integer.valueOf throw here, and the
                                // task then reports HTTP_BAD_REQUEST after the server has returned
                                // errcode 0.
                                deviceTimerTable.setTimingSwitch(Integer.valueOf(mSwitch));
                                DeviceTimerDao.getInstance().createOrUpdate(deviceTimerTable);
                            }
                            mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, null);
                            // The return prevents the HTTP_BAD_REQUEST call below from also
                            // firing.
                            return;
                        }
                    } catch (Throwable t)
                    {
                    }
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
            }
        };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Debugger.logD("DtDeleteDeviceTimeTask", "error, mac=" + mDevice.getMac());
                // NoConnectionError maps to 402, TimeoutError to 401 and any other non-null error
                // to 400; a null error reports nothing.
                if (error instanceof NoConnectionError)
                {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_PAYMENT_REQUIRED, null);
                }
                else if (error instanceof TimeoutError)
                {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_UNAUTHORIZED, null);
                }
                else if (error != null)
                {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
            }
        };

}
