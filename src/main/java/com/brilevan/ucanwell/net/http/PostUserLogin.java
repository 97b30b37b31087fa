/*
 * Builds signed login parameters. The constructor AES-encodes the user name and password, so
 * getParams only puts the encoded strings next to the common fields. The signature is therefore
 * computed over the encoded values, not the plain ones.
 */
package com.brilevan.ucanwell.net.http;

import android.content.Context;

import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.utils.AES256Cipher;

import java.util.HashMap;
import java.util.Map;

public class PostUserLogin extends BasePostRequest {

    private String mUserName;
    private String mPassword;






    public PostUserLogin(Context context, String username, String password) {
        try {
            // If encoding the user name throws, the password line is skipped and both fields stay
            // null; if only the password fails, the encoded user name is kept.
            this.mUserName = AES256Cipher.AES_Encode(username);
            this.mPassword = AES256Cipher.AES_Encode(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "new/user/login";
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

        // Signed before "sign" is put, so the signature covers the seven entries above.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
