/*
 * Shows the gateway's ZigBee groups as a list of rooms and lets the user add, open, switch or
 * delete them. Each group request goes out through the shared Serial object, and answers come back
 * as broadcasts. groupDiscoverReceiver adds one Room per group to mRoomList and the Room table.
 * groupMemberReceiver records the devices that belong to a group. deviceDiscoverReceiver stores
 * the devices reported after a version broadcast. The main-thread handler reads the gotoSetting
 * and gotoAdd flags to decide which activity to open once data arrives. MyHandler clears the
 * pull-to-refresh spinner when no group answers within the timeout.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.brilevan.ucanwell.ui.BaseFragment;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;
import com.brilevan.ucanwell.view.PullDownListView;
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
 * Group and member receivers live from onCreate to onDestroy, and the device receiver from
 * onResume to onPause, so each registration is paired with exactly one unregistration.
 */
public class RoomFragment1 extends BaseFragment implements View.OnClickListener, PullDownListView.OnPullDownListener {
    public static final int REQUEST_CODE_ADD_ROOM = 4097;
    private static final String TAG = "RoomFragment";
    private View addV;
    private View leftMenu;
    private RecyclerView roomRv;
    private RoomQuickAdapter roomAdapter;
    private ChoiceListDialog mMenuDialog;
    private ChoiceListDialog menuDialog;
    private ProgressDialog prg;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout linearLayout;
    private LinearLayout emptyV;
    private Button btnAdd;
    /**
     * Backs the RecyclerView adapter. Every group request is preceded by clearing this list, and
     * the list is then refilled one room per group_discover broadcast.
     */
    List<Room> mRoomList = new ArrayList<>();
    private ArrayList<String> mMenuList = new ArrayList<>();
    private Boolean refresh = false;
    /**
     * Index of the room chosen by a long click, read later by the confirm dialog's positive
     * button, so it must be set before the dialog is shown.
     */
    private int operatePos = 0;
    boolean isisempty = false;
    boolean is = false;
    /**
     * Holds only a weak reference to this fragment, so a pending timeout message does not keep a
     * destroyed fragment in memory.
     */
    private MyHandler mHandler = new MyHandler(this);
    Boolean isempty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserTable user = MyApp.getInstance().getCurrentUser();
        registerGroupDiscovery();
        registerGroupMemberDiscovery();
        menuList.add("删除房间");
        Serial serial = MyApp.getInstance().getSerial();
        // Groups are requested only when a user is logged in and both gateway credentials are
        // non-empty. Otherwise no broadcast will arrive and isisempty is set instead.
        if (user != null && !TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)) {
            mRoomList.clear();
            // Wiping the Room table and the list first means the table ends up holding exactly the
            // groups the gateway reports back.
            new Delete().from(Room.class).execute();
            serial.getGroups();
            isisempty = false;
        } else {
            isisempty = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing here keeps a recreated view from showing rooms left over from an earlier view.
        // The rooms come back through the receivers.
        mRoomList.clear();
        // The inflated view is kept across onCreateView calls. It must be detached from its old
        // parent before being returned, because a View can have only one parent.
        if (mContent != null) {
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.fragment_room1, container, false);
        }
        UserTable user = MyApp.getInstance().getCurrentUser();
        linearLayout = (LinearLayout) mContent.findViewById(R.id.empty);
        btnAdd = (Button) mContent.findViewById(R.id.btn_add);
        // Does the same as the ivAdd branch of onClick: with credentials present it shows
        // progress, sets gotoAdd and posts ZIGBEE_DEVICE_DONE, which opens the add screen at once.
        btnAdd.setOnClickListener(v -> {
            if (TextUtils.isEmpty(MyApp.gatewayUser) || TextUtils.isEmpty(MyApp.gatewayPwd)) {
                ToastUtils.showToast("请登录网关");
            } else {
                showPrg("正在加载设备信息...");
                gotoAdd = true;
                handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
            }
        });
        int height = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(height);
        mMenuList.clear();
        mMenuList.add("删除");
        addV = mContent.findViewById(R.id.ivAdd);
        addV.setOnClickListener(this);
        roomRv = (RecyclerView) mContent.findViewById(R.id.rv_room);
        swipeRefreshLayout = (SwipeRefreshLayout) mContent.findViewById(R.id.swipe_refresh_layout);
        // Arms the 900 ms timeout before clearing. If no credentials are set, nothing is
        // requested, so the timeout is what later stops the spinner and shows the empty view.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            startRefreshTimeoutCheck();
            mRoomList.clear();
            roomAdapter.notifyDataSetChanged();
            if (TextUtils.isEmpty(MyApp.gatewayUser) || TextUtils.isEmpty(MyApp.gatewayPwd)) {
                is = false;
            } else {
                Serial serial = MyApp.getInstance().getSerial();
                serial.getGroups();
                is = true;
            }
        });
        // The adapter holds mRoomList itself, so clear and add calls on the list show up after
        // notifyDataSetChanged.
        roomAdapter = new RoomQuickAdapter(mRoomList);
        roomRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        roomRv.setLayoutManager(layoutManager);
        roomRv.setAdapter(roomAdapter);
        // A tap does not open the room at once. It asks for the group's members and sets
        // enterRoom, and groupMemberReceiver then opens RoomSettingActivity when the answer
        // arrives.
        roomRv.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                showPrg("正在加载房间信息...");
                int pos = position;
                String groupName = mRoomList.get(pos).groupName;
                int roomId = mRoomList.get(position).groupId;
                int end = groupName.lastIndexOf("#");
                String realName = groupName;
                int roomImageNo = 0;
                if (end >= 0 && end < groupName.length()) {
                    realName = groupName;
                    roomImageNo = end + 1;
                    try {
                        roomImageNo = Integer.valueOf(realName.substring(roomImageNo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Serial serial = MyApp.getInstance().getSerial();
                // Passing the room id as a short keeps only its low 16 bits, which is the same
                // width as the extra_group_id that groupMemberReceiver reads back.
                serial.getGroupMember((short) roomId, null);
                enterRoom = true;
            }

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                super.onItemChildClick(adapter, view, position);
                Room room = mRoomList.get(position);
                Serial serial = MyApp.getInstance().getSerial();
                switch (view.getId()) {
                    case R.id.tv_all_on:
                        // Each tap starts a new thread that sends state 1 for all-on, or 0 for
                        // all-off at the next case, to the whole group, keeping the serial call
                        // off the UI thread.
                        new Thread(() -> serial.setGroupState((short) room.groupId, (byte) 0x01)).start();
                        break;
                    case R.id.tv_all_off:
                        new Thread(() -> serial.setGroupState((short) room.groupId, (byte) 0x00)).start();
                        break;
                }
            }
        });
        roomRv.addOnItemTouchListener(new OnItemLongClickListener() {
            @Override
            public void SimpleOnItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                // The position is stored in operatePos because the dialog listener runs later and
                // has no other way to know which room to delete.
                operatePos = i;
                showDeleteDialog();
            }
        });
        return mContent;
    }

    /**
     * Any earlier dialog is dismissed first, so at most one progress dialog is referenced and
     * shown. The new one is indeterminate and cancelable.
     */
    @UiThread
    public void showPrg(String text) {
        if (prg != null)
            prg.dismiss();
        prg = ProgressDialog.show(getActivity(), "", text, true, true);
    }

    /**
     * Safe to call when no dialog was ever shown or it has already been dismissed.
     */
    @UiThread
    public void closePrg() {
        if (prg != null && prg.isShowing()) {
            prg.dismiss();
        }
    }

    /**
     * Called by MyHandler when the refresh times out.
     */
    public void showEmpty() {
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handles one discovered group per broadcast. It updates the saved Room with that id or
     * creates a new one, then appends it to the list unless a room with the same groupId is
     * already there. The duplicate check matters because getGroups can be called again without
     * clearing the list, as in onActivityResult.
     */
    private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.group_discover".equals(intent.getAction())) {
                GroupInfo groupInfo = (GroupInfo) intent.getSerializableExtra("extra_group_info");
                Room room = Room.getById(groupInfo.getGroupId());
                if (room == null) {
                    room = new Room();
                }
                room.setWithGroup(groupInfo);
                room.save();
                if (mRoomList == null) {
                    mRoomList = new ArrayList<>();
                }
                Boolean notContained = true;
                for (Room r : mRoomList) {
                    if (r.groupId == room.groupId) {
                        notContained = false;
                    }
                }
                if (notContained) {
                    mRoomList.add(room);
                }
                // Any group answer counts as a successful refresh, so the timeout is cancelled and
                // the spinner and progress dialog are closed.
                removeRefreshTimeoutCheck();
                closePrg();
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (roomAdapter != null) {
                    roomAdapter.notifyDataSetChanged();
                    if (mRoomList.size() > 0) {
                        linearLayout.setVisibility(View.GONE);
                    }
                }
                // The empty-view check runs 600 ms after each group. With several groups arriving
                // close together, each one posts another check, and the last check decides the
                // final state.
                handler.sendEmptyMessageDelayed(ZIGBEE_GROUP_DONE, 600);
                Debugger.logD(TAG, groupInfo.getGroupName());
            }
        }
    };

    /**
     * Uses getActivity(), so it needs the fragment to be attached when onCreate runs.
     */
    private void registerGroupDiscovery() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.group_discover");
        getActivity().registerReceiver(groupDiscoverReceiver, intentFilter);
    }

    private void registerGroupMemberDiscovery() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.group_member_get");
        getActivity().registerReceiver(groupMemberReceiver, intentFilter);
    }

    /**
     * Stores the member list of one group. The extra_group_info int array holds device uIds, and
     * each known device has its groupId set to this group. Unknown uIds are skipped.
     */
    private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.group_member_get".equals(intent.getAction())) {
                // A missing group id extra falls back to 0.
                short groupId = intent.getShortExtra("extra_group_id", (short) 0);
                Room room = Room.getById(groupId);
                int[] shorts = intent.getIntArrayExtra("extra_group_info");
                // Nothing is saved, and no room is opened, unless the group is already in the Room
                // table and the member array is present.
                if (room != null && shorts != null) {
                    room.members = shorts;
                    room.save();
                    for (int i : shorts) {
                        Device device = Device.getDeviceByDeviceUId(i);
                        if (device != null) {
                            device.groupId = groupId;
                            device.save();
                        }
                    }
                    // enterRoom is consumed here, so only the first member answer after a tap
                    // opens the room. Answers from getRoomMember or other callers then only update
                    // the database.
                    if (enterRoom) {
                        curRoomId = room.groupId;
                        enterRoom = false;
                        gotoSetting = true;
                        handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                    }
                }
                Debugger.logD(TAG, "#" + (shorts == null ? 0 : shorts.length));
            }
        }
    };

    /**
     * Posted both when a user action needs data and when device discovery finishes. It does
     * nothing unless gotoSetting or gotoAdd is set.
     */
    private static final int ZIGBEE_DEVICE_DONE = 0x3;
    private static final int ZIGBEE_GROUP_DONE = 0x4;
    /**
     * Runs on the main thread, which is where the activities are started and the views are
     * changed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ZIGBEE_DEVICE_DONE) {
                // gotoSetting is checked first, so if both flags are set the settings screen opens
                // and gotoAdd stays set for the next ZIGBEE_DEVICE_DONE.
                if (gotoSetting) {
                    closePrg();
                    gotoSetting = false;
                    Intent settingIntent = new Intent(getActivity(), RoomSettingActivity_.class);
                    settingIntent.putExtra("room_id", curRoomId);
                    startActivity(settingIntent);
                } else if (gotoAdd) {
                    gotoAdd = false;
                    closePrg();
                    Intent addIntent = new Intent(getActivity(), RoomAddActivity_.class);
                    startActivityForResult(addIntent, REQUEST_CODE_ADD_ROOM);
                }
            } else if (msg.what == ZIGBEE_GROUP_DONE) {
                // Shows the empty view only if the list is still empty when the delayed check
                // runs.
                if (linearLayout != null) {
                    if (mRoomList != null && !mRoomList.isEmpty()) {
                        linearLayout.setVisibility(View.GONE);
                    } else {
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Set by a room tap, consumed by groupMemberReceiver, which passes control to gotoSetting and
     * curRoomId for the handler.
     */
    Boolean enterRoom = false;
    Boolean gotoSetting = false;
    private int curRoomId = 0;

    /**
     * 获取所有房间中的设备
     */
    public void getRoomMember() {
        // Blocks the calling thread for 150 ms before each room's request and 150 ms after the
        // last. For example, four rooms take about 750 ms in total.
        for (int j = 0; j < mRoomList.size(); j++) {
            Serial serial = MyApp.getInstance().getSerial();
            SystemClock.sleep(150);
            serial.getGroupMember((short) mRoomList.get(j).groupId, null);
        }
        SystemClock.sleep(150);
    }

    /**
     * cnt counts device_discover broadcasts since the last ver broadcast, and maxSize is the
     * device count announced by that ver broadcast.
     */
    int cnt = 0;
    int maxSize = 0;

    /**
     * Updates the Device row with this uId, or inserts a new one. The uId field is always reset to
     * 0, and deviceUId holds the device's id.
     */
    public void saveDevice(DeviceInfo deviceInfo) {
        Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
        if (device == null) {
            device = new Device();
        }
        device.deviceName = deviceInfo.getDeviceName();
        device.uId = 0;
        device.deviceUId = deviceInfo.getUId();
        device.deviceId = deviceInfo.getDeviceId();
        device.zoneType = deviceInfo.zoneType;
        // The first capability flag equal to 1 wins, in this order: switchable 1, sensor 2,
        // colourable 3, dimmable 4, thermometer 5, power usage 6. For example, a device that is
        // colourable and dimmable but not switchable gets 3. With no flag set, controlType keeps
        // its stored or default value.
        if (deviceInfo.hasSwitchable == 1) {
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

    /**
     * Registered in onResume and unregistered in onPause, so device discovery only counts while
     * the fragment is in the foreground.
     */
    private BroadcastReceiver deviceDiscoverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A ver broadcast starts a new discovery round. It resets the counter and reads how
            // many devices will follow.
            if ("com.sjg.zhijz.ver".equals(intent.getAction())) {
                cnt = 0;
                maxSize = 0;
                String ver = intent.getStringExtra("extra_ver");
                maxSize = intent.getByteExtra("extra_device_num", (byte) 0);
                // A gateway that reports zero devices has every saved Device row deleted.
                if (maxSize == 0)
                    new Delete().from(Device.class).execute();
            } else if ("com.sjg.zhijz.device_discover".equals(intent.getAction())) {
                DeviceInfo dinfo = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
                short deviceId = dinfo.getDeviceId();
                Debugger.logD("device", deviceId + "->" + dinfo.getDeviceName());
                // Every discovered device is counted, including those the filter below ignores, so
                // the round still completes when cnt reaches maxSize.
                cnt++;
                // Only devices whose deviceId is one of these listed values are stored. Others are
                // counted but not saved.
                if (deviceId == 2 || deviceId == 4
                        || deviceId == 9 || deviceId == 353
                        || deviceId == 257 || deviceId == 262
                        || deviceId == 528 || deviceId == 544
                        || deviceId == 770 || deviceId == 1026
                        || deviceId == 514 || deviceId == 10) {
                    int uId = dinfo.getUId();
                    boolean hasDevice = mDeviceInfoMap.get(uId) == null ? false : true;
                    if (!hasDevice) {
                        // The DeviceInfo is stored under the decimal string of its uId and also
                        // persisted through saveDevice.
                        mDeviceInfoMap.put(uId + "", dinfo);
                        saveDevice(dinfo);
                    }
                }
                // Uses >= because more broadcasts than announced, or a maxSize of 0, should still
                // end the round. For example, with maxSize 3 the third device posts
                // ZIGBEE_DEVICE_DONE.
                if (cnt >= maxSize) {
                    handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                }
                System.out.println("hasDevice, name="+dinfo.getDeviceName()+", state="+ dinfo.getDeviceState()+",status="+ dinfo.getDeviceStatus()+",number="+ mDeviceInfoMap.size());
            }
        }
    };

    /**
     * Taken from DeviceStateManager when the fragment is constructed, not when device discovery is
     * registered.
     */
    private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

    /**
     * The device_state action is registered as well, but onReceive acts only on ver and
     * device_discover.
     */
    private void registerDeviceDiscovery() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.ver");
        intentFilter.addAction("com.sjg.zhijz.device_discover");
        intentFilter.addAction("com.sjg.zhijz.device_state");
        getActivity().registerReceiver(deviceDiscoverReceiver, intentFilter);
    }

    /**
     * Kept static so the handler holds no implicit reference to the fragment, only the
     * WeakReference below.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RoomFragment1> fragment;

        public MyHandler(RoomFragment1 fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the fragment is gone, the timeout is dropped without touching any views.
                case MSG_WHAT_REFRESH_TIMEOUT:
                    if (fragment.get() != null) {
                        fragment.get().stopRefresh();
                        fragment.get().showEmpty();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 刷新超时
    private final static int MSG_DELAY_REFRESH_TIMEOUT = 900;
    /**
     * Message id for the refresh timeout, which fires MSG_DELAY_REFRESH_TIMEOUT, that is 900 ms,
     * after startRefreshTimeoutCheck unless a group answer cancels it first.
     */
    private final static int MSG_WHAT_REFRESH_TIMEOUT = 257;

    /**
     * Removing any pending timeout first means that repeated refreshes leave only one timer
     * running, measured from the latest call.
     */
    private void startRefreshTimeoutCheck() {
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_TIMEOUT, MSG_DELAY_REFRESH_TIMEOUT);
    }

    private void removeRefreshTimeoutCheck() {
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
    }

    /**
     * Does nothing unless the spinner is showing, so it can be called on every timeout.
     */
    public void stopRefresh() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerDeviceDiscovery();
        UserTable user = MyApp.getInstance().getCurrentUser();
        Serial serial = MyApp.getInstance().getSerial();
        // Each resume that has a logged-in user and gateway credentials refetches every group from
        // scratch: it arms the timeout, empties the list and the Room table, then calls getGroups.
        if (user != null &&
                !TextUtils.isEmpty(MyApp.gatewayUser) &&
                !TextUtils.isEmpty(MyApp.gatewayPwd)) {
            startRefreshTimeoutCheck();
            mRoomList.clear();
            roomAdapter.notifyDataSetChanged();
            new Delete().from(Room.class).execute();
            serial.getGroups();
            isempty = false;
        } else {
            isempty = true;
        }
        // Without credentials the empty view shows at once. With them it stays hidden until a
        // group answer or the timeout decides.
        if (isempty) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only ivAdd is handled. Its branch is the same as the btnAdd listener in onCreateView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAdd:
                if (TextUtils.isEmpty(MyApp.gatewayUser) || TextUtils.isEmpty(MyApp.gatewayPwd)) {
                    ToastUtils.showToast("请登录网关");
                } else {
                    showPrg("正在加载设备信息...");
                    gotoAdd = true;
                    handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                }
                break;
        }
    }

    /**
     * Left empty, and so is onLoadMore. Refresh is driven by the SwipeRefreshLayout listener set
     * in onCreateView.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Pairs with the two registrations made in onCreate, and needs the activity to still be
     * attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(groupDiscoverReceiver);
        getActivity().unregisterReceiver(groupMemberReceiver);
    }

    /**
     * Pairs with registerDeviceDiscovery in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(deviceDiscoverReceiver);
    }

    /**
     * After a successful add, groups are requested again without clearing, and the groupId check
     * in groupDiscoverReceiver keeps existing rooms from appearing twice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADD_ROOM) {
            MyApp.getInstance().getCurrentUser();
            Serial serial = MyApp.getInstance().getSerial();
            serial.getGroups();
        }
    }

    /**
     * Items for showMenuDialog. It holds one delete entry, added in onCreate.
     */
    private ArrayList<String> menuList = new ArrayList<>();

    /**
     * Only position 0, the delete entry, does anything. Positions 1 and 2 fall through to no
     * action. Any earlier menu dialog is cancelled first.
     */
    public void showMenuDialog(int pos) {
        operatePos = pos;
        Room room = mRoomList.get(pos);
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.cancel();
        }
        menuDialog = new ChoiceListDialog(getActivity(), menuList, (parent, view, position, id) -> {
            switch (position) {
                case 0:
                    showDeleteDialog();
                    break;
                case 1:
                    break;
                case 2:
                    break;
            }
        });
        menuDialog.show();
    }

    private ConfirmDialog fDialog;
    /**
     * Every button dismisses the confirm dialog, and only the positive button deletes the room at
     * operatePos.
     */
    DialogInterface.OnClickListener listener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                fDialog.dismiss();
                deleteRoom(operatePos);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                fDialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                fDialog.dismiss();
                break;
            default:
                break;
        }
    };

    /**
     * Replaces any earlier confirm dialog so only one is referenced at a time.
     */
    public void showDeleteDialog() {
        if (fDialog != null)
            fDialog.dismiss();
        fDialog = new ConfirmDialog(getActivity(), android.R.color.transparent, R.string.app_name, "确定要删除房间吗？", R.string.dialog_button_ok, listener);
        fDialog.show();
    }

    /**
     * The room is identified to RoomEditActivity_ by its groupId under the room_id extra.
     */
    public void editRoom(int pos) {
        Room room = mRoomList.get(pos);
        Intent intent = new Intent(getActivity(), RoomEditActivity_.class);
        int roomId = room.groupId;
        intent.putExtra("room_id", roomId);
        startActivity(intent);
    }

    /**
     * Deletes by group name on the gateway, then waits 150 ms on the calling thread before
     * rebuilding the whole list from scratch.
     */
    public void deleteRoom(int pos) {
        Room room = mRoomList.get(pos);
        Serial serial = MyApp.getInstance().getSerial();
        serial.deleteGroup(room.groupName);
        SystemClock.sleep(150);
        // Clearing the list and the Room table and then calling getGroups means the deleted group
        // is left out once the new group_discover broadcasts have arrived.
        mRoomList.clear();
        roomAdapter.notifyDataSetChanged();
        new Delete().from(Room.class).execute();
        serial.getGroups();
    }

    /**
     * Cancels a pending timeout so it cannot stop the spinner or show the empty view while the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeRefreshTimeoutCheck();
    }

    /**
     * Set by the add button and consumed by the handler's ZIGBEE_DEVICE_DONE branch, which opens
     * RoomAddActivity_ for a result.
     */
    Boolean gotoAdd = false;

    /**
     * Inner class, so it binds directly into the fragment's item_room_list layout and the all-on
     * and all-off child clicks.
     */
    public class RoomQuickAdapter extends BaseQuickAdapter<Room> {

        public RoomQuickAdapter(List<Room> roomList) {
            super(R.layout.item_room_list, roomList);
        }

        @Override
        protected void convert(BaseViewHolder helper, Room item) {
            // A group name has the form name#number. For example, "Kitchen#2" gives end 7, the
            // shown name "Kitchen" and image number 2. A name with no '#' is shown whole and uses
            // image 0.
            int end = item.groupName.lastIndexOf("#");
            String realName = item.groupName;
            if (end >= 0 && end < item.groupName.length()) {
                realName = item.groupName.substring(0, end);
            }
            int roomImageNo = 0;
            // If the text after '#' is not a number, parsing throws, the exception is caught, and
            // roomImageNo keeps the index just after '#'.
            if (end >= 0 && end < item.groupName.length()) {
                roomImageNo = end + 1;
                try {
                    roomImageNo = Integer.valueOf(item.groupName.substring(roomImageNo));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The image number is taken modulo the roomImg length so it stays in range. For
            // example, with six images, number 8 picks index 2.
            helper.setText(R.id.tv_room_name, realName)
                    .setVisible(R.id.tv_all_on, true)
                    .setVisible(R.id.tv_all_off, true)
                    .addOnClickListener(R.id.tv_all_on)
                    .addOnClickListener(R.id.tv_all_off)
                    .setBackgroundRes(R.id.container_room, RoomAddActivity.roomImg[roomImageNo % RoomAddActivity.roomImg.length]);
        }
    }
}
