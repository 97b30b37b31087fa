// Stand-in for the Zigbee gateway SDK (com.eltezo.zllctl.Serial) and the gateway it talks to: neither can
// be had here. A simulated gateway in memory, written from the app's calls, answering with the app's broadcasts.
// It prints a line ("[gateway] ...") for each call that changes it.
package com.eltezo.zllctl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brilevan.ucanwell.zigbee.bean.DestroySafeZoneBean;
import com.brilevan.ucanwell.zigbee.bean.SafeZoneBean;
import com.brilevan.ucanwell.zigbee.bean.SetZoneToAbleBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The gateway link. The app holds one instance (MyApp creates it with its application context) and
 * calls it from any thread. Every request changes the simulated gateway's state; answers come back
 * as broadcasts posted on the main looper, as a real gateway's replies arrive later. Until a LAN or
 * WAN login has succeeded, requests go nowhere and get no answer; a new login drops the old link.
 */
public class Serial {

	/** Settings of the simulated gateway; the start or a test may change them before a login. */
	public static String gatewayUser = System.getProperty("zllctl.gateway_user", "zll0001");
	public static String gatewayPassword = System.getProperty("zllctl.gateway_password", "zll123456");
	public static String gatewaySnid = System.getProperty("zllctl.gateway_snid", "12345678");
	public static String gatewayIp = "127.0.0.1";
	/** A second gateway's account and serial number (the simulation keeps one set of devices for both). */
	public static String gateway2User = System.getProperty("zllctl.gateway2_user", "zll0002");
	public static String gateway2Password = System.getProperty("zllctl.gateway2_password", "zll654321");
	public static String gateway2Snid = System.getProperty("zllctl.gateway2_snid", "87654321");
	public static String gatewayVersion = System.getProperty("zllctl.gateway_version", "2.2.8");
	/** The code the door lock opens with (the app sends it XOR-ed with "KEYKEY"). */
	public static String doorLockPassword = System.getProperty("zllctl.door_lock_password", "123456");
	/**
	 * What the remote held at the IR blaster sends during IR study: 112 learned bytes
	 * (carrier kHz, pulse count n, n pulse lengths in 0.1 ms). Null: a simulated NEC remote whose
	 * command byte counts up with each study.
	 */
	public static byte[] remoteSignal;

	static final int UID_ALL = 0x00FFFFFF;
	static final short ID_SWITCH = 0x0002, ID_SCENE_SWITCH = 0x0004, ID_PLUG = 0x0009, ID_DOORLOCK = 0x000A,
			ID_DIMMER = 0x0101, ID_LIGHTSENSOR = 0x0106, ID_IR = 0x0161, ID_CURTAIN = 0x0202,
			ID_COLOUR = 0x0210, ID_COLOURTEMP = 0x0220, ID_THERMO = 0x0302, ID_SENSOR = 0x0402;
	static final byte TASK_TIMER = 1, TASK_DEVICE = 2, TASK_SCENE = 3;

	/** What was sent through the IR blaster; read by tests. */
	public static class Transmission {
		public final int uId;
		public final byte[] data;

		Transmission(int uId, byte[] data) {
			this.uId = uId;
			this.data = data;
		}
	}

	private static class Node {
		DeviceInfo info;
		int level = 0xFE, hue, sat, kelvin = 4000;
	}

	private static class Group {
		short id;
		String name;
		Set<Integer> members = new LinkedHashSet<>();
	}

	private static class Member {
		int uId;
		short deviceId;
		byte onoff, level, hue, sat, delay;
		int irId;
	}

	private static class Scene {
		short id;
		String name;
		List<Member> members = new ArrayList<>();
	}

	private static class Task {
		short id;
		String name;
		byte type;
		TaskDeviceAction device;
		TaskTimerAction timer;
		short sceneId, sceneId2;
		byte isAlarm;
		int enable;
	}

	private static class Zone {
		byte zone;
		String name;
		byte isdefense;
		Map<Byte, Byte> tasks = new LinkedHashMap<>(); // task id -> enabled
	}

	private static class Bind {
		int sceneId = -1;
		Set<Integer> devices = new LinkedHashSet<>();
	}

	/** The link made last (the app makes one): the gateway whose sensors tripSensor trips. */
	private static Serial current;
	private final Context context;
	/** The account of the gateway logged in to. */
	private String account = gatewayUser;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private final Map<Integer, Node> devices = new LinkedHashMap<>();
	private final List<Node> waitingToJoin = new ArrayList<>();
	private final Map<Short, Group> groups = new LinkedHashMap<>();
	private final Map<Short, Scene> scenes = new LinkedHashMap<>();
	private final Map<String, Task> tasks = new LinkedHashMap<>();
	private final List<TimerInfo> timers = new ArrayList<>();
	private final Map<Integer, Bind> binds = new LinkedHashMap<>();
	private final Map<Byte, Zone> zones = new LinkedHashMap<>();
	private final Map<Short, IRDataInfo> irNames = new LinkedHashMap<>();
	private final Map<Short, byte[]> irCodes = new LinkedHashMap<>();
	private final List<Transmission> transmissions = new ArrayList<>();
	private int studyCount;

