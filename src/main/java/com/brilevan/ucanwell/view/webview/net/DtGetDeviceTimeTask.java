/*
 * Fetches the timers of the current control device from the server, replaces the locally stored
 * timers for that user and device with the response, and then sends every stored timer to the web
 * page as a JSON array. postGetTimer builds the request and registers both listeners. The success
 * listener rewrites the DAO rows, and every outcome (null response, error code, parse failure,
 * network error) ends in initData. So the page receives an HTTP_OK result built from the local
 * database even when the request fails. mDevice is set in postGetTimer and read later by the
 * success listener, so execute must run before any response is handled.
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
import com.brilevan.ucanwell.net.http.PostGetTimer;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtGetDeviceTimeTask
{
    /**
     * Device captured when the request is sent; the success listener uses its MAC for the delete
     * and the new rows, while initData rereads the current control device.
     */
    DeviceTable mDevice;
    
    /**
     * Id echoed back in onTaskFinished for this task.
     */
    String mTaskId;
    
    DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    
    public DtGetDeviceTimeTask(DtJsCallNativeExecutor executor, String taskId)
    {
        mDtJsCallNativeExecutor = executor;
        mTaskId = taskId;
    }
    
    public void execute()
    {
        postGetTimer();
    }
    
    private void postGetTimer()
    {
        mDevice = MyApp.getInstance().getCurrentControlDevice();
        UserTable user = MyApp.getInstance().getCurrentUser();
        // The request carries the user's uid and token and is scoped by the device MAC.
        PostGetTimer req = new PostGetTimer(user.getUid(), user.getToken(), mDevice.getMac());
        req.setErrorListener(mGetTimerErrorListener);
        req.setListener(mGetTimerListener);
        req.execute();
    }
    
    private Response.Listener<JSONObject> mGetTimerListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            // A null response skips the database update and reports whatever timers are already
            // stored.
            if (response == null)
            {
                initData();
            }
            else
            {
                UserTable user = MyApp.getInstance().getCurrentUser();
                String userName = user.getUserName();
                String mac = mDevice.getMac();
                try
                {
                    // getInt throws if errcode is missing; the Throwable catch then skips the
                    // update, but initData still runs below.
                    int errcode = response.getInt("errcode");
                    if (errcode == 0)
                    {
                        // Rows for this user and MAC are deleted before re-inserting, so timers
                        // absent from the response disappear locally; if parsing fails partway,
                        // only the rows written before the failure remain.
                        DeviceTimerDao.getInstance().deleteDeviceTimerByUserAndMac(userName, mac);
                        JSONArray array = response.getJSONArray("data");
                        int length = array.length();
                        for (int i = 0; i < length; i++)
                        {
                            JSONObject object = array.getJSONObject(i);
                            // type arrives as a string; a non-numeric value makes Integer.valueOf
                            // throw, which ends the loop through the outer catch.
                            int type = Integer.valueOf(object.getString("type"));
                            String openTime;
                            // Optional fields: a missing or unparsable key falls back to "" for
                            // times and 0 for switches, so one absent field does not drop the
                            // record.
                            try
                            {
                                openTime = object.getString("openTime");
                            } catch (Exception e)
                            {
                                openTime = "";
                            }
                            
                            int openSwitch;
                            try
                            {
                                openSwitch = object.getInt("openSwitch");
                            } catch (Exception e)
                            {
                                openSwitch = 0;
                            }
                            
                            String closeTime;
                            try
                            {
                                closeTime = object.getString("closeTime");
                            } catch (Exception e)
                            {
                                closeTime = "";
                            }
                            int closeSwitch;
                            try
                            {
                                closeSwitch = object.getInt("closeSwitch");
                            } catch (Exception e)
                            {
                                closeSwitch = 0;
                            }
                            int mainSwitch;
                            try
                            {
                                mainSwitch = object.getInt("mainSwitch");
                            } catch (Exception e)
                            {
                                mainSwitch = 0;
                            }
                            // days, utime, ctime and id have no fallback; a missing one aborts
                            // this item and all remaining ones.
                            String days = object.getString("days");
                            Long utime = Long.valueOf(object.getString("utime"));
                            // Scaled by 1000, e.g. utime "1500000000" is stored as 1500000000000;
                            // ctime below is scaled the same way.
                            utime = utime * 1000;
                            Long ctime = Long.valueOf(object.getString("ctime"));
                            ctime = ctime * 1000;
                            String timingId = object.getString("id");
                            
                            DeviceTimerTable table = new DeviceTimerTable();
                            table.setTimingId(timingId);
                            table.setUserName(userName);
                            table.setDeviceMac(mac);
                            table.setDeviceType(type);
                            table.setTimingDate(days);
                            table.setTimingOpenTime(openTime);
                            table.setTimingCloseTime(closeTime);
                            table.setTimingOpenSwitch(openSwitch);
                            table.setTimingCloseSwitch(closeSwitch);
                            table.setTimingSwitch(mainSwitch);
                            table.setUpdateTime(utime);
                            table.setCreateTime(ctime);
                            DeviceTimerDao.getInstance().createOrUpdate(table);
                        }
                    }
                    else if (errcode == 400011)
                    {
                        // errcode 400011 clears the local timers without inserting any, so the
                        // page receives an empty array; any other nonzero code leaves stored
                        // timers untouched.
                        DeviceTimerDao.getInstance().deleteDeviceTimerByUserAndMac(userName, mac);
                    }
                } catch (Throwable t)
                {
                }
                initData();
            }
        }
    };
    
    private Response.ErrorListener mGetTimerErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            if (error instanceof NoConnectionError || error instanceof TimeoutError)
            {
                
            }
            // Every error type, including connection and timeout errors, falls back to the locally
            // stored timers.
            initData();
        }
    };

    /**
     * Reads the timers for the current user and current control device and serialises each one,
     * reporting the array with HTTP_OK. A null list yields an empty array, and a row that fails to
     * serialise is logged and skipped.
     */
    private void initData()
    {
        UserTable currentUserTable = MyApp.getInstance().getCurrentUser();
        DeviceTable deviceTable = MyApp.getInstance().getCurrentControlDevice();
        List<DeviceTimerTable> list = DeviceTimerDao.getInstance().getDeviceTimerByUserAndMac(currentUserTable.getUserName(), deviceTable.getMac());
        JSONArray jsonArray = new JSONArray();
        if (list != null)
        {
            for (DeviceTimerTable timingTable : list)
            {
                try
                {
                    JSONObject item = new JSONObject();
                    // Each value is turned into a string by concatenation, e.g. openSwitch 1
                    // becomes "1" and a null time becomes "null"; utime and ctime go out in their
                    // scaled form, not as received.
                    item.put("closeSwitch", "" + timingTable.getTimingCloseSwitch());
                    item.put("id", "" + timingTable.getTimingId());
                    item.put("utime", "" + timingTable.getUpdateTime());
                    item.put("closeTime", "" + timingTable.getTimingCloseTime());
                    item.put("days", "" + timingTable.getTimingDate());
                    item.put("mainSwitch", "" + timingTable.getTimingSwitch());
                    item.put("openSwitch", "" + timingTable.getTimingOpenSwitch());
                    item.put("openTime", "" + timingTable.getTimingOpenTime());
                    item.put("type", "" + timingTable.getDeviceType());
                    item.put("ctime", "" + timingTable.getCreateTime());
                    jsonArray.put(item);
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, jsonArray);
    }
}
