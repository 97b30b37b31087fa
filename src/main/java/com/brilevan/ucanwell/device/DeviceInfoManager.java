/*
 * Keeps one DeviceInfo per device mac in a process-wide singleton, and receives the device online,
 * offline and message callbacks. Online and offline notices only make sure a DeviceInfo exists for
 * the mac. Incoming messages are parsed either as K-protocol text or as UART binary and applied to
 * that DeviceInfo. The result is reported to an optional PowerStateListener. When the device is
 * the one currently being controlled and a web view is open, it is also sent to the page as an
 * ACTION_STATE_UPDATE JSON message. Messages for a mac with no DeviceInfo are dropped, so a notice
 * or putDeviceInfo must come first.
 */
package com.brilevan.ucanwell.device;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.view.webview.DtWebView;
import com.brilevan.ucanwell.view.webview.DtWebViewManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 设备状态管理
 */

public class DeviceInfoManager implements DTIDeviceStateCallback, DTIDeviceMessageCallback{

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DeviceInfoManager mInstance;

    private ConcurrentHashMap<String,DeviceInfo> mDeviceInfoMap = null;

    /**
     * Only one listener is held. Setting a new one replaces the old, and null turns power
     * callbacks off.
     */
    private PowerStateListener powerStateListener;

    private DeviceInfoManager() {
        mDeviceInfoMap = new ConcurrentHashMap<String,DeviceInfo>();
    }

    public static DeviceInfoManager getInstance() {
        if(mInstance == null) {
            synchronized (DeviceInfoManager.class) {
                if(mInstance == null) {
                    mInstance = new DeviceInfoManager();
                }
            }
        }
        return mInstance;
    }

    public void setPowerStateListener(PowerStateListener powerStateListener) {
        this.powerStateListener = powerStateListener;
    }

