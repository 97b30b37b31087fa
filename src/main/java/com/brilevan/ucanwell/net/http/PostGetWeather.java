/*
 * Builds the signed POST for the current weather at URL_BASE + "weather". It sends the caller's
 * location string with the user's uid and token and the base device fields.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取当前天气
public class PostGetWeather extends BasePostRequest {

	private String mUid, mToken, mLocation;

	public PostGetWeather(String uid, String token, String location) {
		mUid = uid;
		mToken = token;
		mLocation = location;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "weather";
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
			// The location is sent as given; this class does not check or reformat it.
			paramsMap.put("location", mLocation);

			// 获取sign
			String mSign = this.getSign(paramsMap);

			// The sign is put last, after the map already holds every other field, location
			// included.
			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			// A failure returns the map as filled so far.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
