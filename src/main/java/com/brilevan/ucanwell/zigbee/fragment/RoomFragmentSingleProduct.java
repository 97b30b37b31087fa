/*
 * Shows the current user's rooms (single-product groups) in a pull-to-refresh list. From it the
 * user can add a room, open a room's settings, delete a room, or switch all of a room's devices on
 * or off. Rooms come from the getSingleGroup web call, which runs on an io scheduler and delivers
 * on the main thread into datas, the list behind the adapter; the empty placeholder is then
 * toggled. Deletion goes long press, then confirm dialog, then deleteRoom, and operatePos carries
 * the row index between those steps. All-on and all-off fetch the room's devices, match each by
 * MAC against mDeviceList (filled by loadLegacyDevices when the view is created) to learn its
 * type, and send a command to each online device whose switch state differs.
 */
package com.brilevan.ucanwell.zigbee.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.activity.RoomAddActivity;
import com.brilevan.ucanwell.zigbee.activity.RoomAddSingleProductActivity_;
import com.brilevan.ucanwell.zigbee.activity.RoomSingleProductSettingActivity_;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.SingleGroupResult;
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 房间列表
 */
public class RoomFragmentSingleProduct extends Fragment implements View.OnClickListener {

    /**
     * Placeholder shown only while datas is empty; updateEmptyView switches it.
     */
    private LinearLayout emptyLl;

    private Button btnAdd;

    private RecyclerView roomRv;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Wraps datas itself, so any change to datas shows after notifyDataSetChanged.
     */
    private RoomQuickAdapter adapter;
    /**
     * Locally stored bound devices for the current user, used to look up a device's type by MAC in
     * the all-on and all-off handlers.
     */
    private List<DeviceTable> mDeviceList;

    /**
     * Row index picked by a long press or the menu, read later by the confirm dialog's positive
     * button.
     */
    private int operatePos = 0;
    /**
     * Set just before deleteResult runs, so it can find the removed row by id rather than by
     * position.
     */
    private String deletedRoomId;
    private UCanWellService service = ServiceGenerator.createService(UCanWellService.class);
    private ProgressDialog prg;
    /**
     * Assigned in onCreateView; getSingleGroup, allOnPost and allOffPost add to it, so those calls
     * need onCreateView to have run first.
     */
    private CompositeSubscription compositeSubscription = null;
    /**
     * Room rows backing the adapter; cleared and refilled on each successful load.
     */
    private List<SingleGroupResult.DataBean> datas = new ArrayList<>();
    /**
     * Devices returned by the cloud SDK in postGetBindingDevice.
     */
    private List<DTBindingDevice> sdkDatas = new ArrayList<>();

