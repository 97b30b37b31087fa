/*
 * Returns the run endpoint and the signed parameters that name one scene by id, along with the
 * caller's uid and token. Those three values are fixed in the constructor, while mac, version and
 * rtime are read anew on each getParams call before the map is signed.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 立即运行某个特定场景
 */

public class PostSceneRun extends BasePostRequest {

    private String mUid;
    private String mToken;

    private String mSceneId;


    public PostSceneRun(String uid, String token, String sceneId) {
        this.mUid = uid;
        this.mToken = token;

        this.mSceneId = sceneId;
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "dt/scene/run";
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

            // The scene id goes under the key "id", as in the other scene requests here.
            paramsMap.put("id", mSceneId);

            // Computed before "sign" is put, so the signature covers only the entries above.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
