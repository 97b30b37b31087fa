/*
 * Provides BasePostRequest with the URL device/bind and a signed parameter map that binds a device
 * to a user. Either constructor fills the same fields: one reads type, name and mac from a
 * DeviceTable, and the other takes them as strings. rtime is fixed at construction. getParams puts
 * the common fields and the binding fields into a new map and signs it.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.volley.DtJsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PostDeviceBinding extends BasePostRequest {
    private static final String url = Constants.URL_BASE + "user/bind";
    private DtJsonRequest mRequest;

    private String mUid;
    private String mToken;
    private String mType;
    private String mName;
    private String mMac;
    private String mBindWay;
    private DeviceTable mDevice;

    private String mRtime;
    private String mSign;

    

    public PostDeviceBinding(String uid, String token, DeviceTable device, String bindWay) {
        try {
            // A null device throws on this first line and the exception is caught, leaving every
            // field null, including rtime.
            mType = device.getType() + "";
            mDevice = device;
            mUid = uid;
            mToken = token;
            mName = device.getDeviceName();
            mMac = device.getMac();
            mBindWay = bindWay;
            mRtime = "" + System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This constructor takes the type directly as a string, so no DeviceTable is kept.
     */
    public PostDeviceBinding(String uid, String token, String type, String mac, String name, String bindWay) {
        mUid = uid;
        mToken = token;
        mType = type;
        mMac = mac;
        mName = name;
        mBindWay = bindWay;
        mRtime = "" + System.currentTimeMillis();
    }

    @Override
    protected String getUrl() {
    	return Constants.URL_BASE + "device/bind";
    }

    @Override
    protected Map<String, String> getParams() {
    	Map<String, String> paramsMap = new HashMap<String, String>();
        try {
        	String version = getVersion();
        	String mac = getMac();
        	 
            paramsMap.put("productId", Constants.PRODUCT_ID);
            // mac comes from getMac, whereas the mac of the device being bound is sent as
            // device_mac.
            paramsMap.put("mac", mac);
            paramsMap.put("platform", "1");
            paramsMap.put("version", version);
            paramsMap.put("rtime", mRtime);
           
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("name", mName);
            paramsMap.put("device_mac", mMac);
            paramsMap.put("type", mType);
            paramsMap.put("way", mBindWay);
            
            // The result is also kept in mSign and is overwritten on each call.
            mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }
}