    /**
     * Built from a weak reference, so a queued message does not keep the fragment alive.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private View mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared so a rebuilt view starts without stale rows until the next load.
        datas.clear();
        // The layout is inflated once and kept in mContent, so later calls reuse the same view
        // tree.
        if (mContent == null) {
            mContent = inflater.inflate(R.layout.fragment_room_smart_gateway, container, false);
        }
        emptyLl = (LinearLayout) mContent.findViewById(R.id.empty);
        btnAdd = (Button) mContent.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) mContent.findViewById(R.id.swipe_refresh_layout);
        // A pull gesture reloads rooms from the server through onRefresh.
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());
        roomRv = (RecyclerView) mContent.findViewById(R.id.rv_room);

        adapter = new RoomQuickAdapter(datas);
        roomRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        roomRv.setLayoutManager(layoutManager);
        roomRv.setAdapter(adapter);
        // A tap opens the room's settings, and a tap on a row's all-on or all-off button is routed
        // to onItemChildClick.
        roomRv.addOnItemTouchListener(itemClickListener);
        // A long press goes straight to the delete confirmation.
        roomRv.addOnItemTouchListener(itemLongClickListener);
        loadLegacyDevices();
        // A fresh container is made each time because onDestroyView unsubscribes the old one, and
        // a CompositeSubscription that is already unsubscribed would cancel anything added to it
        // at once.
        compositeSubscription = new CompositeSubscription();
        return mContent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroy unsubscribes again later; in RxJava 1 a second unsubscribe has no effect.
        if (!compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
    }

    @UiThread
    public void showPrg(String text) {
        // An earlier dialog is dismissed first, so at most one progress dialog is shown.
        if (prg != null) {
            prg.dismiss();
        }
        // Indeterminate and cancelable, so the user can dismiss it with back.
        prg = ProgressDialog.show(getActivity(), "", text, true, true);
    }

    @UiThread
    public void closePrg() {
        if (prg != null && prg.isShowing()) {
            prg.dismiss();
        }
    }

    public void stopRefresh() {
        // The null check covers calls made before the view has been built.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The placeholder first reflects whatever datas holds now, then onRefresh starts a reload.
        updateEmptyView();
        onRefresh();
    }

    private ChoiceListDialog mMenuDialog;
    private ChoiceListDialog menuDialog;
    private static ArrayList<String> menuList = new ArrayList<>();

    static {
        // Index 0 of this list is the only entry, and it maps to case 0 in showMenuDialog.
        menuList.add("删除房间");
    }

    public void showMenuDialog(int pos) {
        // operatePos is read later by the confirm dialog to pick the row to delete.
        operatePos = pos;
        // Any menu still open is cancelled, so only one menu shows.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.cancel();
        }
        menuDialog = new ChoiceListDialog(getActivity(), menuList, (parent, view, position, id) -> {
            switch (position) {
                case 0:
                    showDeleteDialog();
                    break;

            }
        });
        menuDialog.show();
    }

    private ConfirmDialog fDialog;

    public void showDeleteDialog() {
        // A previous confirm dialog is dismissed before a new one is made; its buttons are handled
        // by listener.
        if (fDialog != null) {
            fDialog.dismiss();
        }
        fDialog = new ConfirmDialog(getActivity(), android.R.color.transparent, R.string.app_name, "确定要删除房间吗？", R.string.dialog_button_ok, listener);
        fDialog.show();
    }

    public void editRoom(int pos) {
        // pos must be a valid index in datas; the whole room bean goes to the settings screen as
        // the extra "extra_room_bean".
        SingleGroupResult.DataBean room = datas.get(pos);
        RoomSingleProductSettingActivity_
                .intent(getActivity())
                .extra("extra_room_bean", room)
                .start();
    }

    public void deleteRoom(int pos) {
        // The id is read before the call, so the request and the later removal use the room chosen
        // now.
        final String roomId = datas.get(pos).getId();
        // Because of observeOn(mainThread) the result and any error are handled on the UI thread.
        service.deleteSingleGroup(ParamsHelper.deleteSingleGroup(roomId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).
                subscribe(o -> {
                            deletedRoomId = roomId;
                            deleteResult(o);
                        },
                        e -> netError(e));

    }

    /**
     * On success the row with the deleted room id is removed locally instead of reloading the
     * list.
     */
    final void deleteResult(BaseResult result) {
        // errcode 0 marks success; any other value shows the server's message and leaves the list
        // as it is.
        if (result.getErrcode() == 0) {
            // Example: with ids [a, b, c] and deletedRoomId b, index 1 is removed, leaving [a, c];
            // the break stops after the first match.
            for (int i = 0; i < datas.size(); i++) {
                if (deletedRoomId != null && deletedRoomId.equals(datas.get(i).getId())) {
                    datas.remove(i);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
            updateEmptyView();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAdd:
            // Both view ids open the add-room screen.
            case R.id.btn_add:
                try {
                    // The Intent is built with the application context and started through the
                    // fragment.
                    Intent app = new Intent(MyApp.getInstance(), RoomAddSingleProductActivity_.class);
                    startActivity(app);
                } catch (Throwable t) {
                    t.printStackTrace();
                    CrashReport.postCatchedException(t);
                }
                break;

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        compositeSubscription.unsubscribe();
    }

    private void updateEmptyView() {
        // The placeholder is shown only for an empty list, and visibility changes only between
        // VISIBLE and GONE, so an INVISIBLE placeholder stays as it is.
        if (datas.size() > 0) {
            if (emptyLl.getVisibility() == View.VISIBLE) {
                emptyLl.setVisibility(View.GONE);
            }
        } else {
            if (emptyLl.getVisibility() == View.GONE) {
                emptyLl.setVisibility(View.VISIBLE);
            }
        }
    }

    private static class MyHandler extends Handler {
        /**
         * Weak, so the fragment can be collected while messages are pending.
         */
        private WeakReference<RoomFragmentSingleProduct> fragment;

        public MyHandler(RoomFragmentSingleProduct fragment) {
            this.fragment = new WeakReference<RoomFragmentSingleProduct>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;
        }
    }

    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            // position indexes datas, which is the adapter's own list.
            editRoom(position);
        }

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            super.onItemChildClick(adapter, view, position);
            // The room is looked up by the adapter position of the clicked row.
            SingleGroupResult.DataBean room = datas.get(position);
            String cmdUser = MyApp.getInstance().getCurrentUser().getCmdUser();
            switch (view.getId()) {
                case R.id.tv_all_on:
                    allOnPost(room.getId());
                    break;
                case R.id.tv_all_off:
                    allOffPost(room.getId());
                    break;
            }
        }
    };

    OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
        @Override
        public void SimpleOnItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            // Stores the row for the positive button in listener, then asks for confirmation.
            operatePos = position;
            showDeleteDialog();
        }
    };

    DialogInterface.OnClickListener listener = (dialog, which) -> {
        switch (which) {
            // The negative and neutral buttons only close the dialog; only the positive button
            // deletes.
            case DialogInterface.BUTTON_NEGATIVE:
                fDialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                fDialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                fDialog.dismiss();
                // operatePos still holds the row chosen by the last long press or menu.
                deleteRoom(operatePos);

                break;
        }
    };

    /**
     * 调接口获取绑定设备，拿到信息后，更新界面上数据
     */
    private void postGetBindingDevice() {
        // Asks the cloud SDK for bound devices; results arrive through the callback below.
        DeviceManager.getBindDevices(new DTIOperateCallback() {
            @Override
            public void onSuccess(Object data, int var2) {
                DTBindingDeviceList deviceList = (DTBindingDeviceList) data;
                stopRefresh();
                // On success the room rows in datas are cleared and the returned devices are added
                // to sdkDatas, which is not cleared first.
                if (deviceList.errcode == 0) {
                    RoomFragmentSingleProduct.this.datas.clear();
                    DTBindingDevice[] dataArray = deviceList.data;
                    if (dataArray != null && dataArray.length > 0) {
                        RoomFragmentSingleProduct.this.sdkDatas.addAll(Arrays.asList(dataArray));
                    }
                    updateEmptyView();
                    adapter.notifyDataSetChanged();

                } else {
                    ToastUtils.showToast(deviceList.errmsg);
                }

            }

            @Override
            public void onFail(Object data, int code, String message) {

                // netError ignores its argument, so passing null only stops the spinner and shows
                // the network error toast.
                RoomFragmentSingleProduct.this.netError(null);
            }
        });
    }

    /**
     * Shared by every command sent from the all-on and all-off handlers; both methods are empty,
     * so send results are not acted on.
     */
    private DTIOperateCallback dtiOperateCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object data, int code) {

        }

        @Override
        public void onFail(Object data, int code, String message) {

        }
    };

    private void getSingleGroup() {
        // The request runs on an io thread and the result is handled on the main thread; keeping
        // the subscription lets onDestroyView stop a late callback.
        compositeSubscription.add(service.getSingleGroup(ParamsHelper.getSingleGroupParams())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(o -> getSingleResult(o),
                        e -> netError(e)));
    }

    final void getSingleResult(SingleGroupResult result) {
        // The spinner stops whether the server reports success or an error.
        stopRefresh();
        if (result.getErrcode() == 0) {
            // The list is replaced wholesale, so rooms deleted on the server disappear on the next
            // load.
            datas.clear();
            List<SingleGroupResult.DataBean> data = result.getData();
            if (data != null && data.size() > 0) {
                datas.addAll(data);
            }
            updateEmptyView();
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    /**
     * Every network failure shows the same toast, whatever the Throwable.
     */
    final void netError(Throwable t) {
        stopRefresh();
        ToastUtils.showToast(R.string.net_error);
    }

    final void onRefresh() {
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        // With no logged-in user nothing is requested; only the spinner is stopped.
        if (currentUser != null) {
            getSingleGroup();
        } else {
            stopRefresh();
        }
    }

    /**
     * 加载历史设备信息。
     */
    void loadLegacyDevices() {
        UserTable currentUser = MyApp.getInstance().getCurrentUser();

        // Nothing is loaded unless a user with a uid is logged in.
        if (currentUser == null || currentUser.getUid() == null) {
            return;
        }
        // The list is taken from MyApp only the first time and reused after that.
        if (mDeviceList == null) {
            mDeviceList = MyApp.getInstance().getDeviceList();
        }

        List<DeviceTable> deviceTables = DeviceDao.getInstance().getBindingDeviceByUid(currentUser.getUid());
        // If the DAO returns null, mDeviceList keeps its earlier contents.
        if (deviceTables != null) {
            mDeviceList.clear();
            mDeviceList.addAll(deviceTables);
        }
        List<BridgeDevice> legacyDevices = new ArrayList<>();
        // One BridgeDevice is built for each stored row, with the other constructor arguments null
        // or 0.
        for (DeviceTable deviceTable : mDeviceList) {
            BridgeDevice bridgeDevice = new BridgeDevice(deviceTable, null, null, 0);
            legacyDevices.add(bridgeDevice);
        }

    }

    /**
     * 全开
     *
     * @param roomId
     */
    private void allOnPost(String roomId) {
        // Fetches the room's device list first; the commands themselves are sent in
        // allOnDetailResult.
        Subscription subscription = service.getSingleGroupDetail(ParamsHelper.singleProductDetail(roomId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).
                        subscribe(o -> allOnDetailResult(o),
                                e -> netError(e));
        compositeSubscription.add(subscription);

    }

    final void allOnDetailResult(SingleProductDetailResult result) {
        if (result.getErrcode() == 0) {
            List<SingleProductDetailResult.DataBean> data = result.getData();
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    // The type comes from the first stored device with the same MAC. For example,
                    // a device with MAC X whose stored row has type 1102 gets type 1102; with no
                    // match, the type from the server is kept.
                    for (DeviceTable deviceTable : mDeviceList) {
                        SingleProductDetailResult.DataBean dataBean = data.get(i);
                        if (deviceTable.getMac().equals(dataBean.getMac())) {
                            dataBean.setType(deviceTable.getType());
                            break;
                        }
                    }

                    SingleProductDetailResult.DataBean currentDatabean = data.get(i);
                    String mac = data.get(i).getMac();

                    DTDeviceState devicesState = DeviceManager.getDevicesState(mac);
                    // Devices with no known state or that are offline are skipped, so no command
                    // is sent to them.
                    if (devicesState == null || !devicesState.isOnline()) {
                        continue;
                    }
                    // The command user is read from the current user for each device that gets
                    // past the online check.
                    String cmdUser = MyApp.getInstance().getCurrentUser().getCmdUser();
                    DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
                    // The type chooses the send call: 1101 uses sendMessage, while 1102 and 1103
                    // use sendOldMessage with the same text payload; any other type gets no
                    // command.
                    switch (currentDatabean.getType()) {
                        case 1101:
                            // The command is skipped when getSwitchState already returns 1.
                            if (deviceInfo.getSwitchState() != 1) {
                                DeviceManager.sendMessage(mac, cmdUser, "AA20100000000000000000001003000001000000000000000000000000000012".getBytes(), dtiOperateCallback);
                            }
                            break;
                        case 1102:
                            if (deviceInfo.getSwitchState() != 1) {
                                DeviceManager.sendOldMessage(mac, cmdUser, 2, "k0$1&k2$1&k6$10000000000".getBytes(), dtiOperateCallback);
                            }

                            break;

                        case 1103:
                            // For type 1103 the same payload as 1102 is sent, with the same test.
                            if (deviceInfo.getSwitchState() != 1) {
                                DeviceManager.sendOldMessage(mac, cmdUser, 2, "k0$1&k2$1&k6$10000000000".getBytes(), dtiOperateCallback);
                            }
                            break;
                    }
                }

            }
            // The list is redrawn whether or not any command went out.
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    /**
     * 全关
     *
     * @param roomId
     */
    private void allOffPost(String roomId) {
        // Same fetch as allOnPost, but the result goes to allOffDetailResult.
        Subscription subscription = service.getSingleGroupDetail(ParamsHelper.singleProductDetail(roomId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).
                        subscribe(o -> allOffDetailResult(o),
                                e -> netError(e));
        compositeSubscription.add(subscription);

    }

    final void allOffDetailResult(SingleProductDetailResult result) {
        if (result.getErrcode() == 0) {
            List<SingleProductDetailResult.DataBean> data = result.getData();
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    // Type lookup by MAC works the same way as in allOnDetailResult.
                    for (DeviceTable deviceTable : mDeviceList) {
                        SingleProductDetailResult.DataBean dataBean = data.get(i);
                        if (deviceTable.getMac().equals(dataBean.getMac())) {
                            dataBean.setType(deviceTable.getType());
                            break;
                        }
                    }

                    SingleProductDetailResult.DataBean currentDatabean = data.get(i);
                    String mac = data.get(i).getMac();

                    DTDeviceState devicesState = DeviceManager.getDevicesState(mac);
                    // As with all-on, devices that are offline or have no known state get no
                    // command.
                    if (devicesState == null || !devicesState.isOnline()) {
                        continue;
                    }
                    String cmdUser = MyApp.getInstance().getCurrentUser().getCmdUser();
                    DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);

                    // Same routing by type as all-on, with the off payloads.
                    switch (currentDatabean.getType()) {
                        case 1101:
                            // The command is skipped when getSwitchState already returns 0.
                            if (deviceInfo.getSwitchState() != 0) {
                                DeviceManager.sendMessage(mac, cmdUser, "AA20100000000000000000001003000000000000000000000000000000000013".getBytes(), dtiOperateCallback);
                            }
                            break;
                        case 1102:
                            if (deviceInfo.getSwitchState() != 0) {
                                DeviceManager.sendOldMessage(mac, cmdUser, 2, "k0$1&k2$0&k6$10000000000".getBytes(), dtiOperateCallback);
                            }
                            break;
                        case 1103:
                            // For type 1103 the payload is sent with the same test as types 1101
                            // and 1102.
                            if (deviceInfo.getSwitchState() != 0) {
                                DeviceManager.sendOldMessage(mac, cmdUser, 2, "k0$1&k2$0&k6$10000000000".getBytes(), dtiOperateCallback);
                            }
                            break;
                    }
                }

            }
            // As with all-on, the list is redrawn even if nothing was sent.
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }


    /**
     * Non-static, so it belongs to this fragment; it binds each room row and registers both
     * buttons for child clicks.
     */
    public class RoomQuickAdapter extends BaseQuickAdapter<SingleGroupResult.DataBean> {

        public RoomQuickAdapter(List<SingleGroupResult.DataBean> roomList) {
            super(R.layout.item_single_product_room_list, roomList);
        }

        @Override
        protected void convert(BaseViewHolder helper, SingleGroupResult.DataBean room) {
            // Each row always shows both buttons, and their clicks reach onItemChildClick in
            // itemClickListener.
            String roomName = room.getRoom_name();
            helper.setText(R.id.tv_room_name, roomName)
                    .setVisible(R.id.tv_all_on, true)
                    .setVisible(R.id.tv_all_off, true)
                    .addOnClickListener(R.id.tv_all_on)
                    .addOnClickListener(R.id.tv_all_off)
                    .setBackgroundRes(R.id.container_room, RoomAddActivity.roomImg[Integer.parseInt(room.getImg())]);
        }
    }

}
