/*
 * Builds signed parameters that set a timer's switch state, with the timer id and state passed
 * through as the caller's strings. Unlike mac and version, which are fetched on every getParams
 * call, rtime is captured once in the constructor, so repeated calls on one instance send the same
 * rtime.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostSetTimerSwitch extends BasePostRequest {

    private String mUid;
    private String mToken;

    private String mId;
    private String mSwitch;
    private String mRtime;


    public PostSetTimerSwitch(
            String uid,
            String token,
            String id,
            String switchState
    ) {
        try {
            this.mUid = uid;
            this.mToken = token;

            this.mId        = id;
            this.mSwitch    = switchState;
            // Fixed at construction, so the timestamp reflects when the object was made, not when
            // the request is sent.
            this.mRtime = "" + System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "new/timer/set_switch";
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
        paramsMap.put("switch", mSwitch);

        // getSign is evaluated as an argument before the put, so the map it receives does not yet
        // contain "sign".
        paramsMap.put("sign", getSign(paramsMap));

        return paramsMap;
    }

}
