/*
 * Runs a door-lock command from the web page against the current Zigbee device and reports back
 * through the executor under the task id. execute builds a DeviceInfo from the device UID, then on
 * a new thread sends an unlock or lock through the serial link with the XOR-masked password taken
 * from the first parameter. It then feeds the gateway's cached state for that UID into the
 * listener, which turns it into a 200 reply (with a status object for status queries) or a 400
 * reply.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;

import org.json.JSONObject;

public class DtDoorWebCommandTask {
    DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    ArrayList<String> mParams;
    Serial serial;
    public final static int TYPE_UNLOCK=  1;
    public final static int TYPE_LOCK=2;
    public  final static  int TYPE_QUERY_STATUS=3;
    public  final static  int TYPE_QUERY_LOG=4;
    String mTaskId ;
    int mType;
    DeviceInfo mCurdeviceInfo;
    Device mCurrentDevice;
    /**
     * The serial link is fetched once here; mParams must hold the password at index 0 for lock and
     * unlock.
     */
    public DtDoorWebCommandTask (DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, int type, ArrayList<String> params) {
        this.mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
        serial =  MyApp.getInstance().getSerial();
        this.mTaskId = taskId;
        this.mType = type;
        this.mParams=params;
    }

    /**
     * 加密
     */
    public static byte[] encrypt(byte[] pwd) {
        // XOR key, as DoorLockActivity
        byte[] key = {(byte) 'K', (byte) 'E', (byte) 'Y', (byte) 'K', (byte) 'E', (byte) 'Y'};

        // Each output byte is the input byte XORed with the key byte at i modulo 6, so the key
        // repeats: for an 8-byte password, bytes 6 and 7 reuse key bytes 0 and 1. Applying it
        // twice returns the input, and an empty array gives an empty array.
        byte[] newPaString = new byte[pwd.length];
        for (int i = 0; i < newPaString.length; i++) {
            newPaString[i] = (byte) (key[i % key.length] ^ pwd[i]);
        }
        return newPaString;
    }

    public void execute() {
        mCurrentDevice = MyApp.getInstance().getCurrentZigbeeDevice();
        mCurdeviceInfo = new DeviceInfo();
        mCurdeviceInfo.setUId(mCurrentDevice.deviceUId);
        // Everything below runs off the calling thread, so onTaskFinished is also called from this
        // worker thread.
        new Thread(() -> {
            boolean sent = true;
            switch (mType) {
                case TYPE_UNLOCK:
                    // Unlock is only sent when the lock is ready; otherwise sent is false and the
                    // listener replies 400. Every other type leaves sent true.
                    sent = MyApp.isLockReady;
                    if (MyApp.isLockReady)
                        unlock(mCurdeviceInfo);
                    break;
                case TYPE_LOCK:
                    lock(mCurdeviceInfo);
                    break;
                case TYPE_QUERY_STATUS:
                    queryStatus(mCurdeviceInfo);
                    break;
                case TYPE_QUERY_LOG:
                    queryLog(mCurdeviceInfo);
                    break;
            }
            // the lock's state as the gateway last reported it
            DeviceInfo reported = DeviceStateManager.getInstance().getDeviceInfo("" + mCurrentDevice.deviceUId);
            // With no cached entry the state passed on is 0, which a status query reports as
            // status 0.
            mOnLockListener.onResult(sent, reported == null ? 0 : reported.getDeviceState());
        }).start();
    }

    private void unlock(DeviceInfo deviceInfo) {
        String password = mParams.get(0);//密码参数
        byte[] pwd = password.getBytes();
        // 0x01 requests the unlock, while lock passes 0 instead; getBytes uses the platform
        // default charset.
        serial.setGatedoorState(deviceInfo, 0x01, encrypt(pwd));


    }

    private void lock(DeviceInfo deviceInfo) {
        String password = mParams.get(0);//密码参数
        byte[] pwd = password.getBytes();
        MyApp.getInstance().getSerial().setGatedoorState(deviceInfo, 0, encrypt(pwd));
    }

    private void queryLog(DeviceInfo deviceInfo) {
    }

    private void queryStatus(DeviceInfo deviceInfo) {
    }

    private void callQueryOpenLockLog() {
    }

    private DoorLockNetUtils.OnLockListener mOnLockListener = new DoorLockNetUtils.OnLockListener() {

        @Override
        public void onLogResult(boolean isSucc, int mResult, Object obj) {
            // A successful log result with a positive count replies 200 with obj; a count of zero
            // or less replies 200 with no data; a failure replies 400.
            if (isSucc) {
                if (mResult > 0) {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, obj);
                } else {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);

                }
            } else {
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
            }
        }



        @Override
        public void onResult(boolean isSucc, int mResult) {
            if (isSucc) {
                // Only a state of exactly 1 maps to status 1; any other value, including the 0
                // used when nothing is cached, maps to 0.
                if (mType == TYPE_QUERY_STATUS) {//状态
                    try {
                        JSONObject status = new JSONObject();
                        if (mResult == 1) {
                            status.put("status", 1);
                        } else {
                            status.put("status", 0);
                        }
                        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, status);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, null);

                }
            } else {
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
            }

        }

    };
}
