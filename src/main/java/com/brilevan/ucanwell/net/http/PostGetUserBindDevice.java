/*
 * Builds the signed POST listing the devices bound to the user at URL_BASE +
 * "device/get_user_device". It sends the uid, the token and the caller's type value with the base
 * device fields.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取用户已绑定设备/device/get_user_device
public class PostGetUserBindDevice extends BasePostRequest {

	private String mUid, mToken, mType;

	public PostGetUserBindDevice(String uid, String token, String type) {
		mUid = uid;
		mToken = token;
		mType = type;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "device/get_user_device";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();

		try {
			// 获取本地基础信息
			String mac = this.getMac();
			String version = this.getVersion();
			String rtime = System.currentTimeMillis() + "";

			paramsMap.put("productId", Constants.PRODUCT_ID);
			paramsMap.put("mac", mac);
			paramsMap.put("version", version);
			paramsMap.put("rtime", rtime);
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);
			// mType is sent unchanged; a null type goes into the map as a null value before
			// signing.
			paramsMap.put("type", mType);

			// 获取sign
			String mSign = this.getSign(paramsMap);

			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			// On failure the partly filled map is still returned, possibly without sign.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
