/*
 * Shows the gateway's groups as rooms in a pull-to-refresh list and keeps them in step with
 * broadcasts from the serial link. Lifecycle hooks and the refresh gesture clear the in-memory
 * list and the Room table, then ask Serial for groups. Each group broadcast saves a Room and
 * appends it if its group id is not yet listed. Tapping a row requests that group's members, and
 * the member reply stores them before posting ZIGBEE_DEVICE_DONE, which opens the settings screen;
 * the add button posts the same message to open the add screen. A weakly held handler ends a
 * refresh with no reply in time by stopping the spinner and showing the empty view.
 */
package com.brilevan.ucanwell.zigbee.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.activeandroid.query.Delete;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity;
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomEditActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomSettingActivity_;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener only for the add button; row taps, long presses and the on/off
 * buttons reach the code through item touch listeners added in onCreateView.
 */
public class RoomFragmentSmartGateway extends Fragment implements View.OnClickListener {

    private static final String TAG = "RoomFragment";

    private static final int MSG_WHAT_REFRESH_TIMEOUT = 0x101;
    /**
     * sendEmptyMessageDelayed takes milliseconds, so 15 * 60 gives a timeout of 900 ms after a
     * refresh starts.
     */
    private static final int MSG_DELAY_REFRESH_TIMEOUT = 15 * 60;
    /**
     * Shared by reference with roomAdapter, so the code clears and refills this same instance; the
     * adapter shows each change once notifyDataSetChanged is called.
     */
    List<Room> mRoomList = new ArrayList<>();
    private View mContent;
    private ChoiceListDialog mMenuDialog;
    private ArrayList<String> mMenuList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private Boolean refresh = false;
    private RoomQuickAdapter roomAdapter;
    /**
     * Position the delete confirmation acts on; a long press or showMenuDialog sets it before the
     * dialog opens, and the positive button reads it.
     */
    private int operatePos = 0;
    private RecyclerView roomRv;
    boolean isisempty = false;
    boolean gatewayLoggedIn = false;
    /**
     * Holds the fragment only through a weak reference, so a queued timeout message does not keep
     * the fragment reachable.
     */
    private MyHandler mHandler = new MyHandler(this);
    Boolean isempty = false;
    private Button btnAdd;
    private View leftMenu;
    private LinearLayout linearLayout;
    private LinearLayout emptyV;
    /**
     * 接收组信息
     */
    private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.group_discover".equals(intent.getAction())) {
                GroupInfo group = (GroupInfo) intent.getSerializableExtra("extra_group_info");
                // Looks up the stored room by group id, so a group that is broadcast again updates
                // its existing row instead of adding a second one.
                Room room = Room.getById(group.getGroupId());
                if (room == null) {
                    room = new Room();
                }

                room.setWithGroup(group);
                room.save();
                if (mRoomList == null) {
                    mRoomList = new ArrayList<>();
                }

                // Appends only when no listed room has the same group id, so repeated broadcasts
                // of one group leave a single row in the list.
                Boolean notContained = true;
                for (Room room1:mRoomList) {
                    if(room1.groupId == room.groupId){
                        notContained = false;
                    }
                }

                if(notContained){
                    mRoomList.add(room);
                }

