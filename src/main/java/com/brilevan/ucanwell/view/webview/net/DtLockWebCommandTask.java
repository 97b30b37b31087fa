/*
 * Runs one door lock operation, chosen by a TYPE_ constant, against the current control device on
 * a new thread and reports the outcome to the web page through the executor. Arguments come
 * positionally in mParams. The shared mOnLockListener turns DoorLockNetUtils callbacks into
 * onTaskFinished calls with HTTP_OK or HTTP_BAD_REQUEST.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class DtLockWebCommandTask
{

    /**
     * Operation codes matched by the switch in execute; a value outside 1 to 6 matches no case, so
     * no lock call is made and onTaskFinished is never called.
     */
    public static final int TYPE_REMOTE_OPEN = 1;
    
    public static final int TYPE_ADD_USER = 2;
    
    public static final int TYPE_DELETE_USER = 3;
    
    public static final int TYPE_CLEAR_USER = 4;
    
    public static final int TYPE_QUERY_LOCK_LOG = 5;
    
    public static final int TYPE_QUERY_LOCK_STATUS = 6;

    DtJsCallNativeExecutor mDtJsCallNativeExecutor;

    DeviceTable mCurrentDevice;

    String mTaskId;

    String mCommand;

    /**
     * Layout depends on mType: add user reads password, begin date, end date; delete user reads
     * password; log query reads begin date, end date. A missing entry throws
     * IndexOutOfBoundsException on the worker thread.
     */
    ArrayList<String> mParams;

    int mType;

    public DtLockWebCommandTask(DtJsCallNativeExecutor executor, String taskId, int type, ArrayList<String> params)
    {
        mDtJsCallNativeExecutor = executor;
        mTaskId = taskId;
        mType = type;
        mParams = params;
    }
    
    public void execute()
    {
        // The device is read on the calling thread before the worker starts, so every call in this
        // task uses that device.
        mCurrentDevice = MyApp.getInstance().getCurrentControlDevice();
        // Each execute starts its own thread; the selected DoorLockNetUtils call runs off the
        // calling thread.
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (mType)
                    {
                        case TYPE_REMOTE_OPEN:
                            callRemoteOpen();
                            break;
                        case TYPE_ADD_USER:
                            callAddUser();
                            break;
                        case TYPE_DELETE_USER:
                            callDeleteUser();
                            break;
                        case TYPE_CLEAR_USER:
                            callClearUser();
                            break;
                        case TYPE_QUERY_LOCK_LOG:
                            callQueryOpenLockLog();
                            break;
                        case TYPE_QUERY_LOCK_STATUS:
                            callQueryLockStatus();
                            break;
                    }
                }
            }).start();
    }
    
    // 远程解锁
    private void callRemoteOpen()
    {
        DoorLockNetUtils.callRemoteOpen(mCurrentDevice.getDeviceId(), mOnLockListener);
    }
    
    private void callAddUser()
    {
        String password = mParams.get(0);
        String beginDate = mParams.get(1);
        String endDate = mParams.get(2);
        DoorLockNetUtils.callAddUser(mCurrentDevice.getDeviceId(), password, beginDate, endDate, mOnLockListener);
    }
    
    private void callDeleteUser()
    {
        String password = mParams.get(0);
        DoorLockNetUtils.callDeleteUser(mCurrentDevice.getDeviceId(), password, mOnLockListener);
    }
    
    private void callClearUser()
    {
        DoorLockNetUtils.callClearUser(mCurrentDevice.getDeviceId(), mOnLockListener);
    }
    
    private void callQueryOpenLockLog()
    {
        String beginDate = mParams.get(0);
        String endDate = mParams.get(1);
        DoorLockNetUtils.callQueryOpenLockLog(mCurrentDevice.getDeviceId(), beginDate, endDate, mOnLockListener);
    }

    private void callQueryLockStatus()
    {
        DoorLockNetUtils.callQueryLockStatus(mCurrentDevice.getDeviceId(), mOnLockListener);
    }

    private DoorLockNetUtils.OnLockListener mOnLockListener = new DoorLockNetUtils.OnLockListener()
        {
            @Override
            public void onResult(boolean successed, int result)
            {
                // Any failure reports HTTP_BAD_REQUEST with no data, whatever the operation.
                if (successed)
                {
                    // Only the status query returns a body: result 1 maps to status 1 and any
                    // other value maps to 0, e.g. result 2 gives {"status":0}.
                    if (mType == TYPE_QUERY_LOCK_STATUS)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject();
                            if (result == 1)
                            {
                                jsonObject.put("status", 1);
                            }
                            else
                            {
                                jsonObject.put("status", 0);
                            }
                            
                            mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, jsonObject);
                        } catch (Throwable t)
                        {
                            // If building the JSON throws, only the stack trace is printed and
                            // onTaskFinished is not called.
                            t.printStackTrace();
                        }
                    }
                    else
                    {
                        // Other operations report success with a null payload.
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, null);
                    }
                }
                else
                {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
            }

            @Override
            public void onLogResult(boolean successed, int total, Object result)
            {
                if (successed)
                {
                    // A positive total passes result through unchanged; a total of 0 or less
                    // reports HTTP_OK with null data instead of an empty list.
                    if (total > 0)
                    {
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, result);
                    }
                    else
                    {
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_OK, null);
                    }
                }
                else
                {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
            }
        };
}
