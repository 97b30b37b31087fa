/*
 * Parses a text payload of '&'-separated pairs, each split on '$' into key and value, into a map;
 * getMac reads key "k1".
 */
package com.bradavan.dtcloud.device.receive;

import java.util.HashMap;

/**
 * DeviceKData
 */

public class DeviceKData {
    public static final String KEY_SPERATOR = "&";

    private HashMap<String,String> mMap = new HashMap<String,String>();

    public static DeviceKData obtainDeviceResult(String data) {
        DeviceKData deviceKData = new DeviceKData();
        String[] keyValues = data.split(KEY_SPERATOR);
        for (String s :keyValues){
            String[] keyValueArray = s.split("\\$");
            // For "a$1&b$2" the map gets a→1 and b→2. A pair without '$' throws
            // ArrayIndexOutOfBoundsException to the caller, and a repeated key keeps its last
            // value.
            deviceKData.put(keyValueArray[0], keyValueArray[1]);
        }

        return deviceKData;
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public String get(String key){
        return mMap.get(key);
    }

    public String getMac(){
        return mMap.get("k1");
    }
}
