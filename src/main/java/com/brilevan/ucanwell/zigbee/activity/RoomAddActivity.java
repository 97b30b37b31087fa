/*
 * Builds a new room from devices that are not yet in any room, and creates that room as a ZigBee
 * group through the shared Serial link. On start it shows a progress dialog and asks the Serial
 * link for the members of every stored Room. Each member reply updates the Room and Device tables
 * and posts ZIGBEE_GROUP_DONE to the main-thread Handler, which runs loadDevices to list the
 * unassigned devices. Saving runs in the background: it sends addGroup, then addDeviceToGroup for
 * each checked device, and posts WHAT_DATA_GET_DONE so the screen returns RESULT_OK and closes.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.RoomDeviceAddAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.misc.NameLengthFilter;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Screen for naming a room, choosing its picture and ticking the devices it should hold; the
 * layout is bound through the annotated view fields.
 */
@EActivity(R.layout.activity_room_add)
public class RoomAddActivity extends BaseActivity {
	private static final String TAG = "RoomAddActivity";
	public static final int WHAT_DATA_GET_DONE = 1;// 获取到了数据

	@ViewById(R.id.iv_nav_back)
	ImageView backIv;
	@ViewById(R.id.tv_right)
	TextView saveTv;
	@ViewById(R.id.tv_title)
	TextView titleTv;

	@ViewById(R.id.room_head)
	View roomHeadV;
	@ViewById(R.id.iv_add_image)
	ImageView addImageIv;
	@ViewById(R.id.et_room_name)
	EditText roomNameEt;
	@ViewById(R.id.lv_device)
	ListView deviceLv;
	@ViewById(R.id.empty)
	View emptyV;

