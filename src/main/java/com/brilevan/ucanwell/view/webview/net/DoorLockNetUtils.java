package com.brilevan.ucanwell.view.webview.net;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The cloud smart-lock calls of the device page, made on the caller's (worker) thread: a signed
 * form POST to Constants.URL_BASE + "lock/...", with the current user's uid and token and the
 * lock's cloud device id. The reply is {errcode, errmsg, result} or, for the open log,
 * {errcode, errmsg, total, data}; errcode 0 is success.
 */
public class DoorLockNetUtils {

    public interface OnLockListener {
        void onResult(boolean successed, int result);

        void onLogResult(boolean successed, int total, Object result);
    }

    public static void callRemoteOpen(String deviceId, OnLockListener listener) {
        call("lock/remote_open", params(deviceId), listener);
    }

    public static void callAddUser(String deviceId, String password, String beginDate, String endDate,
            OnLockListener listener) {
        Map<String, String> params = params(deviceId);
        params.put("password", password);
        params.put("begin_date", beginDate);
        params.put("end_date", endDate);
        call("lock/add_user", params, listener);
    }

    public static void callDeleteUser(String deviceId, String password, OnLockListener listener) {
        Map<String, String> params = params(deviceId);
        params.put("password", password);
        call("lock/delete_user", params, listener);
    }

    public static void callClearUser(String deviceId, OnLockListener listener) {
        call("lock/clear_user", params(deviceId), listener);
    }

    public static void callQueryLockStatus(String deviceId, OnLockListener listener) {
        call("lock/get_status", params(deviceId), listener);
    }

    public static void callQueryOpenLockLog(String deviceId, String beginDate, String endDate,
            OnLockListener listener) {
        Map<String, String> params = params(deviceId);
        params.put("begin_date", beginDate);
        params.put("end_date", endDate);
        try {
            JSONObject reply = post("lock/get_open_log", sign(params));
            boolean ok = reply.optInt("errcode", -1) == 0;
            listener.onLogResult(ok, reply.optInt("total"), reply.opt("data"));
        } catch (Exception e) {
            e.printStackTrace();
            listener.onLogResult(false, 0, null);
        }
    }

    private static Map<String, String> params(String deviceId) {
        Map<String, String> params = ParamsHelper.addCommonParams();
        UserTable user = MyApp.getInstance().getCurrentUser();
        params.put("uid", user.getUid());
        params.put("token", user.getToken());
        params.put("device_id", deviceId);
        return params;
    }

    private static Map<String, String> sign(Map<String, String> params) {
        params.put("sign", ParamsHelper.getSign(params));
        return params;
    }

    private static void call(String path, Map<String, String> params, OnLockListener listener) {
        try {
            JSONObject reply = post(path, sign(params));
            listener.onResult(reply.optInt("errcode", -1) == 0, reply.optInt("result"));
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(false, -1);
        }
    }

    private static JSONObject post(String path, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(Constants.URL_BASE + path).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
