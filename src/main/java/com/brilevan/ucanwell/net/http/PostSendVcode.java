/*
 * Requests a verification code for a user name. The name is encrypted with AES256Cipher in the
 * constructor. The type is stored as its decimal string, and getParams signs both values together
 * with the common fields.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.AES256Cipher;

import java.util.HashMap;
import java.util.Map;

public class PostSendVcode extends BasePostRequest {

    /**
     * Passed as the type argument; the constructor converts it with string concatenation, so 1 is
     * sent as "1".
     */
    public static final int TYPE_REGISTER        = 1;
    public static final int TYPE_RESET_PASSWORD  = 2;

    private String mUserName;
    private String mType;


    public PostSendVcode(String username, int type) {
        try {
            // If encoding throws, the catch runs before mType is set, so both fields stay null and
            // are put into the map as null values.
            this.mUserName = AES256Cipher.AES_Encode(username);
            this.mType = "" + type;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "new/user/send_vcode";
    }


    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        String mac = getMac();
        String version = getVersion();
        String rtime = "" + System.currentTimeMillis();

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mac);
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        paramsMap.put("platform", "1");

        paramsMap.put("username", mUserName);
        paramsMap.put("type", mType);

        // The signature covers the encoded user name, not the plain one, since only the encoded
        // form is in the map.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }



}
