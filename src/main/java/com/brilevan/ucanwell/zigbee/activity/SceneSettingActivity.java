/*
 * Lets the user build a scene from devices grouped by room and send it to the serial controller.
 * init lays out a MergeAdapter with a label for each room followed by that room's
 * SceneDeviceAdapter, and it also gathers all those devices into deviceList. saveScene walks
 * deviceList and sends each checked device with values gated by the capability flags in the shared
 * DeviceInfo map. While the activity lives, two receivers keep the stored Scene records in step
 * with the controller: a scene_get broadcast upserts a Scene and asks for its details, and the
 * matching scene_detail_get broadcast fills that record's device arrays. Both receivers are
 * registered in onCreate and unregistered in onDestroy.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.zigbee.adapter.SceneDeviceAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.SenceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * @Description 场景设置
 */
@EActivity(R.layout.activity_scene_setting)
public class SceneSettingActivity extends BaseActivity {
    private static final String TAG = "SceneSettingActivity";

    /**
     * Intent key for the int id of the scene being edited; a missing extra reads as 0.
     */
    public static final String EXTRA_KEY_SCENE = "scene";

    @ViewById(R.id.lv_device)
    PullDownListView deviceLv;
    @ViewById(R.id.tv_title)TextView titleTv;
    @ViewById(R.id.tv_save)TextView saveTv;
    @ViewById(R.id.et_scene_name)EditText sceneNameEt;
    @ViewById(R.id.empty)View emptyV;
    @SystemService LayoutInflater inflater;

    private Scene curScene;

    private SparseArray<Device> allDevices = new SparseArray<>();
    /**
     * Every room's devices in room order, holding the same Device objects passed to the room
     * adapters; saveScene reads checkMark from these objects.
     */
    private List<Device> deviceList;

    private MergeAdapter adapter;
    private SceneDeviceAdapter sceneDeviceAdapter;

