// Stand-in for the cloud server's data and logic (the real server can't be had): users, Wi-Fi device
// bindings, timers, scenes, family, messages, gateways and the rest, kept in memory and changed by the calls.
package cloudstub;

import com.brilevan.ucanwell.utils.AES256Cipher;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** One instance per started server; CloudServer calls it under its lock. */
public final class CloudState {

    public static final int ERR_PARAM = 400001;
    public static final int ERR_SIGN = 400002;
    public static final int ERR_TOKEN = 400003;
    public static final int ERR_PASSWORD = 400004;
    public static final int ERR_VCODE = 400005;
    public static final int ERR_USER_EXISTS = 400006;
    public static final int ERR_NO_USER = 400007;
    public static final int ERR_NOT_ALLOWED = 400008;
    public static final int ERR_BOUND = 400010;
    public static final int ERR_NO_DATA = 400011;

    /** The experience account the guest pager logs in with. */
    public static final String DEMO_USER = "88888888";

    /** Calls that need no uid/token. */
    private static final List<String> OPEN = Arrays.asList("new/user/login", "new/user/register",
            "new/user/send_vcode", "new/user/reset_pwd", "system/checkUpdate", "product/getList");

    /** Weather table: city, longitude, latitude, weather, temperature, icon. */
    private static final Object[][] WEATHER = {
            {"北京", 116.40, 39.90, "晴", "26℃", "sunny"},
            {"上海", 121.47, 31.23, "多云", "28℃", "cloudy"},
            {"广州", 113.26, 23.13, "小雨", "30℃", "rain"},
            {"深圳", 114.06, 22.54, "阴", "29℃", "overcast"},
            {"杭州", 120.16, 30.27, "多云", "27℃", "cloudy"},
            {"成都", 104.07, 30.57, "阴", "24℃", "overcast"},
            {"武汉", 114.31, 30.59, "晴", "31℃", "sunny"},
            {"西安", 108.94, 34.34, "晴", "25℃", "sunny"},
    };