	public Serial(Context context) {
		this.context = context.getApplicationContext();
		current = this;
		add(devices, 0x3A1201, "客厅灯", ID_SWITCH, 0, 1, 0, 0, 0, 0);
		add(devices, 0x3A1301, "智能插座", ID_PLUG, 0, 1, 0, 0, 0, 1);
		add(devices, 0x3A1401, "卧室调光灯", ID_DIMMER, 0, 1, 0, 0, 1, 0);
		add(devices, 0x3A1501, "彩色灯泡", ID_COLOUR, 0, 1, 0, 1, 1, 0);
		add(devices, 0x3A1601, "色温灯", ID_COLOURTEMP, 0, 1, 0, 1, 1, 0);
		add(devices, 0x3A1701, "大门门磁", ID_SENSOR, 0x0015, 0, 1, 0, 0, 0);
		add(devices, 0x3A1801, "客厅人体感应", ID_SENSOR, 0x000D, 0, 1, 0, 0, 0);
		add(devices, 0x3A1901, "温湿度传感器", ID_THERMO, 0, 0, 0, 0, 0, 0).info.hasThermometer = 1;
		devices.get(0x3A1901).info.sensordata = 2550 | (5500 << 16);
		add(devices, 0x3A1A01, "光照传感器", ID_LIGHTSENSOR, 0, 0, 1, 0, 0, 0).info.sensordata = 350;
		add(devices, 0x3A1B01, "智能门锁", ID_DOORLOCK, 0, 0, 0, 0, 0, 0).info.sensordata = 1;
		add(devices, 0x3A1C01, "智能窗帘", ID_CURTAIN, 0, 0, 0, 0, 0, 0);
		add(devices, 0x3A1D01, "红外转发器", ID_IR, 0x010F, 0, 0, 0, 0, 0);
		add(devices, 0x3A1E01, "情景开关", ID_SCENE_SWITCH, 0, 0, 1, 0, 0, 0);
		Map<Integer, Node> joining = new LinkedHashMap<>();
		add(joining, 0x3A2001, "新插座", ID_PLUG, 0, 1, 0, 0, 0, 1);
		add(joining, 0x3A2101, "新开关", ID_SWITCH, 0, 1, 0, 0, 0, 0);
		waitingToJoin.addAll(joining.values());
	}

	private static Node add(Map<Integer, Node> to, int uid, String name, short deviceId, int zoneType,
			int switchable, int sensor, int colourable, int dimmable, int powerUsage) {
		Node n = new Node();
		DeviceInfo d = new DeviceInfo();
		d.uId = uid;
		d.deviceName = name;
		d.deviceId = deviceId;
		d.deviceStatus = 1;
		d.zoneType = (short) zoneType;
		d.hasSwitchable = switchable;
		d.hasSensor = sensor;
		d.hasColourable = colourable;
		d.hasDimmable = dimmable;
		d.hasPowerUsage = powerUsage;
		n.info = d;
		to.put(uid, n);
		return n;
	}

	/** Transmissions made so far, oldest first. */
	public synchronized List<Transmission> getTransmissions() {
		return new ArrayList<>(transmissions);
	}

	// ------------------------------------------------------------------ connection

	/** Searches the LAN: returns the number of gateways found (1 also connects to it), 0 for none. */
	public synchronized int connectLANZll() {
		account = gatewayUser;
		connected = true;
		return 1;
	}

	public synchronized int connectLANZllByIp(String ip, String snid) {
		connected = false;
		if (gatewayIp.equals(ip) && gatewaySnid.equals(snid)) {
			account = gatewayUser;
			connected = true;
			return 1;
		}
		return -1;
	}

	/** 1 = logged in, -2 = no gateway has this user, -1 = wrong password. */
	public synchronized int connectRemoteZll(String user, String pwd) {
		connected = false;
		if (user == null || !user.equals(gatewayUser) && !user.equals(gateway2User)) {
			return -2;
		}
		if (!passwordOf(user).equals(pwd)) {
			return -1;
		}
		account = user;
		connected = true;
		return 1;
	}

	/** Drops the link to the gateway (the app signing out). */
	public synchronized void disconnect() {
		connected = false;
	}

	public String[] getGatewayIps(int count) {
		return Arrays.copyOf(new String[] { gatewayIp }, Math.min(count, 1));
	}

	public String[] getBoxSnids(int count) {
		return Arrays.copyOf(new String[] { gatewaySnid }, Math.min(count, 1));
	}

	public synchronized void getGateWayInfo() {
		if (!connected) {
			return;
		}
		Intent i = new Intent("com.sjg.zhijz.ver");
		i.putExtra("extra_ver", gatewayVersion);
		i.putExtra("extra_device_num", (byte) devices.size());
		i.putExtra("extra_user_name", padded(account));
		i.putExtra("extra_password", padded(passwordOf(account)));
		send(i);
	}

	/**
	 * Fetches the firmware image from url (only from this machine) and reports on
	 * action_gateway_update_result: 100 when loaded, then 200 = done, or 255 = failed.
	 */
	public synchronized int upgradeGatewayGD(final String url) {
		if (!connected || url == null || url.isEmpty()) {
			return -1;
		}
		log("firmware upgrade from " + url);
		new Thread(() -> {
			boolean ok = false;
			try {
				URL u = new URL(url);
				if (InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					try (InputStream in = c.getInputStream()) {
						ok = c.getResponseCode() == 200 && in.read() != -1;
					}
				}
			} catch (Exception e) {
				ok = false;
			}
			if (ok) {
				sendUpgrade(100);
			}
			sendUpgrade(ok ? 200 : 255);
		}).start();
		return 1;
	}

	private void sendUpgrade(int data) {
		Intent i = new Intent("action_gateway_update_result");
		i.putExtra("extra_gateway_update_upgradedata", data);
		send(i);
	}

	// ------------------------------------------------------------------ devices