    /**
     * Shared gateway state keyed by device UId as a decimal string, for example "1234"; the
     * discovery receiver adds to it and the get*ForSceneDevice helpers read from it.
     */
    private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before any view exists, and unregistered in onDestroy; the two calls
        // must stay paired because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerSceneGet();
        registerSceneDetailGet();
    }

    @AfterViews
    public void init(){
        int sceneId = getIntent().getIntExtra(EXTRA_KEY_SCENE, 0);
        curScene = Scene.getById(sceneId);


        adapter = new MergeAdapter();
        List<Room> roomList = Room.getAll();
        deviceList = new ArrayList<>();
        for (Room room : roomList){
            // Drops everything from the last '#', so "Kitchen#2" is shown as "Kitchen", while a
            // name with no '#' is shown unchanged.
            int suffixStartIndex = room.groupName.lastIndexOf("#");
            String roomName = room.groupName;
            if (suffixStartIndex>=0 && suffixStartIndex<room.groupName.length()){
                roomName = room.groupName.substring(0, suffixStartIndex);
            }
            // MergeAdapter shows pieces in the order they are added, so each room label sits
            // directly above that room's devices.
            adapter.addView(makeRoomLable(roomName));
            SceneDeviceAdapter curAdapter = new SceneDeviceAdapter(this);

            List<Device> devices = new ArrayList<>();
            if (room.members!=null) {
                // members holds device UIds, and each one is resolved to its stored Device; a room
                // with null members still gets a label and an empty adapter.
                for (int deviceUId : room.members) {
                    Device device = Device.getDeviceByDeviceUId(deviceUId);
                    devices.add(device);
                }
            }

            deviceList.addAll(devices);
            curAdapter.setDeviceList(devices);
            adapter.addAdapter(curAdapter);
        }

        deviceLv.setAdapter(adapter);
        // Both pull gestures are turned off because this list is built once in init and never
        // refreshed.
        deviceLv.setPullLoadEnable(false);
        deviceLv.setPullRefreshEnable(false);

        titleTv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    private View makeRoomLable(String name){
        View containter = inflater.inflate(R.layout.label_category, null);
        TextView lblTv = (TextView) containter.findViewById(R.id.text);
        lblTv.setText(name);
        return containter;
    }

    /**
     * 刷新页面的设备数据
     */
    private void loadDevices(){
        UserTable user = MyApp.getInstance().getCurrentUser();
        // Closes the screen when no user is logged in or the uid is "0"; Integer.valueOf throws
        // NumberFormatException if the uid is not numeric.
        if(null == user || Integer.valueOf(user.getUid()) == 0){
            finish();
            return;
        }
        if (deviceList == null){
            deviceList = new ArrayList<>();
        }

        List<Device> devices = Device.getAll();
        // If getAll returns null, the previous contents of deviceList are kept instead of being
        // cleared.
        if (devices != null){

            deviceList.clear();
            deviceList.addAll(devices);
        }

        // Shows the list when there are devices and the empty view when there are none, so exactly
        // one of the two is visible.
        if(deviceList.size()<1){
            deviceLv.setVisibility(View.GONE);
            emptyV.setVisibility(View.VISIBLE);
        }else{
            deviceLv.setVisibility(View.VISIBLE);
            emptyV.setVisibility(View.GONE);
        }

        sceneDeviceAdapter.setDeviceList(deviceList);
        adapter.notifyDataSetChanged();

        // Publishes the refreshed list to the application object for other screens.
        MyApp.getInstance().setZigbeeDeviceList(deviceList);
    }

    private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter built in registerDeviceDiscovery also matches ver and device_state, but
            // only device_discover is acted on here.
            if ("com.sjg.zhijz.device_discover".equals(action)){
                DeviceInfo deviceInfo = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
                Debugger.logD(TAG, deviceInfo.getDeviceName());
                // Only the first report of each UId is handled; a later report for a UId already
                // in the map changes nothing.
                boolean isExist = deviceInfoMap.get(deviceInfo.getUId()+"")!=null;
                if (!isExist) {
                    deviceInfoMap.put(deviceInfo.getUId()+"",deviceInfo);
                    UserTable user = MyApp.getInstance().getCurrentUser();
                    // A device the current user has not stored yet is saved through addDevice,
                    // while a known device only triggers a list redraw.
                    Device device = Device.getDeviceByUId(Integer.valueOf(user.getUid()), deviceInfo.getUId());
                    if (device == null){
                        addDevice(deviceInfo);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    };



    /**
     * Runs on the main thread because it changes views; the isFinishing check stops it from
     * touching views after the activity has begun closing.
     */
    @UiThread
    public void addDevice(DeviceInfo deviceInfo){
        if(isFinishing()){
            return;
        }
        UserTable user = MyApp.getInstance().getCurrentUser();
        Device device = new Device();
        device.deviceName = deviceInfo.getDeviceName();
        device.deviceUId = deviceInfo.getUId();
        device.uId = Integer.valueOf(user.getUid());
        device.deviceId = deviceInfo.getDeviceId();
        // The device is saved before being added to the list, so it stays stored even if the view
        // updates below fail.
        device.save();

        if (deviceList == null){
            deviceList = new ArrayList<>();
        }
        deviceList.add(device);

        if(deviceList.size()<1){
            deviceLv.setVisibility(View.GONE);
            emptyV.setVisibility(View.VISIBLE);
        }else{
            deviceLv.setVisibility(View.VISIBLE);
            emptyV.setVisibility(View.GONE);
        }

        sceneDeviceAdapter.setDeviceList(deviceList);
        adapter.notifyDataSetChanged();

        MyApp.getInstance().setCurrentZigbeeDevice(device);
    }

    @Override
    protected void onDestroy() {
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

    private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sjg.zhijz.scene_get".equals(action)){
                // The controller sends the scene id as a short, and a missing extra reads as 0.
                short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
                String sceneName = intent.getStringExtra("extra_scene_name");

                // Upserts the record: it reuses the stored scene or creates one, writes the id and
                // name, and saves.
                Scene scene = Scene.getById(sceneId);

                if (scene==null){
                    scene = new Scene();
                }
                scene.sceneId = sceneId;
                scene.sceneName = sceneName;
                scene.save();


                Serial serial = MyApp.getInstance().getSerial();
                // Asks the controller for this scene's members; the answer arrives as
                // scene_detail_get and is handled by sceneDetailReceiver.
                serial.getSenceDetails(sceneId, sceneName);

                Debugger.logD(TAG, "SceneId:" + sceneId + "- SceneName:" +sceneName);
            }
        }
    };

    private void registerSceneGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.scene_get");
        registerReceiver(sceneReceiver, filter);
    }

    private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sjg.zhijz.scene_detail_get".equals(action)){
                short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);

                Scene scene = Scene.getById(sceneId);

                // Details are stored only for a scene already saved, so they must come after its
                // scene_get, and details for an unknown id are dropped.
                if (scene!=null){
                    // All these arrays are replaced wholesale, so an extra missing from the
                    // broadcast overwrites the stored field with null.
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
                }
            }
        }
    };

    private void registerSceneDetailGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.scene_detail_get");
        registerReceiver(sceneDetailReceiver, filter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_save:
                saveScene();
                break;
            // Tapping the title acts as a back button and leaves the scene unsaved.
            case R.id.tv_title:
                finish();
                break;
        }
    }

    /** The gateway's info for the device, or a blank one when the gateway has not reported it. */
    private DeviceInfo deviceInfoFor(Device device) {
        DeviceInfo info = deviceInfoMap.get(device.deviceUId + "");
        return info != null ? info : new DeviceInfo();
    }

    private int getSwitchForSceneDevice(Device device){
        DeviceInfo info = deviceInfoFor(device);
        // When the map has an entry, this writes the UId onto the object held in the shared map,
        // not onto a copy.
        info.setUId(device.deviceUId);
        // Sends toggleAction only for switchable devices; a device with toggleAction 1 but
        // hasSwitchable 0 is sent 0.
        return info.hasSwitchable==1 ? device.toggleAction : 0;
    }

    private byte getDimForSceneDevice(Device device){
        DeviceInfo info = deviceInfoFor(device);
        info.setUId(device.deviceUId);
        return info.hasDimmable==1 ? device.lighteness : (byte) 0;
    }


    private byte getColorForSceneDevice(Device device){
        DeviceInfo info = deviceInfoFor(device);
        info.setUId(device.deviceUId);
        return info.hasColourable==1 ? device.colorness : (byte) 0;
    }

    private byte getSatForSceneDevice(Device device){
        DeviceInfo info = deviceInfoFor(device);
        info.setUId(device.deviceUId);
        // Saturation is gated on the hasOutLeveL flag.
        return info.hasOutLeveL==1 ? device.saturability : (byte) 0;
    }

    private byte getIRIDForSceneDevice(Device device){
        DeviceInfo info = new DeviceInfo();
        info.setUId(device.deviceUId);
        // Both branches give 0, so every device is sent an IRID of 0.
        return info.hasOutLeveL==1 ? 0 : (byte) 0;
    }

    private byte getDelayForSceneDevice(Device device){
        // Every device gets the same fixed delay byte, 0x1E.
        return (byte) 0X1E;
    }

    /**
     * Runs on a background thread, so the serial writes and the sleep below do not block the UI.
     */
    @Background
    public void saveScene(){
        Serial serial = MyApp.getInstance().getSerial();
        String sceneName = sceneNameEt.getText().toString();
        SenceInfo senceInfo = new SenceInfo();
        // Only devices with checkMark set are sent, one addDeviceToSence call each, all under the
        // same scene name; an empty name is sent as is.
        for (Device device : deviceList){
            if (device.checkMark){
                serial.addDeviceToSence(sceneName, device.deviceUId, (short) device.deviceId,
                        (byte) getSwitchForSceneDevice(device),
                        getDimForSceneDevice(device),
                        getColorForSceneDevice(device),
                        getSatForSceneDevice(device),
                        getIRIDForSceneDevice(device),
                        getDelayForSceneDevice(device));
            }
        }
        // Waits 150 ms after the last command before returning RESULT_OK and closing.
        SystemClock.sleep(150);
        setResult(RESULT_OK);
        finish();
    }
}
