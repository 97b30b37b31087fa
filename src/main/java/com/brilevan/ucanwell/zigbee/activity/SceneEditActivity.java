/*
 * Edits one stored scene in a ZigBee network. On start it asks the serial link for groups, then
 * for the members of each new group, then for the scene's details. The four receivers registered
 * in onCreate save those replies to Room, Device and Scene rows. A 150 ms message chain on handler
 * then rebuilds the device list, and a 2 s timeout forces the same path if no member reply comes.
 * Devices are listed per room plus an ungrouped section, and each is copied into
 * MyApp.mCurrentSceneDevice with the scene's stored values. Saving runs in the background, sending
 * a rename and then one add or delete per device before returning the scene as the activity
 * result.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 编辑场景
 *
 */
@EActivity(R.layout.activity_scene_edit)
public class SceneEditActivity extends BaseActivity {

	private static final String TAG = SceneAddActivity.class.getSimpleName();

	/**
	 * Message codes for handler. ZIGBEE_SCENE_DONE has the same value 1 as WHAT_DATA_GET_DONE, so
	 * the delayed scene message that handler posts to itself is caught by the WHAT_DATA_GET_DONE
	 * branch, which rebuilds the list.
	 */
	private static final int ZIGBEE_SCENE_DONE = 1;
	private static final int ZIGBEE_GROUP_DONE = 2;

	/**
	 * Rooms already seen on this screen, used only so that each group's members are requested
	 * once, matched by groupId.
	 */
	private List<Room> mRoomList = new ArrayList<Room>();

	/**
	 * Shared map from the DeviceStateManager singleton, keyed by the device UId written as a
	 * decimal string; UId 513 is stored under "513".
	 */
	private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

