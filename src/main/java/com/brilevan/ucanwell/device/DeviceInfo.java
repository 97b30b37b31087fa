/*
 * Holds live state for one device, identified by its mac: a switch state, plus a map of the latest
 * decoded data objects keyed by result name. Adding a data object can update the switch state from
 * its online value. Each method that touches the map locks on the map itself.
 */
package com.brilevan.ucanwell.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备信息
 */

public class DeviceInfo {

    public static final int SWITCH_NONE = -1;

    public static final int SWITCH_ON = 1;

    public static final int SWITCH_OFF = 0;

    private String mac;

    /**
     * Starts as SWITCH_NONE (-1) until a data object or a caller supplies 0 or 1.
     */
    private int switchState = SWITCH_NONE;

    private HashMap<String,JSONObject> generalDeviceDataMap = new HashMap<>();

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Only the return is inside the lock. The caller gets the live map itself, not a copy.
     */
    public HashMap<String, JSONObject> getGeneralDeviceDataMap() {
        synchronized (generalDeviceDataMap) {
            return generalDeviceDataMap;
        }
    }

    /**
     * A null deviceData is ignored. Example: adding {"online":1} stores it and sets switchState to
     * SWITCH_ON, since the online value is used directly as the state. Adding {"online":2} stores
     * it and then removes it again, leaving switchState unchanged. If online is present but getInt
     * fails, the exception is printed and the entry stays.
     */
    public void addGeneralDeviceData(String key, JSONObject deviceData) {
        synchronized (generalDeviceDataMap) {

            if(deviceData != null) {

                if(generalDeviceDataMap.containsKey(key)) {
                    generalDeviceDataMap.remove(key);
                }

                generalDeviceDataMap.put(key, deviceData);

                try {
                    if(!deviceData.isNull("online")) {
                        int deviceDataState = deviceData.getInt("online");
                        if(deviceDataState == 0 || deviceDataState == 1) {
                            this.setSwitchState(deviceDataState);
                        } else {
                           generalDeviceDataMap.remove(key);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void clearGeneralDeviceDataMap() {
        synchronized (generalDeviceDataMap) {
            generalDeviceDataMap.clear();
        }
    }

    /**
     * 同步腐败数据
     */
    private void synGeneralDeviceData() {
        synchronized (generalDeviceDataMap) {
            Iterator iter = generalDeviceDataMap.entrySet().iterator();
            // Keys to drop are collected first and removed after the loop, because removing from a
            // HashMap while iterating its entry set throws ConcurrentModificationException.
            // Entries without an online value are kept.
            ArrayList<String> removeKeyList = new ArrayList<>();
            while (iter.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry<String, JSONObject>) iter.next();
                String key = entry.getKey();
                JSONObject deviceData = entry.getValue();
                try {
                    if(!deviceData.isNull("online")) {
                        int deviceDataState = deviceData.getInt("online");
                        if(deviceDataState != this.switchState) {
                            removeKeyList.add(key);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            for(String key:removeKeyList) {
                generalDeviceDataMap.remove(key);
            }
        }
    }

}