	private RoomDeviceAddAdapter adapter;
	/**
	 * Room pictures indexed by roomImgNo; the chosen number is also appended to the group name in
	 * saveRoom.
	 */
	public static int[] roomImg = { R.drawable.room_default_pic,
			R.drawable.room_livingroom_pic, R.drawable.room_bedroom_pic,
			R.drawable.room_kitchen_pic, R.drawable.room_outdoors_pic,
			R.drawable.room_study_pic};
	/**
	 * Index into roomImg, 0 (the default picture) until a pick result arrives.
	 */
	private int roomImgNo = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//获取所有设备成员
		registerGroupMemberDiscovery();
	}
	
	public static final int REQUEST_PICK_IMG = 1;

	public void pickImage() {
		Intent intent = new Intent(RoomAddActivity.this, RoomPictureActivity_.class);
		startActivityForResult(intent, REQUEST_PICK_IMG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_IMG && resultCode == RESULT_OK) {
			// A missing extra falls back to 0, the default picture.
			roomImgNo = data.getIntExtra("room_img_no", 0);
			// The modulo keeps a non-negative index inside the six entries, so a returned 7
			// selects 7 % 6 = 1, which is roomImg[1].
			roomHeadV.setBackgroundResource(roomImg[roomImgNo % roomImg.length]);
			addImageIv.setVisibility(View.INVISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores a discovered group as a Room, then asks the Serial link for its members; the reply
	 * reaches groupMemberReceiver.
	 */
	private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_discover".equals(intent.getAction())) {

				GroupInfo groupInfo = (GroupInfo) intent
						.getSerializableExtra("extra_group_info");

				// Reuses the stored Room with the same group id, or creates one, so a rediscovered
				// group updates its row instead of duplicating it.
				Room room = Room.getById(groupInfo.getGroupId());

				if (room == null) {
					room = new Room();
				}

				room.setWithGroup(groupInfo);
				room.groupIconPath = groupIconPath;
				room.save();
				Serial serial = MyApp.getInstance().getSerial();
				serial.getGroupMember((short) room.groupId, null);
				Debugger.logD(TAG, room.groupName);
			}
		}

	};
	
	private void registerGroupDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.group_discover");
		registerLocalReceiver(groupDiscoverReceiver, filter);
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the call takes an export flag, and RECEIVER_NOT_EXPORTED keeps other apps
		// from delivering to these receivers; earlier versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Handles a member report by storing the member uids on the Room and copying the room's group
	 * id onto each known Device.
	 */
	private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_member_get".equals(intent.getAction())) {
				short groupId = intent.getShortExtra("extra_group_id", (short) 0);
				int[] members = intent.getIntArrayExtra("extra_group_info");
				Room room = Room.getById(groupId);
				// A report for an unknown room, or one without a member array, changes no data but
				// still triggers the reload below.
				if (room != null && members != null) {
					room.members = members;
					room.groupIconPath = groupIconPath;
					room.save();
					for (int deviceUId : members) {
						Device dbDevice = Device.getDeviceByDeviceUId(deviceUId);
						if (dbDevice != null) {
							dbDevice.groupId = groupId;//修改设备对应房间的groupId
							dbDevice.save();
						}
					}
				}
				Debugger.logD(TAG, "#" + (members != null ? members.length : 0));
				
				// Posted once per report, so with three rooms loadDevices runs three times, each
				// time with the members stored so far.
				handler.sendEmptyMessageDelayed(ZIGBEE_GROUP_DONE, 300);
			}
		}
	};
	
	private void registerGroupMemberDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.group_member_get");
		registerLocalReceiver(groupMemberReceiver, filter);
	}

	/**
	 * Subscribes deviceDiscoverReceiver to three actions, though its handler reacts only to the
	 * version and discovery broadcasts.
	 */
	private void registerDeviceDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.ver");
		filter.addAction("com.sjg.zhijz.device_discover");
		filter.addAction("com.sjg.zhijz.device_state");
		registerLocalReceiver(deviceDiscoverReceiver, filter);
	}

	/**
	 * The same list object is given to the adapter and to MyApp; loadDevices refills it in place
	 * and saveRoom reads its checkMark flags.
	 */
	private List<Device> deviceList = new ArrayList<Device>();

	public void setResultAndDone() {
		saveClicked = false;
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Replies arrive later as broadcasts, so the list is loaded from groupMemberReceiver rather
	 * than here.
	 */
	@Background
	public void getAllRooms() {
		List<Room> rooms = Room.getAll();
		if (rooms != null && !rooms.isEmpty()) {
			for (Room room : rooms) {
				Serial serial = MyApp.getInstance().getSerial();
				serial.getGroupMember((short) room.groupId, null);
			}
		}
		else {
			// With no rooms, no member replies will come, so the reload is posted directly
			// instead.
			handler.sendEmptyMessage(ZIGBEE_GROUP_DONE);
		}
	}
	
	@AfterViews
	public void init() {
		adapter = new RoomDeviceAddAdapter(this);
		deviceLv.setAdapter(adapter);

		titleTv.setText(R.string.add_room);
		titleTv.setOnClickListener(this);
		saveTv.setVisibility(View.VISIBLE);
		saveTv.setText(R.string.save);
		
		// The dialog stays up until loadDevices calls closePrg.
		showPrg();
		getAllRooms(); //获取所有的组和设备

		InputFilter[] filters = { new NameLengthFilter(10) };
		roomNameEt.setFilters(filters);

		backIv.setOnClickListener(this);
		saveTv.setOnClickListener(this);
		addImageIv.setOnClickListener(this);
	}

	@Override
	protected void initViews() {
	}

	/**
	 * Rebuilds the visible list from the database: devices that are members of any Room are
	 * dropped, and the rest are shown unchecked.
	 */
	private void loadDevices() {
		UserTable user = MyApp.getInstance().getCurrentUser();
		// Without a logged-in user, or with uid 0, the screen closes without loading.
		if (user == null || Integer.valueOf(user.getUid()) == 0) {
			finish();
			return;
		}
		
		if (deviceList == null) {
			deviceList = new ArrayList<Device>();
		}

		List<Device> list = Device.getAll();
		List<Room> rooms = Room.getAll();
		
		//去重
		Set<Integer> idsInRooms = new HashSet<Integer>();
		// Rooms with members {5,9} and {9,12} give the set {5,9,12}, so devices with those uids
		// are removed below.
		for (Room room : rooms) {
			if (room.members != null) {
				for (int id : room.members) {
					idsInRooms.add(id);
				}
			}
		}
		Iterator<Device> iter = list.iterator();
		while (iter.hasNext()) {
			Device dev = iter.next();
			// Every device, kept or removed, has its tick cleared, so each reload starts with
			// nothing selected.
			dev.checkMark = false;
			if (idsInRooms.contains(dev.deviceUId)) {
				iter.remove();
			}
		}
		
		if (list != null) {
			deviceList.clear();
			deviceList.addAll(list);
		}
		// An empty result swaps the list for the empty view.
		if (deviceList.size() < 1) {
			deviceLv.setVisibility(View.GONE);
			emptyV.setVisibility(View.VISIBLE);
		} else {
			deviceLv.setVisibility(View.VISIBLE);
			emptyV.setVisibility(View.GONE);
		}
		adapter.setDeviceList(deviceList);
		closePrg();

		MyApp.getInstance().setZigbeeDeviceList(deviceList);
	}

	private static final int ZIGBEE_GROUP_DONE = 2;// ZIGBEE获取分组数据完成
	private static final int ZIGBEE_DEVICE_DONE = 3;// ZIGBEE获取设备数据完成
	
	/**
	 * Created with no Looper, so it runs on the thread that built the activity, the main thread;
	 * background methods and receivers post UI work here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ZIGBEE_GROUP_DONE) {
				loadDevices();
			}
			else if (msg.what == ZIGBEE_DEVICE_DONE) {
				// 加载设备列表
				if (prg != null) {
					prg.dismiss();
				}
				loadDevices();
			}
			else if (msg.what == WHAT_DATA_GET_DONE) {
				setResultAndDone();
			}
		}
	};
	
	int cnt = 0;
	int deviceSum = 0;
	/**
	 * Keyed by the device uid as a decimal string, so uid 4660 is stored under "4660".
	 */
	private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

	/**
	 * Counts discovery broadcasts against the total announced by the version broadcast and posts
	 * ZIGBEE_DEVICE_DONE once they have all arrived.
	 */
	private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent paramIntent) {
			DeviceInfo localDeviceInfo;
			if ("com.sjg.zhijz.ver".equals(paramIntent.getAction())) {
				// A version broadcast starts a new round: both counters reset, and an announced
				// count of 0 clears the Device table.
				cnt = 0;
				deviceSum = 0;
				paramIntent.getStringExtra("extra_ver");
				deviceSum = paramIntent.getByteExtra("extra_device_num",
						(byte) 0);
				if (deviceSum == 0) {
					new Delete().from(Device.class).execute();
				}
				
			} else if ("com.sjg.zhijz.device_discover".equals(paramIntent.getAction())) {
				localDeviceInfo = (DeviceInfo) paramIntent.getSerializableExtra("extra_device_info");
				short did = localDeviceInfo.getDeviceId();
				Debugger.logD("device", did + "->" + localDeviceInfo.getDeviceName());
				cnt++;
				// 仅处理以下设备类型
				if (did == 0x0002 || did == 0x0004 || did == 0x0009
						|| did == 0x0161 || did == 0x0101 || did == 0x0106
						|| did == 0x0210 || did == 0x0220 || did == 0x0302
						|| did == 0x0402 || did == 0x0202 || did == 0x0403
						|| did == 0x000A) {
					int key = localDeviceInfo.getUId();
					// Each uid is saved only on its first report; later reports for a uid already
					// in the map are ignored.
					boolean existe = (mDeviceInfoMap.get(key + "") != null);
					if (!existe) {
						mDeviceInfoMap.put(key + "", localDeviceInfo);
						saveDevice(localDeviceInfo);
					}
				}
				// With deviceSum 3, the third report posts the message, and any further report
				// posts it again because cnt stays at or above the total.
				if (cnt >= deviceSum) {
					handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
				}
				System.out.println("hasDevice, name="
						+ localDeviceInfo.getDeviceName() + ", state="
						+ localDeviceInfo.getDeviceState() + ",status="
						+ localDeviceInfo.getDeviceStatus() + ",number="
						+ mDeviceInfoMap.size());
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate.
		unregisterReceiver(groupMemberReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void initEvents() {
	}

	/**
	 * 保存设备
	 * 
	 * @param deviceInfo
	 */
	public void saveDevice(DeviceInfo deviceInfo) {
		// Updates the stored row for this uid, or creates one; uId is always written as 0.
		Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
		if (device == null) {
			device = new Device();
		}
		device.deviceName = deviceInfo.getDeviceName();
		device.uId = 0;
		device.deviceUId = deviceInfo.getUId();
		device.deviceId = deviceInfo.getDeviceId();
		device.zoneType = deviceInfo.zoneType;
		// 确定控制类型
		if (deviceInfo.hasSwitchable == 1) {
			// Flags are checked in a fixed order, so a device that is both switchable and dimmable
			// gets 1, not 4; with no flag set, controlType keeps whatever the row already held.
			device.controlType = 1;
		} else if (deviceInfo.hasSensor == 1) {
			device.controlType = 2;
		} else if (deviceInfo.hasColourable == 1) {
			device.controlType = 3;
		} else if (deviceInfo.hasDimmable == 1) {
			device.controlType = 4;
		} else if (deviceInfo.hasThermometer == 1) {
			device.controlType = 5;
		} else if (deviceInfo.hasPowerUsage == 1) {
			device.controlType = 6;
		}
		device.save();
	}

	@UiThread
	public void showToast(String text) {
		ToastUtils.showToast(text);
	}

	/**
	 * Never reassigned in this class; its value is copied onto rooms and onto the group info sent
	 * in saveRoom.
	 */
	private String groupIconPath = "";
	private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();


	/**
	 * Runs off the main thread, so all feedback goes through showToast and showPrg, which switch
	 * to the UI thread.
	 */
	@Background
	public void saveRoom() {
		Serial serial = MyApp.getInstance().getSerial();
		String roomName = roomNameEt.getText().toString();
		if (!TextUtils.isEmpty(roomName)) {
			// For example, the name "Kitchen" with picture 3 is sent as "Kitchen#3".
			roomName = roomName + "#" + roomImgNo;//为了在zigbee协议中保存房间图片
			Boolean isDeviceSelected = false;
			for (Device device : deviceList) {
				if (device.checkMark) {
					isDeviceSelected = true;
					break;
				}
			}

			// At least one ticked device is required; otherwise nothing is sent over the Serial
			// link.
			if (!isDeviceSelected) {
				showToast("房间不能没有设备");
				return;
			}
			
			showPrg();
			
			serial.addGroup(roomName);//在zigbee层添加房间名称
			// Commands are spaced out: 75 ms after creating the group and 300 ms after each
			// device, so saving three devices blocks this thread for about 975 ms.
			SystemClock.sleep(75);
			//接下来把该房间选中的设备添加到GroupNo
			GroupInfo zlGroupInfo = new GroupInfo();
			zlGroupInfo.setGroupIconPath(groupIconPath);
			zlGroupInfo.setGroupName(roomName);
			
			// Iterates a snapshot because loadDevices may clear and refill deviceList on the main
			// thread while this loop runs.
			List<Device> copyList = new ArrayList<Device>(deviceList);
			for (Device device : copyList) {
				DeviceInfo zlDeviceInfo = new DeviceInfo();
				zlDeviceInfo.setUId(device.deviceUId);
				if (device.checkMark) {
					serial.addDeviceToGroup(zlDeviceInfo, zlGroupInfo);// 添加设备到GroupNo
					SystemClock.sleep(300);
					// The local group id is set to 0; groupMemberReceiver writes the real id when
					// a member report for this room arrives.
					device.groupId = 0;
					device.save();
				}
			}
			handler.sendEmptyMessage(WHAT_DATA_GET_DONE);
		} else {
			showToast("房间名不能为空");
		}
	}

	
	
	private Boolean saveClicked = false;
	private ProgressDialog prg;

	@UiThread
	public void showPrg() {
		// Any open dialog is dismissed first, so repeated calls leave a single dialog; the new one
		// is indeterminate and the user can cancel it.
		if (prg != null && prg.isShowing()) {
			prg.dismiss();
		}
		prg = ProgressDialog.show(RoomAddActivity.this, "", "请稍后...", true, true);
	}

	@UiThread
	public void closePrg() {
		if (prg != null && prg.isShowing()) {
			prg.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the dialog whenever the screen goes to the background.
		closePrg();
	}

	@Override
	public void onClick(View v) {
		// Routes clicks from the back arrow, picture icon and save text, whose listeners are set
		// in init.
		switch (v.getId()) {
		case R.id.iv_nav_back:
			finish();
			break;
		case R.id.iv_add_image:
			pickImage();
			break;
		case R.id.tv_right:
			saveRoom();
			break;
		}
	}
}
