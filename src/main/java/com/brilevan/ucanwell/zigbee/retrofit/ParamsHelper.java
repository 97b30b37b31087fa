/*
 * Builds the signed form-field maps posted to the HTTP API. Each builder starts from
 * addCommonParams, which puts productId, mac, version, a millisecond rtime and platform into a new
 * HashMap. The builder then adds its own fields and calls getSign over everything in the map,
 * storing the digest under "sign". Most builders take uid and token from MyApp's current user, but
 * the unbind builder takes them as arguments. Gateway credentials are AES-encoded before they are
 * put, so the signature covers the encoded text.
 */
package com.brilevan.ucanwell.zigbee.retrofit;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.MD5Utils;
import com.brilevan.ucanwell.utils.VersionUtil;
import com.brilevan.ucanwell.utils.WifiUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Only static methods; the one shared piece of state is the key comparator.
 */
public final class ParamsHelper {

    /**
     * Orders keys by String.compareTo, which is case-sensitive and compares UTF-16 code units, so
     * "mac" sorts before "max_id" and "platform" before "productId".
     */
    private static Comparator myComparator = new Comparator<String>() {
        @Override
        public int compare(String cmp1, String cmp2) {
            return cmp1.compareTo(cmp2);
        }
    };

    /**
     * 构建上传设备token的参数
     *
     * @return 上传设备token的参数
     */
    public static Map<String, String> buildUploadDeviceTokenParams(String jPushToken) {
        // The map already holds the five common fields; the request's own fields are added on top
        // before signing.
        final Map<String, String> paramsMap = addCommonParams();
        // If getCurrentUser returns null, the next line throws NullPointerException before any map
        // is returned.
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        // jPushToken is put as given; getSign turns a null value into the text "null".
        paramsMap.put("device_token" , jPushToken);
        // The digest is computed before "sign" is put, so it never covers itself; putting "sign"
        // first would fold it into its own hash.
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * Signs the current user's uid and token, the MAC address under "sn", and the AES-encoded
     * gateway username and password.
     */
    public static Map<String, String> buildGatewayBindingParams(String username, String password, String macAddr) {
        final Map<String, String> paramsMap = addCommonParams();

        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        paramsMap.put("sn", macAddr);

        // Encoding happens before the put calls, so both the form field and the signature carry
        // the encoded strings, not the plain ones.
        try {
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            // On any of the listed crypto exceptions, both values become empty strings, even if
            // username was already encoded, and the request is still signed and returned.
            e.printStackTrace();
            username = "";
            password = "";
        }

        paramsMap.put("username", username);
        paramsMap.put("password" , password);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * 构建获取用户网管列表的参数
     */
    public static Map<String, String> buildGetUserGatewayParams() {
        // Signs only the common fields plus uid and token.
        final Map<String, String> paramsMap = addCommonParams();

        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * 构建获取消息的参数
     * @param maxId id消息
     */
    public static Map<String, String> buildGetMessageParams(String maxId) {
        final Map<String, String> paramsMap = addCommonParams();

        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        // max_id sorts right after mac in the signed text, because 'c' comes before 'x'.
        paramsMap.put("max_id", maxId);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * 构建重命名网关的参数
     * @param id id
     * @param newName 新的名字
     */
    public static Map<String, String> buildRenameGatewayParams(String id, String newName) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        // getSign uses raw values, so the signed text holds the id and nickname before Retrofit
        // form-encodes them on the wire.
        paramsMap.put("id", id);
        paramsMap.put("nickname", newName);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * 构建获取lan跟互联网用户列表的参数
     *
     * @param username lan
     * @param password 密码
     */
    public static Map<String, String> buildGetGateWayUserParams(String username, String password) {
        // Same uid, token and credential encoding as the binding builder, with the same
        // empty-string fallback, but without "sn".
        final Map<String, String> paramsMap = addCommonParams();

        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        try {
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            username = "";
            password = "";
        }

        paramsMap.put("username", username);
        paramsMap.put("password", password);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * 构建删除lan去互联网用户的参数
     * @param del_id 用户的id
     * @param username lan
     * @param password 密码
     */
    public static Map<String, String> buildDeleteGateWayUserParams(String del_id, String username, String password) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        try {
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            username = "";
            password = "";
        }
        // del_uid carries del_id unencoded; only username and password go through AES256Cipher.
        paramsMap.put("del_uid",del_id);
        paramsMap.put("username", username);
        paramsMap.put("password", password);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * 构建请求网关解绑的参数
     *
     * @param username lan
     * @param password 密码
     */
    public static Map<String, String> buildGatewayUnbindParams(String uid,String token ,String username, String password) {
        final Map<String, String> paramsMap = addCommonParams();

        MyApp.getInstance().getCurrentUser();
        // uid and token come from the caller instead of the current user, so the caller decides
        // which account's credentials are signed.
        paramsMap.put("uid", uid);
        paramsMap.put("token", token);

        try {
            username = AES256Cipher.AES_Encode(username);
            password = AES256Cipher.AES_Encode(password);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            username = "";
            password = "";
        }

        paramsMap.put("username", username);
        paramsMap.put("password", password);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Joins key=value pairs with & in sorted key order, appends "&key=" plus Constants.SIGN_EXTRA,
     * and returns MD5Utils.stringToMD5 of that text. For example, {uid=7, mac=m, token=t} gives
     * "mac=m&token=t&uid=7&key=" followed by SIGN_EXTRA before hashing. Any "sign" entry already
     * in the map would be included, so callers add it only after this returns.
     */
    public static String getSign(Map<String, String> paramsMap) {
        StringBuilder sign = new StringBuilder();
        // HashMap iteration order is unspecified, so the keys are copied out and sorted to keep
        // the signed string the same on every run.
        String[] params = paramsMap.keySet().toArray(new String[0]);
        Arrays.sort(params, myComparator);
        int number = 0;
        for (String str : params) {
            // number counts the pairs already written, so & goes only between pairs; an empty map
            // yields just "&key=" plus the constant.
            if (number > 0) {
                sign.append("&");
            }
            // Values are concatenated as they are: a null becomes "null" and nothing is escaped.
            sign.append(str + "=" + paramsMap.get(str));
            number++;
        }
        sign.append("&key=" + Constants.SIGN_EXTRA);
        return MD5Utils.stringToMD5(sign.toString());
    }

    /**
     * Returns a new mutable HashMap on each call, so one request's extra fields never leak into
     * another's.
     */
    public static Map<String, String> addCommonParams() {
        Map<String, String> paramsMap = new HashMap<>();

        String mac = getMac();
        String version = getVersion();
        // Current epoch milliseconds as decimal text, so maps built at different moments sign
        // differently even when every other field matches.
        String rtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mac);
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        // platform is the constant "1" for every request.
        paramsMap.put("platform", "1");

        return paramsMap;
    }

    /**
     * 构建 小白和分组参数公用uid和TOKEN
     *
     * @return 小白和分组参数公用uid和TOKEN
     */
    public static Map<String, String> buildUidTokenParams() {
        // Signs the common fields plus the current user's uid and token.
        final Map<String, String> paramsMap = addCommonParams();

        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Adds the item id and the new name to uid and token before signing.
     */
    public static Map<String, String> buildEditXiaoBaiParams(String id ,String name) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        paramsMap.put("id",id);
        paramsMap.put("name",name);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * Signs uid, token and the id to unbind.
     */
    public static Map<String, String> buildUnBindParams(String id) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        paramsMap.put("id",id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);
        return paramsMap;
    }

    /**
     * Produces the same field set as buildUidTokenParams.
     */
    public static Map<String, String> getSingleGroupParams() {
        final Map<String, String> paramsMap = addCommonParams();


        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Produces the same field set as buildUidTokenParams.
     */
    public static Map<String, String> getNoGroup() {
        final Map<String, String> paramsMap = addCommonParams();


        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    public static Map<String, String> editSingleGroup(@Nullable String roomId,String room_name , String img ,String device_ids) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        // TextUtils.isEmpty is true for both null and "", so in either case no id key is put and
        // none is signed.
        if (!TextUtils.isEmpty(roomId)){
            paramsMap.put("id",roomId);
        }
        paramsMap.put("room_name",room_name);
        paramsMap.put("img" , img);
        paramsMap.put("device_ids" , device_ids);

        // With an id, the signed keys run device_ids, id, img, mac, platform, productId,
        // room_name, rtime, token, uid, version, followed by the key suffix.
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Signs uid, token and the group id to delete.
     */
    public static Map<String, String> deleteSingleGroup(String id) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        paramsMap.put("id",id);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Signs uid, token and the group id whose detail is requested.
     */
    public static Map<String, String> singleProductDetail(String id) {
        final Map<String, String> paramsMap = addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid", user.getUid());
        paramsMap.put("token", user.getToken());
        paramsMap.put("id",id);

        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Signs uid and token from the current user on top of the common fields.
     */
    public static Map<String, String> uidTokenParams(String id) {
        final Map<String, String> paramsMap = addCommonParams();

        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid",currentUser.getUid());
        paramsMap.put("token",currentUser.getToken());

        String sign = getSign(paramsMap);
        paramsMap.put("sign" , sign);

        return paramsMap;
    }

    /**
     * Adds sensor_uid to uid and token; it sorts after rtime and before token in the signed text.
     */
    public static Map<String, String> sensorMsgParams(String sensor_uid) {
        final Map<String, String> paramsMap = addCommonParams();

        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        paramsMap.put("uid",currentUser.getUid());
        paramsMap.put("token",currentUser.getToken());
        paramsMap.put("sensor_uid" , sensor_uid);

        String sign = getSign(paramsMap);
        paramsMap.put("sign" , sign);

        return paramsMap;
    }

    /**
     * Delegates to WifiUtil; the same value is sent as mac and included in the signature.
     */
    public static String getMac() {
        return WifiUtil.getMacAddress();
    }

    /**
     * Concatenating with "" turns the version code into its decimal text.
     */
    public static String getVersion() {
        return VersionUtil.getVersionCode() + "";
    }
}
