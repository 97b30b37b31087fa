/*
 * Supplies BasePostRequest with the URL and signed parameters for device/del_device_bind_user,
 * naming the device and the user to remove from it. getParams builds the parameters fresh on each
 * call, including a new rtime.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostDeleteDeviceBindUser extends BasePostRequest {

    private String mUid;
    private String mToken;
    private String mDeviceId;
    private String mDelId;

    public PostDeleteDeviceBindUser(String uid, String token, String device_id, String del_uid) {
        this.mUid = uid;
        this.mToken = token;
        this.mDeviceId = device_id;
        this.mDelId = del_uid;
    }

    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "device/del_device_bind_user";
    }

    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> paramsMap = new HashMap<String, String>();
        try {
        	
            String mac = getMac();
            String version = getVersion();
            // rtime is taken when getParams runs, not in the constructor, so two calls give
            // different rtime and sign values.
            String rtime = "" + System.currentTimeMillis();
            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mac);
            paramsMap.put("version", version);
            paramsMap.put("rtime", rtime);
            paramsMap.put("platform", "1");
            
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("device_id", mDeviceId);
            paramsMap.put("del_uid", mDelId);
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