	public synchronized void permitJoin() {
		if (!connected || waitingToJoin.isEmpty()) {
			return;
		}
		Node n = waitingToJoin.remove(0);
		devices.put(n.info.uId, n);
		log(n.info.deviceName + " joined");
		discover(n);
	}

	public synchronized void getDevices() {
		if (!connected) {
			return;
		}
		for (Node n : devices.values()) {
			discover(n);
		}
		for (Node n : devices.values()) {
			short id = n.info.deviceId;
			if (n.info.hasSensor == 1 || n.info.hasThermometer == 1 || id == ID_DOORLOCK) {
				sensorReport(n);
			}
		}
	}

	private void discover(Node n) {
		Intent i = new Intent("com.sjg.zhijz.device_discover");
		i.putExtra("extra_device_info", copy(n.info));
		send(i);
	}

	private void sensorReport(Node n) {
		Intent i = new Intent("com.sjg.zhijz.sensor_report");
		i.putExtra("extra_device_uid", n.info.uId);
		i.putExtra("extra_sensor_data", n.info.sensordata);
		send(i);
	}

	private void stateReport(Node n) {
		Intent i = new Intent("com.sjg.zhijz.device_state");
		i.putExtra("extra_device_uid", n.info.uId);
		i.putExtra("extra_device_state", (int) n.info.deviceState);
		send(i);
	}

	private Node node(DeviceInfo d) {
		if (!connected || d == null) {
			return null;
		}
		Node n = devices.get(d.getUId());
		return n != null && n.info.deviceStatus > 0 ? n : null;
	}

	public synchronized void deleteDevice(DeviceInfo d) {
		Node n = node(d);
		if (n == null) {
			return;
		}
		int uid = n.info.uId;
		devices.remove(uid);
		log(n.info.deviceName + " deleted");
		for (Group g : groups.values()) {
			g.members.remove(uid);
		}
		for (Scene s : scenes.values()) {
			removeMembers(s, uid, null);
		}
		for (Iterator<TimerInfo> it = timers.iterator(); it.hasNext();) {
			if (it.next().uId == uid) {
				it.remove();
			}
		}
		binds.remove(uid);
		for (Bind b : binds.values()) {
			b.devices.remove(uid);
		}
	}

	public synchronized void ChangeDeviceName(DeviceInfo d, byte[] name) {
		Node n = node(d);
		if (n != null && name != null) {
			log(n.info.deviceName + " renamed " + new String(name, StandardCharsets.UTF_8));
			n.info.deviceName = new String(name, StandardCharsets.UTF_8);
		}
	}

	/** 0 = off, 1 = on; a curtain also takes 2 = pause. Uid 0x00FFFFFF switches every switchable device. */
	public synchronized void setDeviceState(DeviceInfo d, int state) {
		if (connected && d != null && d.getUId() == UID_ALL) {
			for (Node n : devices.values()) {
				if (n.info.hasSwitchable == 1 && n.info.deviceStatus > 0) {
					switchTo(n, state);
				}
			}
			return;
		}
		Node n = node(d);
		if (n != null && (n.info.hasSwitchable == 1 || n.info.deviceId == ID_CURTAIN)) {
			switchTo(n, state);
		}
	}

	private void switchTo(Node n, int state) {
		if (n.info.deviceId == ID_CURTAIN) {
			if (state < 0 || state > 2) {
				return;
			}
			n.info.deviceState = (byte) state;
		} else {
			n.info.deviceState = (byte) (state != 0 ? 1 : 0);
		}
		log(n.info.deviceName + " state " + n.info.deviceState);
		stateReport(n);
	}

	public synchronized void getDeviceState(DeviceInfo d) {
		Node n = node(d);
		if (n != null) {
			stateReport(n);
		}
	}

	public synchronized void setDeviceLevel(DeviceInfo d, byte level) {
		Node n = node(d);
		if (n != null && n.info.hasDimmable == 1) {
			n.level = level & 0xFF;
			log(n.info.deviceName + " level " + n.level);
		}
	}

	public synchronized void setDeviceHueSat(DeviceInfo d, byte hue, byte sat) {
		Node n = node(d);
		if (n != null && n.info.hasColourable == 1) {
			n.hue = hue & 0xFF;
			n.sat = sat & 0xFF;
			log(n.info.deviceName + " hue " + n.hue + " sat " + n.sat);
		}
	}

	public synchronized void SetColorTemperature(DeviceInfo d, int kelvin) {
		Node n = node(d);
		if (n != null && n.info.hasColourable == 1) {
			n.kelvin = kelvin;
			log(n.info.deviceName + " colour temperature " + kelvin + " K");
		}
	}

	/** Opens (1) or locks (0) the door lock when pwd, XOR-ed with "KEYKEY", is its code. */
	public synchronized void setGatedoorState(DeviceInfo d, int state, byte[] pwd) {
		Node n = node(d);
		if (n == null || n.info.deviceId != ID_DOORLOCK || pwd == null) {
			return;
		}
		byte[] key = "KEYKEY".getBytes(StandardCharsets.US_ASCII);
		byte[] plain = new byte[pwd.length];
		for (int i = 0; i < pwd.length; i++) {
			plain[i] = (byte) (pwd[i] ^ key[i % key.length]);
		}
		if (!doorLockPassword.equals(new String(plain, StandardCharsets.US_ASCII))) {
			return;
		}
		doorState(n, state == 1 ? 1 : 0);
	}

