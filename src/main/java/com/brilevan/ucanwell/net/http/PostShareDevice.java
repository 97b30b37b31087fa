/*
 * Holds the device id and the recipient's mobile number along with the sharer's uid and token, all
 * fixed in the constructor. Each getParams call combines them with the common fields and a fresh
 * timestamp, then signs the map.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 将某台设备分享给指定用户
 */

public class PostShareDevice extends BasePostRequest {

    private String mUid;
    private String mToken;

    private String mId;
    private String mMobile;


    public PostShareDevice(String uid, String token, String id, String mobile) {
        this.mUid        = uid;
        this.mToken      = token;

        this.mId         = id;
        this.mMobile     = mobile;
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "device/share";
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

            // The device id is sent under "id" and the recipient under "mobile", both unchanged
            // from the constructor.
            paramsMap.put("id", mId);
            paramsMap.put("mobile", mMobile);

            // The signature is taken before "sign" is added, so it covers only the entries above.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
