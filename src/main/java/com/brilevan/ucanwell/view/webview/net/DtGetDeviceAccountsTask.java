/*
 * Fetches the account list for the current control device and returns its non-empty names to the
 * web page. execute first looks the device up in DeviceInfoManager by MAC and replies 400 without
 * a request when it is unknown; otherwise DeviceManager.getAccounts runs with the user's command
 * user. The callback replies 400 on failure, on a null list or on result "2", and in that last
 * case also pushes a state update into the web view.
 */
package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.view.webview.DtJsCallNativeExecutor;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTAccountListResult;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtGetDeviceAccountsTask {
    DtJsCallNativeExecutor mDtJsCallNativeExecutor;
    String mTaskId;

    DeviceTable mCurrentDevice;

    public DtGetDeviceAccountsTask(DtJsCallNativeExecutor dtJsCallNativeExecutor, String taskId) {
        this.mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
        this.mTaskId = taskId;
    }

    public void execute() {
        UserTable userInfo = MyApp.getInstance().getCurrentUser();
        mCurrentDevice = MyApp.getInstance().getCurrentControlDevice();
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());
        if (deviceInfo == null) {
            mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
        } else {
            DeviceManager.getAccounts(deviceInfo.getMac(), userInfo.getCmdUser(), mDTIOperateCallback);
        }
    }

    private void noAccessNotice() {
        try {
            JSONObject stateValue = new JSONObject();
            JSONObject update = new JSONObject();

            // The pushed message is {"action":"ACTION_STATE_UPDATE","result":{"online":-2}}, sent
            // straight to the page through dtNativeCallJs rather than as a task reply.
            stateValue.put("online", -2);
            update.put("action", "ACTION_STATE_UPDATE");
            update.put("result", stateValue);

            mDtJsCallNativeExecutor.getDtWebView().dtNativeCallJs(update.toString());


        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object object, int code) {
            DTAccountListResult result = (DTAccountListResult)object;
            // The null-list check comes first, so a result of "2" with no accounts gets a plain
            // 400 and no state update.
            if (result.getAccounts() == null) {
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
            } else if (result.getResult() != null && result.getResult().equals("2")) {
                // The device is looked up again, so the update is only pushed while
                // DeviceInfoManager still knows the device.
                DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mCurrentDevice.getMac());

                if (deviceInfo != null) {
                    noAccessNotice();
                }
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);

            } else {
                /*
                 * accounts: array of non-empty account names
                 */
                JSONObject robj = new JSONObject();
                JSONArray accountsr = new JSONArray();
                // Empty names are dropped: ["a", "", "b"] becomes ["a", "b"], and a list of only
                // empty names still replies 200 with an empty array.
                for (String s : result.getAccounts()) {
                    if (!StringUtils.isEmpty(s)) {
                        accountsr.put(s);
                    }
                }

                try {
                    robj.put("accounts", accountsr);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 200, robj);
            }
        }

        @Override
        public void onFail(Object object, int code, String message) {
            mDtJsCallNativeExecutor.onTaskFinished(mTaskId, 400, null);
        }
    };
}