	/**
	 * Inserts or updates the reported group in its Room row. It requests the member list only the
	 * first time a groupId appears in mRoomList, so repeated discovery broadcasts do not send the
	 * request again.
	 */
	private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_discover".equals(intent.getAction())) {
				GroupInfo group = (GroupInfo) intent.getSerializableExtra("extra_group_info");
				Room room = Room.getById(group.getGroupId());
				if (room == null) {
					room = new Room();
				}
				room.setWithGroup(group);
				room.save(); // 保存Group的信息到房间
				if (mRoomList == null) {
					mRoomList = new ArrayList<Room>();
				}
				Boolean notYet = true;
				for (Room r : mRoomList) {
					if (r.groupId == room.groupId) {
						notYet = false;
					}
				}
				if (notYet) {
					mRoomList.add(room);
					Serial serial = MyApp.getInstance().getSerial();
					serial.getGroupMember((short) room.groupId, null);
				}
			}
		}
	};

	/**
	 * Stores a group's member UIds on its Room, tags each known Device with that group id, and
	 * posts ZIGBEE_GROUP_DONE 150 ms later. A reply for a room with no saved row, or one without a
	 * UId array, is dropped.
	 */
	private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_member_get".equals(intent.getAction())) {
				short id = intent.getShortExtra("extra_group_id", (short) 0);
				int[] uids = intent.getIntArrayExtra("extra_group_info");
				Room room = Room.getById(id);
				if (room != null && uids != null) {
					room.members = uids;
					room.groupIconPath = groupIconPath;
					room.save();
					for (int i : uids) {
						Device device = Device.getDeviceByDeviceUId(i);
						if (device != null) {
							device.groupId = id;
							device.save();
						}
					}
					handler.sendEmptyMessageDelayed(ZIGBEE_GROUP_DONE, 150);
				}
			}
		}
	};

	/**
	 * Runs on the main thread. Each ZIGBEE_GROUP_DONE, whether from a member reply or from
	 * doTimeout, cancels the pending timeout, asks for the current scene's details and rebuilds
	 * the list 150 ms later. Three member replies therefore give three rebuilds, each reading
	 * whatever details curScene holds at that moment.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ZIGBEE_GROUP_DONE) {
				removeTimeoutCheck();

				Serial serial = MyApp.getInstance().getSerial();
				// Relies on curScene having been loaded from sceneId in init.
				serial.getSenceDetails((short) curScene.sceneId, curScene.sceneName);
				handler.sendEmptyMessageDelayed(ZIGBEE_SCENE_DONE, 150);
				closePrg();
			}else if(msg.what == WHAT_DATA_GET_DONE){
				refreshListView();
			}
		}
	};

	/**
	 * Adds a device not yet in the shared map. It creates a Device row through addDevice only when
	 * none exists for the current user and that UId; otherwise it just redraws. UIds already in
	 * the map are ignored.
	 */
	private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.device_discover".equals(intent.getAction())) {
				DeviceInfo deviceInfo = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
				Debugger.logD(TAG, deviceInfo.getDeviceName());
				String uid = "" + deviceInfo.getUId();
				boolean bool = deviceInfoMap.get(uid) != null ? true : false;
				if (!bool) {
					deviceInfoMap.put(uid, deviceInfo);
					UserTable user = MyApp.getInstance().getCurrentUser();
					Device deviceTable = Device.getDeviceByUId(Integer.valueOf(user.getUid()),
							deviceInfo.getUId());
					if (deviceTable == null) {
						addDevice(deviceInfo);
					}else{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Inserts or updates the announced scene id and name in its Scene row, then requests that
	 * scene's details.
	 */
	private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
				short id = intent.getShortExtra("extra_scene_id", (short) 0);
				String name = intent.getStringExtra("extra_scene_name");
				Scene scene = Scene.getById(id);
				if (scene == null) {
					scene = new Scene();
				}
				scene.sceneId = id;
				scene.sceneName = name;
				scene.save();

				Serial serial = MyApp.getInstance().getSerial();
				serial.getSenceDetails(id, name);
				Debugger.logD(TAG, "SceneId:" + id + "- SceneName:" + name);
			}
		}
	};

	/**
	 * Copies the detail arrays into curScene only when the reply is for the scene being edited and
	 * its row exists. The arrays are parallel: index m of data1 to data4 and of delays belongs to
	 * uids[m].
	 */
	private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_detail_get".equals(intent.getAction())) {
				short id = intent.getShortExtra("extra_scene_id", (short) 0);
				Scene scene = Scene.getById(id);
				if (scene != null && id == curScene.sceneId) {
					curScene.deviceNum = intent.getIntExtra("extra_scene_dev_num", 0);
					curScene.uids = intent.getIntArrayExtra("extra_scene_dev_uids");
					curScene.deviceIds = intent.getShortArrayExtra("extra_scene_dev_dids");
					curScene.data1 = intent.getByteArrayExtra("extra_scene_data1");
					curScene.data2 = intent.getByteArrayExtra("extra_scene_data2");
					curScene.data3 = intent.getByteArrayExtra("extra_scene_data3");
					curScene.data4 = intent.getByteArrayExtra("extra_scene_data4");
					curScene.IRID = intent.getByteArrayExtra("extra_scene_irid");
					curScene.delays = intent.getByteArrayExtra("extra_scene_delay");
					curScene.save();
				}
			}
		}
	};
	@ViewById(R.id.iv_nav_back)
	ImageView backIv;
	@ViewById(R.id.tv_title)
	TextView titleTv;
	@ViewById(R.id.tv_right)
	TextView saveTv;
	/**
	 * The image and name field sit in the inflated list header, so init looks them up there
	 * instead of injecting them.
	 */
	ImageView sceneIv;
	EditText sceneNameEt;
	@ViewById(R.id.lv_device)
	PullDownListView deviceLv;
	/**
	 * 封装了group listView和默认的Adapter
	 */
	private MergeAdapter adapter;
	@SystemService
	LayoutInflater inflater;
	View headerV;
	@ViewById(R.id.empty)
	View emptyV;

	/**
	 * Id of the Scene row to edit, supplied by the caller and also passed on to the timer list.
	 */
	@Extra
	int sceneId;
	/**
	 * Index into SceneAddActivity.sceneImg, stored as the number after the last '#' of the scene
	 * name.
	 */
	private int sceneImgNo = 0;
	private Scene curScene;
	private List<Device> deviceList;
	private ProgressDialog prg;
	private SceneDeviceAdapter sceneDeviceAdapter;
	private Boolean saveClicked = false;

	/**
	 * Runs after view injection. It places the name field and image in a list header, loads
	 * curScene, and starts the group query behind a progress dialog with a 2 s timeout; the list
	 * itself is built later by handler.
	 */
	@AfterViews
	public void init() {
		setTheme(R.style.ActionSheetStyleiOS7);
		InputFilter[] filters = { new NameLengthFilter(12) };
		headerV = inflater.inflate(R.layout.header_edit_scene, null);
		deviceLv.addHeaderView(headerV);
		sceneIv = (ImageView) headerV.findViewById(R.id.iv_scene);
		sceneNameEt = (EditText) headerV.findViewById(R.id.et_scene_name);
		headerV.findViewById(R.id.time_list_root).setOnClickListener(this);
		sceneNameEt.setFilters(filters); // 限制场景名称长度
		sceneNameEt.setFilters(filters); // 限制场景名称长度
		curScene = Scene.getById(sceneId);
		// The timeout is armed before getGroups, so a network that never answers still reaches the
		// list build through doTimeout.
		startTimeoutCheck();
		showPrg("正在加载...");
		Serial serial = MyApp.getInstance().getSerial();
		serial.getGroups();
		titleTv.setText(R.string.edit_scene);
		saveTv.setVisibility(View.VISIBLE);
		saveTv.setText(R.string.save);
		backIv.setOnClickListener(this);
		saveTv.setOnClickListener(this);
		sceneIv.setOnClickListener(this);
	}

	/**
	 * Removing first keeps at most one pending timeout, so a second call restarts the 2 s window.
	 */
	private void startTimeoutCheck(){
		mHandler.removeMessages(MSG_WHAT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT, MSG_DELAY_TIMEOUT);
	}
	
	private void removeTimeoutCheck(){
		mHandler.removeMessages(MSG_WHAT_TIMEOUT);
	}
	
	/**
	 * Rebuilds the whole MergeAdapter from the database: one labelled section per room with
	 * members, then an ungrouped section. Every listed device gets its own copy in
	 * MyApp.mCurrentSceneDevice, which the save path reads, so the map is cleared first to drop
	 * entries from an earlier build.
	 */
	public void refreshListView() {
		MyApp.mCurrentSceneDevice.clear();
		if (curScene != null) {
			// Names take the form "label#N". For "Home#3", lastIndex is 4, so the field shows
			// "Home" and sceneImgNo becomes 3. "Home#" and "Home#x" give 0, and a name without '#'
			// leaves the field and sceneImgNo as they were.
			final int lastIndex = curScene.sceneName.lastIndexOf("#");
			if(lastIndex >= 0 && lastIndex < curScene.sceneName.length()){
				try {
					sceneImgNo = Integer.valueOf(curScene.sceneName.substring(lastIndex+1));
				} catch (NumberFormatException e) {
					sceneImgNo = 0;
				}
				String sceneName = curScene.sceneName.substring(0, lastIndex);
				sceneNameEt.setText(sceneName);
				sceneNameEt.setSelection(sceneName.length());
			}
			sceneIv.setImageResource(SceneAddActivity.sceneImg[sceneImgNo]);
		}
		adapter = new MergeAdapter();
		// UIds in the scene, held in a set for quick membership tests.
		Set<Integer> sceneUids = new HashSet<Integer>();
		if (curScene.uids != null) {
			for (int i = 0; i < curScene.uids.length; i++) {
				sceneUids.add(curScene.uids[i]);
			}
		}

		UserTable user = MyApp.getInstance().getCurrentUser();
		// All Device rows; after the room loop, those not claimed by any room go to the ungrouped
		// section.
		List<Device> allDeviceByUserId = Device.getAll();
		// Collects every room member UId, including the excluded types, so the ungrouped pass does
		// not list them again.
		Set<Integer> deviceUIdInRoom = new HashSet<Integer>();
		List<Room> all = Room.getAll();
		deviceList = new ArrayList<Device>();
		for (Room mRoom : all) {
			if (mRoom == null || mRoom.members == null || mRoom.members.length == 0) {
				continue;
			}
			SceneDeviceAdapter mAdapter = new SceneDeviceAdapter(this);
			List<Device> deviceTables = new ArrayList<Device>();
			if (mRoom.members != null) {
				for (int m : mRoom.members) {
					Device deviceTable = Device.getDeviceByDeviceUId(m);
					if (deviceTable != null) {
						// Reset before scene values are applied, so a device outside the scene
						// shows action 0 and delay 0.
						deviceTable.toggleAction = 0;
						deviceTable.delay = 0;
						if (deviceTable != null) {
							// 不在场景中列出的设备类型
							if (deviceTable.controlType != 2 && deviceTable.controlType != 5
									&& deviceTable.deviceId != 4 && deviceTable.deviceId != 10) {
								deviceTables.add(deviceTable);
							}
							deviceUIdInRoom.add(deviceTable.deviceUId);
						}
					}
				}
			}
			for(Device device : deviceTables){
				if (sceneUids.contains(device.deviceUId)) {
					device.checkMark = true;
					// Scans every position instead of stopping at the first match, so a UId that
					// appears twice takes the later entry's values. Each array is read only where
					// it is long enough; a short array leaves that field at its reset or stored
					// value.
					for (int m = 0; m < curScene.uids.length; m ++) {
						if (curScene.uids[m] == device.deviceUId) {
							if (curScene.data1 != null && curScene.data1.length > m) {
								device.toggleAction = curScene.data1[m];
							}
							if (curScene.data2 != null && curScene.data2.length > m) {
								device.lighteness = curScene.data2[m];
							}
							if (curScene.data3 != null && curScene.data3.length > m) {
								device.colorness = curScene.data3[m];
							}
							if (curScene.data4 != null && curScene.data4.length > m) {
								device.saturability = curScene.data4[m];
							}
							if (curScene.delays != null && curScene.delays.length > m) {
								device.delay = curScene.delays[m];
							}
						}
					}
				} else {
					device.checkMark = false;
					device.toggleAction = 0;
				}
				// The shared map holds a separate copy keyed by UId; sendCmdBackgroud reads this
				// copy, not the list entry.
				Device d = new Device(device);
				MyApp.mCurrentSceneDevice.put(device.deviceUId, d);
			}
			deviceList.addAll(deviceTables);
			mAdapter.setDeviceList(deviceTables);
			mAdapter.setScene_id(curScene.sceneId);
			// Only rooms with at least one listed device get a label and a section.
			if(!deviceTables.isEmpty()){
				// The label drops the '#' suffix, so "Living#2" shows as "Living".
				final int lastIndex = mRoom.groupName.lastIndexOf("#");
				String roomName = mRoom.groupName;
				if(lastIndex >= 0 && lastIndex < mRoom.groupName.length()){
					roomName = mRoom.groupName.substring(0, lastIndex);
				}
				adapter.addView(makeRoomLabel(roomName));
				adapter.addAdapter(mAdapter);
			}
		}
		List<Device> notInRoomDevices = new ArrayList<Device>();
		// Same type exclusion as in the room pass, applied to devices no room lists.
		for (Device device : allDeviceByUserId) {
			if (!deviceUIdInRoom.contains(device.deviceUId) && device.controlType != 2 && device.controlType != 5
					&& device.deviceId != 4 && device.deviceId != 10) {
				device.toggleAction = 0;
				device.delay = 0;
				notInRoomDevices.add(device);
			}
		}
		for(Device device :notInRoomDevices){
			if (sceneUids.contains(device.deviceUId)) {
				device.checkMark = true;
				for (int m = 0; m < curScene.uids.length; m ++) {
					if (curScene.uids[m] == device.deviceUId) {
						if (curScene.uids[m] == device.deviceUId) {
							if (curScene.data1 != null && curScene.data1.length > m) {
								device.toggleAction = curScene.data1[m];
							}
							if (curScene.data2 != null && curScene.data2.length > m) {
								device.lighteness = curScene.data2[m];
							}
							if (curScene.data3 != null && curScene.data3.length > m) {
								device.colorness = curScene.data3[m];
							}
							if (curScene.data4 != null && curScene.data4.length > m) {
								device.saturability = curScene.data4[m];
							}
							if (curScene.delays != null && curScene.delays.length > m) {
								device.delay = curScene.delays[m];
							}
						}
					}
				}
			} else {
				device.checkMark = false;
				device.toggleAction = 0;
			}
			Device d = new Device(device);
			MyApp.mCurrentSceneDevice.put(device.deviceUId, d);
		}
		SceneDeviceAdapter mAdapter = new SceneDeviceAdapter(this);
		mAdapter.setDeviceList(notInRoomDevices);
		mAdapter.setScene_id(curScene.sceneId);
		deviceList.addAll(notInRoomDevices);
		if(!notInRoomDevices.isEmpty()){
			adapter.addView(makeRoomLabel("未分组"));
			adapter.addAdapter(mAdapter);
		}

		// The list is static: pull-to-refresh and load-more are switched off.
		deviceLv.setAdapter(adapter);
		deviceLv.setPullLoadEnable(false);
		deviceLv.setPullRefreshEnable(false);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	/**
	 * Inflates one category header row for the MergeAdapter, showing the given text.
	 */
	private View makeRoomLabel(String room) {
		View view = inflater.inflate(R.layout.label_category, null);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(room);
		return view;
	}

	private String groupIconPath = "";

	/**
	 * Runs on the UI thread and does nothing once the activity is finishing. It creates and saves
	 * a Device row for the current user from the discovery data, appends it to deviceList,
	 * redraws, and makes it the app's current ZigBee device.
	 */
	@UiThread
	public void addDevice(DeviceInfo deviceInfo) {
		// 当前界面处理完成则不再添加设备到列表
		if (!SceneEditActivity.this.isFinishing()) {
			UserTable user = MyApp.getInstance().getCurrentUser();
			Device deviceTable = new Device();

			deviceTable.deviceName = deviceInfo.getDeviceName();
			deviceTable.deviceUId = deviceInfo.getUId();
			deviceTable.uId = Integer.valueOf(user.getUid());
			deviceTable.deviceId = deviceInfo.getDeviceId();
			deviceTable.save();
			
			if(deviceList == null){
				deviceList = new ArrayList<Device>();
			}
			deviceList.add(deviceTable);

			if (deviceList.size() < 1) {
				deviceLv.setVisibility(View.GONE);
				emptyV.setVisibility(View.VISIBLE);
			} else {
				deviceLv.setVisibility(View.VISIBLE);
				emptyV.setVisibility(View.GONE);
			}
			sceneDeviceAdapter.setScene_id(curScene.sceneId);
			sceneDeviceAdapter.setDeviceList(deviceList);
			adapter.notifyDataSetChanged();
			MyApp.getInstance().setCurrentZigbeeDevice(deviceTable);
		}
	}

	/**
	 * Registers the same four receivers that onDestroy unregisters. The two lists must match,
	 * because unregistering a receiver that was never registered throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerGroupDiscovery();
		registerGroupMemberDiscovery();
		registerSceneGet();
		registerSceneDetailGet();
	}

	/**
	 * Redraws when the screen returns, for example after the picture chooser or the timer list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(groupDiscoverReceiver);
		unregisterReceiver(groupMemberReceiver);
		unregisterReceiver(sceneReceiver);
		unregisterReceiver(sceneDetailReceiver);
		super.onDestroy();
	}

	/**
	 * Subscribes deviceDiscoverReceiver to three actions, although its onReceive acts only on
	 * device_discover.
	 */
	private void registerDeviceDiscovery() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sjg.zhijz.ver");
		intentFilter.addAction("com.sjg.zhijz.device_discover");
		intentFilter.addAction("com.sjg.zhijz.device_state");
		this.registerReceiver(deviceDiscoverReceiver, intentFilter);
	}

	private void registerGroupDiscovery() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sjg.zhijz.group_discover");
		this.registerReceiver(groupDiscoverReceiver, intentFilter);
	}

	private void registerGroupMemberDiscovery() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sjg.zhijz.group_member_get");
		this.registerReceiver(groupMemberReceiver, intentFilter);
	}

	private void registerSceneGet() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sjg.zhijz.scene_get");
		this.registerReceiver(sceneReceiver, intentFilter);
	}

	private void registerSceneDetailGet() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sjg.zhijz.scene_detail_get");
		this.registerReceiver(sceneDetailReceiver, intentFilter);
	}

	/**
	 * Control types 2, 5 and 6 give 0; any other device returns its toggleAction.
	 */
	private int getSwitchForSceneDevice(Device device) {
		int toggle = 0;
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 2 || device.controlType == 5 || device.controlType == 6) {
			toggle = 0;
		} else {
			toggle = device.toggleAction;
		}
		return toggle;
	}

	/**
	 * Control type 4 returns the stored lighteness; otherwise deviceId 1027 gets a fixed 60, and
	 * every other device gets 0.
	 */
	private byte getDimForSceneDevice(Device device) {
		byte dim = 0;
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 4) {
			dim = device.lighteness;
		} else if (device.deviceId == 1027) {
			dim = (byte) 60;
		}
		return dim;
	}

	/**
	 * Only control type 3 returns colorness; all others give 0.
	 */
	private byte getColorForSceneDevice(Device device) {
		byte color = 0;
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 3) {
			color = device.colorness;
		}
		return color;
	}

	/**
	 * Only control type 4 returns saturability; all others give 0.
	 */
	private byte getSatForSceneDevice(Device device){
		byte sat = 0;
		DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
		if (device.controlType == 4) {
			sat = device.saturability;
		}
		return sat;

	}
	
	/**
	 * 获取红外设备id
	 */
	private byte getIRIDForSceneDevice(Device device) {
	    byte irid = 0;
	    DeviceInfo deviceInfo = deviceInfoMap.get("" + device.deviceUId);
	    if (device.controlType == 4) {
	    }
	    return irid;
	}

	/**
	 * 获取单个设备的延时
	 */
	private byte getDelayForSceneDevice(Device device) {
	    return device.delay;
	}

	
