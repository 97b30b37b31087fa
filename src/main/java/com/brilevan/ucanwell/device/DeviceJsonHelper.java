package com.brilevan.ucanwell.device;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the JSON files of a product pack.
 *
 * config/device.json of a general device:
 * <pre>
 * {
 *   "setting": {"refresh": {"&lt;page&gt;": [...]}},
 *   "command": {"DT_TURN_ON": {"type": "10", "data": "01{0}"}, ...},
 *   "result":  {"10": {"name": "state", "fields": {"switch": [0, 1], "level": [1, 1]}}, ...}
 * }
 * </pre>
 * A command's "data" is hex text where "{i}" stands for the page's argument i; it is sent in a
 * UART frame (DeviceUartData.buildFrame). A result is chosen by the frame's type; each field is
 * [byte offset, byte count] in the body, read as an unsigned big-endian number.
 *
 * config/title-bar.json: {"&lt;page&gt;": {"title_name": ..., "back_icon": ..., ...}}.
 */
public class DeviceJsonHelper {

    /**
     * The UART frame text of the action, or null when the file or action is missing.
     */
    public static String getCmdDataForGeneralDevice(String configPath, String action, ArrayList<String> args) {
        JSONObject command = getCommand(configPath, action);
        if (command == null) {
            return null;
        }
        return DeviceUartData.buildFrame(command.optString("type"), fillArgs(command.optString("data"), args));
    }

    /**
     * For the Desai devices (type 501), which take the command data as it is, with no frame
     * around it. Null when the file or action is missing.
     */
    public static String getDesaiCmdDataForGeneralDevice(String configPath, String action, ArrayList<String> args) {
        JSONObject command = getCommand(configPath, action);
        if (command == null) {
            return null;
        }
        return fillArgs(command.optString("data"), args).toUpperCase();
    }

    /**
     * The result a received frame describes, as {name: {field: value}}; null when the file or
     * the type is unknown.
     */
    public static HashMap<String, JSONObject> getResultDataForGeneralDevice(String configPath, String msgTypeHex,
            String msgBodyHex) {
        JSONObject config = readJsonFile(configPath);
        if (config == null || config.optJSONObject("result") == null) {
            return null;
        }
        JSONObject result = config.optJSONObject("result").optJSONObject(msgTypeHex.toUpperCase());
        if (result == null) {
            result = config.optJSONObject("result").optJSONObject(msgTypeHex.toLowerCase());
        }
        if (result == null) {
            return null;
        }
        try {
            JSONObject values = new JSONObject();
            JSONObject fields = result.optJSONObject("fields");
            if (fields != null) {
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray place = fields.getJSONArray(key);
                    int offset = place.getInt(0);
                    int count = place.getInt(1);
                    values.put(key, Long.parseLong(msgBodyHex.substring(offset * 2, (offset + count) * 2), 16));
                }
            }
            HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
            map.put(result.getString("name"), values);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The JSON object in the file, or null when it is missing or not JSON.
     */
    public static JSONObject readJsonFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The title bar setting of the page, or null.
     */
    public static JSONObject getTitleBarSetting(String path, String pagePath) {
        JSONObject setting = readJsonFile(path);
        return setting == null ? null : setting.optJSONObject(pagePath);
    }

    private static JSONObject getCommand(String configPath, String action) {
        JSONObject config = readJsonFile(configPath);
        if (config == null || config.optJSONObject("command") == null) {
            return null;
        }
        return config.optJSONObject("command").optJSONObject(action);
    }

    private static String fillArgs(String data, ArrayList<String> args) {
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                data = data.replace("{" + i + "}", args.get(i));
            }
        }
        return data;
    }
}