    /** A refused call: answered as {errcode, errmsg}. */
    public static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        String uid, username, password, token = "", nickname, sex = "0", birth = "", height = "", weight = "";
        String image = "", deviceToken = "";
        byte[] avatar;
        final List<Map<String, Object>> family = new ArrayList<>();
        final List<Map<String, Object>> scenes = new ArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<Map<String, Object>> xiaoBai = new ArrayList<>();
        final List<Map<String, Object>> groups = new ArrayList<>();
        final List<Map<String, Object>> feedback = new ArrayList<>();
    }

    static final class Device {
        String deviceId, mac, type, adminUid;
        int status, power;
    }

    /** A Wi-Fi smart lock's cloud side: its passwords with their validity and its open log. */
    static final class Lock {
        /** password -> {begin_date, end_date} */
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        final List<Map<String, Object>> openLog = new ArrayList<>();
        long openedAt;
    }

    /** Seconds a remote open keeps the lock open before it locks itself again. */
    static final int LOCK_OPEN_SECONDS = 5;

    static final class Binding {
        String id, uid, name;
        Device device;
    }

    static final class Gateway {
        String id, username, password, sn, adminUid;
        /** uid -> {nickname, ctime} of each bound user, in bind order. */
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    }

    final String baseUrl;
    /** The gateway account handed out: the one the gateway stand-in accepts (com.eltezo.zllctl.Serial). */
    public final String gatewayUser, gatewayPassword, gatewaySn;
    int appVersion = Integer.getInteger("ucanwell.cloud.app_version", 1);
    int appMinVersion = Integer.getInteger("ucanwell.cloud.app_min_version", 1);
    String appNews = "修复已知问题";
    String gatewayFirmware = System.getProperty("ucanwell.cloud.gateway_firmware", "1.0.0");

    private int nextId = 1000;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> vcodes = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final List<Map<String, Object>> timers = new ArrayList<>();
    private final Map<String, Gateway> gateways = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> sensorWarnings = new HashMap<>();
    private final Map<String, String> electricity = new HashMap<>();
    private final Map<Device, Lock> locks = new HashMap<>();
    private final CloudFiles files;

    CloudState(String baseUrl) {
        this.baseUrl = baseUrl;
        this.files = new CloudFiles(this);
        gatewayUser = com.eltezo.zllctl.Serial.gatewayUser;
        gatewayPassword = com.eltezo.zllctl.Serial.gatewayPassword;
        gatewaySn = com.eltezo.zllctl.Serial.gatewaySnid;
        Gateway gw = gateway(gatewayUser, gatewayPassword, gatewaySn);
        User demo = newUser(DEMO_USER, DEMO_USER);
        demo.nickname = "体验账号";
        bindGateway(demo, gw);
    }

    // ------------------------------------------------------------------ API for the start and tests

    /** The last verification code "texted" to this phone for the type (1 register, 2 reset). */
    public synchronized String lastVcode(String phone, int type) {
        return vcodes.get(type + ":" + phone);
    }

    public synchronized void addMessage(String username, String title, String content) {
        message(user(username), title, content);
    }

    /** A sensor report as the gateway would upload it. */
    public synchronized void addSensorWarning(String sensorUid, String content, String volts) {
        sensorWarnings.computeIfAbsent(sensorUid, k -> new ArrayList<>())
                .add(row("id", id(), "content", content, "ctime", "" + now()));
        electricity.put(sensorUid, volts);
        CloudServer.log("传感器 " + sensorUid + ": " + content);
    }

    /** A XiaoBai device on this user's list, as its own pairing would record it. */
    public synchronized String addXiaoBai(String username, String name, String mac) {
        String id = id();
        user(username).xiaoBai.add(row("id", id, "name", name, "mac", mac, "ctime", "" + now()));
        return id;
    }

    /**
     * A XiaoBai patch binds itself to the user its QR names (uid and token), as the patch does; the
     * user's phone gets the JPush custom message at the registration id it uploaded.
     */
    public synchronized String bindXiaoBai(String uid, String token, String mac) throws Refused {
        User u = users.values().stream().filter(x -> x.uid.equals(uid) && !x.token.isEmpty() && x.token.equals(token))
                .findFirst().orElseThrow(() -> new Refused(ERR_TOKEN, "登录已失效，请重新登录"));
        String id = id();
        u.xiaoBai.add(row("id", id, "name", "小白体温贴", "mac", mac, "ctime", "" + now()));
        cn.jpush.android.api.PushServer.pushMessage(u.deviceToken, "小白体温贴绑定成功",
                "{\"type\":\"xiaobai\",\"id\":\"" + id + "\",\"mac\":\"" + mac + "\"}");
        CloudServer.log("小白 " + mac + " 绑定到 " + u.username);
        return id;
    }

    /** A cloud scene on this user's list, as the app's own save would store it. */
    public synchronized String addScene(String username, String name, String sceneData) {
        String id = id();
        user(username).scenes.add(row("id", id, "scene_name", name, "scene_data", sceneData));
        return id;
    }

    /** A user as their own sign-up would record them; with gateway true also bound to the gateway handed out. */
    public synchronized void addUser(String phone, String password, boolean gateway) {
        User u = newUser(phone, password);
        if (gateway) {
            bindGateway(u, gateways.get(gatewayUser));
        }
    }

    /** A Wi-Fi device bound to this user, as its provisioning from another phone would record it. */
    public synchronized void addDevice(String username, String mac, int type, String name) {
        Device d = new Device();
        d.deviceId = id();
        d.mac = mac;
        d.type = "" + type;
        devices.put(mac, d);
        bind(user(username), d, name);
    }

    /** The remote state of a Wi-Fi device, as its connection to the cloud would report it. */
    public synchronized void setDeviceStatus(String mac, int status, int power) {
        Device d = devices.get(mac);
        if (d != null) {
            d.status = status;
            d.power = power;
        }
    }

    /** The app release the update check compares with. */
    public synchronized void setAppRelease(int latest, int minimum, String news) {
        appVersion = latest;
        appMinVersion = minimum;
        appNews = news;
    }

    /** The gateway firmware ("GD") the version file offers. */
    public synchronized void setGatewayFirmware(String version) {
        gatewayFirmware = version;
    }

    public synchronized String uidOf(String username) {
        User u = users.get(username);
        return u == null ? null : u.uid;
    }

    // ------------------------------------------------------------------ dispatch

    byte[] file(String path) {
        if (path.startsWith("avatar/")) {
            for (User u : users.values()) {
                if (u.avatar != null && path.equals("avatar/" + u.uid + ".jpg")) {
                    return u.avatar;
                }
            }
            return null;
        }
        return files.get(path);
    }

    /** Answers one call; null for an unknown path. */
    Map<String, Object> call(String path, Map<String, String> p, byte[] upload) throws Refused {
        User me = null;
        if (!OPEN.contains(path)) {
            me = users.values().stream().filter(u -> u.uid.equals(p.get("uid"))).findFirst().orElse(null);
            if (me == null || me.token.isEmpty() || !me.token.equals(p.get("token"))) {
                throw new Refused(ERR_TOKEN, "登录已失效，请重新登录");
            }
        }
        switch (path) {
            // ---------------------------------------------------------- account
            case "new/user/send_vcode": {
                String phone = decode(p.get("username"));
                String type = p.get("type");
                if (!"1".equals(type) && !"2".equals(type)) {
                    throw new Refused(ERR_PARAM, "参数错误");
                }
                if ("1".equals(type) && users.containsKey(phone)) {
                    throw new Refused(ERR_USER_EXISTS, "该手机号已注册");
                }
                if ("2".equals(type) && !users.containsKey(phone)) {
                    throw new Refused(ERR_NO_USER, "该手机号未注册");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                vcodes.put(type + ":" + phone, code);
                // No text message goes out: the code is only printed to the console log and kept
                // for lastVcode, whereas an SMS verification service sends it to the phone.
                CloudServer.log("短信 -> " + phone + ": 您的验证码是 " + code);
                return ok("验证码已发送", null);
            }
            case "new/user/register": {
                String phone = decode(p.get("username"));
                String password = decode(p.get("password"));
                if (users.containsKey(phone)) {
                    throw new Refused(ERR_USER_EXISTS, "该手机号已注册");
                }
                useVcode(1, phone, p.get("vcode"));
                return ok("注册成功", session(newUser(phone, password)));
            }
            case "new/user/login": {
                User u = users.get(decode(p.get("username")));
                if (u == null) {
                    throw new Refused(ERR_NO_USER, "用户不存在");
                }
                if (!u.password.equals(decode(p.get("password")))) {
                    throw new Refused(ERR_PASSWORD, "用户名或密码错误");
                }
                return ok("登录成功", session(u));
            }
            case "new/user/reset_pwd": {
                String phone = decode(p.get("username"));
                User u = users.get(phone);
                if (u == null) {
                    throw new Refused(ERR_NO_USER, "该手机号未注册");
                }
                String password = decode(p.get("password"));
                useVcode(2, phone, p.get("vcode"));
                u.password = password;
                u.token = "";
                return ok("密码已重置", null);
            }
            case "new/user/get_user_info":
                return ok("成功", row("image", me.image, "nickname", me.nickname, "sex", me.sex,
                        "birth", me.birth, "height", me.height, "weight", me.weight));
            case "new/user/set_user_info": {
                if (p.containsKey("nickname")) {
                    me.nickname = p.get("nickname");
                }
                if (p.containsKey("sex")) {
                    me.sex = p.get("sex");
                }
                if (p.containsKey("birth")) {
                    me.birth = p.get("birth");
                }
                if (p.containsKey("height")) {
                    me.height = p.get("height");
                }
                if (p.containsKey("weight")) {
                    me.weight = p.get("weight");
                }
                Map<String, Object> reply = ok("修改成功", null);
                if (upload != null) {
                    me.avatar = upload;
                    me.image = baseUrl + "avatar/" + me.uid + ".jpg?v=" + id();
                    reply.put("image", me.image);
                }
                return reply;
            }
            case "new/feedback/user_feedback":
                me.feedback.add(row("content", need(p, "content"), "contact_way", need(p, "contact_way"),
                        "type_id", p.get("type_id"), "ctime", now()));
                return ok("感谢您的反馈", null);
            case "jpush/upload_device_token":
                me.deviceToken = need(p, "device_token");
                return ok("成功", null);
            case "new/message/get_list": {
                long max = parseLong(p.get("max_id"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (int i = me.messages.size() - 1; i >= 0 && out.size() < 20; i--) {
                    Map<String, Object> m = me.messages.get(i);
                    if (max <= 0 || Long.parseLong((String) m.get("id")) < max) {
                        out.add(m);
                    }
                }
                return ok("成功", out);
            }
            case "weather":
                return weather(p.get("location"));
            case "system/checkUpdate": {
                int version = (int) parseLong(p.get("version"));
                String update = version < appMinVersion ? "3" : version < appVersion ? "2" : "1";
                Map<String, Object> reply = ok("成功", null);
                reply.put("result", "1");
                reply.put("update", update);
                reply.put("news", appNews);
                reply.put("url_direct", baseUrl + "app/ucanwell.apk");
                return reply;
            }
            case "product/getList": {
                Map<String, Object> reply = ok("成功", files.productList());
                reply.put("domain", baseUrl);
                return reply;
            }
            // ---------------------------------------------------------- Wi-Fi devices
            case "device/bind": {
                String mac = need(p, "device_mac");
                Device d = devices.get(mac);
                if (d == null) {
                    d = new Device();
                    d.deviceId = id();
                    d.mac = mac;
                    d.type = need(p, "type");
                    devices.put(mac, d);
                }
                Binding b = binding(me, d);
                if (b != null) {
                    Map<String, Object> reply = error(ERR_BOUND, "设备已绑定");
                    reply.put("data", row("device_id", d.deviceId, "id", b.id));
                    return reply;
                }
                b = bind(me, d, p.getOrDefault("name", ""));
                return ok("绑定成功", row("device_id", d.deviceId, "id", b.id));
            }
            case "device/get_user_device":
            case "user/getUserAllDevice": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Binding b : bindings) {
                    if (b.uid.equals(me.uid)) {
                        out.add(row("id", b.id, "device_id", b.device.deviceId, "mac", b.device.mac, "name", b.name,
                                "type", (int) parseLong(b.device.type), "status", b.device.status, "switch", b.device.power));
                    }
                }
                if (out.isEmpty()) {
                    throw new Refused(ERR_NO_DATA, "暂无设备");
                }
                return ok("成功", out);
            }
            case "device/del_user_device": {
                Binding b = myBinding(me, p.get("id"));
                unbind(b);
                return ok("解绑成功", null);
            }
            case "device/get_device_bind_user": {
                Device d = myDevice(me, p.get("device_id"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (Binding b : bindings) {
                    if (b.device == d) {
                        User u = byUid(b.uid);
                        out.add(row("uid", u.uid, "username", u.username, "nickname", u.nickname, "image", u.image));
                    }
                }
                Map<String, Object> reply = ok("成功", out);
                reply.put("admin_uid", d.adminUid);
                return reply;
            }
            case "device/del_device_bind_user": {
                Device d = myDevice(me, p.get("device_id"));
                String del = need(p, "del_uid");
                if (!me.uid.equals(d.adminUid) && !me.uid.equals(del)) {
                    throw new Refused(ERR_NOT_ALLOWED, "只有管理员可以删除用户");
                }
                Binding b = binding(byUid(del), d);
                if (b == null) {
                    throw new Refused(ERR_NO_DATA, "该用户未绑定此设备");
                }
                unbind(b);
                return ok("删除成功", null);
            }
            case "device/share": {
                Binding mine = myBinding(me, p.get("id"));
                User to = users.get(need(p, "mobile"));
                if (to == null) {
                    throw new Refused(ERR_NO_USER, "该用户不存在");
                }
                if (binding(to, mine.device) != null) {
                    throw new Refused(ERR_BOUND, "该用户已绑定此设备");
                }
                bind(to, mine.device, mine.name);
                message(to, "设备分享", me.nickname + "把设备“" + mine.name + "”分享给了您");
                return ok("分享成功", null);
            }
            // ---------------------------------------------------------- timers
            case "new/timer/get_list": {
                String mac = need(p, "device_mac");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> t : timers) {
                    if (me.uid.equals(t.get("uid")) && mac.equals(t.get("device_mac"))) {
                        Map<String, Object> copy = new LinkedHashMap<>(t);
                        copy.remove("uid");
                        copy.remove("device_mac");
                        out.add(copy);
                    }
                }
                if (out.isEmpty()) {
                    throw new Refused(ERR_NO_DATA, "暂无定时");
                }
                return ok("成功", out);
            }
            case "new/timer/save": {
                String id = p.get("id");
                Map<String, Object> t;
                if (id == null || id.isEmpty() || "0".equals(id)) {
                    t = row("id", id(), "uid", me.uid, "device_mac", need(p, "device_mac"), "mainSwitch", 1,
                            "ctime", "" + now());
                    timers.add(t);
                } else {
                    t = myTimer(me, id);
                }
                for (String key : Arrays.asList("type", "openTime", "openSwitch", "closeTime", "closeSwitch", "days")) {
                    if (p.containsKey(key)) {
                        t.put(key, p.get(key));
                    }
                }
                t.put("utime", "" + now());
                Map<String, Object> reply = ok("保存成功", null);
                reply.put("id", t.get("id"));
                return reply;
            }
            case "new/timer/del":
                timers.remove(myTimer(me, p.get("id")));
                return ok("删除成功", null);
            case "new/timer/set_switch": {
                Map<String, Object> t = myTimer(me, p.get("id"));
                t.put("mainSwitch", (int) parseLong(need(p, "switch")));
                t.put("utime", "" + now());
                return ok("设置成功", null);
            }
            // ---------------------------------------------------------- cloud scenes
            case "dt/scene/get_list": {
                int page = Math.max(1, (int) parseLong(p.get("page")));
                List<Map<String, Object>> out = new ArrayList<>();
                for (int i = (page - 1) * 20; i < me.scenes.size() && out.size() < 20; i++) {
                    out.add(row("id", me.scenes.get(i).get("id"), "scene_name", me.scenes.get(i).get("scene_name")));
                }
                if (out.isEmpty()) {
                    throw new Refused(ERR_NO_DATA, "暂无场景");
                }
                return ok("成功", out);
            }
            case "dt/scene/get_detail": {
                Map<String, Object> s = find(me.scenes, p.get("id"), "场景不存在");
                return ok("成功", row("id", s.get("id"), "scene_name", s.get("scene_name"),
                        "scene_data", new JsonParser().parse((String) s.get("scene_data"))));
            }
            case "dt/scene/save": {
                String name = need(p, "scene_name");
                String data = need(p, "scene_data");
                try {
                    if (!new JsonParser().parse(data).isJsonArray()) {
                        throw new IllegalArgumentException(data);
                    }
                } catch (RuntimeException e) {
                    throw new Refused(ERR_PARAM, "场景数据错误");
                }
                String id = p.get("id");
                Map<String, Object> s;
                if (id == null || id.isEmpty() || "0".equals(id)) {
                    s = row("id", id());
                    me.scenes.add(s);
                } else {
                    s = find(me.scenes, id, "场景不存在");
                }
                s.put("scene_name", name);
                s.put("scene_data", data);
                Map<String, Object> reply = ok("保存成功", null);
                reply.put("id", s.get("id"));
                return reply;
            }
            case "dt/scene/del":
                me.scenes.remove(find(me.scenes, p.get("id"), "场景不存在"));
                return ok("删除成功", null);
            case "dt/scene/run": {
                Map<String, Object> s = find(me.scenes, p.get("id"), "场景不存在");
                CloudServer.log("run scene " + s.get("scene_name") + ": " + s.get("scene_data"));
                return ok("执行成功", null);
            }
            // ---------------------------------------------------------- family
            case "family/get_list":
                if (me.family.isEmpty()) {
                    throw new Refused(ERR_NO_DATA, "暂无家庭成员");
                }
                return ok("成功", me.family);
            case "family/save": {
                String id = p.get("id");
                Map<String, Object> f;
                if (id == null || id.isEmpty() || "0".equals(id)) {
                    f = row("id", id());
                    me.family.add(f);
                } else {
                    f = find(me.family, id, "成员不存在");
                }
                for (String key : Arrays.asList("relationship", "sex", "age", "weight", "height")) {
                    if (p.containsKey(key)) {
                        f.put(key, p.get(key));
                    }
                }
                return ok("保存成功", null);
            }
            case "family/del":
                me.family.remove(find(me.family, p.get("id"), "成员不存在"));
                return ok("删除成功", null);
            // ---------------------------------------------------------- XiaoBai
            case "device/get_user_white_list":
                return ok("成功", me.xiaoBai);
            case "device/edit_single_white":
                find(me.xiaoBai, p.get("id"), "设备不存在").put("name", need(p, "name"));
                return ok("修改成功", null);
            case "device/set_user_white_unbind":
                me.xiaoBai.remove(find(me.xiaoBai, p.get("id"), "设备不存在"));
                return ok("解绑成功", null);
            // ---------------------------------------------------------- single-product rooms
            case "device/get_user_single_group": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> g : me.groups) {
                    out.add(row("id", g.get("id"), "room_name", g.get("room_name"), "img", g.get("img")));
                }
                return ok("成功", out);
            }
            case "device/get_user_single_device_nogroup": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Binding b : bindings) {
                    if (b.uid.equals(me.uid) && groupOf(me, b.device.deviceId) == null) {
                        out.add(singleRow(b));
                    }
                }
                Map<String, Object> reply = ok("成功", out);
                reply.put("domain", baseUrl);
                return reply;
            }
            case "device/add_edit_single_group": {
                List<String> ids = new ArrayList<>();
                for (String deviceId : need(p, "device_ids").split(",")) {
                    if (!deviceId.isEmpty()) {
                        myDevice(me, deviceId);
                        ids.add(deviceId);
                    }
                }
                String id = p.get("id");
                Map<String, Object> g;
                if (id == null || id.isEmpty()) {
                    g = row("id", id());
                    me.groups.add(g);
                } else {
                    g = find(me.groups, id, "分组不存在");
                }
                for (Map<String, Object> other : me.groups) {
                    if (other != g) {
                        groupDevices(other).removeAll(ids);
                    }
                }
                g.put("room_name", need(p, "room_name"));
                g.put("img", need(p, "img"));
                g.put("device_ids", ids);
                return ok("保存成功", null);
            }
            case "device/del_user_single_group":
                me.groups.remove(find(me.groups, p.get("id"), "分组不存在"));
                return ok("删除成功", null);
            case "device/get_user_single_group_detail": {
                Map<String, Object> g = find(me.groups, p.get("id"), "分组不存在");
                List<Map<String, Object>> out = new ArrayList<>();
                for (String deviceId : groupDevices(g)) {
                    for (Binding b : bindings) {
                        if (b.uid.equals(me.uid) && b.device.deviceId.equals(deviceId)) {
                            out.add(singleRow(b));
                        }
                    }
                }
                Map<String, Object> reply = ok("成功", out);
                reply.put("domain", baseUrl);
                return reply;
            }
            // ---------------------------------------------------------- gateway sensors
            case "device/get_user_sensor_warnning": {
                String sensor = need(p, "sensor_uid");
                List<Map<String, Object>> list = sensorWarnings.get(sensor);
                if (list == null || list.isEmpty()) {
                    throw new Refused(ERR_NO_DATA, "暂无记录");
                }
                List<Map<String, Object>> out = new ArrayList<>(list);
                java.util.Collections.reverse(out);
                Map<String, Object> reply = ok("成功", out);
                reply.put("electricity", electricity.get(sensor));
                return reply;
            }
            case "device/del_user_sensor_warnning":
                sensorWarnings.remove(need(p, "sensor_uid"));
                return ok("清除成功", null);
            // ---------------------------------------------------------- gateways
            case "gateway/bind": {
                String password = decode(p.get("password"));
                Gateway gw = gateway(decode(p.get("username")), password, need(p, "sn"));
                if (!gw.password.equals(password)) {
                    throw new Refused(ERR_PASSWORD, "网关账号或密码错误");
                }
                bindGateway(me, gw);
                return ok("绑定成功", row("id", gw.id, "gateway_id", gw.id));
            }
            case "gateway/unbind": {
                Gateway gw = myGateway(me, p);
                gw.users.remove(me.uid);
                if (me.uid.equals(gw.adminUid)) {
                    gw.adminUid = null;
                }
                return ok("解绑成功", null);
            }
            case "gateway/get_user_gateway": {
                Gateway latest = null;
                for (Gateway gw : gateways.values()) {
                    if (gw.users.containsKey(me.uid) && (latest == null
                            || (long) gw.users.get(me.uid).get("ctime") >= (long) latest.users.get(me.uid).get("ctime"))) {
                        latest = gw;
                    }
                }
                if (latest == null) {
                    throw new Refused(ERR_NO_DATA, "未绑定网关");
                }
                return ok("成功", row("id", latest.id, "username", encode(latest.username),
                        "password", encode(latest.password)));
            }
            case "gateway/get_user_gateway_list": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Gateway gw : gateways.values()) {
                    if (gw.users.containsKey(me.uid)) {
                        out.add(row("id", gw.id, "username", encode(gw.username), "password", encode(gw.password),
                                "nickname", gw.users.get(me.uid).get("nickname")));
                    }
                }
                return ok("成功", out);
            }
            case "gateway/rename": {
                for (Gateway gw : gateways.values()) {
                    if (gw.id.equals(p.get("id")) && gw.users.containsKey(me.uid)) {
                        gw.users.get(me.uid).put("nickname", need(p, "nickname"));
                        return ok("修改成功", null);
                    }
                }
                throw new Refused(ERR_NO_DATA, "网关不存在");
            }
            case "gateway/get_gateway_bind_user": {
                Gateway gw = myGateway(me, p);
                List<Map<String, Object>> out = new ArrayList<>();
                for (String uid : gw.users.keySet()) {
                    User u = byUid(uid);
                    out.add(row("uid", u.uid, "nickname", u.nickname, "image", u.image));
                }
                return ok("成功", out);
            }
            case "gateway/del_gateway_bind_user": {
                Gateway gw = myGateway(me, p);
                String del = need(p, "del_uid");
                if (!me.uid.equals(gw.adminUid) && !me.uid.equals(del)) {
                    throw new Refused(ERR_NOT_ALLOWED, "只有管理员可以删除用户");
                }
                if (gw.users.remove(del) == null) {
                    throw new Refused(ERR_NO_DATA, "该用户未绑定此网关");
                }
                return ok("删除成功", null);
            }
            // ---------------------------------------------------------- Wi-Fi smart lock
            case "lock/remote_open": {
                Lock lock = lock(myDevice(me, p.get("device_id")));
                lock.openedAt = now();
                lock.openLog.add(row("uid", me.uid, "nickname", me.nickname, "type", "remote",
                        "time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));
                Map<String, Object> reply = ok("开锁成功", null);
                reply.put("result", 1);
                return reply;
            }
            case "lock/add_user": {
                Lock lock = lock(myDevice(me, p.get("device_id")));
                String password = need(p, "password");
                if (lock.users.containsKey(password)) {
                    throw new Refused(ERR_PARAM, "该密码已存在");
                }
                lock.users.put(password, row("begin_date", need(p, "begin_date"), "end_date", need(p, "end_date")));
                return ok("添加成功", null);
            }
            case "lock/delete_user": {
                Lock lock = lock(myDevice(me, p.get("device_id")));
                if (lock.users.remove(need(p, "password")) == null) {
                    throw new Refused(ERR_NO_DATA, "该用户不存在");
                }
                return ok("删除成功", null);
            }
            case "lock/clear_user":
                lock(myDevice(me, p.get("device_id"))).users.clear();
                return ok("清空成功", null);
            case "lock/get_status": {
                Lock lock = lock(myDevice(me, p.get("device_id")));
                Map<String, Object> reply = ok("成功", null);
                reply.put("result", lock.openedAt > 0 && now() - lock.openedAt < LOCK_OPEN_SECONDS ? 1 : 0);
                return reply;
            }
            case "lock/get_open_log": {
                Lock lock = lock(myDevice(me, p.get("device_id")));
                String begin = need(p, "begin_date");
                String end = need(p, "end_date");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> entry : lock.openLog) {
                    String day = ((String) entry.get("time")).substring(0, Math.min(end.length(), 19));
                    if (((String) entry.get("time")).compareTo(begin) >= 0 && day.compareTo(end) <= 0) {
                        out.add(entry);
                    }
                }
                Map<String, Object> reply = ok("成功", out);
                reply.put("total", out.size());
                return reply;
            }
            case "grant/get_my": {
                Gateway shared = null;
                for (Gateway gw : gateways.values()) {
                    if (gw.users.containsKey(me.uid) && gw.adminUid != null && !gw.adminUid.equals(me.uid)) {
                        shared = gw;
                    }
                }
                if (shared == null) {
                    throw new Refused(ERR_NO_DATA, "暂无分享的主控");
                }
                return ok("成功", row("username", encode(shared.username), "password", encode(shared.password),
                        "ctime", shared.users.get(me.uid).get("ctime"), "nickname", byUid(shared.adminUid).nickname));
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> reply = row("errcode", 0, "errmsg", msg);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    static Map<String, Object> error(int code, String msg) {
        return row("errcode", code, "errmsg", msg);
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private String id() {
        return "" + (++nextId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String need(Map<String, String> p, String key) throws Refused {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Refused(ERR_PARAM, "缺少参数 " + key);
        }
        return v;
    }

    private static String decode(String aes) throws Refused {
        try {
            return AES256Cipher.AES_Decode(aes);
        } catch (Exception e) {
            throw new Refused(ERR_PARAM, "用户名或密码格式错误");
        }
    }

    private static String encode(String plain) {
        try {
            return AES256Cipher.AES_Encode(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(String username) {
        User u = users.get(username);
        if (u == null) {
            throw new IllegalArgumentException("no user " + username);
        }
        return u;
    }

    private User byUid(String uid) throws Refused {
        for (User u : users.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        throw new Refused(ERR_NO_USER, "用户不存在");
    }

    private User newUser(String phone, String password) {
        User u = new User();
        u.uid = id();
        u.username = phone;
        u.password = password;
        u.nickname = phone;
        users.put(phone, u);
        return u;
    }

    private Map<String, Object> session(User u) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(Integer.toHexString(random.nextInt(16)));
        }
        u.token = token.toString();
        return row("uid", u.uid, "token", u.token, "time", "" + now());
    }

    private void useVcode(int type, String phone, String code) throws Refused {
        String key = type + ":" + phone;
        if (code == null || !code.equals(vcodes.get(key))) {
            throw new Refused(ERR_VCODE, "验证码错误");
        }
        vcodes.remove(key);
    }

    private void message(User to, String title, String content) {
        to.messages.add(row("id", id(), "title", title, "content", content, "ctime", "" + now()));
    }

    private Map<String, Object> find(List<Map<String, Object>> list, String id, String missing) throws Refused {
        for (Map<String, Object> m : list) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        throw new Refused(ERR_NO_DATA, missing);
    }

    private Map<String, Object> myTimer(User me, String id) throws Refused {
        for (Map<String, Object> t : timers) {
            if (t.get("id").equals(id) && me.uid.equals(t.get("uid"))) {
                return t;
            }
        }
        throw new Refused(ERR_NO_DATA, "定时不存在");
    }

    private Binding binding(User u, Device d) {
        for (Binding b : bindings) {
            if (b.uid.equals(u.uid) && b.device == d) {
                return b;
            }
        }
        return null;
    }

    private Binding myBinding(User me, String id) throws Refused {
        for (Binding b : bindings) {
            if (b.id.equals(id) && b.uid.equals(me.uid)) {
                return b;
            }
        }
        throw new Refused(ERR_NO_DATA, "设备不存在");
    }

    private Device myDevice(User me, String deviceId) throws Refused {
        for (Binding b : bindings) {
            if (b.uid.equals(me.uid) && b.device.deviceId.equals(deviceId)) {
                return b.device;
            }
        }
        throw new Refused(ERR_NO_DATA, "设备不存在");
    }

    private Lock lock(Device d) {
        return locks.computeIfAbsent(d, k -> new Lock());
    }

    private Binding bind(User u, Device d, String name) {
        Binding b = new Binding();
        b.id = id();
        b.uid = u.uid;
        b.device = d;
        b.name = name;
        bindings.add(b);
        if (d.adminUid == null) {
            d.adminUid = u.uid;
        }
        return b;
    }

    private void unbind(Binding b) throws Refused {
        bindings.remove(b);
        User u = byUid(b.uid);
        Map<String, Object> g = groupOf(u, b.device.deviceId);
        if (g != null) {
            groupDevices(g).remove(b.device.deviceId);
        }
        if (b.uid.equals(b.device.adminUid)) {
            b.device.adminUid = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> groupDevices(Map<String, Object> group) {
        return (List<String>) group.get("device_ids");
    }

    private Map<String, Object> groupOf(User u, String deviceId) {
        for (Map<String, Object> g : u.groups) {
            if (groupDevices(g).contains(deviceId)) {
                return g;
            }
        }
        return null;
    }

    private Map<String, Object> singleRow(Binding b) {
        return row("mac", b.device.mac, "device_id", b.device.deviceId, "deviceName", b.name, "is_bind", "1",
                "image", CloudFiles.productImage(b.device.type));
    }

    private Gateway gateway(String username, String password, String sn) {
        Gateway gw = gateways.get(username);
        if (gw == null) {
            gw = new Gateway();
            gw.id = id();
            gw.username = username;
            gw.password = password;
            gw.sn = sn;
            gateways.put(username, gw);
        }
        return gw;
    }

    private Gateway myGateway(User me, Map<String, String> p) throws Refused {
        Gateway gw = gateways.get(decode(p.get("username")));
        if (gw == null || !gw.password.equals(decode(p.get("password"))) || !gw.users.containsKey(me.uid)) {
            throw new Refused(ERR_NO_DATA, "网关不存在或账号密码错误");
        }
        return gw;
    }

    private void bindGateway(User u, Gateway gw) {
        if (gw.adminUid == null) {
            gw.adminUid = u.uid;
        }
        Map<String, Object> link = gw.users.get(u.uid);
        if (link == null) {
            gw.users.put(u.uid, row("nickname", "网关" + gw.sn, "ctime", now()));
        } else {
            link.put("ctime", now());
        }
    }

    private Map<String, Object> weather(String location) throws Refused {
        double lon, lat;
        try {
            String[] parts = location.split(",");
            lon = Double.parseDouble(parts[0].trim());
            lat = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            throw new Refused(ERR_PARAM, "位置参数错误");
        }
        // Weather is never live here. The reply is the fixed row of whichever of the eight table
        // cities is nearest by squared longitude/latitude difference. For example, "116.5,40.0"
        // gets Beijing's sunny 26℃, and a location far from all of them still gets one of these
        // rows.
        Object[] best = WEATHER[0];
        double bestDistance = Double.MAX_VALUE;
        for (Object[] city : WEATHER) {
            double dx = lon - (double) city[1], dy = lat - (double) city[2];
            if (dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = city;
            }
        }
        return ok("成功", row("city", best[0], "temperature", best[4], "weather", best[3],
                "weather_img", baseUrl + "weather/" + best[5] + ".png"));
    }
}
