/*
 * Shows one room's devices and lets the user switch them all on or off together. The
 * AndroidAnnotations @AfterViews init runs during creation and reads the room, registers for
 * device push callbacks and loads the user's bound devices. Each resume then refetches the room's
 * device list over Retrofit/RxJava. detailResult copies each device's type from the local device
 * table, matched by MAC, and refreshes the adapter. The all-on and all-off buttons walk that
 * loaded list and send a per-type command to each online device whose switch state differs from
 * the target.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.RoomSingleProductSetAdapter;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;
import com.brilevan.ucanwell.zigbee.result.SingleGroupResult;
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 房间详情界面
 */

@EActivity(R.layout.activity_room_single_product_setting)
public class RoomSingleProductSettingActivity extends BaseActivity implements DTIDeviceStateCallback, DeviceInfoManager.PowerStateListener {
    /**
     * Carries the room into this screen, and carries the edited room back out of the edit screen.
     */
    public static final String EXTRA_ROOM_BEAN = "extra_room_bean";
    /**
     * Request code that routes the edit screen's result to onEdited.
     */
    public static final int REQUEST_ROOM_EDIT = 1;

    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.tv_edit)
    TextView editTv;
    @ViewById(R.id.container_room)
    View containerV;
    @ViewById(R.id.btn_all_on)
    TextView allOnTv;
    @ViewById(R.id.btn_all_off)
    TextView allOffTv;
    @ViewById(R.id.lv_device)
    ListView deviceLv;
    @ViewById(R.id.tv_room_name)
    TextView tvRoomName;

    private RoomSingleProductSetAdapter adapter;

    private SingleGroupResult.DataBean room;
    private int roomImgNo = 0;
    private UCanWellService service = ServiceGenerator.createService(UCanWellService.class);
    private String roomId;
    /**
     * Handed to the adapter once in init; this class only ever clears and refills this same list,
     * never reassigns it.
     */
    private List<SingleProductDetailResult.DataBean> datas = new ArrayList<>();
    /**
     * Domain from the last successful detail response; passed to the adapter and forwarded to the
     * edit screen.
     */
    private String domain;

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume reloads the list after returning from the edit screen. roomId
        // is already set here because init runs before the first onResume.
        getSingleProductDetail(roomId);
        DeviceInfoManager.getInstance().setPowerStateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in init.
        DeviceManager.unregisterDeviceStateCallback(this);
    }

    @AfterViews
    public void init() {
        //获取传入的房间信息
        room = (SingleGroupResult.DataBean) getIntent().getSerializableExtra(EXTRA_ROOM_BEAN);
        //房间名称
        roomId = room.getId();
        titleTv.setText(room.getRoom_name());
        //房间样式
        containerV.setBackgroundResource(RoomAddActivity.roomImg[Integer.parseInt(room.getImg())]);
        adapter = new RoomSingleProductSetAdapter(this);
        adapter.setDeviceList(datas);
        deviceLv.setAdapter(adapter);
        tvRoomName.setVisibility(View.GONE);
        allOnTv.setOnClickListener(this);
        allOffTv.setOnClickListener(this);
        editTv.setOnClickListener(this);
        backIv.setOnClickListener(this);
        // Online and offline pushes then arrive in onDeviceOnlineNotice and onDeviceOfflineNotice
        // below until onDestroy unregisters.
        DeviceManager.registerDeviceStateCallback(this);
        // Fills mDeviceList, which detailResult reads to assign device types.
        loadLegacyDevices();
    }

    private void getSingleProductDetail(String roomId) {
        // The request runs on the io scheduler and the result or error is delivered on the main
        // thread. The subscription is handed to the base activity.
        Subscription subscription = service.getSingleGroupDetail(ParamsHelper.singleProductDetail(roomId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> detailResult(result), throwable -> netError(throwable));
        addNetSubscription(subscription);
    }

    final void detailResult(SingleProductDetailResult result) {
        // Only errcode 0 counts as success; any other code shows errmsg and leaves the current
        // list untouched.
        if (result.getErrcode() == 0) {
            domain = result.getDomain();
            // The raw server list is kept as-is so the edit screen receives exactly what was
            // loaded.
            detailResultBeans = result.getData();
            datas.clear();
            adapter.setDomain(result.getDomain());
            List<SingleProductDetailResult.DataBean> data = result.getData();
            if (data != null && data.size() > 0) {
               // For each server entry, scans the locally bound devices for the same MAC and
               // copies that device's type, stopping at the first match. For example, an entry
               // whose MAC matches a local device of type 1102 becomes type 1102, so allOn takes
               // its 1102 branch. An entry with no local match keeps its type from the server.
               for(int i =0 ; i<data.size() ; i++){
                   for (DeviceTable deviceTable : mDeviceList) {
                       SingleProductDetailResult.DataBean dataBean = data.get(i);
                       if (deviceTable.getMac().equals(dataBean.getMac())){
                           dataBean.setType(deviceTable.getType());
                           break;
                       }
                   }
               }
               // A null or empty response leaves datas cleared, so the list shows no devices.
               datas.addAll(data);
            }
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    private List<SingleProductDetailResult.DataBean> detailResultBeans;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_edit:
                // Opens the edit screen with the current room, domain and raw detail list; its
                // result comes back through onEdited.
                RoomAddSingleProductActivity_.intent(this).extra(RoomSingleProductSettingActivity.EXTRA_ROOM_BEAN, room)
                        .extra("extra_room_do_main", domain)
                        .extra("extra_room_detail_bean", ((Serializable) detailResultBeans))
                        .startForResult(REQUEST_ROOM_EDIT);
                break;
            case R.id.btn_all_on:
                allOn();
                break;
            case R.id.btn_all_off:
                allOff();
                break;
        }
    }

    /** The edited room: its new name and picture, which the next edit starts from. */
    @OnActivityResult(REQUEST_ROOM_EDIT)
    void onEdited(int resultCode, Intent data) {
        // Only RESULT_OK is handled. The returned intent must then hold the room under
        // EXTRA_ROOM_BEAN, and that room becomes the one passed to the next edit.
        if (resultCode == RESULT_OK) {
            room = (SingleGroupResult.DataBean) data.getSerializableExtra(EXTRA_ROOM_BEAN);
            titleTv.setText(room.getRoom_name());
            containerV.setBackgroundResource(RoomAddActivity.roomImg[Integer.parseInt(room.getImg())]);
        }
    }

    private List<DeviceTable> mDeviceList;
    /**
     * Returns early without touching mDeviceList when no user or uid is available. Otherwise the
     * list obtained from the app is reused, and its contents are replaced in place by the devices
     * the DAO returns for the user.
     */
    void loadLegacyDevices() {
        UserTable user = MyApp.getInstance().getCurrentUser();
        if (user == null || user.getUid() == null) return;
        if (mDeviceList == null) {
            mDeviceList = MyApp.getInstance().getDeviceList();
        }
        List<DeviceTable> list = DeviceDao.getInstance().getBindingDeviceByUid(user.getUid());
        if (list != null) {
            mDeviceList.clear();
            mDeviceList.addAll(list);
        }
        List<BridgeDevice> deviceList = new ArrayList<>();
        for (DeviceTable table : mDeviceList) {
            BridgeDevice device = new BridgeDevice(table, null, null, 0);
            deviceList.add(device);
        }
    }

    @Override
    public void onDeviceOnlineNotice(DTDeviceState deviceState) {
        // Push callbacks are posted to the UI thread before the adapter is redrawn. Only a redraw
        // happens; the device list itself is not refetched.
        runOnUiThread(() -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onDeviceOfflineNotice(DTDeviceState deviceState) {
        runOnUiThread(() -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onPowerChange(boolean isOn) {
        runOnUiThread(() -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    /**
     * Shared by every bulk command; both results are ignored, so a failed command is not reported
     * to the user.
     */
    private DTIOperateCallback dtiOperateCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object o, int i) {

        }

        @Override
        public void onFail(Object o, int i, String s) {

        }
    };

    /**
     * Sends on-commands only to devices whose push state exists and reports online, and only where
     * the switch state is not already 1. Types 1102 and 1103 use sendOldMessage with opcode 0x02
     * and a text payload. Type 1101 uses sendMessage. Any other type is skipped.
     */
    private void allOn() {
        for (SingleProductDetailResult.DataBean data : datas) {
            String mac = data.getMac();
            DTDeviceState devicesState = DeviceManager.getDevicesState(mac);
            if (devicesState != null && devicesState.isOnline()) {

                // Requires a logged-in user, whose command credential goes with each message.
                String pass = MyApp.getInstance().getCurrentUser().getCmdUser();
                DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
                switch (data.getType()) {
                    case 1102:
                        if (deviceInfo.getSwitchState() != 1) {
                            byte[] data1 = "k0$1&k2$1&k6$13000000000".getBytes();
                            DeviceManager.sendOldMessage(mac, pass, 0x02, data1, dtiOperateCallback);
                        }
                        break;
                    case 1101:
                        if (deviceInfo.getSwitchState() != 1) {
                            byte[] data2 = "AA20100000000000000000001003000001000000000000000000000000000012".getBytes();
                            DeviceManager.sendMessage(mac, pass, data2, dtiOperateCallback);
                        }
                        break;
                    case 1103:

                        if (deviceInfo.getSwitchState() != 1) {
                            byte[] data1 = "k0$1&k2$1&k6$13000000000".getBytes();
                            DeviceManager.sendOldMessage(mac, pass, 0x02, data1, dtiOperateCallback);
                        }
                        break;
                }
            } else {
                continue;
            }
        }
    }

    /**
     * Mirrors allOn with off-commands. Types 1102 and 1101 send whenever the switch state is not
     * 0, but 1103 sends only when it equals 1. So a state of 2 produces a command for 1102 and
     * none for 1103.
     */
    private void allOff() {
        for (SingleProductDetailResult.DataBean data : datas) {
            String mac = data.getMac();
            DTDeviceState devicesState = DeviceManager.getDevicesState(mac);
            if (devicesState != null && devicesState.isOnline()) {
                String pass = MyApp.getInstance().getCurrentUser().getCmdUser();
                DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
                switch (data.getType()) {
                    case 1102:
                        if (deviceInfo.getSwitchState() != 0) {
                            byte[] data1 = "k0$1&k2$0&k6$13000000000".getBytes();
                            DeviceManager.sendOldMessage(mac, pass, 0x02, data1, dtiOperateCallback);
                        }
                        break;
                    case 1101:
                        if (deviceInfo.getSwitchState() != 0) {
                            byte[] data2 = "AA20100000000000000000001003000000000000000000000000000000000013".getBytes();
                            DeviceManager.sendMessage(mac, pass, data2, dtiOperateCallback);
                        }
                        break;
                    case 1103:
                        if (deviceInfo.getSwitchState() == 1) {
                            byte[] data1 = "k0$1&k2$0&k6$13000000000".getBytes();
                            DeviceManager.sendOldMessage(mac, pass, 0x02, data1, dtiOperateCallback);
                        }
                        break;
                }
            } else {
                continue;
            }
        }
    }
}
