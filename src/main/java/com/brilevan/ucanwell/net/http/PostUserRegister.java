/*
 * Builds signed registration parameters. The user name and password are AES-encoded when the
 * object is created, while the verification code is stored and sent as given. getParams adds all
 * three to the common fields and signs the map before adding "sign".
 */
package com.brilevan.ucanwell.net.http;

import android.content.Context;

import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.AES256Cipher;

import java.util.HashMap;
import java.util.Map;

public class PostUserRegister extends BasePostRequest {

    private String mUserName;
    private String mPassword;
    private String mVcode;






    public PostUserRegister(Context context, String username, String password, String vcode) {
        try {
            // If either encoding throws, the catch skips the remaining assignments, so vcode also
            // stays null even though it needs no encoding.
            this.mUserName = AES256Cipher.AES_Encode(username);
            this.mPassword = AES256Cipher.AES_Encode(password);
            this.mVcode = vcode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "new/user/register";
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
        paramsMap.put("password", mPassword);
        // The code goes in unencoded, so it enters the signature as the caller passed it.
        paramsMap.put("vcode", mVcode);



        // The signature covers all eight entries put above but not itself.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }



}
