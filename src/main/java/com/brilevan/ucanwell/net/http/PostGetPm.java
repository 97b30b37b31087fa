/*
 * Builds a signed POST to URL_BASE + "device/share" from the base fields alone: product id, device
 * mac, app version, a fresh timestamp and platform "1". It keeps no state of its own.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostGetPm extends BasePostRequest {

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "device/share";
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
			paramsMap.put("platform", "1");

			// 获取sign
			String mSign = this.getSign(paramsMap);

			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			// On failure the map is returned as filled so far, possibly without sign.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