    /**
     * Returns null for a null or empty mac and for an unknown mac. Any exception from the lookup
     * is printed and also yields null.
     */
    public DeviceInfo getDeviceInfo(String mac){
        DeviceInfo deviceInfo = null;

        if(StringUtils.isEmpty(mac)) {
            return deviceInfo;
        }

        try {
            deviceInfo = mDeviceInfoMap.get(mac);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * No checks here. ConcurrentHashMap rejects a null mac or deviceInfo with a
     * NullPointerException, unlike the empty-mac guard in getDeviceInfo.
     */
    public void putDeviceInfo(String mac, DeviceInfo deviceInfo) {
        mDeviceInfoMap.put(mac,deviceInfo);
    }


    public void removeDeviceInfo(String mac) {
        if(StringUtils.isEmpty(mac)) {
            return;
        }
        try {
            mDeviceInfoMap.remove(mac);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public interface PowerStateListener{
        void onPowerChange(boolean bPowerOn);
    }

    //设备上线
    @Override
    public void onDeviceOnlineNotice(DTDeviceState deviceState) {
        deviceStateChanged(deviceState);
    }

    //设备下线
    @Override
    public void onDeviceOfflineNotice(DTDeviceState deviceState) {
        deviceStateChanged(deviceState);
    }

    /**
     * Creates and registers an empty DeviceInfo if the mac is new. An existing entry is left as it
     * is, so an offline notice does not reset its switch state.
     */
    private void deviceStateChanged(DTDeviceState deviceState) {
        DeviceInfo deviceInfo = getDeviceInfo(deviceState.getMac());
        if(deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setMac(deviceState.getMac());
            putDeviceInfo(deviceState.getMac(),deviceInfo);
        }
    }

    //接收设备数据消息
    @Override
    public void onMessageReceive(String mac, byte[] data) {

        try {
            // The first byte picks the parser: 'k' means K-protocol text, anything else means
            // binary UART data. An empty array throws here. Every exception from either path ends
            // in the catch below, and the message is dropped.
            if (data[0] == 'k') {
                DeviceKData deviceKData = DeviceKData.obtainDeviceResult(new String(data));
                handleKData(mac,deviceKData);

            } else {
                DeviceUartData deviceUartData = new DeviceUartData(data);
                deviceUartData.parseData();

                handleUartData(mac,deviceUartData);

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理K协议数据
     * @param mac
     * @param deviceKData
     */
    private void handleKData(String mac, DeviceKData deviceKData) {
        // Continues only if the mac already has a DeviceInfo and the current user has a device
        // record for it. Otherwise the message has no effect.
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
        if(deviceInfo != null) {
            String userId = MyApp.getInstance().getCurrentUser().getUid();
            DeviceTable component = DeviceDao.getInstance().getDeviceByMac(userId, mac);

            if(component != null) {
                String type = deviceKData.getProtocolType();
                if (!StringUtils.isEmpty(type)) {

                    String switchState = deviceKData.getSwitchState();
                    if(!StringUtils.isEmpty(switchState)) {
                        // Only the string "1" means on. Any other non-empty value, such as "0",
                        // sets SWITCH_OFF and reports false to the listener.
                        if (switchState.equals("1")) {
                            deviceInfo.setSwitchState(DeviceInfo.SWITCH_ON);

                            if(powerStateListener != null) {
                                powerStateListener.onPowerChange(true);
                            }

                        } else {
                            deviceInfo.setSwitchState(DeviceInfo.SWITCH_OFF);

                            if(powerStateListener != null) {
                                powerStateListener.onPowerChange(false);
                            }
                        }

                        DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
                        DeviceTable curDeviceTable = MyApp.getInstance().getCurrentControlDevice();

                        // The page is updated only for the device currently being controlled. For
                        // example, switchState "1" sends action ACTION_STATE_UPDATE with a result
                        // of online 1 and switch 1.
                        if(dtWebView != null && curDeviceTable != null && mac.equals(curDeviceTable.getMac())) {
                            JSONObject resultObj = new JSONObject();
                            JSONObject actionObj = new JSONObject();
                            try {
                                resultObj.put("online", 1);

                                if (switchState.equals("1")) {
                                    resultObj.put("switch", 1);
                                } else {
                                    resultObj.put("switch", 0);
                                }

                                actionObj.put("action","ACTION_STATE_UPDATE");
                                actionObj.put("result",resultObj);

                                dtWebView.dtNativeCallJs(actionObj.toString());

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 处理串口数据
     * @param mac
     * @param deviceUartData
     */
    private void handleUartData(String mac, DeviceUartData deviceUartData) {

        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
        if(deviceInfo != null) {

            String userId = MyApp.getInstance().getCurrentUser().getUid();
            DeviceTable component = DeviceDao.getInstance().getDeviceByMac(userId, mac);

            if (component != null) {

                // The config file path is the product package directory for this device's type
                // followed by the config file path, both supplied by ProductInfoBusiness.
                String filePath = ProductInfoBusiness.getInstance().getProductPackDir(component.getType())
                        + ProductInfoBusiness.getInstance().getDeviceConfigFilePath();

                HashMap<String, JSONObject> resultJson = DeviceJsonHelper.getResultDataForGeneralDevice(filePath,
                        deviceUartData.msgTypeHex, deviceUartData.msgBodyHex);
                if (resultJson == null) {
                    Debugger.logD("GeneralDeviceDataFilter", "resultJson null");
                } else {
                    Debugger.logD("GeneralDeviceDataFilter", "resultJson : " + resultJson);

                    // Only the first entry of the result map is used. The keySet and values of the
                    // same HashMap iterate in the same order, so the name and the object belong
                    // together. An empty map throws here, and the message is dropped.
                    String resultName = (String) resultJson.keySet().toArray()[0];
                    JSONObject resultObject = (JSONObject) resultJson.values().toArray()[0];

                    if (deviceInfo != null) {

                        deviceInfo.addGeneralDeviceData(resultName, resultObject);

                        if (powerStateListener != null) {

                            // Reports on only for SWITCH_ON. SWITCH_OFF and the initial
                            // SWITCH_NONE both report false. The listener is called even when this
                            // data did not change the state.
                            boolean bPowerOn = deviceInfo.getSwitchState() == DeviceInfo.SWITCH_ON ? true : false;
                            powerStateListener.onPowerChange(bPowerOn);
                        }
                    }
                    DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
                    DeviceTable curDeviceTable = MyApp.getInstance().getCurrentControlDevice();

                    if(dtWebView != null && curDeviceTable != null && mac.equals(curDeviceTable.getMac())) {
                        JSONObject actionObj = new JSONObject();
                        try {
                            // resultObject is the same instance just stored in deviceInfo's map,
                            // so adding online 1 here also changes the stored data.
                            if(resultObject.isNull("online")) {
                                resultObject.put("online",1);
                            }
                            actionObj.put("action","ACTION_STATE_UPDATE");
                            actionObj.put("result",resultObject);

                            dtWebView.dtNativeCallJs(actionObj.toString());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

    }

}
