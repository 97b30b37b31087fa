/*
 * Builds the signed POST for the timers of one sub-device at URL_BASE + "new/timer/get_list". The
 * device is named by its mac in the device_mac field, sent next to the user's uid and token.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个子设备上的定时器列表
 */
public class PostGetTimer extends BasePostRequest {

	private String mUid, mToken, mDeviceMac, mRtime;

	/**
	 * 一个设备上的定时器列表
	 * 
	 * @param uid
	 *            用户的id
	 * @param token
	 *            用户的token
	 * @param deviceMac
	 *            子设备的mac地址
	 */
	public PostGetTimer(String uid, String token, String deviceMac) {
		try {
			mUid = uid;
			mToken = token;
			mDeviceMac = deviceMac;
			// The timestamp is fixed here, so every getParams call on this object sends the same
			// rtime, while the mac and version are read again on each call.
			mRtime = System.currentTimeMillis() + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "new/timer/get_list";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("productId", Constants.PRODUCT_ID);
		paramsMap.put("mac", getMac());
		paramsMap.put("version", getVersion());
		paramsMap.put("rtime", mRtime);
		paramsMap.put("platform", "1");
		paramsMap.put("uid", mUid);
		paramsMap.put("token", mToken);
		paramsMap.put("device_mac", mDeviceMac);

		// The sign is computed once all other fields are in the map, and any exception here
		// propagates to the caller.
		paramsMap.put("sign", getSign(paramsMap));

		return paramsMap;
	}
}
