/*
 * Builds signed parameters for updating a user's profile, where each profile field is optional.
 * getParams always adds the common fields, uid and token, then adds only the profile fields that
 * are non-null. It signs the resulting map, so an omitted field is absent from both the request
 * and the signature input.
 */
package com.brilevan.ucanwell.net.http;

import com.brilevan.ucanwell.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostSetUserInfo extends BasePostRequest {

    private String mUid;
    private String mToken;

    private String mNickname;
    private String mSex;
    private String mBirthday;
    private String mHeight;
    private String mWeight;

    /**
     * Pass null for any profile field that should be left out; an empty string is not null and is
     * sent as an empty value.
     */
    public PostSetUserInfo(
            String uid,
            String token,

            String nickName,
            String sex,

            String birthday,
            String height,
            String weight
    ) {
        try {
            this.mUid = uid;
            this.mToken = token;

            this.mNickname  = nickName;
            this.mSex       = sex;
            this.mBirthday  = birthday;
            this.mHeight    = height;
            this.mWeight    = weight;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 返回请求的Url
     */
    @Override
    protected String getUrl() {
        return Constants.URL_BASE + "new/user/set_user_info";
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

        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);

        if (mNickname != null)
        {
            paramsMap.put("nickname", mNickname);
        }
        if (mSex != null)
        {
            paramsMap.put("sex", mSex);
        }
        if (mBirthday != null)
        {
            // The birthday is sent under the key "birth", not "birthday".
            paramsMap.put("birth", mBirthday);
        }
        if (mHeight != null)
        {
            paramsMap.put("height", mHeight);
        }
        if (mWeight != null)
        {
            paramsMap.put("weight", mWeight);
        }

        // Signing after the optional puts makes the signature input depend on which fields are
        // present; with only a nickname given, eight entries are signed: the five common ones,
        // uid, token and nickname.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }



}
