/*
 * Wraps cloud login and registration and keeps the resulting session in private SharedPreferences.
 * Both requests check SDK init, package and callback, then attach the same success listener and
 * the same error listener. The success listener saves uid and token when errcode is 0. getUid,
 * getToken and checkLogin read the stored values back, setSession writes them directly and
 * logoutUser removes them.
 */
package com.bradavan.dtcloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.ucanwell.net.http.PostUserLogin;
import com.brilevan.ucanwell.net.http.PostUserRegister;
import com.brilevan.ucanwell.utils.StringUtils;

import org.json.JSONObject;

/**
 * 云端用户会话：登录/注册成功后保存 uid、token（SharedPreferences，应用重启后仍在），注销时清除
 */
public class UserManager {
    private static final String PREFS_NAME = "dtcloud_user";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";

    /**
     * 登录；onSuccess 收到云端原始 JSONObject，onFail 收到 VolleyError
     */
    public static void loginUser(String user, String pwd, final DTIOperateCallback callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        PostUserLogin post = new PostUserLogin(DtCloudManager.getApplicationContex(), user, pwd);
        post.setListener(sessionListener(callback));
        post.setErrorListener(errorListener(callback));
        post.execute();
    }

    /**
     * 注册；成功时云端同样返回 uid、token，会话随之保存
     */
    public static void registerUser(String user, String pwd, String vcode, final DTIOperateCallback callback) {
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        PostUserRegister post = new PostUserRegister(DtCloudManager.getApplicationContex(), user, pwd, vcode);
        post.setListener(sessionListener(callback));
        post.setErrorListener(errorListener(callback));
        post.execute();
    }

    public static void logoutUser() {
        DtCloudManager.checkInit();
        // apply changes the in-memory preferences at once and writes to disk in the background, so
        // getUid returns null right after this call.
        prefs().edit().remove(KEY_UID).remove(KEY_TOKEN).apply();
    }

    /**
     * 记下已登录用户的会话（应用用别的请求登录时由它交给 SDK）
     */
    public static void setSession(String uid, String token) {
        DtCloudManager.checkInit();
        prefs().edit().putString(KEY_UID, uid).putString(KEY_TOKEN, token).apply();
    }

    public static void checkLogin() {
        // Throws when either value is null or empty; getUid throws first if the SDK is not
        // initialized.
        if (StringUtils.isEmpty(getUid()) || StringUtils.isEmpty(getToken())) {
            throw new RuntimeException("user is not logged in!");
        }
    }

    public static String getUid() {
        DtCloudManager.checkInit();
        return prefs().getString(KEY_UID, null);
    }

    public static String getToken() {
        DtCloudManager.checkInit();
        return prefs().getString(KEY_TOKEN, null);
    }

    private static SharedPreferences prefs() {
        return DtCloudManager.getApplicationContex().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Response.Listener<JSONObject> sessionListener(final DTIOperateCallback callback) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If errcode is not 0 or a field is missing, nothing is saved; a JSON error is
                    // printed and swallowed.
                    if (response.getInt("errcode") == 0) {
                        JSONObject data = response.getJSONObject("data");
                        setSession(data.getString("uid"), data.getString("token"));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // onSuccess fires for every HTTP response, including ones whose errcode reports
                // failure, so the caller has to check errcode. Example:
                // {errcode:0,data:{uid,token}} stores the session and then calls onSuccess, while
                // {errcode:5} only calls onSuccess.
                callback.onSuccess(response, 0);
            }
        };
    }

    private static Response.ErrorListener errorListener(final DTIOperateCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The code argument is always 0 here; the cause is in the VolleyError.
                callback.onFail(error, 0, error.toString());
            }
        };
    }
}
