/*
 * Supplies the URL and signed parameters for a scene-delete POST, using a user id, token and scene
 * id stored at construction. getParams fills the common fields and these three values, computes
 * the signature over that map and then adds it.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 删除某个场景
 */

public class PostSceneDel extends BasePostRequest {

    private String mUid;
    private String mToken;
    private String mSceneId;

    public PostSceneDel(String uid, String token, String sceneId) {
        this.mUid = uid;
        this.mToken = token;
        this.mSceneId = sceneId;
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "dt/scene/del";
    }


    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        try {
            String mac = getMac();
            String version = getVersion();
            String rtime = "" + System.currentTimeMillis();

            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mac);
            paramsMap.put("version", version);
            paramsMap.put("rtime", rtime);
            paramsMap.put("platform", "1");

            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);

            // The scene id is sent under the generic key "id".
            paramsMap.put("id", mSceneId);

            // Signing comes before the put of "sign", so the signature input never includes the
            // signature itself.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