                // A reply has arrived, so the pending timeout is cancelled; otherwise it would
                // still fire and show the empty view over a filled list.
                removeRefreshTimeoutCheck();
                closePrg();
                if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (null != roomAdapter) {
                    roomAdapter.notifyDataSetChanged();
                    if (mRoomList.size() > 0) {
                        linearLayout.setVisibility(View.GONE);
                    } else {
                        if (linearLayout.getVisibility() == View.GONE) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }

                    }
                }

                // 稍后根据房间列表刷新空视图
                handler.sendEmptyMessageDelayed(ZIGBEE_GROUP_DONE, 600);



                Debugger.logD(TAG, group.getGroupName());

            }
        }
    };

    private ProgressDialog prg;
    private ConfirmDialog fDialog;
    private ChoiceListDialog menuDialog;

    /**
     * 接收组成员信息
     */
    private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.group_member_get".equals(intent.getAction())) {
                // A missing group id extra reads as 0, which is then looked up like any other id.
                short groupId = intent.getShortExtra("extra_group_id", (short) 0);
                Room room = Room.getById(groupId);
                int[] members = intent.getIntArrayExtra("extra_group_info");
                // Members are stored only for a room that group discovery has already saved; a
                // reply for an unknown group is logged and otherwise dropped.
                if (room != null && members != null) {
                    room.members = members;
                    room.save();
                    for (int member : members) {
                        // Members are matched by device uid, and only devices already in the
                        // Device table get this group id.
                        Device device = Device.getDeviceByDeviceUId(member);
                        if (device != null) {
                            device.groupId = groupId;
                            device.save();
                        }
                    }
                    // enterRoom is set by a row tap. Here it becomes gotoSetting and
                    // ZIGBEE_DEVICE_DONE is posted, so the handler opens settings for curRoomId;
                    // member replies without a tap only update storage.
                    if (enterRoom) {
                        curRoomId = room.groupId;
                        enterRoom = false;
                        gotoSetting = true;
                        handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                    }

                }
                Debugger.logD(TAG, "#" + (members != null ? members.length : 0));
            }
        }
    };
    /**
     * Counters for one device listing: deviceSum comes from the version broadcast and cnt counts
     * device broadcasts received since that broadcast.
     */
    int cnt = 0;
    int deviceSum = 0;

    private static final int ZIGBEE_DEVICE_DONE = 3;
    private static final int ZIGBEE_GROUP_DONE = 4;

    /**
     * Keyed by the device uid as a decimal string, e.g. uid 4660 under "4660"; it is used to skip
     * devices already seen.
     */
    private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

    /**
     * 接收设备信息
     */
    private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The version broadcast starts a new listing by resetting cnt and recording how many
            // devices to expect; a count of zero deletes every row of the Device table.
            if ("com.sjg.zhijz.ver".equals(intent.getAction())) {
                cnt = 0;
                deviceSum = 0;
                final String ver = intent.getStringExtra("extra_ver");
                deviceSum = intent.getByteExtra("extra_device_num", (byte) 0);

                if( deviceSum==0){
                    new Delete().from(Device.class).execute();
                }
                // Returns so the version broadcast is not also tested as a device broadcast.
                return;
            }
            if ("com.sjg.zhijz.device_discover".equals(intent.getAction())) {
                DeviceInfo dinfo = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
                short deviceId = dinfo.getDeviceId();
                Debugger.logD("device", "" + deviceId + "->" + dinfo.getDeviceName());
                // Every discovered device is counted, supported or not, so the completion check
                // still fires when the last reported device is of a type that is skipped.
                cnt++;
                // 只保存支持的设备类型
                if (deviceId == 2 || deviceId == 4 || deviceId == 9 || deviceId == 353 || deviceId == 257
                        || deviceId == 262 || deviceId == 528 || deviceId == 544 || deviceId == 770
                        || deviceId == 1026 || deviceId == 514 || deviceId == 10) {

                    int key = dinfo.getUId();

                    // A uid already in the map is skipped, so a device found again in a later
                    // listing is not saved again, even if its info has changed.
                    boolean exist = mDeviceInfoMap.get("" + key) != null;
                    if (!exist) {
                        mDeviceInfoMap.put("" + key, dinfo);
                        saveDevice(dinfo);
                    }
                }

                // Posts once as many devices have arrived as were announced: with deviceSum 3 it
                // posts on the third device, and since cnt keeps rising, each further device
                // broadcast before the next version broadcast posts again.
                if (cnt >= deviceSum) {
                    handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                }
                System.out.println("hasDevice, name=" + dinfo.getDeviceName() + ", state=" + dinfo.getDeviceState() + ",status=" + dinfo.getDeviceStatus() + ",number=" + mDeviceInfoMap.size());
            }
        }
    };


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * all messages below are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Posted by the device count completing, by a member reply after a row tap, and by the
            // add button; gotoSetting is checked before gotoAdd, and with neither flag set nothing
            // happens.
            if (msg.what == ZIGBEE_DEVICE_DONE) {


                if (gotoSetting) {
                    // 获取设备并完成，关闭诶 提示框
                    closePrg();
                    gotoSetting = false;
                    // 跳转到房间设置界面
                    Intent settingIntent = new Intent(getActivity(), RoomSettingActivity_.class);
                    settingIntent.putExtra("room_id", curRoomId);
                    startActivity(settingIntent);

                } else if (gotoAdd) {
                    gotoAdd = false;
                    closePrg();
                    // 跳转到添加房间界面
                    Intent addIntent = new Intent(getActivity(), RoomAddActivity_.class);
                    // Started for a result so onActivityResult can request groups again when the
                    // add screen returns RESULT_OK.
                    startActivityForResult(addIntent, REQUEST_CODE_ADD_ROOM);

                }
            } else if (msg.what == ZIGBEE_GROUP_DONE) {
                // Runs 600 ms after a group broadcast and sets the empty view from the list as it
                // stands when the message runs.
                if (linearLayout != null) {
                    if (mRoomList == null || mRoomList.isEmpty()) {
                        linearLayout.setVisibility(View.VISIBLE);
                    } else {
                        linearLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    };
    /**
     * enterRoom carries a row tap through to the member reply, gotoSetting carries that reply to
     * the handler, and curRoomId is the room the settings screen opens for.
     */
    Boolean enterRoom = false;
    Boolean gotoSetting = false;
    private int curRoomId = 0;
    private ArrayList<String> menuList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        // Group and member receivers are registered before getGroups is sent below, so replies to
        // that request have a receiver.
        registerGroupDiscovery();
        registerGroupMemberDiscovery();
        menuList.add("删除房间");

        Serial serial = MyApp.getInstance().getSerial();
        // Groups are requested only when a user is set and both gateway credentials are non-empty;
        // the list and the whole Room table are cleared first, so the replies rebuild them.
        if(currentUser!=null){
            if(!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)){
                mRoomList.clear();
                new Delete().from(Room.class).execute();

                serial.getGroups();
                isisempty = false;
            }else{
                isisempty = true;
            }
        }else{
            isisempty = true;
        }
    }

    public static final int REQUEST_CODE_ADD_ROOM = 0x1001;

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending timeout, so it cannot stop a refresh or show the empty view while the
        // fragment is not visible.
        removeRefreshTimeoutCheck();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is emptied each time the view is created; the view is inflated only once and
        // reused, detached from its old parent first because a view can have only one parent.
        mRoomList.clear();
        if (mContent != null) {
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null)
                parent.removeView(mContent);
        } else {
            mContent = inflater.inflate(R.layout.fragment_room_smart_gateway, container, false);
        }
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        linearLayout = (LinearLayout)mContent.findViewById(R.id.empty);
        btnAdd = (Button)mContent.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        mMenuList.clear();
        mMenuList.add("删除");
        roomRv = (RecyclerView) mContent.findViewById(R.id.rv_room);

        swipeRefreshLayout = (SwipeRefreshLayout) mContent.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The timeout starts even without gateway credentials; then no request goes out,
                // and after 900 ms the timeout stops the spinner and shows the empty view.
                startRefreshTimeoutCheck();
                mRoomList.clear();
                roomAdapter.notifyDataSetChanged();
                if(!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)){

                    Serial serial = MyApp.getInstance().getSerial();
                    serial.getGroups();
                    gatewayLoggedIn = true;
                }else{
                    gatewayLoggedIn = false;
                }
            }
        });
        // The adapter wraps mRoomList itself, which is why every refresh clears that list instead
        // of assigning a new one.
        roomAdapter = new RoomQuickAdapter(mRoomList);
        roomRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        roomRv.setLayoutManager(layoutManager);
        roomRv.setAdapter(roomAdapter);
        roomRv.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, final int i) {
                // A tap shows a progress dialog and requests the tapped group's members; the
                // handler closes the dialog when it opens the settings screen.
                showPrg("正在加载房间信息...");
                int pos = i;
                String groupName = mRoomList.get(pos).groupName;
                int roomId = mRoomList.get(pos).groupId;

                int sharpIndex = groupName.lastIndexOf("#");
                if (sharpIndex >= 0 && sharpIndex < groupName.length()) {
                    try {
                        Integer.valueOf(groupName.substring(sharpIndex + 1)).intValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Serial serial = MyApp.getInstance().getSerial();
                serial.getGroupMember((short) roomId, null);
                // Setting the flag after sending is enough, because the member reply comes as a
                // broadcast handled on the main thread, after this method returns.
                enterRoom = true;

            }

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                super.onItemChildClick(adapter, view, position);
                final Room room = mRoomList.get(position);
                final Serial serial = MyApp.getInstance().getSerial();
                switch (view.getId()){
                    case R.id.tv_all_on:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serial.setGroupState((short) room.groupId, (byte) 1);
                            }
                        }).start();
                        break;
                    case R.id.tv_all_off:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serial.setGroupState((short) room.groupId, (byte) 0);
                            }
                        }).start();
                        break;
                }
            }
        });

        roomRv.addOnItemTouchListener(new OnItemLongClickListener() {
            @Override
            public void SimpleOnItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // A long press records the row before the delete confirmation opens.
                operatePos = i;
                showDeleteDialog();
            }
        });

        return mContent;
    }

    /**
     * 显示加载设备的提示框
     *
     * @param text 提示框文字
     */
    @UiThread
    public void showPrg(String text) {
        // Dismisses any dialog still showing before a new indeterminate, cancelable one appears,
        // so repeated taps leave a single dialog.
        if (prg != null)
            prg.dismiss();
        prg = ProgressDialog.show(getActivity(), "", text, true, true);
    }

    /**
     * 关闭加载设备的提示框
     */
    @UiThread
    public void closePrg() {
        if (prg != null && prg.isShowing())
            prg.dismiss();
    }


    /**
     * Called by MyHandler when a refresh times out.
     */
    public void showEmpty(){
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 接收组信息
     */
    private void registerGroupDiscovery() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.group_discover");
        getActivity().registerReceiver(groupDiscoverReceiver, filter);
    }

    private void registerGroupMemberDiscovery() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.group_member_get");
        getActivity().registerReceiver(groupMemberReceiver, filter);
    }

    /**
     * Registered in onResume and unregistered in onPause, so device listings are handled only
     * while the fragment is resumed.
     */
    private void registerDeviceDiscovery() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.ver");
        filter.addAction("com.sjg.zhijz.device_discover");
        filter.addAction("com.sjg.zhijz.device_state");
        getActivity().registerReceiver(deviceDiscoverReceiver, filter);
    }

    private void startRefreshTimeoutCheck() {
        // Removing first means a second start restarts the 900 ms window instead of queuing two
        // timeouts.
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_TIMEOUT, MSG_DELAY_REFRESH_TIMEOUT);
    }

    private void removeRefreshTimeoutCheck() {
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
    }

    public void stopRefresh() {
        if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        // Each resume sends the group request again: the timeout starts, then the list, adapter
        // and Room table are cleared; roomAdapter is already set because onCreateView runs before
        // onResume.
        super.onResume();
        registerDeviceDiscovery();
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        Serial serial = MyApp.getInstance().getSerial();
        if(currentUser!=null){
            if(!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)){
                startRefreshTimeoutCheck();
                mRoomList.clear();
                roomAdapter.notifyDataSetChanged();
                new Delete().from(Room.class).execute();

                serial.getGroups();
                isempty = false;
            }else{
                isempty = true;
            }
        }else{
            isempty = true;
        }

        // Shows the empty view at once when no request was sent and hides it while replies are
        // awaited; the group receiver and the timeout decide it after that.
        if(isempty){
            linearLayout.setVisibility(View.VISIBLE);
        }else{
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests members of every listed room, sleeping 150 ms before each request and once after
     * the last; with three rooms it blocks the calling thread for 600 ms.
     */
    public void getRoomMember(){
        for (int i = 0; i < mRoomList.size(); i++) {
            Serial serial = MyApp.getInstance().getSerial();
            SystemClock.sleep(150);
            serial.getGroupMember((short) mRoomList.get(i).groupId, null);
        }
        SystemClock.sleep(150);
    }


    public class RoomQuickAdapter extends BaseQuickAdapter<Room> {

        public RoomQuickAdapter(List<Room> roomList) {
            super(R.layout.item_room_list, roomList);
        }

        @Override
        protected void convert(BaseViewHolder helper, Room item) {
            // Splits the group name at its last '#': the text before it is the room name and the
            // number after it picks the background. For "Kitchen#3" the row shows "Kitchen" with
            // image 3 modulo roomImg.length; a name without '#', or with a non-numeric suffix,
            // uses image 0.
            int sharpIndex = item.groupName.lastIndexOf("#");
            String roomName = item.groupName;
            if (sharpIndex >= 0 && sharpIndex < item.groupName.length()) {
                roomName = item.groupName.substring(0, sharpIndex);
            }
            int roomImageNo = 0;
            try {
                if (sharpIndex >= 0 && sharpIndex < item.groupName.length()) {
                    roomImageNo = Integer.valueOf(item.groupName.substring(sharpIndex + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The on and off buttons are registered as child clicks, which reach onItemChildClick
            // in the touch listener.
            helper.setText(R.id.tv_room_name, roomName)
                    .setVisible(R.id.tv_all_on, true)
                    .setVisible(R.id.tv_all_off, true)
                    .addOnClickListener(R.id.tv_all_on)
                    .addOnClickListener(R.id.tv_all_off)
                    .setBackgroundRes(R.id.container_room, RoomAddActivity.roomImg[roomImageNo % RoomAddActivity.roomImg.length]);
        }
    }

    /**
     * 保存设备信息
     *
     * @param deviceInfo 设备信息
     */
    public void saveDevice(DeviceInfo deviceInfo) {
        // Updates the stored device with the same uid or creates a new one, so each uid is stored
        // once.
        Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
        if (device == null) {
            device = new Device();
        }
        device.deviceName = deviceInfo.getDeviceName();
        // uId is set to 0 on every save, while deviceUId holds the discovered uid.
        device.uId = 0;
        device.deviceUId = deviceInfo.getUId();
        device.deviceId = deviceInfo.getDeviceId();
        device.zoneType = deviceInfo.zoneType;
        // controlType comes from the first capability flag equal to 1, in this order, so a device
        // that is both switchable and dimmable gets 1; with no flag set, a new device keeps its
        // default and an existing one keeps its old value.
        if (deviceInfo.hasSwitchable == 1) {
            device.controlType = 1; // "On/Off"
        } else if (deviceInfo.hasSensor == 1) {
            device.controlType = 2; // "Sensor"
        } else if (deviceInfo.hasColourable == 1) {
            device.controlType = 3; // "Colour"
        } else if (deviceInfo.hasDimmable == 1) {
            device.controlType = 4; // "Dimmable"
        } else if (deviceInfo.hasThermometer == 1) {
            device.controlType = 5; // "Temperature"
        } else if (deviceInfo.hasPowerUsage == 1) {
            device.controlType = 6; // "Power"
        }
        device.save();
    }


    /**
     * 显示删除按钮弹框
     */
    public void showMenuDialog(int pos) {
        // Cancels a menu still showing, then offers menuList, whose only entry, at position 0,
        // opens the delete confirmation for pos.
        operatePos = pos;
        final Room room = mRoomList.get(pos);

        if (menuDialog != null && menuDialog.isShowing()) menuDialog.cancel();
        menuDialog = new ChoiceListDialog(getActivity(), menuList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // 删除房间
                    case 0:
                        showDeleteDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        menuDialog.show();
    }

    public void showDeleteDialog() {
        // The confirmation acts on operatePos, which callers set first; the listener reads it only
        // when the positive button is pressed.
        if (fDialog != null) fDialog.dismiss();
        fDialog = new ConfirmDialog(getActivity(), android.R.color.transparent, R.string.app_name, "确定要删除房间吗？",
                R.string.dialog_button_ok, listener);
        fDialog.show();
    }

    /**
     * Every button dismisses the dialog; only the positive one deletes.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    fDialog.dismiss();
                    deleteRoom(operatePos);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    fDialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    fDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 编辑房间
     *
     * @param pos 选择的房间的位置
     */
    public void editRoom(int pos) {
        Room room = mRoomList.get(pos);
        Intent intent = new Intent(getActivity(), RoomEditActivity_.class);
        int roomId = room.groupId;
        intent.putExtra("room_id", roomId);
        startActivity(intent);
    }

    /**
     * 删除房间
     *
     * @param pos 选中的房间位置
     */
    public void deleteRoom(int pos) {
        // Deletes by group name rather than id, then sleeps 150 ms on the calling thread before
        // clearing the list and the Room table and requesting groups again.
        Room room = mRoomList.get(pos);
        Serial serial = MyApp.getInstance().getSerial();
        serial.deleteGroup(room.groupName);

        SystemClock.sleep(150);
        mRoomList.clear();
        new Delete().from(Room.class).execute();

        serial.getGroups();
        roomAdapter.notifyDataSetChanged();
        // The list was just cleared and group replies are handled on the main thread only after
        // this returns, so the empty view is always shown here until replies hide it.
        if (mRoomList.size() == 0) {
            if (linearLayout.getVisibility() == View.GONE) {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    Boolean gotoAdd = false;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAdd:
            case R.id.btn_add:
                if(!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)){
                    showPrg("正在加载设备信息...");
                    gotoAdd = true;
                    handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                }else{
                    ToastUtils.showToast("请登录网关");
                }

                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver( groupDiscoverReceiver);
        getActivity().unregisterReceiver( groupMemberReceiver);
    }

    @Override
    public void onPause() {
        // Unregisters the device receiver that onResume registered.
        super.onPause();
        getActivity().unregisterReceiver( deviceDiscoverReceiver);

    }

    /**
     * Being static it holds no implicit reference to the fragment; the weak reference is checked
     * before use, and a cleared one drops the message.
     */
    private static class MyHandler extends Handler{
        private WeakReference<RoomFragmentSmartGateway> fragment;
        public MyHandler(RoomFragmentSmartGateway fragment){
            this.fragment = new WeakReference<RoomFragmentSmartGateway>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REFRESH_TIMEOUT:
                    if (fragment.get()!= null) {
                        fragment.get().stopRefresh();
                        fragment.get().showEmpty();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the add screen sends a new group request. The list is not
        // cleared here, so listed rooms stay and the receiver appends only group ids not yet
        // shown.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADD_ROOM) {
            UserTable currentUser = MyApp.getInstance().getCurrentUser();
            Serial serial = MyApp.getInstance().getSerial();
            serial.getGroups();
        }
    }
}
