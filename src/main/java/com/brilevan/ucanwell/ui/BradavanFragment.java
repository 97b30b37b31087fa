/*
 * Shows the home device list for a logged-in user, and an intro pager with page dots when no user
 * is logged in. A refresh fetches the user's bound Wi-Fi devices from the cloud and upserts them
 * into the local DeviceTable. Then `LEGACY_DEVICE_DONE` clears the local ZigBee `Device` rows and,
 * when gateway credentials are stored, asks the gateway over `Serial` for its devices. Gateway
 * broadcasts go to `zigBeeDeviceReceiver`, which saves discovered devices and updates the shared
 * `DeviceInfo` map. `DEVICE_LOAD_DONE` rebuilds the sections from both tables and updates the
 * adapter, and a later message stops the refresh spinner.
 */
package com.brilevan.ucanwell.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.StaticTempData;
import com.brilevan.ucanwell.adapter.MyViewPagerAdapter;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.adapter.DeviceGroupAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.section.DeviceGroup;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_bradavan)
public class BradavanFragment extends BaseFragment implements View.OnClickListener, PullDownListView.OnPullDownListener, DTIDeviceStateCallback {

    /**
     * Passed to startActivityForResult from onClick and checked again in onActivityResult to know
     * the result comes from the add-device screen.
     */
    private final static int REQUEST_CODE_ADD_DEVICE = 0x100;

    /**
     * Message codes for handler: `LEGACY_DEVICE_DONE` and `ZIGBEE_DEVICE_DONE` both end in
     * `DEVICE_LOAD_DONE`, which rebuilds the list and schedules `WHAT_STOP_REFRESH`.
     */
    private final static int DEVICE_LOAD_DONE = 1;
    private final static int LEGACY_DEVICE_DONE = 2;
    private final static int ZIGBEE_DEVICE_DONE = 3;
    private final static int WHAT_STOP_REFRESH = 4;

    private final static String TAG = "BradavanFragment";


    @ViewById(R.id.rv_all_devices)
    RecyclerView allDeviceRv;

