/*
 * Shows one room. It loads the Room by the id passed in, splits the stored group name into a
 * display name and a background image index, and lists the member devices found in the Device
 * table. The all-on and all-off buttons send one group command over the serial link on a worker
 * thread, then mark every listed device on or off locally. Device state broadcasts update and save
 * single devices; the receiver is registered in onCreate and unregistered in onDestroy. Edit opens
 * another screen for a result, and onResult reparses the returned room and refills the same list
 * in place.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.RoomDeviceSetAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

/**
 * 房间设置
 */
@EActivity(R.layout.activity_room_setting)
public class RoomSettingActivity extends BaseActivity {

    public static final int REQUEST_ROOM_EDIT = 1;

    public static final String EXTRA_ROOM_NUMBER = "room_number";
    public static final String EXTRA_ROOM_NAME = "room_name";
    public static final String EXTRA_DEVICE_LIST = "device_list";

    private String roomName;
    private int roomImgNo;
    private int roomId;
    private int[] roomMembers;

    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.tv_room_name)
    TextView roomNameTv;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.tv_edit)
    TextView editTv;
    @ViewById(R.id.lv_device)
    ListView deviceLv;
    @ViewById(R.id.btn_all_on)
    TextView allOnBtn;
    @ViewById(R.id.btn_all_off)
    TextView allOffBtn;
    @ViewById(R.id.container_room)
    View containerV;

    private RoomDeviceSetAdapter adapter;
    private List<Device> deviceList = new ArrayList<>();

    private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerDevStateReceive();
    }

    @AfterViews
    public void init() {
        // A missing extra yields room id 0, which the on/off buttons also send as the group id.
        roomId = this.getIntent().getIntExtra("room_id", 0);
        Room room = Room.getById(roomId);
        String groupName = room.groupName;
        roomMembers = room.members;
        roomNameTv.setVisibility(View.GONE);

        // group name is stored as "<name>#<image index>"
        int idx = groupName.lastIndexOf("#");
        // These defaults cover a name with no '#': "Kitchen" gives idx -1, so roomName stays
        // "Kitchen" and the image index is 0. "Kitchen#3" gives "Kitchen" and 3. "A#x" still sets
        // roomName to "A" before the number parse fails. Because lastIndexOf is used, "A#B#2"
        // splits into "A#B" and 2.
        roomImgNo = 0;
        roomName = groupName;
        if (idx >= 0 && idx < groupName.length()) {
            roomName = groupName.substring(0, idx);
            try {
                // A non-numeric suffix throws here and leaves roomImgNo at 0.
                roomImgNo = Integer.valueOf(groupName.substring(idx + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        titleTv.setText(roomName);
        roomNameTv.setText(roomName);

        // Members with no matching Device row are skipped, so the list can be shorter than the
        // member array.
        if (roomMembers != null) {
            for (int i : roomMembers) {
                Device device = Device.getDeviceByDeviceUId(i);
                if (device != null)
                    deviceList.add(device);
            }
        }

        adapter = new RoomDeviceSetAdapter(this);

        // The modulo wraps the index into the array, as in onResult and the room list.
        containerV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo % RoomAddActivity.roomImg.length]);

        // onResult later clears and refills this same list object and only calls
        // notifyDataSetChanged; it does not call setDeviceList again.
        adapter.setDeviceList(deviceList);
        deviceLv.setAdapter(adapter);
        // The activity is the click listener for all four controls, and onClick dispatches by view
        // id.
        allOnBtn.setOnClickListener(this);
        allOffBtn.setOnClickListener(this);
        editTv.setOnClickListener(this);
        backIv.setOnClickListener(this);

        deviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void registerDevStateReceive() {

        IntentFilter filter = new IntentFilter();
        // This action string must match the one checked in onReceive, or broadcasts are ignored.
        filter.addAction("com.sjg.zhijz.device_state");
        registerReceiver(devStateReceiver, filter);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    private BroadcastReceiver devStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sjg.zhijz.device_state".equals(action)) {
                // Uid and state default to 0 when the extras are absent; a uid with no Device row
                // changes nothing.
                int devId = intent.getIntExtra("extra_device_uid", 0);
                Device device = Device.getDeviceByDeviceUId(devId);

                int state = intent.getIntExtra("extra_device_state", 0);
                if (device != null) {
                    // The new state is written with save() before the redraw, unlike the group
                    // buttons, which change toggleState without saving.
                    device.toggleState = state;
                    device.save();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The on/off lambdas capture this local, so the worker thread uses the Serial fetched at
        // click time.
        Serial serial = MyApp.getInstance().getSerial();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_edit:
                Intent intent = new Intent(this, RoomEditActivity_.class);
                intent.putExtra("room_id", roomId);
                startActivityForResult(intent, REQUEST_ROOM_EDIT);
                break;
            case R.id.btn_all_on:
                // The serial command runs on a new thread so the UI thread does not wait on it.
                // The room id is narrowed to short as the group id, and the two branches send 0x01
                // for on and 0x00 for off.
                new Thread(() -> {

                    serial.setGroupState((short) roomId, (byte) 0x01);

                }).start();


                // toggleState is set at once for every listed device, without waiting for the
                // serial call, and is not saved; a later state broadcast can overwrite it.
                for (Device device : deviceList) {
                    device.toggleState = 1;
                }

                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_all_off:
                new Thread(() -> {
                    serial.setGroupState((short) roomId, (byte) 0x00);
                }).start();

                for (Device device : deviceList) {
                    device.toggleState = 0;
                }

                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @OnActivityResult(REQUEST_ROOM_EDIT)
    void onResult(int resultCode, Intent data) {
        // Any other result code, such as a cancelled edit, leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            Room room = (Room) data.getSerializableExtra("edited_room");
            String groupName = room.groupName;
            int idx = groupName.lastIndexOf("#");
            // If the returned name has no '#', the title and background keep their old values, but
            // the member list below is still rebuilt.
            if (idx >= 0 && idx < groupName.length()) {
                roomImgNo = Integer.valueOf(groupName.substring(idx + 1));
                roomName = groupName.substring(0, idx);

                containerV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo % RoomAddActivity.roomImg.length]);
                titleTv.setText(roomName);
            }

            roomMembers = room.members;
            // The list is cleared first so devices removed in the edit screen disappear and
            // remaining ones are not listed twice.
            deviceList.clear();
            if (roomMembers != null) {
                for (int i : roomMembers) {
                    Device device = Device.getDeviceByDeviceUId(i);
                    if (device != null)
                        deviceList.add(device);
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(devStateReceiver);
    }
}
