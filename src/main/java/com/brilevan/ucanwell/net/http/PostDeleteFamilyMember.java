/*
 * Provides the URL family/del and a signed parameter map for deleting the family entry with the
 * given id. The map is rebuilt with a fresh rtime on each getParams call.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostDeleteFamilyMember extends BasePostRequest {

    private String mUid;
    private String mToken;
    private String id;

    public PostDeleteFamilyMember(String uid, String token, String id) {
        this.mUid = uid;
        this.mToken = token;
        this.id = id;
    }
    
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "family/del";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String,String> paramsMap = new HashMap<String, String>();
        try {
            
            String mac = getMac();
            String version = getVersion();
            String rtime = "" + System.currentTimeMillis();
            
            // No platform entry is put here, so it is neither sent nor passed to getSign.
            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mac);
            paramsMap.put("version", version);
            paramsMap.put("rtime", rtime);
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("id", id);
            
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            // Exceptions are swallowed, and the map returned may then lack sign.
            e.printStackTrace();
        }
        return paramsMap;
    }

}
