/*
 * Lets the user rename a stored room, pick its header image and choose which Zigbee devices belong
 * to it. On start it listens for group-member broadcasts and, on a worker thread, asks the gateway
 * through Serial for the members of every stored room. Each reply is saved onto its Room and, 300
 * ms later, makes loadDevices rebuild the checklist from storage. The device list and originStatus
 * are parallel lists filled together. Saving copies both and runs in the background. It sends add
 * or delete commands only for devices whose check state changed, stores the resulting member set
 * and returns the room as the activity result.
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
import android.support.annotation.WorkerThread;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_room_edit)
public class RoomEditActivity extends BaseActivity {
    private static final String TAG = "RoomEditActivity";
    /**
     * Request code for the image picker; onActivityResult only acts on replies that carry this
     * code.
     */
    public static final int REQUEST_PICK_IMG = 1;
    /**
     * Result extra under which saveRoom hands the updated Room back to the caller.
     */
    public static final String KEY_EDITED_ROOM = "edited_room";
    /**
     * Intent extra holding the id of the room to edit; init uses 0 when it is absent.
     */
    public static final String EXTRA_ROOM_ID = "room_id";
    /**
     * Handler message code that makes the handler rebuild the device list.
     */
    private static final int ZIGBEE_GROUP_DONE = 2;

    @ViewById(R.id.iv_add_image) ImageView addImageIv;
    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.lv_device) ListView deviceLv;
    @ViewById(R.id.empty) View emptyV;
    @ViewById(R.id.room_head) View roomHeadV;
    @ViewById(R.id.et_room_name) EditText roomNameEt;
    @ViewById(R.id.tv_save) TextView saveTv;
    @ViewById(R.id.tv_title) TextView titleTv;

    /**
     * Room being edited, looked up by id in init; its members seed the check marks and saveRoom
     * writes the new name and member set back to it.
     */
    Room curRoom;
    private RoomDeviceAddAdapter adapter;
    /**
     * Current progress dialog; showPrg replaces it and closePrg dismisses it.
     */
    private ProgressDialog prg;

    /**
     * Index of the header image; it is shown modulo RoomAddActivity.roomImg.length and saved after
     * the '#' in the group name.
     */
    private int roomImgNo = 0;

    /**
     * Devices offered in the list; entry i pairs with entry i of originStatus.
     */
    private List<Device> deviceList = new ArrayList<>();
    /**
     * Check state of each listed device as loaded, so saveRoom can tell which devices the user
     * toggled.
     */
    private List<Boolean> originStatus = new ArrayList<>();
    /**
     * Shared map from DeviceStateManager, keyed by device UId as a string; deviceDiscoverReceiver
     * uses it to act only on the first discovery of each UId.
     */
    private Map<String,DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregisterReceiver call in onDestroy; groupMemberReceiver is what turns
        // member broadcasts into list reloads.
        registerGroupMemberDiscovery();
    }

    /**
     * Opens the room image picker; the choice comes back through onActivityResult under
     * REQUEST_PICK_IMG.
     */
    public void pickImage(){
        Intent intent = new Intent(this, RoomPictureActivity_.class);
        startActivityForResult(intent, REQUEST_PICK_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_PICK_IMG && resultCode == RESULT_OK){
            // An index into RoomAddActivity.roomImg, wrapped into it. A reply without the extra
            // falls back to image 0.
            roomImgNo = data.getIntExtra("room_img_no", 0);
            roomHeadV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo % RoomAddActivity.roomImg.length]);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initViews() {
    }

    private void registerGroupDiscovery(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.group_discover");
        registerReceiver(groupDiscoverReceiver,filter);
    }

    private void registerGroupMemberDiscovery(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.group_member_get");
        registerReceiver(groupMemberReceiver, filter);
    }

    /**
     * One receiver is registered for three actions, but its onReceive acts on device_discover
     * only.
     */
    private void registerDeviceDiscovery(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.ver");
        filter.addAction("com.sjg.zhijz.device_discover");
        filter.addAction("com.sjg.zhijz.device_state");
        registerReceiver(deviceDiscoverReceiver, filter);
    }

    @AfterViews
    public void init() {
        int roomId = getIntent().getIntExtra(EXTRA_ROOM_ID, 0);
        // Restricts the typed room name through NameLengthFilter with a limit of 10.
        InputFilter[] filters = { new NameLengthFilter(10) };
        roomNameEt.setFilters(filters);

        curRoom = Room.getById(roomId);
        if(curRoom != null){
            // group name is stored as "<name>#<image index>"
            int sharpIndex = curRoom.groupName.lastIndexOf("#");
            // With no '#', the whole name is shown with the default image 0.
            if(sharpIndex >= 0 && sharpIndex < curRoom.groupName.length()){
                // The text after the last '#' is the image index: "Kitchen#3" gives 3 and the name
                // "Kitchen", and "A#b#2" keeps "A#b" as the name. A trailing '#' or a non-numeric
                // tail such as "Room#x" throws and falls back to image 0.
                try {
                    roomImgNo = Integer.valueOf(curRoom.groupName.substring(sharpIndex+1));
                } catch (NumberFormatException e) {
                    roomImgNo = 0;
                }
                String groupName = curRoom.groupName.substring(0, sharpIndex);
                roomNameEt.setText(groupName);
                roomNameEt.setSelection(groupName.length());
            } else {
                roomNameEt.setText(curRoom.groupName);
                roomNameEt.setSelection(curRoom.groupName.length());
            }
            // Also runs when no '#' was found, in which case roomImgNo is still 0.
            roomHeadV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo % RoomAddActivity.roomImg.length]);
        }
        adapter = new RoomDeviceAddAdapter(this);
        deviceLv.setAdapter(adapter);

        // The dialog stays up until loadDevices runs after a member broadcast; getAllRooms runs on
        // a separate thread because it calls Serial once per room.
        showPrg();
        new Thread(()->getAllRooms()).start();

        // All three clicks go to onClick, which switches on the view id.
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        roomHeadV.setOnClickListener(this);
    }

    /**
     * Rebuilds the checklist from stored devices and rooms: a device that belongs to any other
     * room is left out, the rest are checked when curRoom lists them as members, and each check
     * state is recorded in originStatus at the same index.
     */
    private void loadDevices() {
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        // With no logged-in user, or with uid 0, the screen closes instead of listing devices.
        if(currentUser == null || Integer.valueOf(currentUser.getUid()) == 0){
            finish();
            return;
        }

        // Both lists are cleared together so they stay index-aligned; this method runs again for
        // every member broadcast.
        deviceList.clear();
        originStatus.clear();
        List<Device> devices = Device.getAll();
        // The int[] members are boxed one by one because Arrays.asList on an int[] would give a
        // one-element list holding the array itself.
        Integer[] members = new Integer[curRoom.members == null ? 0 : curRoom.members.length];
        for (int i=0; i<members.length; i++) {
            members[i] = curRoom.members[i];
        }
        Set<Integer> roomMembers = new HashSet<>(Arrays.asList(members));
        List<Room> rooms = Room.getAll();
        Set<Integer> otherRoomMembers = new HashSet<>();
        for(Room room : rooms){
            // Skips the current room by group id, so its own members stay selectable.
            if(room.groupId != curRoom.groupId && room.members != null){
                for(int member : room.members){
                    otherRoomMembers.add(member);
                }
            }
        }
        // devices already assigned to another room are not offered here
        if(curRoom.members == null){
            // With no member array, every offered device starts unchecked.
            for(Device device : devices){
                if(!otherRoomMembers.contains(device.deviceUId)){
                    device.checkMark = false;
                    deviceList.add(device);
                    originStatus.add(device.checkMark);
                }
            }
        }else{
            if (devices != null) {
                for (Device device : devices) {
                    if(!otherRoomMembers.contains(device.deviceUId)){
                        if(roomMembers.contains(device.deviceUId)){
                            device.checkMark = true;
                        }else{
                            device.checkMark = false;
                        }
                        deviceList.add(device);
                        originStatus.add(device.checkMark);
                    }
                }
            }
        }
        // An empty result hides the list and shows the empty view instead.
        if (deviceList.size() < 1) {
            deviceLv.setVisibility(View.GONE);
            emptyV.setVisibility(View.VISIBLE);
        } else {
            deviceLv.setVisibility(View.VISIBLE);
            emptyV.setVisibility(View.GONE);
        }
        adapter.setDeviceList(deviceList);
        // Closes the dialog opened in init.
        closePrg();
        MyApp.getInstance().setZigbeeDeviceList(deviceList);
    }

    /**
     * Saves each discovered gateway group as a Room. For a room that is already stored, it also
     * requests that group's members through Serial.
     */
    private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sjg.zhijz.group_discover".equals(intent.getAction())){
                GroupInfo group = (GroupInfo) intent.getSerializableExtra("extra_group_info");
                Room room = Room.getById(group.getGroupId());
                if(room == null){
                    room = new Room();
                }else{
                    MyApp application = MyApp.getInstance();
                    Serial serial = application.getSerial();
                    serial.getGroupMember(group.getGroupId(), null);
                }
                // Group data is copied in after the lookup, so both new and existing rooms take
                // the broadcast's values before saving.
                room.setWithGroup(group);
                room.save();
                Debugger.logD(TAG, room.groupName);
            }
        }
    };

    /**
     * Created with the activity and bound to that thread's looper, so loadDevices can update
     * views; each ZIGBEE_GROUP_DONE message triggers one rebuild.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ZIGBEE_GROUP_DONE) {
                loadDevices();
            }
        }
    };

    @WorkerThread
    public void getAllRooms(){
        List<Room> rooms = Room.getAll();
        for(Room room : rooms){
            MyApp application = MyApp.getInstance();
            Serial serial = application.getSerial();
            serial.getGroupMember((short) room.groupId, null);
        }
    }

    /**
     * Copies the member array from each group_member_get broadcast onto the stored Room and
     * schedules a list rebuild.
     */
    private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sjg.zhijz.group_member_get".equals(intent.getAction())){
                // A broadcast without a group id reads as 0.
                short groupId = intent.getShortExtra("extra_group_id", (short) 0);
                int[] members = intent.getIntArrayExtra("extra_group_info");
                Room room = Room.getById(groupId);
                // Only a known room with a member array is updated, but the reload is scheduled
                // even when nothing was saved.
                if(room != null && members != null){
                    room.members = members;
                    room.save();
                }
                // Each broadcast queues its own reload 300 ms later, so several replies cause
                // several rebuilds.
                handler.sendEmptyMessageDelayed(ZIGBEE_GROUP_DONE, 300);
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(groupMemberReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sjg.zhijz.device_discover".equals(intent.getAction())){
                DeviceInfo deviceInfo = (DeviceInfo) intent
                        .getSerializableExtra("extra_device_info");
                Debugger.logD(TAG, deviceInfo.getDeviceName());
                String key = deviceInfo.getUId() + "";
                // A UId that is already in the shared map is ignored, so each device is handled
                // once while the map holds it.
                boolean exist = deviceInfoMap.get(key) != null;
                if (!exist) {
                    deviceInfoMap.put(key, deviceInfo);
                    UserTable currentUser = MyApp.getInstance().getCurrentUser();
                    Device device = Device.getDeviceByUId(Integer.valueOf(currentUser.getUid()), deviceInfo.getUId());
                    // A device not yet stored for the current user is saved through addDevice; a
                    // known device only refreshes the list.
                    if(device == null) {
                        addDevice(deviceInfo);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    };

    @Override
    protected void initEvents() {

    }

    @UiThread
    public void addDevice(DeviceInfo deviceInfo){
        if(this.isFinishing()){
            return;
        }
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        Device device = new Device();
        device.deviceName = deviceInfo.getDeviceName();
        device.deviceUId = deviceInfo.getUId();
        device.uId = Integer.valueOf(currentUser.getUid());
        device.deviceId = deviceInfo.getDeviceId();
        device.save();
        if(deviceList == null) {
            deviceList = new ArrayList<>();
        } else {
            deviceList.clear();
        }
        deviceList.add(device);

        if (deviceList.size() < 1) {
            deviceLv.setVisibility(View.GONE);
            emptyV.setVisibility(View.VISIBLE);
        } else {
            deviceLv.setVisibility(View.VISIBLE);
            emptyV.setVisibility(View.GONE);
        }
        adapter.setDeviceList(deviceList);
        adapter.notifyDataSetChanged();
        MyApp.getInstance().setCurrentZigbeeDevice(device);
    }

    @UiThread
    public void showToast(String text){
        ToastUtils.showToast(text);
    }

    @Background
    public void saveRoom(List<Device> savedDevices, List<Boolean> savedOrigin){
        MyApp application = MyApp.getInstance();
        Serial serial = application.getSerial();
        String groupName = roomNameEt.getText().toString();
        if(TextUtils.isEmpty(groupName)){
            showToast("房间名不能为空");
            return;
        }
        showPrg();
        long st = System.currentTimeMillis();
        // "Kitchen" with image 3 becomes "Kitchen#3", the format init parses; the gateway group is
        // renamed only when this string differs from the stored one.
        groupName = groupName + "#" + roomImgNo;
        if(!groupName.equals(curRoom.groupName)){
            serial.changeGroupName((short) curRoom.groupId, groupName.getBytes());
        }
        Debugger.logD("Time 1", System.currentTimeMillis() - st + "ms");
        SystemClock.sleep(150);
        curRoom.groupName = groupName;
        GroupInfo curGroupInfo = new GroupInfo();
        curGroupInfo.setGroupId((short) curRoom.groupId);
        curGroupInfo.setGroupName(groupName);
        Set<Integer> members = new HashSet<>();
        if (curRoom.members != null) {
            for (int member : curRoom.members) {
                members.add(member);
            }
        }
        st = System.currentTimeMillis();
        // only devices whose check state changed are sent to the gateway
        for(int i=0; i<savedDevices.size(); i++){
            Device device = savedDevices.get(i);
            if(device.checkMark != savedOrigin.get(i)){
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setUId(device.deviceUId);
                if(device.checkMark){
                    members.add(device.deviceUId);
                    serial.addDeviceToGroup(deviceInfo, curGroupInfo);
                }else{
                    members.remove(device.deviceUId);
                    serial.deleteDeviceFromGroup(deviceInfo, curGroupInfo);
                }
                // Each changed device adds a 300 ms pause, so toggling two devices adds about 600
                // ms on top of the 150 ms after the rename.
                SystemClock.sleep(300);
            }
        }
        Debugger.logD("Time 2", System.currentTimeMillis() - st + "ms");
        st = System.currentTimeMillis();
        // Rebuilt from the set, so duplicate ids collapse and the stored order follows HashSet
        // iteration.
        Object[] arr = members.toArray();
        curRoom.members = new int[arr.length];
        for(int i=0; i<arr.length; i++){
            curRoom.members[i] = (int) arr[i];
        }
        curRoom.save();

        Intent data = new Intent();
        data.putExtra(KEY_EDITED_ROOM, curRoom);
        // Closes the dialog opened at the start of this save.
        closePrg();
        Debugger.logD("Time 3", System.currentTimeMillis() - st + "ms");
        setResult(RESULT_OK, data);
        finish();
    }

    @UiThread
    public void showPrg(){
        if(prg != null){
            prg.dismiss();
        }
        prg = ProgressDialog.show(this, "", "请稍后...", true, true);
    }

    @UiThread
    public void closePrg(){
        if(prg != null){
            prg.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                // Copies are passed so the background loop works on fixed lists even if a member
                // broadcast makes loadDevices clear and refill the originals in the meantime.
                saveRoom(new ArrayList<>(deviceList), new ArrayList<>(originStatus));
                break;
            case R.id.room_head:
                pickImage();
                break;
        }
    }
}