    @ViewById(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @ViewById(R.id.ll_devices)
    View devicesLay;
    @ViewById(R.id.rl_exp)
    View expV;

    @ViewById(R.id.viewPagerCountDots)
    LinearLayout llViewPagerDots;
    @ViewById(R.id.view_pager)
    ViewPager viewPager;

    @ViewById(R.id.iv_add)
    ImageView ivAdd;

    @ViewById(R.id.tv_try_add)
    View tvTryAdd;

    @ViewById(R.id.tv_meet_bradavan)
    TextView mMeetBradavanTv;

    @ViewById(R.id.empty)
    LinearLayout mVEmptyView;

    /**
     * Created once in initViewPager; a non-null value stops later calls from adding another page
     * listener.
     */
    private MyViewPagerAdapter adapter;


    /**
     * Replaced by a fresh array of four views on every page selection.
     */
    private ImageView[] dots;

    /**
     * Filled by reflection in initViewPager; stays null if that lookup fails, and onPageScrolled
     * then does nothing.
     */
    private EdgeEffectCompat leftEdge;

    private EdgeEffectCompat rightEdge;

    @ViewById(R.id.weatherIcon)
    NetworkImageView mWeatherIcon;



    /**
     * Keys are the decimal string of a device UId, as written in the discover branch and read in
     * the sensor and state branches.
     */
    private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();


    /**
     * The adapter is handed this same list object; DEVICE_LOAD_DONE clears and refills it in place
     * rather than replacing it.
     */
    private List<DeviceGroup> sections = new ArrayList<>();
    /**
     * Taken from MyApp on the first load and then cleared and refilled in place, so MyApp's list
     * object holds the same entries.
     */
    private List<DeviceTable> mDeviceList;
    private DeviceGroup legacyGroup;

    private List<Device> zigBeeDeviceList;
    private DeviceGroup zigBeeGroup;

    private List<Contact> ipcDeviceList;

    private DeviceGroupAdapter sectionedAdapter = null;


    @Pref
    DHomePrefs_ prefs;

    @ViewById(R.id.tv_greeting)
    TextView mGreetingTv;

    @ViewById(R.id.tv_weather)
    TextView mWeatherTv;

    @ViewById(R.id.tv_location)
    TextView mLocationTv;

    /**
     * Set back to false at the start of each loadLegacyDevices call.
     */
    private boolean isPostingUserDevices = false;

    /**
     * Set true when the cloud answers with errcode 0 or 400011.
     */
    private boolean hasPostedUserDevices = false;
    private boolean autoLogin = false;


    /**
     * cnt counts discover broadcasts since the last version broadcast; deviceSum is the device
     * count that broadcast announced.
     */
    int cnt = 0, deviceSum = 0;

    /**
     * Does nothing unless a user is logged in and both gateway credential fields in MyApp are
     * non-empty.
     */
    private BroadcastReceiver zigBeeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserTable userTable = MyApp.getInstance().getCurrentUser();
            if (userTable == null || TextUtils.isEmpty(MyApp.gatewayUser)|| TextUtils.isEmpty(MyApp.gatewayPwd)) {
                return;
            }
            // A version broadcast starts a discovery round: both counters are reset and the
            // announced count is read.
            if ("com.sjg.zhijz.ver".equals(intent.getAction())) {
                cnt = 0;
                deviceSum = 0;

                intent.getStringExtra("extra_ver");
                deviceSum = intent.getByteExtra("extra_device_num", (byte) 0);
                // A gateway reporting zero devices means no discover broadcasts will follow, so
                // the local Device rows are cleared here.
                if (deviceSum == 0) {
                    new Delete().from(Device.class).execute();
                }
                cnt = 0;
            } else if ("com.sjg.zhijz.device_discover".equals(intent.getAction())) {
                DeviceInfo dinfo = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
                short deviceId = dinfo.getDeviceId();
                Debugger.logD("device", deviceId + "->" + dinfo.getDeviceName());
                cnt++;
                // Only device ids in this list are saved; other ids still count toward cnt, so the
                // round can still finish.
                if (deviceId == 0x0002 || deviceId == 0x0004 || deviceId == 0x0009 || deviceId == 0x0161 || deviceId == 0x0101 || deviceId == 0x0106 || deviceId == 0x0210 || deviceId == 0x0220 || deviceId == 0x0302 || deviceId == 0x0402 || deviceId == 0x0202 || deviceId == 0x000a || deviceId == 0x0403) {
                    int key = dinfo.getUId();
                    boolean hasDevice = mDeviceInfoMap.get(key) != null;
                    if (!hasDevice) {
                        mDeviceInfoMap.put("" + key, dinfo);
                        saveDevice(dinfo);
                    }
                }
                // With deviceSum 3, the third discover sends ZIGBEE_DEVICE_DONE, and any further
                // ones (cnt 4, 5…) send it again, each triggering a rebuild.
                if (cnt >= deviceSum) {
                    handler.sendEmptyMessage(ZIGBEE_DEVICE_DONE);
                }
                System.out.println("hasDevice, name=" + dinfo.getDeviceName() + ", state=" + (int) dinfo.getDeviceState()
                        + ",status=" + (int) dinfo.getDeviceStatus() + ",number=" + mDeviceInfoMap.size());
            } else if ("com.sjg.zhijz.sensor_report".equals(intent.getAction())) {
                // The UId defaults to 0 and the data to 0 when the extras are missing.
                int uid = intent.getIntExtra("extra_device_uid", 0x0000);
                int data = intent.getIntExtra("extra_sensor_data", 0);
                Device device = Device.getDeviceByDeviceUId(uid);
                // The light sensor and the thermometer report measures; other sensors an alarm bit.
                if (device != null && device.deviceId != 0x0106 && device.deviceId != 0x0302) {
                    // Bit 0 or bit 1 set gives 1, otherwise 0: data 2 (binary 10) becomes 1, and
                    // data 4 (binary 100) becomes 0.
                    if ((data & 1) == 1 || (data >> 1 & 1) == 1)
                        data = 1;
                    else
                        data = 0;
                }

                if (device != null) {
                    Debugger.logD("Sensor data", device.deviceName + " sensor changed " + data);
                }

                DeviceInfo dinfo = mDeviceInfoMap.get("" + uid);
                // The map entry is updated and the list redrawn only when the value changed and
                // the adapter exists; a UId with no Device row is ignored.
                if (dinfo != null && dinfo.getSensordata() != data && sectionedAdapter != null) {
                    if (device == null) return;
                    // For this id, readings of 10 or less are dropped and the previous value stays
                    // shown.
                    if (device.deviceId == 0x0106 ) {
                        if (data > 10) {
                            dinfo.setSensordata(data);
                            sectionedAdapter.notifyParentDataSetChanged(true);
                        }
                    } else {
                        dinfo.setSensordata(data);
                        sectionedAdapter.notifyParentDataSetChanged(true);
                    }
                }
            } else if ("com.sjg.zhijz.device_state".equals(intent.getAction())) {
                // A state change is applied only when the UId has a Device row; the list redraw is
                // requested whether or not the map has an entry.
                int uId = intent.getIntExtra("extra_device_uid", 0);
                Device device = Device.getDeviceByDeviceUId(uId);

                int state = intent.getIntExtra("extra_device_state", 0);
                if (device != null) {
                    Debugger.logD("Change State", device.deviceName + " state changed " + state);


                    DeviceInfo dinfo = mDeviceInfoMap.get("" + uId);
                    if (sectionedAdapter != null) {
                        sectionedAdapter.notifyParentDataSetChanged(true);
                    }
                    if (dinfo != null) {
                        dinfo.setDeviceState((byte) state);
                    }
                }
            }
        }
    };

    /**
     * Upserts the Device row matched by UId. controlType comes from the first capability flag set,
     * in this order: switchable 1, sensor 2 (not for id 0x0004), colourable 3, dimmable 4,
     * thermometer 5, power usage 6. With no flag set, it keeps the stored or default value.
     */
    public void saveDevice(DeviceInfo deviceInfo){
        Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());

        if(device == null){
            device = new Device();
        }
        device.deviceName = deviceInfo.getDeviceName();
        // uId is always stored as 0; the gateway's id goes into deviceUId.
        device.uId = 0;
        device.deviceUId = deviceInfo.getUId();
        device.deviceId = deviceInfo.getDeviceId();
        device.zoneType = deviceInfo.zoneType;
        if(deviceInfo.hasSwitchable ==1){
            device.controlType=1;
        }else if(deviceInfo.hasSensor 	==1 && deviceInfo.getDeviceId() != 0x0004){
            device.controlType=2;
        }else if(deviceInfo.hasColourable==1){
            device.controlType=3;
        }else if(deviceInfo.hasDimmable==1){
            device.controlType=4;
        }else if(deviceInfo.hasThermometer==1){
            device.controlType=5;
        }else if(deviceInfo.hasPowerUsage==1){
            device.controlType=6;
        }
        device.save();
    }

    /**
     * Requests the user's bound devices from the cloud. Every success and failure path sends
     * LEGACY_DEVICE_DONE, so the gateway load and list rebuild still run after a failed request.
     */
    private void  postGetBindingDevice(){
        DeviceManager.getBindDevices(new DTIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {

                DTBindingDeviceList bindingDeviceList = (DTBindingDeviceList)o;
                int ret= bindingDeviceList.errcode;
                if (ret == 0){
                    hasPostedUserDevices = true;
                    DTBindingDevice[] deviceItems = bindingDeviceList.data;
                    DeviceTable deviceTable = null;
                    boolean isUpdate = true;
                    // Needs a logged-in user; onRefresh only calls this method after checking for
                    // one.
                    String currentUserUid = MyApp.getInstance().getCurrentUser().getUid();
                    for (DTBindingDevice bindingDevice : deviceItems) {
                        String mac = bindingDevice.getMac();
                        deviceTable = DeviceDao.getInstance().getDeviceByMac(currentUserUid,mac);
                        // Reset for every item, so a missing row for one mac does not turn later
                        // existing rows into inserts.
                        isUpdate = true;
                        // Unknown macs get a new row with an empty IP and the cloud name; the name
                        // of an existing row is not overwritten.
                        if(deviceTable == null){
                            deviceTable = new DeviceTable();
                            deviceTable.setMac(mac);
                            deviceTable.setIp("");
                            deviceTable.setDeviceName(bindingDevice.getName());
                            isUpdate = false;
                        }
                        deviceTable.setBind(2); // 已绑定
                        deviceTable.setUid(currentUserUid);
                        deviceTable.setType(bindingDevice.getType());
                        deviceTable.setDeviceId(bindingDevice.getDevice_id());
                        deviceTable.setDataId(bindingDevice.getId());

                        if(isUpdate){
                            int update = DeviceDao.getInstance().update(deviceTable);
                            Debugger.logD("BradavanFragment", "deviceTable update id is " + update);
                        }else {
                            int id = DeviceDao.getInstance().insert(deviceTable);
                            Debugger.logD("BradavanFragment", "deviceTable insert id is " + id);
                        }

                        // Makes sure DeviceInfoManager has an entry for each bound mac. The cloud
                        // switch value is copied only while the local state is still -1, so a
                        // state already known locally is kept.
                        com.brilevan.ucanwell.device.DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
                        if(deviceInfo==null){
                            deviceInfo = new com.brilevan.ucanwell.device.DeviceInfo();
                            deviceInfo.setMac(mac);
                            DeviceInfoManager.getInstance().putDeviceInfo(mac,deviceInfo);
                        }
                        if(-1 == deviceInfo.getSwitchState()){
                            deviceInfo.setSwitchState(bindingDevice.getSwitch());
                        }

                    }

                }else if (ret == 400011){
                    hasPostedUserDevices = true;
                }
                handler.sendEmptyMessage(LEGACY_DEVICE_DONE);
            }

            @Override
            public void onFail(Object result, int errorCode, String errorMsg) {
                // No-connection and timeout errors share one message; all other failures show the
                // default text.
                String msg = "刷新失败,网络繁忙,请稍候再试";
                if(result instanceof NoConnectionError ){
                    msg = "刷新失败，请检查网络是否可用" ;
                }else if(result instanceof TimeoutError){
                    msg = "刷新失败，请检查网络是否可用" ;
                }
                ToastUtils.showToast(msg);
                handler.sendEmptyMessage(LEGACY_DEVICE_DONE);
            }
        });
    }

    Boolean isempty=false;
    /**
     * Both branches refresh the list. When no user or no gateway credentials are present,
     * firstInit is also set back to true, so the next init call shows the spinner and refreshes
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();


        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        MyApp.getInstance().getSerial();
        if(currentUser != null && !TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)){
            isempty=false;
        }else {
            isempty=true;
        }
        if((isempty)){
            refreshListView();
            isempty=true;
            firstInit=true;
        }else {
            refreshListView();
        }

    }

    /**
     * Reloads the bound devices of the current user from the local DAO and wraps each in a
     * BridgeDevice of kind 0. The group is null when the list is empty. If the activity is gone
     * and the list is not empty, the previous group is kept.
     */
    void loadLegacyDevices(){
        isPostingUserDevices = false;
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        if(currentUser==null||currentUser.getUid()==null){
            return;
        }
        {
            if(mDeviceList == null){
                mDeviceList = MyApp.getInstance().getDeviceList();
            }
            // A null result leaves the previous contents of mDeviceList unchanged.
            List<DeviceTable> deviceList = DeviceDao.getInstance().getBindingDeviceByUid(currentUser.getUid());
            if(deviceList != null){
                mDeviceList.clear();
                mDeviceList.addAll(deviceList);
            }

            List<BridgeDevice> bridgeDeviceList = new ArrayList<>();
            BridgeDevice bridgeDevice;
            for (DeviceTable deviceTable: mDeviceList) {
                bridgeDevice = new BridgeDevice(deviceTable, null, null, 0);
                bridgeDeviceList.add(bridgeDevice);
            }

            if (!mDeviceList.isEmpty()) {
                if(getActivity()!=null)
                    legacyGroup = new DeviceGroup(getActivity().getResources().getString(R.string.wifi_device), bridgeDeviceList);
            }else{
                legacyGroup = null;
            }
            MyApp.getInstance().setDeviceList(mDeviceList);
        }

    }

    /**
     * Wraps every stored gateway Device in a BridgeDevice of kind 1 and also publishes the raw
     * list to MyApp. The group is null when the table is empty.
     */
    void loadZigBeeDevices(){
        zigBeeDeviceList = Device.getAll();
        MyApp.getInstance().setZigbeeDeviceList(zigBeeDeviceList);
        List<BridgeDevice> bridgeDeviceList = new ArrayList<>();
        BridgeDevice bridgeDevice;
        for (Device device : zigBeeDeviceList) {
            bridgeDevice = new BridgeDevice(null, device, null, 1);
            bridgeDeviceList.add(bridgeDevice);
        }

        if (!bridgeDeviceList.isEmpty()) {
            if(getActivity()!=null)
                zigBeeGroup = new DeviceGroup(getActivity().getResources().getString(R.string.smart_gateway), bridgeDeviceList);
        }else{
            zigBeeGroup = null;
        }
    }

    /**
     * The cloud state callback and the broadcast receiver are registered here and released in
     * onDestroy, so they live as long as the fragment, not its view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager.registerDeviceStateCallback(this);
        registerZigBeeReceiver();
    }

    private void registerZigBeeReceiver() {
        IntentFilter i = new IntentFilter();
        i.addAction("com.sjg.zhijz.ver");
        i.addAction("com.sjg.zhijz.device_discover");
        i.addAction("com.sjg.zhijz.device_state");
        i.addAction("com.sjg.zhijz.sensor_report");
        // Uses getActivity, so the fragment must already be attached when onCreate runs.
        getActivity().registerReceiver(zigBeeDeviceReceiver, i);
    }

    @Override
    public void onDestroy() {
        DeviceManager.unregisterDeviceStateCallback(this);
        super.onDestroy();
        getActivity().unregisterReceiver(zigBeeDeviceReceiver);
    }

    @AfterViews
    public void init() {
        UserTable userTable = MyApp.getInstance().getCurrentUser();

        if (userTable != null) {
            // Kept when already set, because onCreateView can return a cached view and init can
            // run again.
            if (sectionedAdapter == null) {
                sectionedAdapter = new DeviceGroupAdapter(getActivity(), sections);
                allDeviceRv.setAdapter(sectionedAdapter);
            }
            swipeRefreshLayout.setOnRefreshListener(() -> {
                swipeRefreshLayout.setRefreshing(true);
                refreshListView();
            });
            expV.setVisibility(View.GONE);
            devicesLay.setVisibility(View.VISIBLE);

            // Only the first init, or the first one after onResume reset firstInit, starts a
            // refresh with a visible spinner.
            if (firstInit) {
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(true);
                refreshListView();
                firstInit = false;
            }
        } else {
            devicesLay.setVisibility(View.GONE);
            expV.setVisibility(View.VISIBLE);
            initViewPager();
        }

        ivAdd.setOnClickListener(this);
        tvTryAdd.setOnClickListener(this);
        mMeetBradavanTv.setOnClickListener(this);

        // An empty or missing URL leaves the default cloudy icon; a failed load shows the same
        // icon.
        String wIcon = StaticTempData.getWeatherImg();

        mWeatherIcon.setDefaultImageResId(R.drawable.icon_cloudy);
        mWeatherIcon.setErrorImageResId(R.drawable.icon_cloudy);
        mWeatherIcon.setNeedRound(1);   //需要圆角
        mWeatherIcon.setImageUrl(wIcon, new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));



    }



    /**
     * Starts true, is cleared after init's first refresh, and is set true again by onResume when
     * no user or gateway credentials exist.
     */
    private Boolean firstInit = true;
    @Background
    void loadAllDevices() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        loadLegacyDevices();
        loadZigBeeDevices();

        SystemClock.sleep(800);
        handler.sendEmptyMessage(DEVICE_LOAD_DONE);
    }

    /**
     * Installs a new layout manager on every call before onRefresh starts the cloud request chain.
     */
    private void refreshListView() {
        allDeviceRv.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        allDeviceRv.setLayoutManager(linearLayoutManager);
        // 刷新
        onRefresh();
    }

    /**
     * The adapter, page margin, start page and listener are set up only the first time. The edge
     * effects are looked up again on every call.
     */
    private void initViewPager() {
        if (adapter == null) {
            adapter = new MyViewPagerAdapter(getActivity(), mImagiViewClick);
            viewPager.setAdapter(adapter);
            // Keeping as many offscreen pages as the adapter has keeps every page alive while
            // swiping.
            viewPager.setOffscreenPageLimit(adapter.getCount());
            viewPager.setPageMargin(10);


            // Starts on the second page, and the dots are drawn to match.
            viewPager.setCurrentItem(1);
            drawPageSelectionIndicators(1);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Collapsing both edge effects on every scroll callback keeps any overscroll
                    // glow from showing.
                    if (leftEdge == null || rightEdge == null)
                        return;
                    leftEdge.finish();
                    rightEdge.finish();
                    leftEdge.setSize(0, 0);
                    rightEdge.setSize(0, 0);
                }

                @Override
                public void onPageSelected(int position) {
                    drawPageSelectionIndicators(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });


        }

        // Grab the pager's edge effects so the overscroll glow can be suppressed
        try {
            // getDeclaredField searches only the runtime class itself; a missing field throws,
            // which is caught below, and both edges then stay null.
            Field leftEdgeField = viewPager.getClass().getDeclaredField("mLeftEdge");
            Field rightEdgeField = viewPager.getClass().getDeclaredField("mRightEdge");
            if (leftEdgeField != null && rightEdgeField != null) {
                leftEdgeField.setAccessible(true);
                rightEdgeField.setAccessible(true);
                leftEdge = (EdgeEffectCompat) leftEdgeField.get(viewPager);
                rightEdge = (EdgeEffectCompat) rightEdgeField.get(viewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Always draws four dots, whatever the adapter's page count. The dot at mPosition gets the
     * selected drawable: position 1 highlights the second dot, and a position of 4 or more
     * highlights none.
     */
    private void drawPageSelectionIndicators(int mPosition) {
        if (llViewPagerDots != null) {
            llViewPagerDots.removeAllViews();
        }
        dots = new ImageView[4];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(getContext());
            if (i == mPosition)
                dots[i].setImageDrawable(getResources().getDrawable(
                        R.drawable.page_control_sel));
            else
                dots[i].setImageDrawable(getResources().getDrawable(
                        R.drawable.page_control_bg));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 0, 10, 0);
            llViewPagerDots.addView(dots[i], lp);
        }
    }

    /**
     * Any tap on a pager image is handed to the adapter's static btnClick together with the pager
     * and activity.
     */
    private MyViewPagerAdapter.MImageViewClick mImagiViewClick = view -> MyViewPagerAdapter.btnClick(viewPager, getActivity());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in mContent and reused. It must be detached from its old
        // parent first, because a view can have only one parent.
        if (mContent != null) {
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        } else {
            // 最外层布局
            mContent = inflater.inflate(R.layout.fragment_bradavan, container, false);
        }
        // Passes the status-bar spacer height from the helper to the base class's title-bar hook
        // on every view creation.
        int statusBarHeight = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(statusBarHeight);
        return mContent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen product is passed through StaticTempData and cleared right after use, so a
        // later result cannot pick up a stale product.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_DEVICE) {
                ProductInfoTable productInfoTable = StaticTempData.getProductInfoForAddDevice();
                addDevice(productInfoTable);
                StaticTempData.setProductInfoForAddDevice(null);
            }
        }
    }

    /**
     * Builds a placeholder row with bind state 1 and a mac of "-1" followed by the current millis;
     * millis 1234 would give "-11234". The row is not saved here; it is set as MyApp's current
     * control device before the connection screen opens.
     */
    private void addDevice(ProductInfoTable productInfoTable) {
        UserTable currentUser = MyApp.getInstance().getCurrentUser();

        DeviceTable deviceTable = new DeviceTable();
        String mac = "-1" + System.currentTimeMillis();
        deviceTable.setBind(1);
        deviceTable.setDeviceName(productInfoTable.getProductName());
        deviceTable.setMac(mac);
        deviceTable.setIp("");
        deviceTable.setType(productInfoTable.getProductID());
        deviceTable.setUid(currentUser.getUid());
        deviceTable.setImage(productInfoTable.getIconUrl());

        MyApp.getInstance().setCurrentControlDevice(deviceTable);
        // 跳转
        DeviceConnectionActivity_.intent(getActivity()).deviceName(deviceTable.getDeviceName()).start();

    }


    @Override
    public void onClick(View v) {
        Intent intent;
        UserTable userTable = MyApp.getInstance().getCurrentUser();
        // The add icon and the try-add text share one path that needs a logged-in user; the about
        // text opens without one.
        switch (v.getId()) {
            case R.id.iv_add:
            case R.id.tv_try_add:
                if (userTable == null) {
                    ToastUtils.showToast(R.string.please_login);
                } else {
                    intent = new Intent(getContext(), DeviceAddActivity_.class);
                    startActivityForResult(intent, REQUEST_CODE_ADD_DEVICE);
                }
                break;
            case R.id.tv_meet_bradavan:
                intent = new Intent(getContext(), AboutDtActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onRefresh() {
        UserTable userTable = MyApp.getInstance().getCurrentUser();
        if(userTable!=null){
            MyApp.getInstance().initDtCloud();//初始化
            postGetBindingDevice();
        }

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * runOnUiThread moves the adapter update onto the main thread, whatever thread delivers the
     * callback.
     */
    @Override
    public void onDeviceOnlineNotice(DTDeviceState deviceState) {
        getActivity().runOnUiThread(() -> {
            if (sectionedAdapter != null) {
                sectionedAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceOfflineNotice(DTDeviceState deviceState) {
        getActivity().runOnUiThread(() -> {
            if (sectionedAdapter != null) {
                sectionedAdapter.notifyDataSetChanged();
            }
        });
    }



    /**
     * The no-argument Handler is bound to the Looper of the thread that creates the fragment, so
     * every message below runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DEVICE_LOAD_DONE) {
                // Sections are rebuilt from scratch, Wi-Fi group first and gateway group second,
                // leaving out groups that are null.
                sections.clear();
                loadLegacyDevices();
                if(legacyGroup!=null) {
                    sections.add(legacyGroup);
                }
                loadZigBeeDevices();

                if(zigBeeGroup!=null) {
                    sections.add(zigBeeGroup);
                }
                if (mVEmptyView != null) {
                    // The empty view shows only when both groups are missing.
                    mVEmptyView.setVisibility(sections.isEmpty() ? View.VISIBLE : View.GONE);
                }

                if (sectionedAdapter == null) {
                    if(getActivity()!=null){
                        sectionedAdapter = new DeviceGroupAdapter(getActivity(), sections);
                        if(allDeviceRv!=null)
                            allDeviceRv.setAdapter(sectionedAdapter);
                    }
                } else {
                    // Sets the same sections list again, redraws it, and expands every group so
                    // devices are visible without tapping.
                    sectionedAdapter.setDeviceGroups(sections);
                    sectionedAdapter.notifyParentDataSetChanged(true);
                    sectionedAdapter.expandAllParents();
                }
                // The spinner stays visible 400 ms after the list is updated.
                handler.sendEmptyMessageDelayed(WHAT_STOP_REFRESH, 400); //刷新停止
            } else if(msg.what == LEGACY_DEVICE_DONE){ // 传统设备获取完毕

                // The gateway credentials come from preferences here, while the receiver checks
                // the fields in MyApp.
                String gatewayId =  prefs.gatewayUser().get();
                String gatewayPwd = prefs.gatewayPassword().get();

                // All Device rows are deleted before the gateway is queried, so the discover
                // broadcasts rebuild the table through saveDevice. The rebuild below runs at once
                // and may show no gateway group, and ZIGBEE_DEVICE_DONE rebuilds again once
                // discovery completes.
                new Delete().from(Device.class).execute();
                if(!TextUtils.isEmpty(gatewayId)&&!TextUtils.isEmpty(gatewayPwd)){
                    Serial mSerial = MyApp.getInstance().getSerial();
                    mSerial.getGateWayInfo();
                    mSerial.getDevices();
                }
                handler.sendEmptyMessage(DEVICE_LOAD_DONE);
            }else  if(msg.what == ZIGBEE_DEVICE_DONE){
                handler.sendEmptyMessage(DEVICE_LOAD_DONE);
            }else if( msg.what == WHAT_STOP_REFRESH ){
                if((swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    };

}
