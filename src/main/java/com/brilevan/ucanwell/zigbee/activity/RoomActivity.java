/*
 * Shows the current user's rooms, which are stored Zigbee groups, in a pull-to-refresh list and
 * keeps them in step with the gateway over the Serial link. onCreate registers three broadcast
 * receivers, then asks Serial for all groups. Each discovered group is saved as a Room and
 * triggers a member query. The member reply writes the member ids into the room and the group id
 * into each known device, and ends a pending pull refresh. A tap opens room settings; a long press
 * confirms and then deletes the room on the gateway and locally.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.zigbee.adapter.RoomAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;

public class RoomActivity extends BaseActivity implements View.OnClickListener,
		PullDownListView.OnPullDownListener {

	private View mVRoot;
	private List<Room> mRoomList;
	private View leftMenu, addV;
	private RoomAdapter roomAdapter;
	private PullDownListView roomLv;
	private LinearLayout emptyV;
	private ArrayList<String> mMenuList = new ArrayList<String>();
	private ChoiceListDialog mMenuDialog;
	private ConfirmDialog fDialog;
	/**
	 * Set by a pull-down and cleared by the next group-member reply, which is what stops the
	 * list's refresh animation.
	 */
	private Boolean refresh = false;
	/**
	 * onCreate can finish before registering any receiver, so onDestroy checks this flag to avoid
	 * unregistering receivers that were never registered.
	 */
	private boolean receiversRegistered = false;

	public static final int REQUEST_CODE_ADD_ROOM = 0x1001;
	/**
	 * Index into mRoomList, already adjusted for the header row, kept by showMenuDialog until the
	 * dialog's positive button deletes that room.
	 */
	private int operatePos = 0;

	/**
	 * Deletes every stored room and then empties the in-memory list; the adapter is not notified
	 * here.
	 */
	public void clearRoom() {
		for (Room room:mRoomList){
			room.delete();
		}
		mRoomList.clear();

	}

	/**
	 * Copies the state extra into the matching device's toggleState and saves it; an unknown uid
	 * is ignored, and a missing extra reads as 0.
	 */
	private BroadcastReceiver devStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.device_state".equals(intent.getAction())) {
				int uid = intent.getIntExtra("extra_device_uid", 0);
				Device device = Device.getDeviceByDeviceUId(uid);
				int state = intent.getIntExtra("extra_device_state", 0);
				if (device != null) {
					device.toggleState = state;
					device.save();
				}
			}
		}
	};

	private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_discover".equals(intent.getAction())) {
				GroupInfo group = (GroupInfo) intent
						.getSerializableExtra("extra_group_info");

				// Looks the room up by group id and creates it only if absent, so rediscovering a
				// group updates the existing row instead of adding a duplicate.
				Room room = Room.getById(group.getGroupId());
				if (room==null){
					room = new Room();
				}
				room.setWithGroup(group);
				room.save();
				// Reloads the whole list from storage, replacing the list that the click handlers
				// index into, so positions match the adapter again.
				mRoomList = Room.getAll();
				roomAdapter.setRoomList(mRoomList);
				roomAdapter.notifyDataSetChanged();
				Serial serial = MyApp.getInstance().getSerial();
				// The reply to this member query arrives through groupMemberReceiver.
				serial.getGroupMember(group.getGroupId(), null);
				Debugger.logD(TAG, group.getGroupName());
			}
		}
	};

	private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.group_member_get".equals(intent.getAction())) {
				// A missing group id extra reads as 0.
				short groupId = intent.getShortExtra("extra_group_id",
						(short) 0);
				Room room = Room.getById(groupId);
				int[] members = intent
						.getIntArrayExtra("extra_group_info");
				// Both the room and the member array must exist; otherwise nothing is saved, but a
				// pending refresh is still ended below.
				if (room!=null&&members!=null){
					room.members = members;
					room.save();
					for (int id:members){
						final Device device = Device.getDeviceByDeviceUId(id);
						if (device!=null){
							device.groupId = groupId;
							device.save();
						}
					}
				}
				// The first member reply after a pull ends the refresh, even if other groups'
				// replies are still pending.
				if (refresh) {
					refresh = false;
					roomLv.stopRefresh();
				}
				
				Debugger.logD(TAG, "#"+(members != null ? members.length : 0));
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserTable user = MyApp.getInstance().getCurrentUser();
		// A uid of "0" is treated like no user; returning here skips receiver registration, which
		// receiversRegistered records.
		if (user == null || user.getUid().equals("0")) {
			finish();
			return;
		}
		
		// Receivers are registered before getGroups so that replies are not missed. They run on
		// the main thread after onCreate returns, so roomAdapter is set by then.
		registerDevStateReceive();
		registerGroupDiscovery();
		registerGroupMemberDiscovery();
		receiversRegistered = true;
		
		Serial serial = MyApp.getInstance().getSerial();
		serial.getGroups();

		setContentView(R.layout.activity_room);
		initViews();
	}

	PullDownListView.OnPullDownListener pullDownListener = new PullDownListView.OnPullDownListener() {

		@Override
		public void onRefresh() {
			Serial serial = MyApp.getInstance().getSerial();
			serial.getGroups();
			refresh = true;
		}

		@Override
		public void onLoadMore() {
		}
	};

	AdapterView.OnItemLongClickListener roomItemLongClickListenner = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// the list's first row is the pull-down header
			int pos = position - 1;
			Room room = mRoomList.get(pos);
			showMenuDialog(pos);

			return true;
		}
	};
	AdapterView.OnItemClickListener roomItemClickListenner = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(RoomActivity.this, RoomSettingActivity_.class);
			int pos = position - 1;

			// group names are stored as "<room name>#<image number>"
			String groupName = mRoomList.get(pos).groupName;
			String roomName = groupName;

			int sharpIndex = groupName.lastIndexOf("#");
			if (sharpIndex >= 0 && sharpIndex < groupName.length()) {
				roomName = groupName.substring(0, sharpIndex);
			}

			int roomImageNo = 0;
			if (sharpIndex >= 0 && sharpIndex < groupName.length()) {
				try {
					roomImageNo = Integer.valueOf(groupName.substring(sharpIndex+1));
				} catch (NumberFormatException e) {
					roomImageNo = 0;
				}

			}

			int[] memberIds = mRoomList.get(pos).members;
			List<Device> roomDevices = new ArrayList<Device>();
			if (memberIds != null && memberIds.length > 0) {
				for (int memberId : memberIds) {
					final Device device = Device.getDeviceByDeviceUId(memberId);
					roomDevices.add(device);
				}
			}
			// Only the raw member id array is passed on, and it may be null.
			intent.putExtra("device_list", memberIds);
			intent.putExtra("room_name", roomName);
			intent.putExtra("room_number", roomImageNo);
			startActivity(intent);
		}
	};

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Only the positive button deletes; the negative and neutral buttons just dismiss.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				deleteRoom(operatePos);
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				break;
			}
		}
	};

	@Override
	protected void initViews() {
		mMenuList.clear();
		mMenuList.add("删除");

		mVRoot = findViewById(R.id.root);

		leftMenu = findViewById(R.id.leftMenu);
		leftMenu.setOnClickListener(this);
		addV = findViewById(R.id.ivAdd);
		addV.setOnClickListener(this);
	    roomLv = (PullDownListView) findViewById(R.id.lv_room);
	    // Only pull-to-refresh is enabled; load-more is off.
	    roomLv.setPullLoadEnable(false);
	    roomLv.setPullRefreshEnable(true);
		mRoomList = Room.getAll();
		roomAdapter = new RoomAdapter(this);
		roomLv.setAdapter(roomAdapter);
		roomAdapter.setRoomList(mRoomList);
		roomAdapter.notifyDataSetChanged();
		// The list uses the pullDownListener field, not the activity's own empty onRefresh and
		// onLoadMore.
		roomLv.setOnPullDownListener(pullDownListener);
		roomLv.setOnItemClickListener(roomItemClickListenner);
		roomLv.setOnItemLongClickListener(roomItemLongClickListenner);
	}

	@Override
	protected void initEvents() {
	}

	private void registerDevStateReceive() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.device_state");
		registerReceiver(devStateReceiver, filter);
	}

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

	/**
	 * Stores the index first, because the shared dialog listener reads operatePos when the user
	 * confirms.
	 */
	public void showMenuDialog(int pos) {
		operatePos = pos;
		fDialog = new ConfirmDialog(this, R.drawable.icon_alert,
				R.string.app_name, "确定要删除房间吗？",
				R.string.dialog_button_ok, listener);
		fDialog.show();
	}
	
	public void editRoom(int pos) {
		Room room = mRoomList.get(pos);
		Intent intent = new Intent(this, RoomEditActivity_.class);
		// The room's group id is what the edit screen receives as room_id.
		int roomId = room.groupId;
		intent.putExtra("room_id", roomId);
		startActivity(intent);
	}

	/**
	 * Deletes the group on the gateway by name, then the stored room, then sets each known
	 * member's groupId to -1. It reads members from the in-memory room after the delete, and
	 * finally removes the row from the list.
	 */
	public void deleteRoom(int pos) {
		Room room = mRoomList.get(pos);
		Serial serial = MyApp.getInstance().getSerial();
		serial.deleteGroup(room.groupName);
		room.delete();
		int[] members = room.members;
		if (members != null) {
			for (int id : members) {
				final Device device = Device.getDeviceByDeviceUId(id);
				if (device!=null){
					device.groupId=-1;
					device.save();
				}
			}
		}
		mRoomList.remove(pos);
		roomAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Both the add icon and addDevice open the add-room screen, whose result is handled in
		// onActivityResult.
		case R.id.ivAdd:
		case R.id.addDevice:
			Intent addIntent = new Intent(this, RoomAddActivity_.class);
			startActivityForResult(addIntent, REQUEST_CODE_ADD_ROOM);
			break;
		default:
			break;
		}

	}
	
	public void onDestroy() {

		super.onDestroy();
		if (receiversRegistered) {
			unregisterReceiver(devStateReceiver);
			unregisterReceiver(groupDiscoverReceiver);
			unregisterReceiver(groupMemberReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful add-room result reloads the list from storage; other results leave it
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_ADD_ROOM) {
				UserTable user = MyApp.getInstance().getCurrentUser();
				mRoomList = Room.getAll();
				roomAdapter.setRoomList(mRoomList);
				roomAdapter.notifyDataSetChanged();
			}
		}
	}
}
