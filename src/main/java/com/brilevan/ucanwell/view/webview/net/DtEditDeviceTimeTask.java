/*
 * Edits a device timer on the server for the current control device and, once the server accepts
 * it, mirrors the timer into the local DeviceTimerDao store. execute posts the user's uid and
 * token, the timer id and the schedule fields through PostEditTimer. The success listener saves
 * the row and replies 200, while any other outcome replies with an error code. mDevice is set when
 * the request is built and is read again by both listeners, so they rely on that step having run
 * first.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.dao.DeviceTimerDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.DeviceTimerTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostEditTimer;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import org.json.JSONObject;

public class DtEditDeviceTimeTask {
    DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    String mTaskId;
    String mTimerId;
    String mDeviceType;
    String mOpenTime;
    String mOpenSwitch;
    String mCloseTime;
    String mCloseSwitch;
    String mDays;

    DeviceTable mDevice;

    /**
     * All schedule values are kept as strings; mDeviceType and the two switch values are parsed to
     * integers only after the server replies.
     */
    public DtEditDeviceTimeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, String timerId
            , String deviceType, String openTime, String openSwitch, String closeTime, String closeSwitch, String days) {
        this.mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
        this.mTaskId = taskId;
        this.mTimerId = timerId;
        this.mDeviceType = deviceType;
        this.mOpenTime = openTime;
        this.mOpenSwitch = openSwitch;
        this.mCloseTime = closeTime;
        this.mCloseSwitch = closeSwitch;
        this.mDays = days;
    }

    public void execute() {
        postGetTimer();
    }

    private void postGetTimer() {
        // Get device info
        mDevice = MyApp.getInstance().getCurrentControlDevice();

        UserTable user = MyApp.getInstance().getCurrentUser();
        PostEditTimer postEditTimer = new PostEditTimer(user.getUid(), user.getToken()
                , mTimerId, mDeviceType, mDevice.getMac(), mOpenTime, mOpenSwitch
                , mCloseTime, mCloseSwitch, mDays);
        postEditTimer.setErrorListener(mErrorListener);
        postEditTimer.setListener(mListener);
        postEditTimer.execute();
    }

    private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
            } else {
                try {
                    int errcode = response.getInt("errcode");

                    // Only errcode 0 saves anything; any other code, a missing key or a parse
                    // failure falls through to the 400 reply below.
                    if (errcode == 0) {

                        UserTable userTable = MyApp.getInstance().getCurrentUser();
                        // 成功的操作在客户端就将其保存在本地数据
                        {
                            // The local row is keyed by the id the server returns, not by
                            // mTimerId.
                            String timingId = response.getString("id");

                            // query if it is exist
                            DeviceTimerTable timerTable = DeviceTimerDao.getInstance()
                                    .getDeviceTimerByTimingId(timingId);
                            // A new row starts with its timing switch on and both timestamps set
                            // to now; an existing row keeps its own switch and timestamps and only
                            // has the fields below overwritten.
                            if (timerTable == null) {
                                timerTable = new DeviceTimerTable();
                                timerTable.setTimingSwitch(1);
                                timerTable.setUpdateTime(System.currentTimeMillis());
                                timerTable.setCreateTime(System.currentTimeMillis());
                            }
                            timerTable.setTimingId(timingId);
                            timerTable.setUserName(userTable.getUserName());
                            timerTable.setDeviceMac(mDevice.getMac());

                            // A non-numeric device type, say "abc", throws here before
                            // createOrUpdate runs, so nothing is saved and the task replies 400.
                            timerTable.setDeviceType(Integer.valueOf(mDeviceType));

                            timerTable.setTimingDate(mDays);
                            timerTable.setTimingOpenTime(mOpenTime);
                            timerTable.setTimingCloseTime(mCloseTime);
                            // An empty or null switch string is stored as 0, while "1" is stored
                            // as 1.
                            timerTable.setTimingOpenSwitch(StringUtils.isEmpty(mOpenSwitch) ? 0 : Integer.valueOf(mOpenSwitch));
                            timerTable.setTimingCloseSwitch(StringUtils.isEmpty(mCloseSwitch) ? 0 : Integer.valueOf(mCloseSwitch));
                            DeviceTimerDao.getInstance().createOrUpdate(timerTable);
                        }
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);
                        return;
                    }
                } catch (Throwable e) {
                }
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Debugger.logD("DtDeleteDeviceTimeTask", "error, mac=" + mDevice.getMac());
            // No connection replies 402 and a timeout replies 401; any other non-null error
            // replies 400, and a null error sends no reply.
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
