/*
 * Builds a new scene from the Zigbee groups and devices the gateway reports, then sends it to the
 * gateway. Creating the activity registers four broadcast receivers. init shows a loading dialog,
 * arms a 2000 ms timeout and asks the serial link for groups. Group replies fill mRoomList and
 * request each group's members. Member replies post a done message whose handler closes the dialog
 * and rebuilds the grouped device list. Pressing save sets the shared saving flag, checks the name
 * and chosen devices on a background thread, and sends one add-to-scene command per checked device
 * with pauses between them before finishing with RESULT_OK.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.commonsware.cwac.merge.MergeAdapter;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.zigbee.adapter.SceneDeviceAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.misc.NameLengthFilter;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.SenceInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scene_add)
public class SceneAddActivity extends BaseActivity {
	
	/**
	 * Handled by mHandler, not by handler. sceneDetailReceiver sends it once a save has gone out,
	 * and it finishes the activity.
	 */
	public static final int WHAT_DATA_GET_DONE = 1;
	@ViewById(R.id.iv_nav_back)
	ImageView backIv;
	@ViewById(R.id.tv_title)
	TextView titleTv;
	@ViewById(R.id.tv_right)
	TextView saveTv;
	@ViewById(R.id.lv_device)
	PullDownListView deviceLv;
	@ViewById(R.id.empty)
	View emptyV;
	@SystemService
	LayoutInflater inflater;
	
	/**
	 * Holds a label view followed by one SceneDeviceAdapter per non-empty group, then the
	 * ungrouped section. refreshListView replaces it on each rebuild.
	 */
	private MergeAdapter adapter;
	
	private SceneDeviceAdapter sceneDeviceAdapter;
	private static final String TAG = "SceneAddActivity";
	
	@AfterViews
	public void init() {
		adapter = new MergeAdapter();
		InputFilter[] filters = new InputFilter[] {
			new NameLengthFilter(10)
		};
		// The dialog is cancelable. It stays up until a group-done or timeout message reaches
		// handler and calls closePrg.
		prg = ProgressDialog.show(this, "", "正在加载...", true, true);
		startTimeoutCheck();
		headerV = inflater.inflate(R.layout.header_add_scene, null);
		
		sceneIv = (ImageView) headerV.findViewById(R.id.iv_scene);
		sceneNameEt = (EditText) headerV.findViewById(R.id.et_scene_name);
		// The length filter applies only to what is typed. The '#' and icon index are appended
		// later in saveScene, so they are not counted against the limit of 10.
		sceneNameEt.setFilters(filters);
		
		deviceLv.addHeaderView(headerV);
		deviceLv.setPullLoadEnable(false);
		deviceLv.setPullRefreshEnable(false);
		setTheme(R.style.ActionSheetStyleiOS7);
		titleTv.setText(R.string.add_scene);
		
		saveTv.setVisibility(View.VISIBLE);
		saveTv.setText(R.string.save);
		
		backIv.setOnClickListener(this);
		saveTv.setOnClickListener(this);
		sceneIv.setOnClickListener(this);
		// Sent last so the dialog and timeout are already in place when replies start arriving
		// through the receivers registered in onCreate.
		initData();
	}
	
	private void initData() {
		Serial serial = MyApp.getInstance().getSerial();
		serial.getGroups();
	}
	
	private void startTimeoutCheck() {
		// Removing first keeps at most one pending timeout, so calling this twice does not produce
		// two timeouts.
		mHandler.removeMessages(MSG_WHAT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT, MSG_DELAY_TIMEOUT);
	}
	
	private void removeTimeoutCheck() {
		mHandler.removeMessages(MSG_WHAT_TIMEOUT);
	}
	
	/**
	 * Rebuilds the list from scratch: each group in mRoomList becomes a label plus its devices,
	 * and devices in no group go under a final ungrouped label. It runs once per group-done
	 * message, so it must not keep anything from an earlier pass.
	 */
	public void refreshListView() {
		List<Room> list = mRoomList;
		// Both are emptied because this runs again for every group reply; without this, devices
		// would be listed and mapped twice.
		MyApp.mCurrentSceneDevice.clear();
		deviceList.clear();
		adapter = new MergeAdapter();
		List<Device> allDevices = Device.getAll();
		for (Device device : allDevices) {
			device.checkMark = false;
			device.toggleAction = 0;
			device.delay = 0;
		}
		// Collects every member uid, including those the filter below hides, so a hidden group
		// member is not shown again in the ungrouped section.
		Set<Integer> deviceInRoom = new HashSet<Integer>();
		for (Room room : list) {
			if (room == null || room.members == null
					|| room.members.length == 0)
				continue;
			SceneDeviceAdapter roomDeviceAdapter = new SceneDeviceAdapter(this);
			List<Device> tmpDevices = new ArrayList<>();
			if (room.members != null) {
				for (int member : room.members) {
					Device device = Device.getDeviceByDeviceUId(member);
					if (device != null) {
						device.checkMark = false;
						device.toggleAction = 0;
						device.delay = 0;
						// Devices with controlType 2 or 5, or deviceId 4, 353 or 10, are left out
						// of the visible list. They are still marked as in a room and still get a
						// copy in the map.
						if (device.controlType != 2 && device.controlType != 5
								&& device.deviceId != 4 && device.deviceId != 353
								&& device.deviceId != 10) {
							tmpDevices.add(device);
						}
						deviceInRoom.add(device.deviceUId);
						Device d = new Device(device);
						// The copy, keyed by deviceUId, is what sendCmdBackgroud reads the action,
						// brightness, colour, saturation and delay from. Of the list entry, only
						// checkMark is read there.
						MyApp.mCurrentSceneDevice.put(device.deviceUId, d);
					}
				}
			}
			deviceList.addAll(tmpDevices);
			roomDeviceAdapter.setDeviceList(tmpDevices);
			if (!tmpDevices.isEmpty()) {
				// Group names may carry an icon suffix after '#'
				int pos = room.groupName.lastIndexOf("#");
				String subName = room.groupName;
				// Cuts the icon suffix from the label, e.g. "Kitchen#2" becomes "Kitchen". A name
				// with no '#' gives pos -1 and is shown whole.
				if (pos >= 0 && pos < room.groupName.length())
					subName = room.groupName.substring(0, pos);
				adapter.addView(makeRoomLable(subName));
				adapter.addAdapter(roomDeviceAdapter);
			}
		}
		List<Device> tmpDevices = new ArrayList<>();
		// Only devices that appear in no group's members and pass the same filter as above are
		// added, each with its own copy in the map.
		for (Device device : allDevices) {
			if (!deviceInRoom.contains(device.deviceUId)) {
				if (device.controlType != 2 && device.controlType != 5
						&& device.deviceId != 4 && device.deviceId != 353
						&& device.deviceId != 10) {
					tmpDevices.add(device);
					Device d = new Device(device);
					MyApp.mCurrentSceneDevice.put(device.deviceUId, d);
				}
			}
		}
		SceneDeviceAdapter roomDeviceAdapter = new SceneDeviceAdapter(this);
		roomDeviceAdapter.setDeviceList(tmpDevices);
		deviceList.addAll(tmpDevices);
		if (!tmpDevices.isEmpty()) {
			adapter.addView(makeRoomLable("未分组"));
			adapter.addAdapter(roomDeviceAdapter);
		}
		
		// Clears the choice on every listed entry so a rebuild starts with nothing selected, even
		// for entries that are not among the objects reset at the start.
		Iterator<Device> iter = deviceList.iterator();
		while (iter.hasNext()) {
			iter.next().checkMark = false;
		}
		deviceLv.setAdapter(adapter);
	}
	
	private void addFakeDevice() {
		Device device = new Device();
		device.deviceId = 353;
		deviceList.add(device);
		
		device = new Device();
		device.deviceId = 528;
		device.deviceName = "ID_COLORTEMP1";
		deviceList.add(device);
		
		device = new Device();
		device.deviceId = 544;
		device.deviceName = "ID_COLORTEMP2";
		deviceList.add(device);
	}
	
	private View makeRoomLable(String room) {
		View container = inflater.inflate(R.layout.label_category, null);
		TextView roomTv = (TextView) container.findViewById(R.id.text);
		roomTv.setText(room);
		return container;
	}
	
	private void loadDevices() {
		UserTable user = MyApp.getInstance().getCurrentUser();
		if (user == null || user.getUid().equals("0")) {
			finish();
			return;
		}
		if (deviceList == null) {
			deviceList = new ArrayList<Device>();
		}
		List<Device> tmpList = Device.getAllByUId(Integer.valueOf(user.getUid()));
		if (tmpList != null) {
			deviceList.clear();
			deviceList.addAll(tmpList);
			for (Device device : deviceList) {
				device.toggleAction = 0;
			}
		}
		if (deviceList.size() < 1) {
			deviceLv.setVisibility(View.GONE);
			emptyV.setVisibility(View.VISIBLE);
		} else {
			deviceLv.setVisibility(View.VISIBLE);
			emptyV.setVisibility(View.GONE);
		}
		sceneDeviceAdapter.setDeviceList(deviceList);
		adapter.notifyDataSetChanged();
		MyApp.getInstance().setZigbeeDeviceList(deviceList);
	}

	@UiThread
	public void addDevice(DeviceInfo di) {
		if (this.isFinishing()) {
			return; 
		}
		UserTable user = MyApp.getInstance().getCurrentUser();
		Device device = new Device();
		device.deviceName = di.getDeviceName();
		device.deviceUId = di.getUId();
		device.uId = Integer.valueOf(user.getUid());
		device.deviceId = di.getDeviceId();
		device.save();
		if (deviceList == null) {
			deviceList = new ArrayList<Device>();
		}
		deviceList.add(device);
		if (deviceList.size() < 1) {
			deviceLv.setVisibility(View.GONE);
			emptyV.setVisibility(View.VISIBLE);
		} else {
			deviceLv.setVisibility(View.VISIBLE);
			emptyV.setVisibility(View.GONE);
		}
		sceneDeviceAdapter.setDeviceList(deviceList);
		adapter.notifyDataSetChanged();
		MyApp.getInstance().setCurrentZigbeeDevice(device);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerGroupDiscovery();
		registerGroupMemberDiscovery();
		registerSceneGet();
		registerSceneDetailGet();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Upserts the row for the device's uid from a DeviceInfo. The capability flags are tested in a
	 * fixed order and the first flag equal to 1 wins: switchable 1, sensor 2, colourable 3,
	 * dimmable 4, thermometer 5, power usage 6. For example, a device that is both switchable and
	 * dimmable gets 1. If no flag is set, controlType keeps its previous value.
	 */
	public void saveDevice(DeviceInfo deviceInfoTmp) {
		Device device = Device.getDeviceByDeviceUId(deviceInfoTmp.getUId());
		if (device == null) {
			device = new Device();
		}
		device.deviceName = deviceInfoTmp.getDeviceName();
		device.uId = 0;
		device.deviceUId = deviceInfoTmp.getUId();
		device.deviceId = deviceInfoTmp.getDeviceId();
		device.zoneType = deviceInfoTmp.zoneType;
		if (deviceInfoTmp.hasSwitchable == 1) {
			device.controlType = 1;
		} else if (deviceInfoTmp.hasSensor == 1) {
			device.controlType = 2;
		} else if (deviceInfoTmp.hasColourable == 1) {
			device.controlType = 3;
		} else if (deviceInfoTmp.hasDimmable == 1) {
			device.controlType = 4;
		} else if (deviceInfoTmp.hasThermometer == 1) {
			device.controlType = 5;
		} else if (deviceInfoTmp.hasPowerUsage == 1) {
			device.controlType = 6;
		}
		device.save();
	}
	
	/**
	 * Unregisters exactly the four receivers registered in onCreate. Adding a receiver there needs
	 * a matching line here.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(groupDiscoverReceiver);
		unregisterReceiver(groupMemberReceiver);
		unregisterReceiver(sceneReceiver);
		unregisterReceiver(sceneDetailReceiver);
		super.onDestroy();
	}
	
	private void registerDeviceDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.ver");
		filter.addAction("com.sjg.zhijz.device_discover");
		filter.addAction("com.sjg.zhijz.device_state");
		registerReceiver(deviceDiscoverReceiver, filter);
	}
	
	private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent paramIntent) {
			if ("com.sjg.zhijz.ver".equals(paramIntent.getAction())) {
				cnt = 0;
				deviceSum = 0;
				paramIntent.getStringExtra("extra_ver");
				deviceSum = paramIntent.getByteExtra("extra_device_num",
						(byte) 0);
				if (deviceSum == 0) {
					new Delete().from(Device.class).execute();
				}
			} else if ("com.sjg.zhijz.device_discover".equals(paramIntent.getAction())) {
				DeviceInfo dinfo = (DeviceInfo) paramIntent
						.getSerializableExtra("extra_device_info");
				short deviceId = dinfo.getDeviceId();
				Debugger.logD("device", deviceId + "->" + dinfo.getDeviceName());
				cnt++;
				if (deviceId == 0x0002 || deviceId == 0x0004
						|| deviceId == 0x0009 || deviceId == 0x0161 || deviceId == 0x0101 || deviceId == 0x0106
						|| deviceId == 0x0210 || deviceId == 0x0220 || deviceId == 0x0302 || deviceId == 0x0402
						|| deviceId == 0x0202 || deviceId == 0x0403 || deviceId == 0x000A) {
					int key = dinfo.getUId();
					boolean existed = mDeviceInfoMap.get("" + key) != null;
					if (!existed) {
						mDeviceInfoMap.put(key + "", dinfo);
						saveDevice(dinfo);
					}
				}
				if (cnt >= deviceSum) {
					handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
				}
				System.out.println("hasDevice, name=" + dinfo.getDeviceName() + ", state="
						+ dinfo.getDeviceState() + ",status=" + dinfo.getDeviceStatus() + ",number="
						+ mDeviceInfoMap.size());
			}
		}
	};
	
	private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager
			.getInstance().getDeviceInfoMap();
	private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager
			.getInstance().getDeviceInfoMap();
	
	int cnt = 0;
	int deviceSum = 0;
	private int resetGroupCnt = 4;
	private static final int ZIGBEE_DEVICE_DONE = 3;
	private static final int ZIGBEE_GROUP_DONE = 2;
	
	/**
	 * Runs on the main thread. Because MSG_WHAT_TIMEOUT and ZIGBEE_GROUP_DONE are both 2, the
	 * timeout sent by doTimeout is handled here as a group-done message. So after 2000 ms with no
	 * member replies, the list is still built from whatever rooms have arrived.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ZIGBEE_GROUP_DONE) {
				removeTimeoutCheck();
				// Group-done cancels the pending timeout and then takes the device-done path,
				// which closes the dialog and rebuilds the list.
				handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
			}
			// While a save is running, the rebuild is skipped. refreshListView clears deviceList
			// and every checkMark, which sendCmdBackgroud is iterating.
			if (msg.what == ZIGBEE_DEVICE_DONE && !saving) {
				closePrg();
				refreshListView();
			}
		}
	};
	
	public static final int REQUEST_PICK_IMG = 1;
	/**
	 * 16 icons. sceneImgNo indexes this array and is the number saved after '#' in the scene name.
	 */
	public static int[] sceneImg = { R.drawable.mode_icon_home,
			R.drawable.mode_icon_out, R.drawable.mode_icon_getup,
			R.drawable.mode_icon_sleep, R.drawable.mode_icon_travel,
			R.drawable.mode_icon_alarm, R.drawable.mode_icon_alarm_clear,
			R.drawable.mode_light_on, R.drawable.mode_light_off,
			R.drawable.mode_icon_work, R.drawable.mode_icon_off,
			R.drawable.mode_icon_efficient, R.drawable.mode_icon_day,
			R.drawable.mode_icon_av, R.drawable.mode_icon_night,
			R.drawable.mode_icon_supper };
	private int sceneImgNo = 0;
	private Boolean saveClicked = false;
	/**
	 * Volatile because onClick sets it on the main thread, saveScene clears it on a background
	 * thread and handler reads it on the main thread.
	 */
	private volatile boolean saving = false;
	
	public static final int MSG_WHAT_TIMEOUT = 2;
	public static final int MSG_DELAY_TIMEOUT = 2000;
	
	/**
	 * One Room per groupId, in the order groups were first reported. That order is the order of
	 * the sections in the list.
	 */
	private List<Room> mRoomList = new ArrayList<Room>();
	/**
	 * Saves or updates the group's Room row on every broadcast. It adds the room to mRoomList and
	 * requests its members only the first time a groupId is seen.
	 */
	private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_discover".equals(intent.getAction())) {
				GroupInfo gi = (GroupInfo) intent
						.getSerializableExtra("extra_group_info");
				Room room = Room.getById(gi.getGroupId());
				if (room == null) {
					room = new Room();
				}
				room.setWithGroup(gi);
				room.save();
				if (mRoomList == null) {
					mRoomList = new ArrayList<Room>();
				}
				boolean should_add = true;
				// A repeated report for a known group updates the saved row but does not add a
				// second entry or send a second member request.
				for (Room inner : mRoomList) {
					if (inner.groupId == room.groupId) {
						should_add = false;
					}
				}
				if (should_add) {
					mRoomList.add(room);
					Serial serial = MyApp.getInstance().getSerial();
					serial.getGroupMember((short) room.groupId, null);
				}
			}
		}
	};
	
	private String groupIconPath = "";
	/**
	 * Stores the member uids on the listed room, writes the group id onto each known member
	 * device, and then triggers a list rebuild.
	 */
	private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_member_get".equals(intent.getAction())) {
				short groupId = intent.getShortExtra("extra_group_id", (short)0);
				int[] uids = intent.getIntArrayExtra("extra_group_info");
				// the list's own room: a new room saved is another object than the row read again
				Room room = null;
				for (Room inner : mRoomList) {
					if (inner.groupId == groupId) {
						room = inner;
					}
				}
				// If the group is not in mRoomList or no uids came, nothing is saved and no done
				// message is posted. The 2000 ms timeout then closes the dialog.
				if (room != null && uids != null) {
					room.members = uids;
					room.groupIconPath = groupIconPath;
					room.save();
					for (int uid : uids) {
						Device device = Device.getDeviceByDeviceUId(uid);
						if (device != null) {
							device.groupId = groupId;
							device.save();
						}
					}
					// Each member reply that matches a room posts its own message, so the list is
					// rebuilt once per group, each time from the whole mRoomList.
					handler.sendEmptyMessageDelayed(ZIGBEE_GROUP_DONE, 150);
				}
			}
		}
	};
	
	private View headerV;
	ImageView sceneIv;
	EditText sceneNameEt;
	/**
	 * Stores the reported scene id and name, then asks for that scene's details. After a save,
	 * these broadcasts follow the getSences request in sendCmdBackgroud.
	 */
	private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
				short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
				String sceneName = intent.getStringExtra("extra_scene_name");
				Scene scene = Scene.getById(sceneId);
				if (scene == null) {
					scene = new Scene();
				}
				scene.sceneId = sceneId;
				scene.sceneName = sceneName;
				scene.save();
				Serial serial = MyApp.getInstance().getSerial();
				serial.getSenceDetails(sceneId, sceneName);
				Debugger.logD(TAG, "SceneId:" + sceneId
						+ "- SceneName:" + sceneName);
			}
		}
	};
	
	private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_detail_get".equals(intent.getAction())) {
				short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
				Scene scene = Scene.getById(sceneId);
				// Details for a scene id with no saved row are dropped, since sceneReceiver
				// creates the row first.
				if (scene != null) {
					scene.deviceNum = intent.getIntExtra("extra_scene_dev_num", 0);
					scene.uids = intent.getIntArrayExtra("extra_scene_dev_uids");
					scene.deviceIds = intent.getShortArrayExtra("extra_scene_dev_dids");
					scene.data1 = intent.getByteArrayExtra("extra_scene_data1");
					scene.data2 = intent.getByteArrayExtra("extra_scene_data2");
					scene.data3 = intent.getByteArrayExtra("extra_scene_data3");
					scene.data4 = intent.getByteArrayExtra("extra_scene_data4");
					scene.IRID = intent.getByteArrayExtra("extra_scene_irid");
					scene.delays = intent.getByteArrayExtra("extra_scene_delay");
					scene.save();
					// saveClicked is true only after the save commands went out. Only then does a
					// detail reply close the activity through mHandler.
					if (saveClicked) {
						mHandler.sendEmptyMessage(WHAT_DATA_GET_DONE);
					}
				}
			}
		}
	};
	
	private List<Device> deviceList = new ArrayList<Device>();
	private ProgressDialog prg;
	private void registerGroupDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.group_discover");
		registerReceiver(groupDiscoverReceiver, filter);
	}
	
	private void registerGroupMemberDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.group_member_get");
		registerReceiver(groupMemberReceiver, filter);
	}
	
	private void registerSceneGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.scene_get");
		registerReceiver(sceneReceiver, filter);
	}
	
	private void registerSceneDetailGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.scene_detail_get");
		registerReceiver(sceneDetailReceiver, filter);
	}
	
	private int getSwitchForSceneDevice(Device device) {
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 2 || device.controlType == 5
				|| device.controlType == 6)
			return 0;
		return device.toggleAction;
	}
	
	private byte getDimForSceneDevice(Device device) {
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 4)
			return device.lighteness;
		else if (device.deviceId == 1027)
			return 60;
		else return 0;
	}
	
	private byte getColorForSceneDevice(Device device) {
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 3)
			return device.colorness;
		return 0;
	}
	
	private byte getSatForSceneDevice(Device device) {
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 4)
			return device.saturability;
		return 0;
	}
	
	private byte getIRIDForSceneDevice(Device device) {
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 4) {
		}
		return 0;
	}
	
	private byte getDelayForSceneDevice(Device device) {
		return (byte) device.delay;
	}
	
	/**
	 * Reached from mHandler when the 2000 ms timeout fires. It forwards the message to handler,
	 * where it acts as a group-done.
	 */
	public void doTimeout() {
		handler.sendEmptyMessage(MSG_WHAT_TIMEOUT);
	}
	
	public void setResultAndDone() {
		// Cleared so that detail broadcasts arriving after this point do not post another finish
		// message.
		saveClicked  = false;
		setResult(RESULT_OK);
		finish();
	}
	
	@UiThread
	public void showToast(String txt) {
		ToastUtils.showToast(txt);
	}

	/**
	 * Runs off the main thread. An empty name or no checked device shows a toast, clears saving
	 * and sends nothing.
	 */
	@Background
	public void saveScene() {
		MyApp.getInstance().getSerial();
		String sceneName = sceneNameEt.getText().toString();
		if (!TextUtils.isEmpty(sceneName)) {
			Boolean hasDevice = false;
			for (Device device : deviceList) {
				if (device.checkMark) {
					hasDevice = true;
					break;
				}
			}
			if (!hasDevice) {
				saving = false;
				showToast("场景不能没有设备");
				return;
			}
			showPrg();
			// The chosen icon index is stored after '#' in the scene name
			sceneName += "#" + sceneImgNo;
			// For example, "Home" with icon 3 is sent as "Home#3". This matches the '#' split that
			// refreshListView applies to group names.
			sendCmdBackgroud(sceneName);
		} else {
			saving = false;
			showToast("场景名不能为空");
		}
	}
	
	/**
	 * Sends one add-to-scene command per checked list entry, pausing between them. The pauses add
	 * up: with three checked devices it waits 150 + 3 × 600 + 450 = 2400 ms before finishing.
	 */
	@Background
	void sendCmdBackgroud(String sceneName) {
		Serial serial = MyApp.getInstance().getSerial();
			SystemClock.sleep(150L);
			
			new SenceInfo();
			for (Device d : deviceList) {
				if (d.checkMark) {
					Device device = MyApp.mCurrentSceneDevice.get(d.deviceUId);
					// Values come from the copy in MyApp.mCurrentSceneDevice for the entry's uid,
					// not from the list entry. The IR id argument is sent as 0.
					serial.addDeviceToSence(sceneName,
							device.deviceUId, (short) device.deviceId,
							(byte) device.toggleAction,
							(byte) device.lighteness,
							(byte) device.colorness,
							(byte) device.saturability,
							0, device.delay);
					SystemClock.sleep(600l);
				}
			}
			// Asks for the scene list so the new scene comes back through sceneReceiver and is
			// stored locally before the activity closes.
			serial.getSences();
			SystemClock.sleep(450L);
			
			saveClicked = true;
			closePrg();
			setResultAndDone();
	}
	
	/**
	 * Passes the current index so the picker can start from it. The chosen index comes back in
	 * onActivityResult under REQUEST_PICK_IMG.
	 */
	public void pickImage() {
		ScenePictureActivity_.intent(this).sceneImgNo(sceneImgNo).startForResult(REQUEST_PICK_IMG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_IMG) {
			if (resultCode == RESULT_OK) {
				// The returned index, defaulting to 0, is used directly as a position in sceneImg.
				sceneImgNo = data.getIntExtra("scene_img_no", 0);
				sceneIv.setImageResource(sceneImg[sceneImgNo]);
			}
		} else if (requestCode == 2) {
			Device currentDevice = MyApp.getInstance().getCurrentZigbeeDevice();
			if (currentDevice != null) {
				int uid = currentDevice.deviceUId;
				for (Device device : deviceList) {
					if (device.deviceUId == uid) {
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@UiThread
	public void showPrg() {
		// Dismissing first leaves a single dialog referenced by prg, which closePrg later
		// dismisses.
		if (prg != null)
			prg.dismiss();
		prg = ProgressDialog.show(this, "", "正在保存...", true, true);
	}
	
	@UiThread
	public void closePrg() {
		if (prg != null)
			prg.dismiss();
	}
	
	/**
	 * Static and holding only a weak reference, so a pending delayed timeout does not keep a
	 * closed activity alive. It handles the save-done message (1) and the timeout (2).
	 */
	static class MyHandler extends Handler{
		public WeakReference<SceneAddActivity> mTarget;
		 
		public MyHandler(SceneAddActivity t){
			mTarget = new WeakReference<SceneAddActivity>(t);
		}
		
		@Override
        public void handleMessage(Message msg) {
			// Messages that arrive after the activity is gone or finishing are dropped, so finish
			// and timeout handling run at most while the activity is live.
			if (mTarget.get() == null || mTarget.get().isFinishing()) return;
			if (msg.what == WHAT_DATA_GET_DONE) {
				mTarget.get().closePrg();
				mTarget.get().setResultAndDone();
			}
			if (msg.what == MSG_WHAT_TIMEOUT) {
				mTarget.get().doTimeout();
			}
		}
	};
	
	private MyHandler mHandler = new MyHandler(this);

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.iv_nav_back:
			this.finish();
			break;
		case R.id.iv_scene:
			pickImage();
			break;
		case R.id.tv_right:
			// Set before saveScene starts so that group replies arriving during the save do not
			// rebuild the list and clear the selection.
			saving = true;
			saveScene();
		default:
			break;
		}
	}
	
}
