/*
 * Builds the whole signed parameter map for new/feedback/user_feedback once, in the constructor,
 * and getParams returns that same map each time.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostFeedback extends BasePostRequest {
	
    /**
     * This map is public and filled during construction. Changes made to it after signing are sent
     * without updating sign.
     */
    public Map<String,String> mParamsMap = new HashMap<String, String>();

	public PostFeedback(String uid, String token, String content, String contect, String type_id) {
		try {
			
			String rtime = "" + System.currentTimeMillis();
			// getMac and getVersion run inside the constructor, so their values and rtime are
			// those at construction time.
			String mac = getMac();
			String version = getVersion();
            mParamsMap.put("productId", Constants.PRODUCT_ID);
            mParamsMap.put("mac", mac);
            mParamsMap.put("version", version);
            mParamsMap.put("rtime", rtime);
            mParamsMap.put("platform", "1");
            
            mParamsMap.put("uid", uid);
            mParamsMap.put("token", token);
            mParamsMap.put("content", content);
            // The contect argument goes under the key contact_way.
            mParamsMap.put("contact_way", contect);
            mParamsMap.put("type_id", type_id);
            
            String mSign = getSign(mParamsMap);
            mParamsMap.put("sign", mSign);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getUrl() {
		return Constants.URL_BASE + "new/feedback/user_feedback" ;
	}

	@Override
	protected Map<String, String> getParams() {
		return mParamsMap;
	}
}