	/** The door lock opens (1) or locks (0), and the gateway reports its state. */
	private void doorState(Node n, int state) {
		n.info.deviceState = (byte) state;
		log(n.info.deviceName + (state == 1 ? " unlocked" : " locked"));
		if (connected) {
			stateReport(n);
			Intent i = new Intent("com.sjg.zhijz.door_state");
			i.putExtra("extra_door_state", state);
			send(i);
		}
	}

	// ------------------------------------------------------------------ groups (rooms)

	public synchronized void getGroups() {
		if (!connected) {
			return;
		}
		for (Group g : groups.values()) {
			GroupInfo gi = new GroupInfo();
			gi.setGroupId(g.id);
			gi.setGroupName(g.name);
			Intent i = new Intent("com.sjg.zhijz.group_discover");
			i.putExtra("extra_group_info", gi);
			send(i);
		}
	}

	/** The second argument is null at every call in the app, and its use is not known. */
	public synchronized void getGroupMember(short groupId, Object unused) {
		Group g = connected ? groups.get(groupId) : null;
		if (g == null) {
			return;
		}
		int[] uids = new int[g.members.size()];
		int k = 0;
		for (int uid : g.members) {
			uids[k++] = uid;
		}
		Intent i = new Intent("com.sjg.zhijz.group_member_get");
		i.putExtra("extra_group_id", g.id);
		i.putExtra("extra_group_info", uids);
		send(i);
	}

	public synchronized void addGroup(String name) {
		if (!connected || name == null || groupByName(name) != null) {
			return;
		}
		Group g = new Group();
		g.id = freeId(groups.keySet());
		g.name = name;
		groups.put(g.id, g);
		log("room " + g.id + " " + name + " added");
	}

	public synchronized void deleteGroup(String name) {
		Group g = connected ? groupByName(name) : null;
		if (g != null) {
			groups.remove(g.id);
			log("room " + g.name + " deleted");
		}
	}

	public synchronized void changeGroupName(short groupId, byte[] name) {
		Group g = connected ? groups.get(groupId) : null;
		if (g != null && name != null) {
			g.name = new String(name, StandardCharsets.UTF_8);
			log("room " + groupId + " renamed " + g.name);
		}
	}

	public synchronized void addDeviceToGroup(DeviceInfo d, GroupInfo gi) {
		Group g = group(gi);
		Node n = node(d);
		if (g != null && n != null && g.members.add(n.info.uId)) {
			log(n.info.deviceName + " added to room " + g.name);
		}
	}

	public synchronized void deleteDeviceFromGroup(DeviceInfo d, GroupInfo gi) {
		Group g = group(gi);
		if (g != null && d != null && g.members.remove(d.getUId())) {
			log("device " + hex(d.getUId()) + " taken out of room " + g.name);
		}
	}

	public synchronized void setGroupState(short groupId, byte state) {
		Group g = connected ? groups.get(groupId) : null;
		if (g == null) {
			return;
		}
		for (int uid : g.members) {
			Node n = devices.get(uid);
			if (n != null && n.info.deviceStatus > 0 && n.info.hasSwitchable == 1) {
				switchTo(n, state);
			}
		}
	}

	/** A group is found by its id, or else by its name (the app sends a new group with id 0). */
	private Group group(GroupInfo gi) {
		if (!connected || gi == null) {
			return null;
		}
		Group g = groups.get(gi.getGroupId());
		return g != null ? g : groupByName(gi.getGroupName());
	}

