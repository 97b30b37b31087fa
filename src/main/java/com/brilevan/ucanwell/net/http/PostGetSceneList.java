/*
 * Builds the signed POST that fetches one page of scenes at URL_BASE + "dt/scene/get_list". It
 * sends the uid, token and page number with the base device fields and platform "1".
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostGetSceneList extends BasePostRequest {

	private String mUid;
	private String mToken;
	private String mPage;
	public PostGetSceneList(String uid,String token,int page){
		mUid=uid;
		mToken=token;
		// The page number is stored as its decimal string, so 2 becomes "2", because every value
		// in the map is a String.
		mPage=page+"";
	}
	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "dt/scene/get_list";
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
			paramsMap.put("uid", mUid);
			paramsMap.put("token", mToken);
			paramsMap.put("page", mPage);
			
			// 获取sign
			String mSign = this.getSign(paramsMap);

			// The sign is taken over the map holding every other field, page included, so "sign"
			// must be put last.
			paramsMap.put("sign", mSign);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return paramsMap;
	
	}

}
