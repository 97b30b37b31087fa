/*
 * Lists the cameras held in the shared FList, lets the user open monitoring, playback, screenshot
 * and settings screens, toggle defence, delete a device, and pull to refresh. A refresh redraws
 * the list at once from FList on the UI thread, while getData asks for fresh online and
 * local-search data on a worker thread and polls until the GET_FRIENDS_STATE broadcast, relayed as
 * handler message 19, sets refreshEnd. Most later updates arrive as broadcasts to mReceiver and
 * mDefenceReceiver, which are registered in onCreate and unregistered in onDestroy. isActive, set
 * in onResume and cleared in onPause, gates the new-device dialog and password-check results.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialogWithoutTitle;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.CameraAdapter;
import com.brilevan.ucanwell.zigbee.dialog.NormalDialog;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.LocalDevice;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.WifiUtils;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 摄像头列表
 */
@EActivity(R.layout.activity_camera_list)
public class CameraListActivity extends BaseActivity {

    @ViewById(R.id.iv_nav_back)
    ImageView navBackIv;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.iv_right)
    ImageView rightIv;
    @ViewById(R.id.rv_ipc_list)
    RecyclerView ipcListRv;
    @ViewById(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    Animation animationIn;
    Animation animationOut;

    CameraAdapter adapter;
    /**
     * Rebuilt by getIpcList as a copy of FList in the same order, so a row position here is also
     * an FList index; the adapter is built on this list in initAdapter and only redraws when
     * notified.
     */
    private List<Contact> contacts = new ArrayList<Contact>();

    private Boolean isFirstRefresh = false;
    /**
     * Written by the handler on the UI thread and read by getData's polling loop on a worker
     * thread; volatile lets the loop see the write.
     */
    private volatile Boolean refreshEnd = true;

    /**
     * True between onResume and onPause; password-check results and the new-device dialog are
     * ignored while false.
     */
    Boolean isActive = false;

    @AfterViews
    public void init() {
        // 动画
        animationOut = AnimationUtils.loadAnimation(this, R.anim.scale_amplify);
        animationIn = AnimationUtils.loadAnimation(this, R.anim.scale_narrow);
        // 导航栏
        titleTv.setText(R.string.camera_list);
        navBackIv.setOnClickListener(this);
        rightIv.setImageResource(com.brilevan.ucanwell.R.drawable.selector_title_add_btn);
        rightIv.setVisibility(View.VISIBLE);
        rightIv.setOnClickListener(this);
        // 摄像头列表
        ipcListRv.setLayoutManager(new LinearLayoutManager(this));
        // One listener serves row taps, long presses and taps on a row's child icons; see
        // ipcRvItemTouchListener below.
        ipcListRv.addOnItemTouchListener(ipcRvItemTouchListener);
        // The swipe spinner is turned off again in updateIpcListView, which getIpcList reaches
        // through refresh.
        swipeRefreshLayout.setOnRefreshListener(() -> refresh());
        // The adapter must exist before getIpcList, because updateIpcListView calls
        // notifyDataSetChanged on it.
        initAdapter();
        // 获取摄像头列表
        getIpcList();
        FList.getInstance().getLocalDevicesNoAP();
        if (isFirstRefresh) {
            isFirstRefresh = !isFirstRefresh ? true : false;
            FList fList = FList.getInstance();
            fList.updateOnlineState();
            fList.searchLocalDevice();
        }
        // 长按菜单
        menuList.add("删除设备");
    }

    private void initAdapter() {
        adapter = new CameraAdapter(contacts);
        adapter.openLoadAnimation();
        ipcListRv.setAdapter(adapter);
    }

    /**
     * The network work runs on a new thread so the UI thread is not blocked by getData's sleeps;
     * the list is redrawn immediately from the current FList, and the receivers redraw it again as
     * results arrive.
     */
    private void refresh() {
        new Thread(() -> getData()).start();
        getIpcList();
    }

    /**
     * 获取摄像头数据
     */
    @WorkerThread
    public void getData() {
        // Sends the online-state and local-search requests, then for a non-empty list also asks
        // for defence and update states, and blocks this worker thread until the friends-state
        // reply arrives.
        FList fList = FList.getInstance();
        // Reset before updateOnlineState, whose GET_FRIENDS_STATE ends the wait below.
        refreshEnd = false;
        fList.updateOnlineState();
        fList.searchLocalDevice();
        // With no devices nothing more is requested, there is no wait, and the new-device check is
        // skipped.
        if (fList.size() != 0) {
            fList.getDefenceState();
            fList.getCheckUpdate();
            // 等待 handler 收到消息 19 后结束
            while (!refreshEnd) {
                Utils.sleepThread(3000);
            }
            // Annotated @UiThread, so this call from the worker thread runs the new-device check
            // on the UI thread.
            updateLocalDevicesBar();
        }
    }

    /**
     * 获取摄像头列表
     */
    // contacts is the adapter's list, so it is rebuilt on the UI thread.
    @UiThread
    public void getIpcList() {
        // Clearing and refilling keeps row order equal to FList order, which deleteDevice relies
        // on when it looks up FList by row position.
        contacts.clear();
        for (int i = 0; i < FList.getInstance().size(); i++) {
            Contact contact = FList.getInstance().get(i);
            contacts.add(contact);
        }
        updateIpcListView();
    }

    /**
     * 刷新摄像头列表
     */
    @UiThread
    public void updateIpcListView() {
        // Also ends the pull-to-refresh spinner if a swipe started this update.
        adapter.notifyDataSetChanged();
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * 更新本地摄像头
     */
    @UiThread
    public void updateLocalDevicesBar() {
        showNewDeviceDialogIfNeed();
    }

    /**
     * 刷新结束
     */
    @UiThread
    public void refreshDone() {

    }

    private void settingClicked(Contact _contact) {
        // A contact with a null or empty id is ignored without any message; with an id but no
        // password, password_error is shown instead of opening settings.
        if (_contact.contactId != null && !_contact.contactId.equals("")) {
            if (_contact.contactPassword != null && !_contact.contactPassword.equals("")) {
                // 进入设备详情
                Intent i = new Intent();
                i.putExtra("contact", _contact);
                // Restricted to this app's package; mReceiver's ENTER_DEVICE_SETTING branch picks
                // it up and runs the password check before the settings screen opens.
                i.setAction("com.sjg.yyt.ENTER_DEVICE_SETTING");
                i.setPackage(getPackageName());
                sendBroadcast(i);
            } else {
                // 密码错误
                T.showShort(this, R.string.password_error);
            }
        }
    }

    /**
     * 设置布防
     */
    public void setDefence(ImageView mIvStette, Contact _contact) {
        if (!isPermission) {
            T.showShort(this, R.string.insufficient_permissions);
        } else {
            // Flips the stored state: defencestate 1 asks for 0 and shows the unlock icon, any
            // other value (0, or -1 when unknown) asks for 1 and shows the lock icon. The icon
            // changes before the device replies, while the contact itself is only updated when
            // mDefenceReceiver gets a success reply.
            defenceState = _contact.defencestate == 1 ? 0 : 1;
            if (defenceState == 0) {
                P2PHandler.getInstance().setRemoteDefence(_contact.getContactId(), _contact.contactPassword, 0);
                mIvStette.setImageResource(R.drawable.selector_ipc_unlock);
            } else {
                P2PHandler.getInstance().setRemoteDefence(_contact.getContactId(), _contact.contactPassword, 1);
                mIvStette.setImageResource(R.drawable.selector_ipc_lock);
            }
        }
    }

    /**
     * 进入回放
     *
     * @param contact
     */
    public void goToPlayback(Contact contact) {
        // Each goTo method opens its screen with the contact as the "contact" extra, and shows the
        // offline message instead when given a null contact.
        Intent intent = new Intent(this, IpcPlaybackListActivity_.class);
        if (contact == null) {
            ToastUtils.showToast("摄像头已离线！");
        } else {
            intent.putExtra("contact", contact);
            startActivity(intent);
        }
    }

    /**
     * 进入截图列表
     *
     * @param contact
     */
    public void goToScreenshot(Contact contact) {
        Intent intent = new Intent(this, IpcScreenshotListActivity_.class);
        if (contact == null) {
            ToastUtils.showToast("摄像头已离线！");
        } else {
            intent.putExtra("contact", contact);
            startActivity(intent);
        }
    }

    /**
     * 进入监控设置页面
     *
     * @param contact
     */
    public void goToIpcSetting(Contact contact) {
        Intent intent = new Intent(this, IpcSettingsActivity_.class);
        if (contact == null) {
            ToastUtils.showToast("摄像头已离线！");
        } else {
            intent.putExtra("contact", contact);
            startActivity(intent);
        }
    }

    /**
     * Message 0 redraws the list, 19 releases getData's wait, and 20 re-reads local devices and
     * repeats the new-device check; this handler is also passed to FList.delete.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:     // 刷新列表
                    adapter.notifyDataSetChanged();
                    break;
                case 19:    // 数据更新结束
                    refreshEnd = true;
                    break;
                case 20:    // 本地设备更新
                    FList.getInstance().getLocalDevicesNoAP();
                    updateLocalDevicesBar();
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    ConfirmDialogWithoutTitle newDeviceDialog;
    private RecyclerView.OnItemTouchListener ipcRvItemTouchListener = new OnItemClickListener() {
        @Override
        public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
            Intent intent = new Intent(CameraListActivity.this, IpcMonitorActivity_.class);
            // Row position is used directly as an index into contacts, so the list must match what
            // the adapter shows.
            Contact contact = contacts.get(i);
            if (contact == null) {
                ToastUtils.showToast("摄像头已离线！");
            } else {
                intent.putExtra("contact", contact);
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            super.onItemLongClick(adapter, view, position);
            // A long press goes straight to the delete confirmation for that row.
            showMenuDialog(position);
        }

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            super.onItemChildClick(adapter, view, position);
            // Child icons open playback or screenshots directly, the settings icon goes through
            // settingClicked and its password check, and the lock icon toggles defence.
            final Contact contact = contacts.get(position);
            switch (view.getId()) {
                case R.id.iv_video:      // 回放
                    IpcPlaybackListActivity_.intent(CameraListActivity.this).contact(contact).start();
                    break;
                case R.id.iv_camera:     // 截图
                    IpcScreenshotListActivity_.intent(CameraListActivity.this).contact(contact).start();
                    break;
                case R.id.iv_setting:    // 设置
                    settingClicked(contact);
                    break;
                case R.id.iv_lock:
                    // The clicked view is the lock icon itself, so setDefence can swap its image.
                    setDefence((ImageView) view, contact);
                    break;
            }
        }
    };
    /**
     * Set when the user cancels the password-check loading dialog, so a result that arrives later
     * is ignored; cleared each time a new check starts.
     */
    boolean isCancelLoading;
    NormalDialog dialog;
    /**
     * The contact whose settings are being opened; the password-check result branches use it to
     * retry the check or to open the settings screen.
     */
    Contact next_contact;
    private Contact apContact;
    private Contact nvrContact;
    /**
     * 布防状态
     */
    private boolean isPermission = true;
    /**
     * Holds the value last sent by setDefence; a successful set reply applies this value to the
     * contact named in the reply, so with two quick toggles the later request's value is the one
     * stored.
     */
    private int defenceState = -1;
    /**
     * Keeps each contact's defencestate in step with the device: a get reply stores the reported
     * state and a successful set reply (result 0) stores defenceState.
     */
    public BroadcastReceiver mDefenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sjg.yyt.RET_GET_REMOTE_DEFENCE")) {
                int state = intent.getIntExtra("state", -1);
                String contactId = intent.getStringExtra("contactId");
                Log.e("dxsdefence", "GET_REMOTE_DEFENCEstate-->" + state);
                changeDefence(contactId, state);
            } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_REMOTE_DEFENCE")) {
                int result = intent.getIntExtra("state", -1);
                String contactId = intent.getStringExtra("contactId");
                if (result == 0) {
                    changeDefence(contactId, defenceState);
                }
            }
        }
    };
    /**
     * Handles list refreshes, the friends-state reply that ends getData's wait, local search
     * results, connectivity changes, the settings password check and defence error reports.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sjg.yyt.refresh.contants")) {
                FList list = FList.getInstance();
                // A list refresh re-reads online state, redraws, and offers any newly found local
                // devices.
                list.updateOnlineState();
                adapter.notifyDataSetChanged();
                refreshDone();
                showNewDeviceDialogIfNeed();
            } else if (intent.getAction().equals("com.sjg.yyt.GET_FRIENDS_STATE")) {
                adapter.notifyDataSetChanged();
                // Goes through the handler, so refreshEnd is set on the UI thread, and the waiting
                // worker sees it on its next 3-second check.
                handler.sendEmptyMessage(19);
            } else if (intent.getAction().equals("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END")) {
                showNewDeviceDialogIfNeed();
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()) {
                    } else {
                        T.showShort(CameraListActivity.this, getString(R.string.network_error) + " " + info.getTypeName());
                    }
                } else {
                    T.showShort(CameraListActivity.this, R.string.network_error);
                }

            } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_CHECK_PASSWORD")) {
                // Only the result codes 9996 to 9999 are acted on: 9997 closes the loading dialog
                // and opens settings for next_contact with type 2, 9999 only closes the dialog,
                // 9998 repeats the check for next_contact, and 9996 closes the dialog and shows
                // insufficient_permissions.
                if (isActive) {
                    int result = intent.getIntExtra("result", -1);
                    if (!isCancelLoading) {
                        if (result == 9997) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            Intent i2 = new Intent();
                            i2.setClass(CameraListActivity.this, IpcSettingsActivity_.class);
                            i2.putExtra("contact", next_contact);
                            i2.putExtra("type", 2);
                            startActivity(i2);
                        } else if (result == 9999) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        } else if (result == 9998) {
                            if (next_contact != null) {
                                P2PHandler.getInstance().checkPassword(next_contact.contactId, next_contact.contactPassword);
                            }

                        } else if (result == 9996) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            T.showShort(CameraListActivity.this, R.string.insufficient_permissions);
                        }
                    }
                }
            } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_REMOTE_DEFENCE")) {
                int state = intent.getIntExtra("state", -1);
                String contactId = intent.getStringExtra("contactId");
                // Replies for the contact id "1" are skipped here; mDefenceReceiver still stores
                // their state.
                if (!contactId.equals("1")) {
                    FList fList = FList.getInstance();
                    Contact contact = fList.isContact(contactId);
                    if (state == 4) {
                        if (contact != null && contact.isClickGetDefenceState) {
                            T.showShort(CameraListActivity.this, R.string.net_error);
                        }
                    } else if (state == 3) {
                        if (contact != null && contact.isClickGetDefenceState) {
                            T.showShort(CameraListActivity.this, R.string.password_error);
                        }
                    }
                    // The error messages for states 4 and 3 only appear for a contact whose
                    // isClickGetDefenceState flag is set, and the flag is cleared afterwards, so
                    // each request shows an error at most once.
                    if (contact != null && contact.isClickGetDefenceState) {
                        FList.getInstance().setIsClickGetDefenceState(contactId, false);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals("com.sjg.yyt.SETTING_WIFI_SUCCESS")) {
                FList fList = FList.getInstance();
                fList.updateOnlineState();
                fList.searchLocalDevice();
            } else if (intent.getAction().equals("com.sjg.yyt.DIAPPEAR_ADD")) {
            } else if (intent.getAction().equals("com.sjg.yyt.ADD_CONTACT_SUCCESS")) {
                FList.getInstance().getLocalDevicesNoAP();
            } else if (intent.getAction().equals("com.sjg.yyt.DELETE_DEVICE_ALL")) {
            } else if (intent.getAction().equals("com.sjg.yyt.ENTER_DEVICE_SETTING")) {
                // Starts the check-then-open flow: remembers the contact, shows a loading dialog
                // that cannot be dismissed by touching outside, asks the device to check the
                // password, and schedules the 20-second timeout.
                final Contact _contact = (Contact) intent.getSerializableExtra("contact");
                next_contact = _contact;
                dialog = new NormalDialog(CameraListActivity.this);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only marks the pending result to be ignored; the check
                        // request already sent is not withdrawn.
                        isCancelLoading = true;
                    }
                });
                dialog.showLoadingDialog2();
                dialog.setCanceledOnTouchOutside(false);

                // Reset after the dialog is shown, so a cancel from an earlier check does not
                // block this one's result.
                isCancelLoading = false;
                P2PHandler.getInstance().checkPassword(_contact.contactId, _contact.contactPassword);
                // Each check posts its own timeout and bumps count1; the runnable compares
                // counters so only the timeout for the latest check acts.
                myHandler.postDelayed(runnable, 1000 * 20);
                count1 += 1;
            } else if (intent.getAction().equals("com.sjg.yyt.CALL_DEVICE")) {
                Contact _contact = (Contact) intent
                        .getSerializableExtra("contact");
            } else if (intent.getAction().equals(
                    "com.sjg.yyt.NET_WORK_TYPE_CHANGE")) {
                Log.e("connect_failed", "NET_WORK_TYPE_CHANGE");
                String connect_name = WifiUtils.getInstance().getConnectWifiName();
                boolean isApDevice = WifiUtils.getInstance().isApDevice(
                        connect_name);
                if (isApDevice) {
                    String deviceId = connect_name.substring("GW_IPC_"
                            .length());
                    FList fList = FList.getInstance();
                    Contact entry = fList.isContact(deviceId);
                    if (entry != null) {
                        entry.apModeState = 0;
                        Intent abc = new Intent();
                        abc.setAction("com.sjg.yyt.refresh.contants");
                        context.sendBroadcast(abc);
                    }
                }
            } else if (intent.getAction().equals("com.sjg.yyt.ACK_GET_NVR_IPC_LIST")) {
                int state = intent.getIntExtra("state", -1);
                Log.e("nvr_list", "state=" + state);
            } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_NVR_IPC_LIST")) {
                String contactId = intent.getStringExtra("contactId");
                String[] data = intent.getStringArrayExtra("data");
                int number = intent.getIntExtra("number", -1);

                String data_26_format = "";
                for (String str : data) {
                    data_26_format += str + " ";
                }

                if (number <= 0) {
                    T.showShort(CameraListActivity.this, R.string.no_ipc_list);
                }

                Log.e("leleTest", "contactId=" + contactId + "--" + "data=" + data_26_format + "--" + "number=" + number);

            } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_REMOTE_DEFENCE")) {
                String contactId = intent.getStringExtra("contactId");
                int state = intent.getIntExtra("state", -1);
                if (state == 0 && contactId.equals("1")) {
                    P2PHandler.getInstance().getDefenceStates(contactId, "0");
                }
            }
        }
    };
    Handler myHandler = new Handler();
    /**
     * count1 counts timeouts posted and count2 counts timeouts that have run; they are equal only
     * when the newest posted timeout runs.
     */
    int count1 = 0;
    int count2 = 0;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            count2 += 1;
            // Example: checks started at 0 s and 5 s make count1 2; the first timeout at 20 s
            // makes count2 1 and does nothing, the second at 25 s makes count2 2 and closes the
            // dialog with time_out if it is still showing.
            if (count2 == count1) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    T.showShort(CameraListActivity.this, R.string.time_out);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered for the whole activity lifetime, not only while visible, which
        // is why isActive guards the handlers that show UI.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.yyt.refresh.contants");
        filter.addAction("com.sjg.yyt.GET_FRIENDS_STATE");
        filter.addAction("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.sjg.yyt.ACK_RET_CHECK_PASSWORD");
        filter.addAction("com.sjg.yyt.ENTER_DEVICE_SETTING");
        filter.addAction("com.sjg.yyt.RET_GET_REMOTE_DEFENCE");
        filter.addAction("com.sjg.yyt.SETTING_WIFI_SUCCESS");
        filter.addAction("com.sjg.yyt.DIAPPEAR_ADD");
        filter.addAction("com.sjg.yyt.ADD_CONTACT_SUCCESS");
        filter.addAction("com.sjg.yyt.DELETE_DEVICE_ALL");
        registerReceiver(mReceiver, filter);

        regDefence();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers must be unregistered here, matching the two registrations done in
        // onCreate.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mDefenceReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen, including the first, starts a full refresh.
        isActive = true;
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * mDefenceReceiver listens only for the defence get and set replies.
     */
    public void regDefence() {
        // 注册相关的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.yyt.RET_SET_REMOTE_DEFENCE");
        filter.addAction("com.sjg.yyt.RET_GET_REMOTE_DEFENCE");
        registerReceiver(mDefenceReceiver, filter);
    }

    /**
     * Updates every entry with a matching id, not just the first, then redraws; an id not in the
     * list changes nothing but still redraws.
     */
    private void changeDefence(String _contactId, int defencestate) {
        for (Contact c : contacts) {
            if (c.contactId.equals(_contactId)) {
                c.defencestate = defencestate;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 长按菜单
     */
    private ArrayList<String> menuList = new ArrayList<>();
    private ChoiceListDialog menuDialog;

    public void showMenuDialog(final int pos) {
        // The long-press menu goes straight to the delete confirmation.
        deleteDevice(pos);
    }

    public void deleteDevice(final int position) {
        String content = getResources().getString(R.string.delete_device_fip);
        // Looked up in FList by row position, which matches contacts because getIpcList copies
        // FList in order.
        final Contact contact = FList.getInstance().get(position);
        ConfirmDialogWithoutTitle dialog = new ConfirmDialogWithoutTitle(this, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE, so any other button leaves the device
                // untouched.
                if (which == -1) {
                    if (contact != null) {
                        FList.getInstance()
                                .delete(contact, position, handler);
                        File file = new File(
                                "/sdcard/sjg/" + NpcCommon.mThreeNum
                                        + "/" + contact.contactId);
                        Utils.deleteFile(file);
                    }
                    // When the deleted device was the only one, with no access-point devices left
                    // either, an app-wide DELETE_DEVICE_ALL broadcast is sent.
                    if (position == 0 && FList.getInstance().size() == 0
                            && FList.getInstance().apListsize() == 0) {
                        Intent it = new Intent();
                        it.setAction("com.sjg.yyt.DELETE_DEVICE_ALL");
                        MyApp.getInstance().sendBroadcast(it);
                    }
                    // Rebuilds contacts from FList after the delete so rows and FList positions
                    // match again.
                    getIpcList();
                }
            }
        });
        dialog.setContent(content);
        dialog.show();
    }

    public void editDevice(int position) {
        Contact contact = FList.getInstance().get(position);
        FList.getInstance().isContactUnSetPassword(contact.contactId);
    }

    /**
     * The back arrow closes this screen and the right-hand add icon opens the add-camera options.
     */
    @Override
    public void onClick(View v) {
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.iv_nav_back:
                finish();
                break;
            case R.id.iv_right:
                IpcAddOptionActivity_.intent(this).start();
                break;
        }
    }

    /**
     * 如果本地设备数量大于0, 弹出发现新设备弹窗
     */
    public void showNewDeviceDialogIfNeed() {
        // Returns early on no local devices or on an inactive screen; for example three found
        // devices while active and with no dialog open show a dialog reading that three local
        // devices were found.
        List<LocalDevice> localDevices = FList.getInstance().getLocalDevicesNoAP();
        int localDevicesSize = localDevices.size();
        Log.e("my", "localDevices size = " + localDevicesSize);
        if (localDevicesSize < 1) {
            return;
        }

        if (!isActive) {
            return;
        }
        // A dialog that is already showing is left as it is, so repeated broadcasts do not stack
        // dialogs.
        if (newDeviceDialog == null || !newDeviceDialog.isShowing()) {
            String content = "发现本地有" + localDevicesSize + "个设备";
            newDeviceDialog = new ConfirmDialogWithoutTitle(this, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == -1) {
                        //进入到局域网设备
                        LocalDeviceListActivity_.intent(CameraListActivity.this).start();
                    }
                    // Either button cancels and clears the dialog, so the next check can create a
                    // new one; only the positive button opens the local device list.
                    newDeviceDialog.cancel();
                    newDeviceDialog = null;
                }
            });
            newDeviceDialog.setContent(content);
            newDeviceDialog.show();
        }
    }
}
