/*
 * Supplies BasePostRequest with the URL device/notice and a signed map carrying a command string
 * for the device with the given mac. Each getParams call builds a new map with the current time as
 * rtime.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostDeviceCmd extends BasePostRequest{
	private static final String url = Constants.URL_BASE + "device/notice";
	private String mUid;
	private String mToken;
	private String mDeviceMac;
	private String mCmd;

	public PostDeviceCmd(String uid, String token, String deviceMac, String cmd) {
		try {
			this.mUid = uid;
			this.mToken = token;
			this.mDeviceMac = deviceMac;
			this.mCmd = cmd;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "device/notice";
	}

	@Override
	protected Map<String, String> getParams() {
		String mac = getMac();
        String version = getVersion();
        // rtime is stamped per call, so the sign differs between calls even when the command is
        // the same.
        String rtime = "" + System.currentTimeMillis();
        Map<String,String> paramsMap = new HashMap<String, String>();
        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mac);
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        paramsMap.put("device_mac", mDeviceMac);
        paramsMap.put("cmd", mCmd);
        // The sign is computed over the nine entries put above, and sign itself is added only
        // after.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);
		return paramsMap;
	}
}