/**
 * Codes for mHandler. MSG_WHAT_TIMEOUT runs doTimeout after MSG_DELAY_TIMEOUT (2000 ms). Here
 * WHAT_DATA_GET_DONE finishes the activity, while the same value on handler rebuilds the list.
 */
public static final int MSG_WHAT_TIMEOUT = 2;
public static final int MSG_DELAY_TIMEOUT = 2 * 1000;
public static final int WHAT_DATA_GET_DONE = 1;
private MyHandler mHandler = new MyHandler(this);
/**
 * Holds the activity through a weak reference and drops messages once it is collected or
 * finishing, so a late timeout cannot act on a closed screen.
 */
static class MyHandler extends Handler{
    public WeakReference<SceneEditActivity> mTarget;
    public MyHandler(SceneEditActivity activity){
        mTarget = new WeakReference<SceneEditActivity>(activity);
    }
    
    @Override
    public void handleMessage(Message msg) {
        if(mTarget.get() == null || mTarget.get().isFinishing()){
            return;
        }
        if(msg.what == WHAT_DATA_GET_DONE){
            mTarget.get().setResultAndDone();
        }else if(msg.what == MSG_WHAT_TIMEOUT){
            mTarget.get().doTimeout();
        }
    }
}

/**
 * Fallback for when no member reply arrives in time. It takes the same ZIGBEE_GROUP_DONE path, so
 * the list is built from the rooms already stored.
 */
