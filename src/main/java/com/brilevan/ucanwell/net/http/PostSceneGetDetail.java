/*
 * Supplies the URL and signed parameters for a POST that fetches one scene's details, from a user
 * id, token and scene id kept since construction. Each getParams call builds a fresh map with the
 * current timestamp, puts the common and scene entries, then signs it.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取某个场景中的详情
 */

public class PostSceneGetDetail extends BasePostRequest {

    private String mUid;
    private String mToken;
    private String mSceneId;

    public PostSceneGetDetail(String uid, String token, String sceneId) {
        this.mUid = uid;
        this.mToken = token;
        this.mSceneId = sceneId;
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "dt/scene/get_detail";
    }


    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        try {
            String mac = getMac();
            String version = getVersion();
            // Milliseconds since the epoch, turned into a string by concatenating with the empty
            // string; 1000 becomes "1000".
            String rtime = "" + System.currentTimeMillis();

            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mac);
            paramsMap.put("version", version);
            paramsMap.put("rtime", rtime);
            paramsMap.put("platform", "1");

            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);

            paramsMap.put("id", mSceneId);

            // The signature is computed over the map as it stands here, without the "sign" entry.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
