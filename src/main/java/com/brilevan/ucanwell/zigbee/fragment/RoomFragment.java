/*
 * Shows the list of rooms, each built from a GroupInfo, and keeps it in step with broadcasts from
 * the serial layer. onCreate registers three receivers and asks the Serial for groups. Each group
 * broadcast saves a Room and adds it to mRoomList if its groupId is new, and each member broadcast
 * stores member ids on the Room and stamps each known Device with the group id. Pull-to-refresh
 * wipes the Room table and the list, requests groups again and arms a 6-second timeout that the
 * first group or member broadcast cancels. Tapping a room requests its members and opens the
 * settings screen when they arrive; long-press offers deletion.
 */
package com.brilevan.ucanwell.zigbee.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.activeandroid.query.Delete;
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
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomEditActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomSettingActivity_;
import com.brilevan.ucanwell.zigbee.adapter.RoomAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RoomFragment extends BaseFragment implements View.OnClickListener, PullDownListView.OnPullDownListener {

    /**
     * Matched in onActivityResult to reload the room list after RoomAddActivity_ returns OK.
     */
    public static final int REQUEST_CODE_ADD_ROOM = 0x1001;
    private View addV;
    private View leftMenu;

    private LinearLayout emptyV;

    private PullDownListView roomLv;

    private List<Room> mRoomList = new ArrayList<Room>();
    private RoomAdapter roomAdapter;

    private ArrayList<String> mMenuList = new ArrayList<String>();

    private ConfirmDialog fDialog;
    private ChoiceListDialog mMenuDialog;
    /**
     * True from a pull-down until the first group or member broadcast, or the timeout; while it is
     * true, those broadcasts cancel the timeout and stop the refresh indicator.
     */
    private Boolean refresh = false;

    /**
     * Set by showMenuDialog so the confirm listener knows which mRoomList index to delete.
     */
    private int operatePos = 0;

    private static final String TAG = "RoomFragment";

    private MyHandler mHandler = new MyHandler(this);

    private static final int MSG_WHAT_REFRESH_TIMEOUT = 0x101;
    private static final int MSG_DELAY_REFRESH_TIMEOUT = 6000;
    /**
     * Holds the fragment weakly so a pending timeout message does not keep it in memory; if the
     * fragment is gone, the message does nothing.
     */
    private static class MyHandler extends Handler {
        private WeakReference<RoomFragment> fragment;
        public MyHandler(RoomFragment fragment) {
            this.fragment = new WeakReference<RoomFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only reached when no broadcast cancelled the message within
                // MSG_DELAY_REFRESH_TIMEOUT (6000 ms); it ends the refresh and shows a toast.
                case MSG_WHAT_REFRESH_TIMEOUT:
                    if(this.fragment.get() != null) {
                        this.fragment.get().stopRefresh();
                        ToastUtils.showToast("无法获取到房间数据");
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserTable user = MyApp.getInstance().getCurrentUser();
        // Receivers are registered whether or not a user is logged in; groups are requested only
        // when one is.
        registerDevStateReceive();
        registerGroupDiscovery();
        registerGroupMemberDiscovery();

        if (user != null) {
            Serial serial = MyApp.getInstance().getSerial();
            serial.getGroups();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContent is reused when the view is recreated, so it is first detached from its old
        // parent, since a view can have only one parent.
        if (mContent != null) {
            final ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.fragment_room, container, false);
        }
        int emptyViewHeight = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(emptyViewHeight);
        // Cleared before adding so repeated onCreateView calls do not duplicate the single menu
        // entry.
        mMenuList.clear();
        mMenuList.add("删除");

        addV = mContent.findViewById(R.id.ivAdd);
        addV.setOnClickListener(this);

        roomLv = (PullDownListView) mContent.findViewById(R.id.lv_room);
        roomLv.setPullLoadEnable(false);
        roomLv.setPullRefreshEnable(true);
        roomAdapter = new RoomAdapter(getActivity());
        roomLv.setAdapter(roomAdapter);
        // The adapter gets the same list instance, so in-place changes to mRoomList show after
        // notifyDataSetChanged.
        roomAdapter.setRoomList(this.mRoomList);
        roomAdapter.notifyDataSetChanged();
        roomLv.setOnPullDownListener(pullDownListener);
        roomLv.setOnItemClickListener(roomItemClickListenner);
        roomLv.setOnItemLongClickListener(roomItemLongClickListenner);
        return mContent;
    }
    /**
     * Looks up the device by the broadcast uid (default 0), stores the state (default 0) in
     * toggleState and persists it; an unknown uid is ignored.
     */
    private BroadcastReceiver devStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();

            if ("com.sjg.zhijz.device_state".equals(action)) {
                int uId = paramIntent.getIntExtra("extra_device_uid", 0);

                Device device = Device.getDeviceByDeviceUId(uId);

                int onOff = paramIntent.getIntExtra("extra_device_state", 0);

                if (device != null) {

                    device.toggleState = onOff;
                    device.save();
                }
            }
        }
    };
    private void registerDevStateReceive() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.sjg.zhijz.device_state");
        registerAppReceiver(this.devStateReceiver, localIntentFilter);
    }

    /**
     * From API 33 (TIRAMISU) the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps other
     * apps from delivering these actions; older APIs lack the flag argument.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sjg.zhijz.group_discover".equals(action)) {
                MyApp.getInstance().getCurrentUser();
                GroupInfo groupInfo = (GroupInfo) intent.getSerializableExtra("extra_group_info");
                // The saved Room for this group id is reused if one exists, otherwise a new one is
                // created; it is then filled from GroupInfo and saved, so rediscovering a group
                // updates its row rather than adding one.
                Room room = Room.getById((short) groupInfo.getGroupId());
                if (room == null) {
                    room = new Room();
                }
                room.setWithGroup(groupInfo);
                room.save();
                if(mRoomList ==null){
                    mRoomList =new ArrayList<Room>();
                }
                /**
                 * 去除重复添加Group的现象
                 */
                Boolean notContains = true;
                // Duplicate check by groupId: with rooms 1 and 2 listed, a broadcast for group 2
                // updates the database but leaves the list unchanged.
                for (Room localRoom : mRoomList){
                    if (localRoom.groupId==room.groupId) {
                        notContains = false;
                    }
                }
                if(notContains) {
                    mRoomList.add(room);
                }
                // The first group reply ends a pending refresh: the flag is cleared, the timeout
                // is cancelled and the indicator stops.
                if(refresh){
                    refresh = false;
                    removeRefreshTimeoutCheck();
                    roomLv.stopRefresh();
                }
                roomAdapter.notifyDataSetChanged();
                Debugger.logD(TAG, groupInfo.getGroupName());
            }

        }
    };
    private void registerGroupDiscovery(){
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.sjg.zhijz.group_discover");
        registerAppReceiver(this.groupDiscoverReceiver, localIntentFilter);
    }

    private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if("com.sjg.zhijz.group_member_get".equals(action)) {
                // The group id defaults to 0 when the extra is missing.
                short groupId = intent.getShortExtra("extra_group_id", (short) 0);
                Room room = Room.getById(groupId);
                int[] memberIds = intent.getIntArrayExtra("extra_group_info");
                if(refresh){
                    refresh = false;
                    removeRefreshTimeoutCheck();
                    roomLv.stopRefresh();
                }
                if (room != null) {
                    // A null member array leaves the room as is and does not open the settings
                    // screen.
                    if (memberIds != null) {
                        room.members = memberIds;
                        room.save();

                        int len = memberIds.length;
                        for(int i = 0; i < len; i++){
                            int memberId = memberIds[i];
                            Device device = Device.getDeviceByDeviceUId(memberId);

                            // Member uids with no local Device are skipped; the rest record which
                            // group they belong to.
                            if (device != null) {
                                device.groupId = groupId;
                                device.save();
                            }
                        }

                        // enterRoom is set only by a tap, and reset here, so a tap opens the
                        // settings screen once; member replies at other times do not navigate.
                        if (enterRoom) {
                            Intent settingIntent=new Intent(getActivity(), RoomSettingActivity_.class);
                            settingIntent.putExtra("room_id",room.groupId);
                            startActivity(settingIntent);
                            enterRoom = false;
                        }
                    }
                }
                Debugger.logD(TAG, "#"+(memberIds != null ? memberIds.length : 0));
            }
        }
    };

    private void registerGroupMemberDiscovery(){
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.sjg.zhijz.group_member_get");
        registerAppReceiver(this.groupMemberReceiver, localIntentFilter);

    }

    PullDownListView.OnPullDownListener pullDownListener = new PullDownListView.OnPullDownListener() {
        @Override
        public void onRefresh() {
            Serial serial=MyApp.getInstance().getSerial();
            // Every Room row is deleted before the request so the table and list are rebuilt only
            // from fresh group broadcasts; the timeout is armed before the request goes out.
            new Delete().from(Room.class).execute();
            if(mRoomList!=null) {
                mRoomList.clear();
                roomAdapter.setRoomList(mRoomList);
                roomAdapter.notifyDataSetChanged();
            }
            startRefreshTimeoutCheck();
            serial.getGroups();
            refresh=true;
        }

        @Override
        public void onLoadMore() {

        }
    };

    /**
     * Any pending timeout is removed first, so a second pull restarts the 6-second window instead
     * of queueing two toasts.
     */
    private void startRefreshTimeoutCheck() {
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_TIMEOUT, MSG_DELAY_REFRESH_TIMEOUT);
    }

    private void removeRefreshTimeoutCheck(){
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
    }

    public void stopRefresh() {
        this.refresh = false;
        roomLv.stopRefresh();
    }

    AdapterView.OnItemLongClickListener roomItemLongClickListenner = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The code treats list position 1 as mRoomList index 0, e.g. a long-press at position
            // 3 selects index 2.
            int pos=position-1;
            Room room=mRoomList.get(pos);
            showMenuDialog(pos);
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Groups are requested on every resume when a user is logged in; the groupId check in the
        // discovery receiver keeps repeated replies from duplicating rooms.
        UserTable user= MyApp.getInstance().getCurrentUser();
        Serial serial=MyApp.getInstance().getSerial();
        if (user != null) {
            serial.getGroups();
        }
    }

    /**
     * Only stores the index and shows the confirmation; deletion happens in listener.
     */
    public void showMenuDialog(final int pos){
        operatePos = pos;
        fDialog = new ConfirmDialog(getActivity(), R.drawable.icon_alert, R.string.app_name, "确定要删除房间吗？",R.string.dialog_button_ok, listener);


        fDialog.show();



    }

    /**
     * Only the positive button deletes the room at operatePos; the others just dismiss.
     */
    DialogInterface.OnClickListener listener = (dialog, which) -> {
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
    };
    /**
     * Passes the room's groupId as "room_id" to the edit screen.
     */
    public void editRoom(int pos){
        Room room=mRoomList.get(pos);
        Intent intent=new Intent(getActivity(),RoomEditActivity_.class);
        int roomId=room.groupId;
        intent.putExtra("room_id",roomId);
        startActivity(intent);
    }

    /**
     * Tells the Serial to delete the group by its name, deletes the stored Room row, then removes
     * the list entry and refreshes the adapter.
     */
    public void deleteRoom(int pos){
        final Room room=mRoomList.get(pos);
        Serial serial=MyApp.getInstance().getSerial();
        serial.deleteGroup(room.groupName);
        room.delete();
        mRoomList.remove(pos);
        roomAdapter.setRoomList(mRoomList);
        roomAdapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener roomItemClickListenner=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            int pos=position-1;
            String roomName=mRoomList.get(pos).groupName;
            int groupId=mRoomList.get(pos).groupId;
            int sharpIndex=roomName.lastIndexOf("#");
            int ceiliongNum=0;
            if(sharpIndex>=0&&sharpIndex<roomName.length()) {
                try {
                    ceiliongNum=Integer.valueOf(roomName.substring(sharpIndex+1));
                } catch (NumberFormatException e) {
                    ceiliongNum=0;
                }
            }
            // Asks for the room's members; the settings screen is opened by groupMemberReceiver
            // when the reply arrives, because enterRoom is set here.
            Serial serial= MyApp.getInstance().getSerial();

            serial.getGroupMember((short)groupId, null);

            enterRoom = true;
        }
    };

    /**
     * Set by a room tap and cleared by groupMemberReceiver after it opens the settings screen.
     */
    Boolean enterRoom = false;

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivAdd:
                Intent addIntent=new Intent(getActivity(), RoomAddActivity_.class);
                startActivityForResult(addIntent,REQUEST_CODE_ADD_ROOM);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the three receivers registered in onCreate, keeping registration and removal
        // within the same lifecycle span.
        getActivity().unregisterReceiver(this.devStateReceiver);
        getActivity().unregisterReceiver(this.groupDiscoverReceiver);
        getActivity().unregisterReceiver(this.groupMemberReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a room is added, the whole list is reloaded from the database and the new list
        // instance is handed to the adapter; later broadcasts add to this new list.
        if(resultCode==getActivity().RESULT_OK&&requestCode==REQUEST_CODE_ADD_ROOM){
            MyApp.getInstance().getCurrentUser();
            mRoomList=Room.getAll();
            roomAdapter.setRoomList(mRoomList);
            roomAdapter.notifyDataSetChanged();
        }
    }



}