public void doTimeout() {
    handler.sendEmptyMessage(ZIGBEE_GROUP_DONE);
}
	
/**
 * Saves curScene and returns it under KEY_EDITED_SCENE with RESULT_OK, then closes. It is called
 * from the background send thread and needs curScene to be set.
 */
public void setResultAndDone() {
    saveClicked = false;
    curScene.save();
    Intent data = new Intent();
    data.putExtra(KEY_EDITED_SCENE, curScene);
    this.setResult(RESULT_OK, data);
    finish();
}
	
public static final String KEY_EDITED_SCENE = "edited_scene";
	@UiThread
	public void showToast(String msg){
		ToastUtils.showToast(msg);
	}
	
	/**
	 * Dismisses any earlier dialog so only one is shown. The new one is indeterminate and can be
	 * cancelled by the user.
	 */
	@UiThread
	public void showPrg(String msg){
		if(prg != null){
			prg.dismiss();
		}
		prg = ProgressDialog.show(this, "", msg, true, true);
	}
	
	@UiThread
	public void closePrg(){
		if(prg != null){
			prg.dismiss();
		}
	}

	    /**
	     * Runs off the UI thread. It checks that the name is not empty and that at least one
	     * device in deviceList is checked, showing a toast if not. It then appends the image
	     * suffix, so "Home" with image 3 becomes "Home#3", and sends the commands.
	     */
	    @Background
		public void saveScene(){
			String sceneName = sceneNameEt.getText().toString();
			if (!TextUtils.isEmpty(sceneName)) {
				Boolean checkDevice = false;
				if (deviceList != null) {
					for (Device device : deviceList) {
						if (device.checkMark) {
							checkDevice = true;
							break;
						}
					}
				}
				if (checkDevice) {
					showPrg("正在保存...");
					sceneName += "#"+sceneImgNo;
					sendCmdBackgroud(sceneName);
				} else {
					showToast("场景不能没有设备");
				}
			} else {
				showToast("场景名不能为空");
			}
		}
	    
	    /**
	     * Renames only when the suffixed name differs from the stored one, then sends one add or
	     * delete per listed device, waiting 600 ms after each. With 5 devices, saving takes about
	     * 0.15 + 5 × 0.6 = 3.15 s before the result is set.
	     */
	    @Background
	    void sendCmdBackgroud(String sceneName){
	    	final Serial serial = MyApp.getInstance().getSerial();
	    	if (!sceneName.equals(curScene.sceneName)) {
				serial.ChangeSceneName((short) curScene.sceneId, sceneName);
			}
			SystemClock.sleep(150);
			SenceInfo senceInfo = new SenceInfo();
			for(Device d : deviceList){
				// Needs an entry in MyApp.mCurrentSceneDevice for every deviceList UId; the
				// checkMark of that copy decides between add and delete.
				final Device device = MyApp.mCurrentSceneDevice.get(d.deviceUId);
				Debugger.logD(device.deviceName, "Edit -> " + device.toggleAction);
				if (device.checkMark) {
					// Member commands name the scene by its new suffixed name, which is why the
					// rename goes out first. The argument after saturability is always 0.
					serial.addDeviceToSence(sceneName, device.deviceUId, (short) device.deviceId, (byte)device.toggleAction, 
							device.lighteness, device.colorness, device.saturability, 0, device.delay);
				} else {
					serial.deleteSenceMember(sceneName, device.deviceUId);
				}
				SystemClock.sleep(600);
			}
			closePrg();
			setResultAndDone();
	    }
	    
	    
	    public static final int REQUEST_PICK_IMG = 1; 
	    
	    /**
	     * Opens the picture chooser at the current index; the choice comes back through
	     * onActivityResult.
	     */
	    public void pickImage() {
	    	ScenePictureActivity_
	    	.intent(this)
	    	.sceneImgNo(sceneImgNo)
	    	.startForResult(REQUEST_PICK_IMG);
		}
	    
	    
	    /**
	     * Only a RESULT_OK reply to REQUEST_PICK_IMG changes sceneImgNo (0 if the extra is
	     * missing) and the header image. The new index is stored only as the name suffix on the
	     * next save.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      if(requestCode == REQUEST_PICK_IMG && resultCode == RESULT_OK){
	    	  sceneImgNo = data.getIntExtra("scene_img_no", 0);
	    	  sceneIv.setImageResource(SceneAddActivity.sceneImg[sceneImgNo]);
	      }
	      super.onActivityResult(requestCode, resultCode, data);
	    }
	    
	    /**
	     * Back closes without saving. The right-hand title button starts the background save, and
	     * the header row opens the timer list.
	     */
	    @Override
	    public void onClick(View v) {
	    	switch (v.getId()) {
			case R.id.iv_nav_back:
				finish();
				break;
			case R.id.iv_scene:
				pickImage();
				break;
			case R.id.time_list_root:
				startTimeList();
				break;
			case R.id.tv_right:
				saveScene();
				break;
			default:
				break;
			}
	    	
	    }
	    
	    /**
	     * Passes sceneId to the timer list under "extra_scene_id".
	     */
	    private void startTimeList(){
	    	SceneTimerListActivity_.intent(this)
	    	.extra("extra_scene_id", sceneId)
	    	.start();
	    }
}
