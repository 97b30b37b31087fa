/*
 * Describes a POST to new/timer/del for BasePostRequest. The constructor stores the user, token
 * and timer id and fixes rtime. getParams assembles the common fields plus these, then signs them.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostDelTimer extends BasePostRequest {
    private String mUid;
    private String mToken;
    private String mId;
    
    private String mRtime;

    public PostDelTimer(String uid, String token, String id) {
        try {
            mUid = uid;
            mToken = token;
            mId = id;
            // rtime is fixed at construction, so every getParams call reuses this timestamp.
            mRtime = "" + System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "new/timer/del";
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
        paramsMap.put("id", mId);
        
        // getSign receives the map with every other entry already in it. sign is added afterwards,
        // so it is not part of its own input.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }
}
