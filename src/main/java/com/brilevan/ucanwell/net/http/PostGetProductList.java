/*
 * Builds the signed POST for the product list at URL_BASE + "product/getList". getParams sends the
 * product id, device mac, app version, a fresh timestamp and platform "1", and adds the sign over
 * those fields last.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

// 获取 产品列表/product/getList
public class PostGetProductList extends BasePostRequest {

	private String mUid, mToken;

	public PostGetProductList(String uid, String token) {
		mUid = uid;
		mToken = token;
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "product/getList";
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
			// Any exception is printed and the map is returned as filled so far, which may lack
			// sign.
			e.printStackTrace();
		}

		return paramsMap;
	}

}
