package com.brilevan.ucanwell;

import android.app.Application;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.UserManager;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.DatabaseHelper;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.p2p.core.MediaPlayer;
import com.tencent.android.tpush.XGPushManager;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: process-wide state the screens share (signed-in user, current devices, cached
 * device lists, update-check flags, gateway login). Lists it hands out are never null.
 */
public class MyApp extends Application {

    private static MyApp sInstance;

    /** Gateway WAN account, set after a successful WAN login; empty until then. */
    public static String gatewayUser = "";
    public static String gatewayPwd = "";

    public static boolean GatewayOnline = false;

    /** The door lock page has reported ready (DeviceWebViewActivity sets it). */
    public static boolean isLockReady = false;

    /** Devices of the scene being added or edited, with their chosen actions, by deviceUId. */
    public static SparseArray<Device> mCurrentSceneDevice = new SparseArray<Device>();

    /** The Zigbee device the IR, curtain and timer screens work on. */
    public static DeviceInfo mCurrentDeviceInfo;

    /** IR brand match indexes picked in IRSelectBrandActivity. */
    public static List<String> mSmatchIndexList = new ArrayList<String>();

    /** IR command data of the chosen brand. */
    public static List<String> mCmdDataList = new ArrayList<String>();

    /** The one connection to the Zigbee gateway. */
    private Serial mSerial;

    private UserTable mCurrentUser;
    private DeviceTable mCurrentControlDevice;
    private Device mCurrentZigbeeDevice;
    private List<DeviceTable> mDeviceList = new ArrayList<DeviceTable>();
    private List<Device> mZigbeeDeviceList = new ArrayList<Device>();

    private boolean checkedUpdate;
    private boolean hasUpdate;
    private boolean needUpdate;
    private boolean showUpdate;
    private String updateContent;
    private String updateUrlDirect;

    public static MyApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ActiveAndroid.initialize(this);
        DatabaseHelper.getHelper(this);
        // The user who was signed in when the app last ran.
        mCurrentUser = UserDao.getInstance().getLoginUser();
        mSerial = new Serial(this);
        MediaPlayer.mContext = getApplicationContext();
        initDtCloud();
        // 注册信鸽推送，结果由 MessageReceiver 接收
        XGPushManager.registerPush(this);
        // 极光推送：网关的标签和小白绑定结果，由 JPushReceiver 接收
        JPushInterface.init(this);
    }

    public Serial getSerial() {
        return mSerial;
    }

    /**
     * Sets up the Wi-Fi device SDK (once) and hands it the signed-in user's session; called again on
     * every pull to refresh.
     */
    public void initDtCloud() {
        DtCloudManager.initDtCloud(this, "com.brilevan.ucanwell");
        DeviceManager.registerDeviceMessageCallback(DeviceInfoManager.getInstance());
        DeviceManager.registerDeviceStateCallback(DeviceInfoManager.getInstance());
        if (mCurrentUser != null) {
            UserManager.setSession(mCurrentUser.getUid(), mCurrentUser.getToken());
        }
    }

    /**
     * The signed-in cloud user, or null for a guest.
     */
    public UserTable getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(UserTable user) {
        mCurrentUser = user;
    }

    /**
     * The Wi-Fi device being set up or controlled.
     */
    public DeviceTable getCurrentControlDevice() {
        return mCurrentControlDevice;
    }

    public void setCurrentControlDevice(DeviceTable device) {
        mCurrentControlDevice = device;
    }

    /**
     * The Zigbee device currently opened.
     */
    public Device getCurrentZigbeeDevice() {
        return mCurrentZigbeeDevice;
    }

    public void setCurrentZigbeeDevice(Device device) {
        mCurrentZigbeeDevice = device;
    }

    /**
     * The user's Wi-Fi devices as last loaded.
     */
    public List<DeviceTable> getDeviceList() {
        return mDeviceList;
    }

    public void setDeviceList(List<DeviceTable> list) {
        mDeviceList = list == null ? new ArrayList<DeviceTable>() : list;
    }

    public void addDeviceList(DeviceTable device) {
        mDeviceList.add(device);
    }

    public List<Device> getZigbeeDeviceList() {
        return mZigbeeDeviceList;
    }

    public void setZigbeeDeviceList(List<Device> list) {
        mZigbeeDeviceList = list == null ? new ArrayList<Device>() : list;
    }

    /** The update check has run in this process. */
    public boolean isCheckedUpdate() {
        return checkedUpdate;
    }

    public void setCheckedUpdate(boolean checkedUpdate) {
        this.checkedUpdate = checkedUpdate;
    }

    /** A newer version exists. */
    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    /** The update is forced. */
    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    /** The update dialog is showing. */
    public boolean isShowUpdate() {
        return showUpdate;
    }

    public void setShowUpdate(boolean showUpdate) {
        this.showUpdate = showUpdate;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getUpdateUrlDirect() {
        return updateUrlDirect;
    }

    public void setUpdateUrlDirect(String updateUrlDirect) {
        this.updateUrlDirect = updateUrlDirect;
    }
}