	private Group groupByName(String name) {
		for (Group g : groups.values()) {
			if (g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ scenes

	public synchronized void getSences() {
		if (!connected) {
			return;
		}
		for (Scene s : scenes.values()) {
			Intent i = new Intent("com.sjg.zhijz.scene_get");
			i.putExtra("extra_scene_id", s.id);
			i.putExtra("extra_scene_name", s.name);
			send(i);
		}
	}

	public synchronized void getSenceDetails(short sceneId, String name) {
		if (!connected) {
			return;
		}
		Scene s = scenes.get(sceneId);
		if (s == null) {
			s = sceneByName(name);
		}
		if (s == null) {
			return;
		}
		int n = s.members.size();
		int[] uids = new int[n];
		short[] dids = new short[n];
		byte[] d1 = new byte[n], d2 = new byte[n], d3 = new byte[n], d4 = new byte[n], ir = new byte[n],
				delay = new byte[n];
		for (int k = 0; k < n; k++) {
			Member m = s.members.get(k);
			uids[k] = m.uId;
			dids[k] = m.deviceId;
			d1[k] = m.onoff;
			d2[k] = m.level;
			d3[k] = m.hue;
			d4[k] = m.sat;
			ir[k] = (byte) m.irId;
			delay[k] = m.delay;
		}
		Intent i = new Intent("com.sjg.zhijz.scene_detail_get");
		i.putExtra("extra_scene_id", s.id);
		i.putExtra("extra_scene_dev_num", n);
		i.putExtra("extra_scene_dev_uids", uids);
		i.putExtra("extra_scene_dev_dids", dids);
		i.putExtra("extra_scene_data1", d1);
		i.putExtra("extra_scene_data2", d2);
		i.putExtra("extra_scene_data3", d3);
		i.putExtra("extra_scene_data4", d4);
		i.putExtra("extra_scene_irid", ir);
		i.putExtra("extra_scene_delay", delay);
		send(i);
	}

	/**
	 * Adds a device to the scene of that name (made if new), or updates it; an IR blaster can be in
	 * a scene once per stored IR code (irDataId, 0 = none).
	 */
	public synchronized void addDeviceToSence(String name, int uid, short deviceId, byte onoff, byte level,
			byte hue, byte sat, int irDataId, byte delay) {
		if (!connected || name == null || !devices.containsKey(uid)) {
			return;
		}
		Scene s = sceneByName(name);
		if (s == null) {
			s = new Scene();
			s.id = freeId(scenes.keySet());
			s.name = name;
			scenes.put(s.id, s);
		}
		log("scene " + name + ": " + devices.get(uid).info.deviceName + " on " + onoff + " level " + (level & 0xFF)
				+ " hue " + (hue & 0xFF) + " sat " + (sat & 0xFF) + (irDataId != 0 ? " IR " + irDataId : "") + " delay " + delay);
		Member m = null;
		for (Member x : s.members) {
			if (x.uId == uid && x.irId == irDataId) {
				m = x;
			}
		}
		if (m == null) {
			m = new Member();
			s.members.add(m);
		}
		m.uId = uid;
		m.deviceId = deviceId;
		m.onoff = onoff;
		m.level = level;
		m.hue = hue;
		m.sat = sat;
		m.irId = irDataId;
		m.delay = delay;
	}

	public synchronized void deleteSenceMember(String name, int uid) {
		Scene s = connected ? sceneByName(name) : null;
		if (s != null) {
			removeMembers(s, uid, null);
			log("scene " + name + ": device " + hex(uid) + " taken out");
		}
	}

	public synchronized void deleteSenceMember(String name, int uid, short irDataId) {
		Scene s = connected ? sceneByName(name) : null;
		if (s != null) {
			removeMembers(s, uid, (int) irDataId);
			log("scene " + name + ": IR " + irDataId + " of " + hex(uid) + " taken out");
		}
	}

	private static void removeMembers(Scene s, int uid, Integer irId) {
		for (Iterator<Member> it = s.members.iterator(); it.hasNext();) {
			Member m = it.next();
			if (m.uId == uid && (irId == null || m.irId == irId)) {
				it.remove();
			}
		}
	}

	public synchronized void deleteSence(String name) {
		Scene s = connected ? sceneByName(name) : null;
		if (s != null) {
			scenes.remove(s.id);
			log("scene " + name + " deleted");
		}
	}

	public synchronized void ChangeSceneName(short sceneId, String name) {
		Scene s = connected ? scenes.get(sceneId) : null;
		if (s != null && name != null) {
			log("scene " + s.name + " renamed " + name);
			s.name = name;
		}
	}

	/** Runs the scene: each member device takes its stored state, an IR member sends its stored code. */
	public synchronized void setSence(short sceneId) {
		Scene s = connected ? scenes.get(sceneId) : null;
		if (s == null) {
			return;
		}
		log("scene " + s.name + " runs");
		for (Member m : s.members) {
			Node n = devices.get(m.uId);
			if (n == null || n.info.deviceStatus == 0) {
				continue;
			}
			if (m.irId != 0) {
				byte[] code = irCodes.get((short) m.irId);
				if (code != null && n.info.deviceId == ID_IR) {
					transmit(n, code);
				}
				continue;
			}
			if (n.info.hasDimmable == 1) {
				n.level = m.level & 0xFF;
				log(n.info.deviceName + " level " + n.level);
			}
			if (n.info.hasColourable == 1) {
				n.hue = m.hue & 0xFF;
				n.sat = m.sat & 0xFF;
				log(n.info.deviceName + " hue " + n.hue + " sat " + n.sat);
			}
			if (n.info.hasSwitchable == 1 || n.info.deviceId == ID_CURTAIN) {
				switchTo(n, m.onoff);
			}
		}
	}

	private Scene sceneByName(String name) {
		for (Scene s : scenes.values()) {
			if (s.name.equals(name)) {
				return s;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ tasks and timers

	public synchronized void getTasks() {
		if (!connected) {
			return;
		}
		for (Task t : tasks.values()) {
			Intent i = new Intent("com.sjg.zhijz.task_get");
			i.putExtra("extra_task_id", t.id);
			i.putExtra("extra_task_name", t.name);
			i.putExtra("extra_task_type", t.type);
			send(i);
		}
	}

	/** A device task answers on task_detail_get, a timer task on action_timer_task_detail_get. */
	public synchronized void getTaskInfo(String name) {
		Task t = connected && name != null ? tasks.get(name) : null;
		if (t == null) {
			return;
		}
		Intent i;
		if (t.type == TASK_DEVICE) {
			i = new Intent("com.sjg.zhijz.task_detail_get");
			i.putExtra("extra_task_device_action", copy(t.device));
			i.putExtra("extra_task_is_alarm", t.isAlarm);
		} else if (t.type == TASK_TIMER) {
			i = new Intent("action_timer_task_detail_get");
			i.putExtra("extra_task_timer_action", copy(t.timer));
		} else {
			return; // no screen reads the details of a scene task
		}
		i.putExtra("extra_task_name", t.name);
		i.putExtra("extra_task_scene_id1", t.sceneId);
		send(i);
	}

	/** When the device reports what action describes, run scene sceneId (and alarm if isAlarm). */
	public synchronized void addDeviceTask(String name, TaskDeviceAction action, short sceneId, byte isAlarm,
			int enable) {
		Task t = task(name, TASK_DEVICE, sceneId, enable);
		if (t != null && action != null) {
			t.device = copy(action);
			t.isAlarm = isAlarm;
		}
	}

	public synchronized void addSenceTask(String name, short sceneId, short sceneId2, int enable) {
		Task t = task(name, TASK_SCENE, sceneId, enable);
		if (t != null) {
			t.sceneId2 = sceneId2;
		}
	}

	/** At the time in action, run scene sceneId. */
	public synchronized void addTimerTask(String name, TaskTimerAction action, short sceneId, int enable) {
		Task t = task(name, TASK_TIMER, sceneId, enable);
		if (t != null && action != null) {
			t.timer = copy(action);
		}
	}

	/** The task of that name, new or replaced: a task is known by its name. */
	private Task task(String name, byte type, short sceneId, int enable) {
		if (!connected || name == null) {
			return null;
		}
		Task t = tasks.get(name);
		if (t == null) {
			Set<Short> ids = new LinkedHashSet<>();
			for (Task x : tasks.values()) {
				ids.add(x.id);
			}
			short id = freeId(ids);
			if (id > 255) {
				return null;
			}
			t = new Task();
			t.id = id;
			t.name = name;
			tasks.put(name, t);
		}
		t.type = type;
		t.sceneId = sceneId;
		t.enable = enable;
		log(new String[] { "", "timer", "device", "scene" }[type] + " task " + name + " saved "
				+ (enable != 0 ? "on" : "off") + ", scene " + sceneId);
		return t;
	}

	/** Whether the task of that name is enabled (1) or saved off (0); -1 for no such task. */
	public synchronized int getTaskEnable(String name) {
		Task t = tasks.get(name);
		return t == null ? -1 : t.enable;
	}

	public synchronized void deleteTask(String name) {
		Task t = connected && name != null ? tasks.remove(name) : null;
		if (t != null) {
			log("task " + name + " deleted");
			for (Zone z : zones.values()) {
				z.tasks.remove((byte) t.id);
			}
		}
	}

	public synchronized void getTimers() {
		if (!connected) {
			return;
		}
		for (TimerInfo t : timers) {
			Intent i = new Intent("com.sjg.zhijz.timer_get");
			i.putExtra("extra_device_uid", t.uId);
			i.putExtra("extra_timer_taskId", t.timerId);
			i.putExtra("extra_timer_addr_mode", t.addrMode);
			i.putExtra("extra_timer_work_mode", t.workMode);
			i.putExtra("extra_timer_h", t.h);
			i.putExtra("extra_timer_m", t.m);
			i.putExtra("extra_timer_s", t.s);
			i.putExtra("extra_timer_task_type", t.taskType);
			i.putExtra("extra_timer_data1", (int) t.data1);
			i.putExtra("extra_timer_data2", (int) t.data2);
			send(i);
		}
	}

	public synchronized void addDeviceTimer(int uid, byte workMode, byte h, byte m, byte s, byte type, byte data1,
			byte data2) {
		if (!connected || !devices.containsKey(uid)) {
			return;
		}
		Set<Short> ids = new LinkedHashSet<>();
		for (TimerInfo t : timers) {
			ids.add((short) (t.timerId & 0xFF));
		}
		short id = freeId(ids);
		if (id <= 255) {
			// address mode 2: the device's own (short) address
			timers.add(new TimerInfo(uid, (byte) 2, (byte) id, workMode, h, m, s, type, data1, data2));
			log("timer " + id + " of " + devices.get(uid).info.deviceName + " at " + h + ":" + String.format("%02d", m)
					+ ", type " + type + " data " + data1);
		}
	}

	public synchronized void deleteTimer(TimerInfo timer) {
		if (!connected || timer == null) {
			return;
		}
		for (Iterator<TimerInfo> it = timers.iterator(); it.hasNext();) {
			TimerInfo t = it.next();
			if (t.timerId == timer.timerId && t.uId == timer.uId) {
				it.remove();
				log("timer " + t.timerId + " of " + hex(t.uId) + " deleted");
			}
		}
	}

	// ------------------------------------------------------------------ bindings (scene switch)

	public synchronized void getBindInfo() {
		if (!connected) {
			return;
		}
		for (Map.Entry<Integer, Bind> e : binds.entrySet()) {
			Bind b = e.getValue();
			Intent i;
			if (b.sceneId >= 0) {
				i = new Intent("com.sjg.zhijz.bind_scene_get");
				i.putExtra("extra_timer_bind_scene_tar_id", b.sceneId);
			} else if (!b.devices.isEmpty()) {
				int[] uids = new int[b.devices.size()];
				int k = 0;
				for (int uid : b.devices) {
					uids[k++] = uid;
				}
				i = new Intent("com.sjg.zhijz.bind_device_get");
				i.putExtra("extra_timer_bind_device_tar_ids", uids);
			} else {
				continue;
			}
			i.putExtra("extra_device_uid", e.getKey());
			send(i);
		}
	}

	/**
	 * Binds the scene switch to scene sceneId (replacing any device bindings). The command byte the
	 * app sends (always 0x04) is passed on to the switch unread. 1 = done, -1 = no such switch.
	 */
	public synchronized int ModifySceneSwitchZCL(DeviceInfo d, byte command, byte sceneId) {
		Node n = node(d);
		if (n == null || n.info.deviceId != ID_SCENE_SWITCH) {
			return -1;
		}
		Bind b = bind(n);
		b.devices.clear();
		b.sceneId = sceneId & 0xFF;
		log(n.info.deviceName + " bound to scene " + b.sceneId);
		return 1;
	}

	/** Binds target to the switch d (replacing a scene binding). 1 = done, -1 = unknown device. */
	public synchronized int bindDevices(DeviceInfo d, DeviceInfo target) {
		Node n = node(d);
		Node t = node(target);
		if (n == null || t == null) {
			return -1;
		}
		Bind b = bind(n);
		b.sceneId = -1;
		b.devices.add(t.info.uId);
		log(n.info.deviceName + " bound to " + t.info.deviceName);
		return 1;
	}

	public synchronized int unBindDevice(DeviceInfo d, DeviceInfo target) {
		Node n = node(d);
		Bind b = n != null ? binds.get(n.info.uId) : null;
		if (b == null || target == null || !b.devices.remove(target.getUId())) {
			return -1;
		}
		log(n.info.deviceName + " unbound from " + hex(target.getUId()));
		return 1;
	}

	private Bind bind(Node n) {
		Bind b = binds.get(n.info.uId);
		if (b == null) {
			b = new Bind();
			binds.put(n.info.uId, b);
		}
		return b;
	}

	// ------------------------------------------------------------------ safe zones

	public synchronized void getZONEInfos() {
		if (!connected) {
			return;
		}
		for (Zone z : zones.values()) {
			sendZone("action_safe_zone_get", z);
		}
	}

	public synchronized void getZONEDetails(byte zone) {
		Zone z = connected ? zones.get(zone) : null;
		if (z != null) {
			sendZone("action_safe_zone_detail_get", z);
		}
	}

	private void sendZone(String action, Zone z) {
		SafeZoneBean bean = new SafeZoneBean();
		bean.zone = z.zone;
		bean.isdefense = z.isdefense;
		bean.zoneName = z.name;
		bean.taskId = new byte[z.tasks.size()];
		bean.taskIsAble = new byte[z.tasks.size()];
		int k = 0;
		for (Map.Entry<Byte, Byte> e : z.tasks.entrySet()) {
			bean.taskId[k] = e.getKey();
			bean.taskIsAble[k++] = e.getValue();
		}
		Intent i = new Intent(action);
		i.putExtra("extra_safe_zone_bean", bean);
		send(i);
	}

	/** Makes the zone of that name (disarmed), or adds to it: the tasks, each enabled as able says. */
	public synchronized void createZONE(byte[] name, byte able, List<TaskInfo> taskInfos) {
		if (!connected || name == null) {
			return;
		}
		String zoneName = new String(name, StandardCharsets.UTF_8);
		Zone z = null;
		for (Zone x : zones.values()) {
			if (x.name.equals(zoneName)) {
				z = x;
			}
		}
		if (z == null) {
			Set<Short> ids = new LinkedHashSet<>();
			for (byte b : zones.keySet()) {
				ids.add((short) b);
			}
			short id = freeId(ids);
			if (id > 127) {
				return;
			}
			z = new Zone();
			z.zone = (byte) id;
			z.name = zoneName;
			zones.put(z.zone, z);
			log("zone " + z.zone + " " + zoneName + " made");
		}
		if (taskInfos != null) {
			for (TaskInfo ti : taskInfos) {
				for (Task t : tasks.values()) {
					if (t.id == ti.getTaskId()) {
						z.tasks.put((byte) t.id, able);
						log("zone " + zoneName + ": task " + t.name + (able != 0 ? " enabled" : " disabled"));
					}
				}
			}
		}
	}

	public synchronized void changeZONEName(byte zone, byte[] name) {
		Zone z = connected ? zones.get(zone) : null;
		if (z != null && name != null) {
			z.name = new String(name, StandardCharsets.UTF_8);
			log("zone " + zone + " renamed " + z.name);
		}
	}

	/** Takes the given tasks out of the zone, or with null removes the zone; ret 1 = done, 0 = no such zone. */
	public synchronized void destoryZONE(byte zone, byte[] taskIds) {
		if (!connected) {
			return;
		}
		Zone z = zones.get(zone);
		if (z != null) {
			log("zone " + z.name + (taskIds == null ? " deleted" : ": tasks " + Arrays.toString(taskIds) + " taken out"));
			if (taskIds == null) {
				zones.remove(zone);
			} else {
				for (byte id : taskIds) {
					z.tasks.remove(id);
				}
			}
		}
		Intent i = new Intent("action_destroy_safe_zone");
		i.putExtra("extra_destroy_safe_zone_bean", new DestroySafeZoneBean(zone,
				taskIds == null ? null : taskIds.clone(), (byte) (z != null ? 1 : 0)));
		send(i);
	}

	/** Arms (1) or disarms (0) every zone. */
	public synchronized void setZONEArm(byte arm) {
		if (!connected) {
			return;
		}
		for (Zone z : zones.values()) {
			z.isdefense = arm;
		}
		log("zones " + (arm != 0 ? "armed" : "disarmed"));
	}

	public synchronized void setZONEToAble(byte zone, byte isdefense) {
		if (!connected) {
			return;
		}
		Zone z = zones.get(zone);
		if (z != null) {
			z.isdefense = isdefense;
			log("zone " + z.name + (isdefense != 0 ? " armed" : " disarmed"));
		}
		Intent i = new Intent("action_zone_to_abel_call_back");
		i.putExtra("extra_zone_to_able_call_back_bean",
				new SetZoneToAbleBean(zone, (byte) (z != null ? 1 : 0), isdefense));
		send(i);
	}

	// ------------------------------------------------------------------ IR blaster

	public synchronized void getAllIRdataName() {
		if (!connected) {
			return;
		}
		for (IRDataInfo info : irNames.values()) {
			Intent i = new Intent("action_all_ir_data_receiver");
			i.putExtra("extra_ir_data_info_ir", copy(info));
			send(i);
		}
	}

	/** Stores the code under info.IRDataId (replacing what was there), for use in scenes. */
	public synchronized void SaveIRDataToGW(IRDataInfo info, byte[] code) {
		if (!connected || info == null || code == null) {
			return;
		}
		irNames.put(info.IRDataId, copy(info));
		irCodes.put(info.IRDataId, code.clone());
		log("IR key " + info.IRDataId + " " + info.IRDataName + " saved: " + hex(code));
	}

	public synchronized void RemoveIRDataByIRDataId(IRDataInfo info) {
		if (connected && info != null) {
			log("IR key " + info.IRDataId + " removed");
			irNames.remove(info.IRDataId);
			irCodes.remove(info.IRDataId);
		}
	}

	/** Sends an IR code through the blaster d: 1 = sent, -1 = not (no such online blaster, no code). */
	public synchronized int Transmit(DeviceInfo d, byte[] code) {
		Node n = node(d);
		if (n == null || n.info.deviceId != ID_IR || code == null || code.length == 0) {
			return -1;
		}
		transmit(n, code);
		return 1;
	}

	private void transmit(Node n, byte[] code) {
		transmissions.add(new Transmission(n.info.uId, code.clone()));
		log(n.info.deviceName + " sends IR " + hex(code));
	}

	/**
	 * Puts the blaster into learning; it answers with what the remote sent, in two packets of 64 and
	 * 48 bytes on com.demo.ir.StepStudyDVDActivity.ir_study_rsp.
	 */
	public synchronized void IRStudy(DeviceInfo d) {
		Node n = node(d);
		if (n == null || n.info.deviceId != ID_IR) {
			return;
		}
		byte[] learned = new byte[112];
		if (remoteSignal != null) {
			System.arraycopy(remoteSignal, 0, learned, 0, Math.min(remoteSignal.length, learned.length));
		} else {
			nec(learned, 0x00, ++studyCount & 0xFF);
		}
		Intent first = new Intent("com.demo.ir.StepStudyDVDActivity.ir_study_rsp");
		first.putExtra("KeyIRcurlength", 64);
		first.putExtra("KeyIRdata", Arrays.copyOfRange(learned, 0, 64));
		send(first);
		Intent second = new Intent("com.demo.ir.StepStudyDVDActivity.ir_study_rsp");
		second.putExtra("KeyIRcurlength", 48);
		second.putExtra("KeyIRdata", Arrays.copyOfRange(learned, 64, 112));
		send(second);
	}

	/** An NEC frame in the learned form: 38 kHz, header 9 / 4.5 ms, 32 bits (LSB first), stop mark. */
	private static void nec(byte[] out, int address, int command) {
		int[] bytes = { address, ~address & 0xFF, command, ~command & 0xFF };
		int p = 2;
		out[p++] = 90;
		out[p++] = 45;
		for (int b : bytes) {
			for (int bit = 0; bit < 8; bit++) {
				out[p++] = 6;
				out[p++] = (byte) (((b >> bit) & 1) == 1 ? 17 : 6);
			}
		}
		out[p++] = 6;
		out[0] = 38;
		out[1] = (byte) (p - 2);
	}

	/** Turns learned data (carrier, pulse count, pulses) into the code Transmit sends: just the used bytes. */
	public byte[] IRlearndatainout(byte[] learned) {
		if (learned == null || learned.length < 2) {
			return new byte[0];
		}
		return Arrays.copyOf(learned, Math.min(learned.length, 2 + (learned[1] & 0xFF)));
	}

	// ------------------------------------------------------------------ sensors

	/**
	 * Trips the sensor of that name, as a door opening or a person passing does:
	 * its alarm bit is set and reported to the phone. The door lock is opened at the door
	 * instead, and its state reported. Returns its uid, or -1 for no such sensor.
	 */
	public static int tripSensor(String name) {
		Serial s = current;
		synchronized (s) {
			for (Node n : s.devices.values()) {
				if (n.info.deviceName.equals(name) && n.info.deviceId == ID_DOORLOCK) {
					s.doorState(n, 1);
					return n.info.uId;
				}
				if (n.info.deviceName.equals(name) && n.info.deviceId == ID_SENSOR) {
					n.info.sensordata |= 1;
					log(name + " tripped");
					if (s.connected) {
						s.sensorReport(n);
					}
					return n.info.uId;
				}
			}
		}
		return -1;
	}

	/** Whether the device of that uid is the door lock, whose records are its openings. */
	public static boolean isDoorLock(int uid) {
		synchronized (current) {
			Node n = current.devices.get(uid);
			return n != null && n.info.deviceId == ID_DOORLOCK;
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The password of one of the two gateway accounts. */
	private static String passwordOf(String user) {
		return user.equals(gatewayUser) ? gatewayPassword : gateway2Password;
	}

	private static void log(String text) {
		System.out.println("[gateway] " + text);
	}

	private static String hex(int uid) {
		return String.format("%06X", uid);
	}

	private static String hex(byte[] b) {
		StringBuilder out = new StringBuilder();
		for (byte x : b) {
			out.append(out.length() > 0 ? " " : "").append(String.format("%02x", x));
		}
		return out.toString();
	}

	/** Posts the broadcast on the main looper, addressed to this app. */
	private void send(final Intent intent) {
		intent.setPackage(context.getPackageName());
		handler.post(() -> context.sendBroadcast(intent));
	}

	/** The lowest id from 1 up that is not taken. */
	private static short freeId(Set<Short> taken) {
		short id = 1;
		while (taken.contains(id)) {
			id++;
		}
		return id;
	}

	private static byte[] padded(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(b, Math.max(32, b.length + 1));
	}

	/** A copy, as an object that crossed from the gateway would be: the app never shares the gateway's. */
	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T copy(T o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
