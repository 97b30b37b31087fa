/*
 * Runs the main tabbed screen and the gateway and P2P logins behind it. On create it fetches the
 * latest gateway firmware version, asks for coarse location so a weather request can be sent, logs
 * into the P2P service when a user is signed in, and registers a broadcast receiver for gateway
 * messages. That receiver caches discovered devices in mDeviceInfoMap and the Device table,
 * compares the gateway's reported firmware with the fetched version to offer an upgrade, and
 * reports upgrade progress through updateProgressDialog. A successful gateway account result is
 * decrypted into preferences and used for a WAN login; that login clears stored devices and asks
 * the gateway again for its info, devices, groups and scenes. A static holder records which
 * instance owns the P2P connection, so only that instance disconnects it when destroyed.
 */
package com.brilevan.ucanwell.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.StaticTempData;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostGetWeather;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.Locator;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.LockPatternUtils;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.view.home.TabManager;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.fragment.RoomFragmentRoot;
import com.brilevan.ucanwell.zigbee.fragment.SceneFragment1;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.P2PListener;
import com.brilevan.ucanwell.zigbee.jw.SettingListener;
import com.brilevan.ucanwell.zigbee.jw.data.Account;
import com.brilevan.ucanwell.zigbee.jw.data.AccountPersist;
import com.brilevan.ucanwell.zigbee.result.GateWayVersionResult;
import com.brilevan.ucanwell.zigbee.result.GatewayData;
import com.brilevan.ucanwell.zigbee.result.GatewayResult;
import com.brilevan.ucanwell.zigbee.retrofit.GateWayVersionService;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.libhttp.entity.LoginResult;
import com.libhttp.http.HttpMethods;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PSpecial.HttpSend;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements Locator.Listener {
    public static final String ACTION_INTENT = "com.brilevan.qitai.ui.main.activity";
    public static final String EXTRA_KEY_MENU = "extra_key_menu";
    public static final int EXTRA_VALUE_MENU_DEVICE_MANAGER = 1;
    public static final int EXTRA_VALUE_MENU_ASSISTANT = 2;
    private static final String INTER_KEY_IPS = "inter_ips";
    private static final String INTER_KEY_SNIDS = "inter_snids";

    private static final String TAG = "MainActivity";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Injected by the generated subclass and used only by sendNotification; it is not set until
     * that subclass has run its injection.
     */
    @SystemService
    NotificationManager notificationManager;
    /**
     * Set to this in onCreate and used as the dialog context inside the broadcast receiver, where
     * a plain this would refer to the receiver.
     */
    MainActivity mainActivity;
    @ViewById(android.R.id.tabhost)
    TabHost mTabHost;
    private TabManager mTabManager;
    //网关升级
    ProgressDialog updateProgressDialog;
    /**
     * Cache of discovered devices, keyed by the device UID written as a decimal string, so UID
     * 4660 is stored under "4660"; every lookup in this class must build the key the same way.
     */
    Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();
    // 天气
    private Boolean hasUpdateWeather = false;
    private int mMenu = EXTRA_VALUE_MENU_DEVICE_MANAGER;

    /**
     * Listener receive messages asked by gateway or server.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the intent action; each branch reads its own extras, and missing int
            // or byte extras fall back to 0.
            if ("com.sjg.zhijz.ver".equals(intent.getAction())) {
                // A missing device count also reads as 0, so in that case every stored Device row
                // is deleted as well.
                final int deviceSum = intent.getByteExtra("extra_device_num", (byte) 0);
                if (deviceSum == 0) {
                    new Delete().from(Device.class).execute();
                }
                String version = intent.getStringExtra("extra_ver");
                // A missing version ends handling here, after the Device table may already have
                // been cleared above.
                if (version == null) {
                    return;
                }
                String[] versionSpit = version.split("\\.");
                // Each of the first three version parts is compared with 2, 2 and 8 in turn:
                // "1.9.9" stops at the first part and is rejected, "2.3.0" is accepted at the
                // second part, and "2.2.7" is rejected at the third part. "2.2" has no third part,
                // so the flag stays true. Any non-numeric part rejects the version through the
                // catch below.
                boolean isNeedToShowUpdate = true;
                try {
                    for (int i = 0; i < versionSpit.length; i++) {
                        if (i == 0) {
                            int array0 = Integer.parseInt(versionSpit[i]);
                            if (array0 < 2) {
                                isNeedToShowUpdate = false;
                                break;
                            } else if (array0 > 2) {
                                break;
                            }
                        }
                        if (i == 1) {
                            int array1 = Integer.parseInt(versionSpit[i]);
                            if (array1 < 2) {
                                isNeedToShowUpdate = false;
                                break;
                            } else if (array1 > 2) {
                                break;
                            }
                        }
                        if (i == 2) {
                            int array2 = Integer.parseInt(versionSpit[i]);
                            if (array2 < 8) {
                                isNeedToShowUpdate = false;
                                break;
                            } else if (array2 > 8) {
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    isNeedToShowUpdate = false;
                }
                // offer the update only to gateways at version 2.2.8 or later
                if (isNeedToShowUpdate) {
                    // netGateWayVersion stays empty until versionResult has run, so an early
                    // broadcast shows no prompt. isCheckUpdateOnce then stays false, which lets a
                    // later broadcast prompt instead.
                    if (!TextUtils.isEmpty(netGateWayVersion)) {
                        String updateTip = getResources().getString(R.string.version_format, netGateWayVersion, version);
                        // The prompt appears only when the server version is strictly newer, for
                        // example server "2.3.1" against gateway "2.2.10". The flag is set before
                        // the dialog is built, so the prompt is shown at most once for each
                        // activity instance.
                        if (isNewer(netGateWayVersion, version) && !isCheckUpdateOnce) {
                            isCheckUpdateOnce = true;
                            new AlertDialog.Builder(mainActivity).setTitle(R.string.tip).setMessage(updateTip).
                                    setPositiveButton(R.string.update_button_tip, (dialog, which) -> {
                                        // Starts the gateway upgrade from the URL taken from the
                                        // server's version entry. Any previous progress dialog is
                                        // dismissed first, so updateProgressDialog only ever
                                        // refers to the dialog that the upgrade result broadcasts
                                        // will update or close.
                                        Serial updateserial = MyApp.getInstance().getSerial();
                                        int upgradeResult = updateserial.upgradeGatewayGD(netGateWayVersionUrl);
                                        if (updateProgressDialog != null)
                                            updateProgressDialog.dismiss();
                                        updateProgressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.updateing), true, true);
                                        Log.d("Serial", "upgradeResult: " + upgradeResult);
                                    }).
                                    setNegativeButton(R.string.cancel, null).show();
                        }
                    }
                }

            } else if ("com.sjg.zhijz.device_discover".equals(intent
                    .getAction())) {
                DeviceInfo dinfo = (DeviceInfo) intent
                        .getSerializableExtra("extra_device_info");
                // The cast expects the extra to be a DeviceInfo; a missing extra would fail at the
                // getDeviceId call.
                short deviceId = dinfo.getDeviceId();
                Debugger.logD("device", deviceId + "->" + dinfo.getDeviceName());
                // Only the device type ids listed here are cached and saved. Any other type is
                // only logged by the println below.
                if (deviceId == 0x0002
                        || deviceId == 0x0004
                        || deviceId == 0x0009
                        || deviceId == 0x0161
                        || deviceId == 0x0101
                        || deviceId == 0x0106
                        || deviceId == 0x0210
                        || deviceId == 0x0220
                        || deviceId == 0x0302
                        || deviceId == 0x0402
                        || deviceId == 0x0202
                        || deviceId == 0x000A
                ) {

                    // A UID that is already cached keeps its first DeviceInfo and is not saved
                    // again, so repeated discovery broadcasts do not rewrite the Device table.
                    int key = dinfo.getUId();
                    // insert if not exists
                    boolean res = mDeviceInfoMap.get(key + "") != null;
                    if (!res) {
                        mDeviceInfoMap.put(key+"", dinfo);
                        saveDevice(dinfo);
                    }
                }

                System.out.println("hasDevice, name=" + dinfo.getDeviceName()
                        + ", state=" + dinfo.getDeviceState() + ",status="
                        + dinfo.getDeviceStatus() + ",number="
                        + mDeviceInfoMap.size());

            } else if ("com.sjg.zhijz.sensor_report".equals(intent
                    .getAction())) {

                // The sensor value is only logged when a stored Device has this UID; nothing here
                // changes the cached DeviceInfo.
                int uid = intent.getIntExtra("extra_device_uid", 0);
                int data = intent.getIntExtra("extra_sensor_data", 0);
                Device device = Device.getDeviceByDeviceUId(uid);
                if (device != null) {
                    Debugger.logD("Sensor data", device.deviceName + " sensor changed "
                            + data);
                }

                DeviceInfo info = mDeviceInfoMap.get(uid + "");
            } else if ("com.sjg.zhijz.device_state".equals(intent
                    .getAction())) {
                int uid = intent.getIntExtra("extra_device_uid", 0);
                Device device = Device.getDeviceByDeviceUId(uid);
                int state = intent.getIntExtra("extra_device_state", 0);
                // The cached state is updated only when the UID exists both in the Device table
                // and in mDeviceInfoMap. The int state is narrowed to a byte, so values above 127
                // wrap around.
                if (device != null) {
                    Debugger.logD("Change State", device.deviceName + " state changed "
                            + state);

                    DeviceInfo dinfo = mDeviceInfoMap.get(uid + "");
                    if (dinfo != null) {
                        dinfo.setDeviceState((byte) state);
                    }

                }

            } else if ("action_gateway_update_result".equals(intent
                    .getAction())) {
                int upgradetype = intent.getIntExtra(
                        "extra_gateway_update_type", 0);
                int upgradedata = intent.getIntExtra(
                        "extra_gateway_update_upgradedata", 0);
                // Values from 200 to 210 inclusive mean success: the dialog is closed, a toast is
                // shown, and the method returns. For example, 205 counts as success, while 211
                // falls into the default case and is treated as progress.
                if ((upgradedata >= 200) && (upgradedata <= 210)) {
                    if (updateProgressDialog != null) {
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }
                    }
                    ToastUtils.showToast(R.string.update_successfully);
                    return;
                } else {
                    // The codes 252, 254 and 255 each close the progress dialog and show their own
                    // error toast; every other value is passed to the dialog as progress.
                    switch (upgradedata) {
                        case 252:
                            if (updateProgressDialog != null) {
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }
                            }
                            ToastUtils.showToast(R.string.update_crc_error);
                            break;
                        case 254:
                            if (updateProgressDialog != null) {
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }
                            }
                            ToastUtils.showToast(R.string.no_support_update);
                            break;
                        case 255:
                            if (updateProgressDialog != null) {
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }
                            }
                            ToastUtils.showToast(R.string.update_failed);
                            break;
                        default:
                            // Progress is applied only while the dialog is still showing, so
                            // updates that arrive after the user cancels it are ignored.
                            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                                updateProgressDialog.setProgress(upgradedata);
                            }
                            break;
                    }
                }
            }
        }
    };
    // 更新天气
    private Response.Listener<JSONObject> mWeatherListener = new Response.Listener<JSONObject>() {
        private static final String TAG = "BradavanFragment";

        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                try {
                    int errcode = response.getInt("errcode");
                    // Only errcode 0 fills the weather panel. Any JSON or view exception in the
                    // try block is swallowed, so a malformed response leaves the panel unchanged
                    // without any message.
                    if (errcode == 0) {
                        hasUpdateWeather = true;
                        String message = response.getString("errmsg");
                        JSONObject weatherObject = response.getJSONObject("data");
                        String weather = weatherObject.getString("weather");
                        String weather_img = weatherObject.getString("weather_img");
                        String temperature = weatherObject.getString("temperature");
                        String city = weatherObject.getString("city");
                        // The response is handled on the main thread by Volley, so the views can
                        // be changed directly here.
                        changeWeatherForTab(city, weather, weather_img, temperature);
                    }

                } catch (Throwable e) {

                }
            }
        }
    };
    private Response.ErrorListener mWeatherErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A timeout, a missing connection and any other error each get their own toast; a null
            // error shows nothing.
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else if (error != null) {
                ToastUtils.showToast("网络繁忙，请稍后再试");
            }
        }
    };
    /**
     * A Retrofit service instance built once per activity; it is not used by the methods shown.
     */
    private UCanWellService uCanWellService = ServiceGenerator.createService(UCanWellService.class);
    @Pref
    DHomePrefs_ prefs;
    /**
     * Must be assigned before gatewayUserObserveOn is called, because that method subscribes to it
     * directly.
     */
    private Observable<GatewayResult> gatewayResultObservable;
    private GatewayData gatewayData;

    /**
     * Returns 1 when bit 0 or bit 1 of data is set, and 0 otherwise. For example, 2 gives 1, 3
     * gives 1 and 4 gives 0.
     */
    public static int getSensorAlarm(int data) {
        int result = 0;
        if ((data & 1) == 1) {
            result = 1;
        } else if ((data & 2) == 2) {
            result = 1;
        }
        return result;
    }

    /**
     * The filter lists three actions: sensor reports, the gateway version and upgrade results. It
     * is paired with the unregisterReceiver call in onDestroy.
     */
    private void registerGatewayReceive() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.sensor_report");
        filter.addAction("com.sjg.zhijz.ver");
        filter.addAction("action_gateway_update_result");
        registerReceiver(mReceiver, filter);
    }

    /** 版本号 a 比 b 新（逐段比较数字） */
    private static boolean isNewer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        try {
            // A shorter version is padded with zeros, so "2.2" against "2.2.0" compares as equal
            // and returns false. "2.10" against "2.9" gives 10 - 9 = 1 at the second part and
            // returns true. A non-numeric part returns false.
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
                if (d != 0) {
                    return d > 0;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /**
     * Uses the fixed NOTIFICATION_ID, so each call replaces the previous notification instead of
     * adding another. Tapping it opens the generated MainActivity_, and FLAG_UPDATE_CURRENT reuses
     * any matching pending intent.
     */
    private void sendNotification(String msg) {
        Debugger.logD(TAG, "Preparing to send notification...: " + msg);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity_.class)
                , PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification description instance.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        Debugger.logD(TAG, "Notification sent successfully.");
    }

    /**
     * Updates the row that has the same device UID if one exists, otherwise inserts a new one, so
     * one UID maps to one row.
     */
    public void saveDevice(DeviceInfo deviceInfo) {
        Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
        if (device == null)
            device = new Device();
        device.deviceName = deviceInfo.getDeviceName();
        device.uId = 0;
        device.deviceUId = deviceInfo.getUId();
        device.deviceId = deviceInfo.getDeviceId();
        device.zoneType = deviceInfo.zoneType;
        // The first capability flag set to 1 decides the control type, in the order switchable,
        // sensor, colourable, dimmable, thermometer, power usage. A device that is both switchable
        // and a sensor gets 1. If no flag is set, controlType keeps its existing or default value.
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

    private void changeWeatherForTab(String city, String weather, String weather_img,
                                     String temperature) {
        TextView cityView = (TextView) this.findViewById(R.id.tv_city);
        TextView weatherView = (TextView) this.findViewById(R.id.tv_weather);
        TextView temperatureView = (TextView) this.findViewById(R.id.tv_temperature);
        cityView.setText(city);
        temperatureView.setText(temperature);
        weatherView.setText(weather);
        // The image URL is also stored in StaticTempData so other screens can read the latest
        // weather icon.
        StaticTempData.setWeatherImg(weather_img);
        NetworkImageView weatherImg = (NetworkImageView) this.findViewById(R.id.weatherIcon);
        weatherImg.setDefaultImageResId(R.drawable.icon_cloudy);
        weatherImg.setErrorImageResId(R.drawable.icon_cloudy);
        weatherImg.setNeedRound(1);
        // A new ImageLoader is built on each call, but it uses the shared Volley queue and bitmap
        // cache. The cloudy icon is shown while the image loads and again if loading fails.
        weatherImg.setImageUrl(weather_img, new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
    }

    //联网升级
    boolean isCheckUpdateOnce = false;
    /**
     * Filled by versionResult from the server entry whose binname is "GD"; if several entries
     * match, the last one wins. The URL is passed to upgradeGatewayGD.
     */
    String netGateWayVersion;
    String netGateWayVersionUrl;
    /**
     * The version fetch starts first so that its result is likely in place before a gateway
     * version broadcast arrives. mLocator must exist before requestLocationPermissions, because
     * that method uses it when the permission is already granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        getHttpCurrentGateWayVersion();
        setHasFinishAnim(false);
        mLocator = new Locator(this);
        requestLocationPermissions();

        setContentView(R.layout.activity_main);
        // The P2P login runs only for a signed-in user; otherwise this instance never becomes the
        // P2P holder.
        UserTable user = MyApp.getInstance().getCurrentUser();
        if (user != null) {
            initDate();
        }
        // When a gesture pattern is saved, the unlock screen is opened on top of this one, with
        // the transition animation turned off.
        if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            setHasStartAnim(false);//不进行页面切换动画
            Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
            this.startActivity(intent);
        }

        registerGatewayReceive();//注册接收网关信号回调
    }


    GateWayVersionService gateWayVersionService = ServiceGenerator.createVersionService(GateWayVersionService.class);


    /**
     * The request runs on the io scheduler and its result is handled on the main thread. A failure
     * is only logged by netFailure, which leaves netGateWayVersion empty so no upgrade prompt is
     * offered.
     */
    private void getHttpCurrentGateWayVersion(){
        gateWayVersionService.gatewayVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> versionResult(result),
                        error -> netFailure(error));
    }

    /**
     * Each entry in the list is checked, and matching "GD" entries overwrite the stored version
     * name and URL. A null list leaves both fields unchanged.
     */
    final void versionResult(GateWayVersionResult result){
        List<GateWayVersionResult.UpdBean> list=result.getUpd();
        if (list!=null)
        for (GateWayVersionResult.UpdBean updBean:list){
            if ("GD".equals(updBean.getBinname())){
            netGateWayVersion=updBean.getVerName();
            netGateWayVersionUrl=updBean.getUrl();}
        }
        System.out.println(result.toString());
    }

    int retryCount=0;

    /**
     * Expects gatewayResultObservable to be assigned already. The result is delivered on the main
     * thread to gatewayResult, and errors go to netFailure.
     */
    public void gatewayUserObserveOn() {

        gatewayResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> gatewayResult(result),
                        error -> netFailure(error));
    }

    /**
     * Works only on errcode 0. Both credentials are AES-decoded and stored in preferences, then
     * read back and used for the WAN login. Any decoding exception is printed and the login is
     * skipped.
     */
    public void gatewayResult(GatewayResult gatewayResult) {
        if (gatewayResult.errcode == 0) {
            gatewayData = gatewayResult.data;
            try {
                prefs.gatewayUser().put(AES256Cipher.AES_Decode(gatewayData.username));
                prefs.gatewayPassword().put(AES256Cipher.AES_Decode(gatewayData.password));
                String gatewayUser = prefs.gatewayUser().get();
                String gatewayPwd = prefs.gatewayPassword().get();
                WANByUserPwd(gatewayUser, gatewayPwd);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }

        }
    }

    public void netFailure(Throwable e) {
        Log.d(TAG, "netFailure() called with: e = [" + e + "]");
    }

    /**
     * initContext must run before the login call, because HttpMethods needs a Context. The
     * listener's onStart and onError do nothing, so a failed request ends silently.
     */
    public void login(String userName, String password) {
        SubscriberListener<LoginResult> subscriberListener = new SubscriberListener<LoginResult>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onNext(LoginResult loginResult) {
                switch (loginResult.getError_code()) {
                    case "0": {
                        // Both verify codes must be numeric strings; otherwise parseInt throws
                        // inside onNext.
                        int code1 = Integer.parseInt(loginResult.getP2PVerifyCode1());
                        int code2 = Integer.parseInt(loginResult.getP2PVerifyCode2());
                        boolean connect = P2PHandler.getInstance().p2pConnect(loginResult.getUserID(), code1, code2);
                        if (connect) {
                            // This instance becomes the connection holder only after p2pConnect
                            // succeeds, so onDestroy disconnects only a connection that this
                            // instance opened.
                            sP2PHolder = MainActivity.this;
                            prefs.gwellLoginId().put(loginResult.getUserID());
                            boolean b = verifyLogin();
                            P2PHandler.getInstance().p2pInit(MediaPlayer.mContext, new P2PListener(), new SettingListener());
                        }
                        break;
                    }
                    // These two error codes, like any other non-zero code, are ignored without any
                    // message.
                    case "10902011":
                    case "10902003":
                        break;
                    default: {
                    }
                }
            }

            @Override
            public void onError(String code, Throwable throwable) {

            }
        };

        HttpMethods.getInstance().initContext(this);
        HttpSend.getInstance().login(userName, password, subscriberListener);

    }

    /**
     * Progress dialog that every WAN login callback dismisses on the UI thread, because dialogs
     * must be touched from the main thread.
     */
    ProgressDialog prg;
    /** 持有摄像头连接的主页 */
    private static MainActivity sP2PHolder;


    /**
     * Returns true, and copies the account's three_number into NpcCommon, only when there is an
     * active account and its three_number differs from the literal it is compared with. Without an
     * account, it returns false.
     */
    private boolean verifyLogin() {
        Account account = AccountPersist.getInstance().getActiveAccountInfo(this);
        boolean b = false;
        if (account != null) {
            if (account.three_number.equals("0517401") == false) {
                NpcCommon.mThreeNum = account.three_number;
                b = true;
            }
        }
        return b;
    }

    /**
     * Starts the P2P login with the user name and password fixed in this method.
     */
    private void initDate() {
        String userName = "86-00000000000";
        String password = "YOUR_PASSWORD";
        login(userName, password);
    }

    /**
     * All four callbacks close prg through runOnUiThread. Only onSuccess changes gateway state.
     */
    private void WANByUserPwd(final String user, final String password) {
        LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {

            @Override
            public void OnUserError() {
                Debugger.logD("Application", "WANLogin UserError");


                runOnUiThread(() -> {
                    if (prg != null) {
                        prg.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess() {
                Debugger.logD("Application", "WANLogin Success");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (prg != null) {
                            prg.dismiss();
                        }
                    }
                });
                // The Device table is cleared before the gateway is queried again, so the devices
                // it reports replace any stale rows. GatewayOnline is set before the device, group
                // and scene requests, which are spaced 150 ms apart; the sleeps block whatever
                // thread delivers this callback.
                final Serial serial = MyApp.getInstance().getSerial();
                new Delete().from(Device.class).execute();
                serial.getGateWayInfo();
                MyApp.GatewayOnline = true;
                SystemClock.sleep(150);
                serial.getDevices();
                SystemClock.sleep(150);
                serial.getGroups();
                SystemClock.sleep(150);
                serial.getSences();
                SystemClock.sleep(150);
            //记录账号密码，方便以后重连
            MyApp.gatewayUser = user;
            MyApp.gatewayPwd = password;
            }

            @Override
            public void onTimeOut() {
                Debugger.logD("Application", "WANLogin TimeOut");
                runOnUiThread(() -> {
                    if (prg != null) {
                        if (prg != null) prg.dismiss();
                    }
                });
            }

            @Override
            public void onFailure() {
                Debugger.logD("Application", "WANLogin Failure");
                runOnUiThread(() -> {
                    if (prg != null) {
                        prg.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Same request sequence as the WAN success path, but the Device table is not cleared. A
     * timeout and a failure both show the same toast.
     */
    private void LANByIpLogin(final String ip, final String snid) {


        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
        LoginSelf.LANByIpLogin(ip, snid,
                new LoginSelf.OnLoginActionListener() {
                    @Override
                    public void onTimeOut() {
                        showTipsTimeOut();

                    }

                    @Override
                    public void onSuccess() {

                        final Serial serial = MyApp.getInstance()
                                .getSerial();
                        serial.getGateWayInfo();
                        MyApp.GatewayOnline = true;
                        serial.getDevices();
                        SystemClock.sleep(150);
                        serial.getGroups();
                        SystemClock.sleep(150);
                        serial.getSences();
                        SystemClock.sleep(150);

                    }

                    @Override
                    public void onFailure() {
                        showTipsFail();

                    }
                });

    }

    /**
     * Toasts go through runOnUiThread because login callbacks may arrive off the main thread.
     */
    private void showTipsTimeOut() {
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
            }
        });
    }

    private void showTipsFail() {
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
            }
        });
    }


    private void uploadDeviceToken(String deviceToken) {
        MyApp.getInstance().getCurrentUser();
    }

    /**
     * Inflates one bottom-tab view; the icon is set as the top compound drawable of the text, so
     * it sits above the label.
     */
    private View createTabIndicator(int icon, int textId) {
        View view = LayoutInflater.from(this).inflate(R.layout.main_tabhost_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(textId);
        Drawable drawable = getResources().getDrawable(icon);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        return view;
    }

    @AfterViews
    void initTab() {
        // TabHost.setup must run before any tab is added. The tabs are indexed in the order they
        // are added, from 0 to 4.
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);

        mTabManager.addTab(
                mTabHost.newTabSpec("Room").setIndicator(
                        createTabIndicator(R.drawable.selector_bottom_icon_room, R.string.room)),
                RoomFragmentRoot.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec("Scene").setIndicator(
                        createTabIndicator(R.drawable.selector_bottom_icon_scene, R.string.scene)),
                SceneFragment1.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec("Bradavan").setIndicator(
                        createTabIndicator(R.drawable.selector_bottom_icon_device, R.string.bradavan)),
                BradavanFragment_.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec("Discovery").setIndicator(
                        createTabIndicator(R.drawable.selector_bottom_icon_find, R.string.discovery)),
                DiscoveryFragment_.class, null);

        mTabManager.addTab(
                mTabHost.newTabSpec("Profile").setIndicator(
                        createTabIndicator(R.drawable.selector_bottom_icon_profile, R.string.profile)),
                ProfileFragment_.class, null);

        // Index 2 is the third tab added, the Bradavan tab, so the screen opens there.
        mTabHost.setCurrentTab(2);
    }

    @Override
    public boolean isSystemBarTintEnable() {
        return false;
    }

    @AfterViews
    public void initData() {
        UserTable user = MyApp.getInstance().getCurrentUser();
        if (user != null) {
            ProductInfoBusiness.getInstance().updateProductList();
        }
    }

    /**
     * Releases the shared P2P connection only if this instance still owns it. The receiver
     * registered in onCreate is always unregistered here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 新的主页已登录摄像头云时，连接归它
        if (sP2PHolder == this) {
            sP2PHolder = null;
            P2PHandler.getInstance().p2pDisconnect();
        }
        unregisterReceiver(mReceiver);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the weather request only for a signed-in user, with that user's uid and token. The
     * response goes to the two listeners above.
     */
    private void postGetWeather(String location) {
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        if (currentUser != null) {
            PostGetWeather postGetWeather = new PostGetWeather(currentUser.getUid(), currentUser.getToken(), location);
            postGetWeather.setListener(mWeatherListener);
            postGetWeather.setErrorListener(mWeatherErrorListener);
            postGetWeather.execute();
        }
    }

    Locator mLocator;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * When the permission is missing, it is requested; once granted, EasyPermissions calls this
     * method again, and the else branch then starts a network-based location lookup that reports
     * to onLocationFound or onLocationNotFound.
     */
    @AfterPermissionGranted(REQUEST_CODE_LOCATION_PERMISSIONS)
    private void requestLocationPermissions() {
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "获取天气需要定位权限", REQUEST_CODE_LOCATION_PERMISSIONS, perms);
        } else {
            //用网络加速定位
            mLocator.getLocation(Locator.Method.NETWORK, this);
        }
    }
    @Override
    public void onLocationFound(Location location) {
        Debugger.logD(TAG, "时间：" + location.getTime());
        Debugger.logD(TAG, "经度：" + location.getLongitude());
        Debugger.logD(TAG, "纬度：" + location.getLatitude());
        Debugger.logD(TAG, "海拔：" + location.getAltitude());

        // Longitude comes first, then latitude, joined by a comma. For example, longitude 116.4
        // and latitude 39.9 give "116.4,39.9".
        String myLocation = location.getLongitude()+","+location.getLatitude();
        postGetWeather(myLocation);
    }

    /**
     * When no location is found, only a log line is written and no weather request is sent, so the
     * panel keeps its current content.
     */
    @Override
    public void onLocationNotFound() {
        Debugger.logD(TAG, "onLocationNotFound");
    }
}
