/*
 * Checks or installs firmware for the current control device through DeviceManager and answers the
 * web page under the task id. execute goes to DeviceManager only when it reports the device as
 * near-online; otherwise it replies 400 at once. The callback then replies 200 with the upgrade
 * result, or 400 on failure.
 */
package com.brilevan.ucanwell.view.webview.net;

import android.content.Context;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONObject;

public class DtFirmwareUpgradeTask {
    private DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    private Context mContext;
    public final static int TYPE_CHECK_VERSION = 1;
    public final static int TYPE_UPGRADE = 2;
    private String mTaskId;
    private int mType = TYPE_CHECK_VERSION;
    private DeviceTable mCurrentDevice;


    /**
     * type is passed unchanged to firmwareUpgrade; the web view must already exist here because
     * its context is read.
     */
    public DtFirmwareUpgradeTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId, int type) {
        this.mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
        this.mTaskId = taskId;
        this.mType = type;
        this.mContext = mDtJsCallNativeExecutor.getDtWebView().getContext();
    }

    public void execute() {
        UserTable userInfo = MyApp.getInstance().getCurrentUser();
        mCurrentDevice = MyApp.getInstance().getCurrentControlDevice();
        DTDeviceState state = DeviceManager.getDevicesState(mCurrentDevice.getMac());
        if (state != null && state.isNearOnline()) {
            DeviceManager.firmwareUpgrade(mCurrentDevice.getMac(), userInfo.getCmdUser(), mType, mDTIOperateCallback);
        } else {
            mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
        }
    }

    private void upgradeResult(int result) {
        JSONObject firmwareObj = new JSONObject();
        try {
            // The reply body is {"firmware": result}, for example {"firmware": 1} when getResult
            // returns 1.
            firmwareObj.put("firmware", result);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, firmwareObj);
    }

    private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object object, int code) {
            // The cast requires the callback's object to be a DTFirmwareUpgradeResult; any other
            // type throws ClassCastException here.
            DTFirmwareUpgradeResult result = (DTFirmwareUpgradeResult) object;
            upgradeResult(result.getResult());
        }

        @Override
        public void onFail(Object object, int code, String message) {
            mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
        }
    };
}
