/*
 * Builds the signed form parameters for a POST that saves a scene. The user id, token and the
 * scene's id, name and data are fixed in the constructor. Each getParams call merges them with the
 * common request fields. The signature is then computed from all of those entries and added last
 * under "sign".
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostSaveScene extends BasePostRequest {

    private String mUid;
    private String mToken;

    private String mId;
    private String mSceneName;
    private String mSceneData;


    public PostSaveScene(String uid, String token, String sceneId, String sceneName, String sceneData) {
        this.mUid        = uid;
        this.mToken      = token;

        this.mId         = sceneId;
        this.mSceneName  = sceneName;
        this.mSceneData  = sceneData;
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "dt/scene/save";
    }


    @Override
    protected Map<String, String> getParams() {
        // A new map is built on every call, so rtime reflects when getParams runs rather than when
        // the object was made.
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

            paramsMap.put("id", mId);
            paramsMap.put("scene_name", mSceneName);
            paramsMap.put("scene_data", mSceneData);

            // The signature is taken before "sign" is put, so it covers every other entry but not
            // itself; an entry added after this point would be sent unsigned.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }
}
