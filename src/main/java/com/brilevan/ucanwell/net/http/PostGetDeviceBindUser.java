/*
 * Provides BasePostRequest with the URL device/get_device_bind_user and a signed map naming a
 * device. The map is built anew, with the current time as rtime, on every getParams call.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostGetDeviceBindUser extends BasePostRequest {

    private String mUid;
    private String mToken;
    private String mDeviceId;

    public PostGetDeviceBindUser(String uid, String token, String device_id) {
        this.mUid = uid;
        this.mToken = token;
        this.mDeviceId = device_id;
    }

    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "device/get_device_bind_user";
    }

    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> paramsMap = new HashMap<String, String>();
        try {
        	String mac = getMac();
        	String version = getVersion();
        	// The timestamp is taken per call, so each call gives a different rtime and passes a
        	// different map to getSign.
        	String rtime = "" +System.currentTimeMillis();
            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mac);
            paramsMap.put("version", version);
            paramsMap.put("rtime", rtime);
            paramsMap.put("platform", "1");
            
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("device_id", mDeviceId);
            // The sign is computed over the eight entries above. If an exception occurs, the map
            // may be returned without sign.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
