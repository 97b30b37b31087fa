/*
 * Attaches a gateway to the signed-in account, either from a scanned code or from a gateway found
 * on the local network. A scan result is split into gateway user, password and serial. The LAN
 * button runs discovery in the background, and its addresses and serials reach the main thread
 * through a weak-reference handler, appear in a choice list and lead to a credentials dialog. Both
 * paths end in a gateway login. When that login succeeds while sn holds a serial, local device,
 * room and scene rows are cleared, the credentials are stored, the push registration ID is
 * uploaded and a bind request is sent. The fields sn, user and password carry state between these
 * asynchronous steps, so sn must be set before the login succeeds.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.LoginDialog;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.UserResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * AndroidAnnotations generates a subclass of this activity, named with a trailing underscore, that
 * injects the annotated views and prefs; the scan screen is started through such a generated class
 * too.
 */
@EActivity(R.layout.activity_add_gateway)
public class AddGateWayActivity extends BaseActivity {

    /**
     * Bundle keys shared by both discovery paths, which write the two arrays, and
     * showGatewayListDialog, which reads them back.
     */
    private static final String INTER_KEY_IPS = "inter_ips";
    private static final String INTER_KEY_SNIDS = "inter_snids";
    @ViewById(R.id.iv_nav_back)
    ImageView navBackIv;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.tv_add_gateway_in_lan)
    TextView addInLanTv;
    @ViewById(R.id.tv_scan_to_add_gateway)
    TextView scanToAddTv;
    /**
     * When true, addLan skips its own progress dialog. The scan result, the login dialog and
     * LANByIpLogin set it to true.
     */
    private boolean isBackgroundScanning = false;
    /**
     * Guards the broadcast receiver so that only the first broadcast after init starts a gateway
     * login.
     */
    private Boolean gatewayLogined = false;

    /**
     * Handler message codes: the first carries a Bundle of gateway IPs and serials, and the second
     * shows the not-found toast.
     */
    private static final int MSG_CONNECT_LAN_BY_IP = 0x0102;
    private static final int MSG_GET_DEVICES = 0x0103;
    private static final int DELAY_GET_DEVICES = 0x3000;
    private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();
    UCanWellService uCanWellService = ServiceGenerator.createService(UCanWellService.class);
    Observable<BaseResult> bindObservable = null;
    private Observable<UserResult> userObservable = null;
    private Observable<BaseResult> unbindObservable = null;

    private LoginDialog loginDialog;
    private ProgressDialog prg;
    private ChoiceListDialog mGatewayListDialog;
    private NetworkProgressDialog mVProgressDialog;

    /**
     * The handler is built while the activity is constructed, so its messages are handled on that
     * thread's looper.
     */
    MyHandler mHandler = new MyHandler(this);

    @AfterViews
    public void init() {
        // Resets the receiver guard each time the views are bound, so one broadcast-driven login
        // can happen per view setup.
        gatewayLogined = false;
        navBackIv.setOnClickListener(this);
        addInLanTv.setOnClickListener(this);
        scanToAddTv.setOnClickListener(this);
    }

    /**
     * Listens for the gateway-info broadcast that mReceiver parses. It must be balanced by
     * unregisterGatewayReceive.
     */
    private void registerGatewayReceive() {
        IntentFilter filter = new IntentFilter();//创建IntentFilter对象
        filter.addAction("com.sjg.zhijz.ver");
        registerReceiver(mReceiver, filter);//注册Broadcast Receiver
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    private void unregisterGatewayReceive() {
        unregisterReceiver(mReceiver);
    }

    //接收外网登入成功返回的外网主控信息
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The credentials arrive as fixed-size byte buffers padded with zeros. Each loop
            // counts the bytes before the first zero. For example, {'a','b',0,0} gives a length of
            // 2, and the string is cut to "ab". For single-byte text the character count matches
            // that byte count.
            if ("com.sjg.zhijz.ver".equals(intent.getAction())) {
                intent.getStringExtra("extra_ver");
                byte[] username = intent.getByteArrayExtra("extra_user_name");
                byte[] password = intent.getByteArrayExtra("extra_password");
                int usernameLen = 0;
                int i;
                for (i = 0; i < username.length; i++) {
                    if (username[i] != 0) {
                        usernameLen++;
                    } else {
                        break;
                    }
                }
                int pwdLen = 0;
                for (i = 0; i < password.length; i++) {
                    if (password[i] != 0) {
                        pwdLen++;
                    } else {
                        break;
                    }
                }
                String usernameStr = new String(username);
                usernameStr = String.copyValueOf(usernameStr.toCharArray(), 0, usernameLen);
                String passwordStr = new String(password);
                passwordStr = String.copyValueOf(passwordStr.toCharArray(), 0, pwdLen);
                // The flag is set after the call, so a second broadcast is ignored even if the
                // first login later fails.
                if (!gatewayLogined) {
                    WANByUserPwd(usernameStr, passwordStr);
                    gatewayLogined = true;
                }
            }
        }
    };

    /**
     * Request code 513 ties this launch to the branch in onActivityResult that parses the scanned
     * id.
     */
    private void openLanMainControlScan() {
        ScanActivity_.intent(this).startForResult(513);
    }

    @UiThread
    public void showPrg(String text) {
        // Any earlier dialog is dismissed first, so prg only ever refers to one dialog and
        // closePrg can close it. The final argument makes the dialog cancelable with the back key.
        if (prg != null)
            prg.dismiss();
        prg = ProgressDialog.show(this, "", text, true,
                true);
    }

    @UiThread
    public void closePrg() {
        if (prg != null && prg.isShowing())
            prg.dismiss();
    }

    //--------------局域网---------------
    private void addLan() {
        //LANaction
        if (!isBackgroundScanning) {
            showPrg("正在查找网关...");
        }
        // connectLANZll is called before LANLogin, and the listener reports through callbacks.
        // OnResult does not touch views itself. It packs the IP and serial arrays into a Bundle
        // and sends them through mHandler, so showGatewayListDialog runs on the handler's thread.
        Serial serial = MyApp.getInstance().getSerial();
        serial.connectLANZll();
        LoginSelf.LANLogin(new LoginSelf.OnLANActionListener() {
            @Override
            public void onTimeOut() {
                showTipsTimeOut();
            }

            @Override
            public void onSuccess() {
                Serial serial = MyApp.getInstance().getSerial();
                serial.getGateWayInfo();
            }

            @Override
            public void onFailure() {
                showTipsFail();
            }

            @Override
            public void OnResult(String[] ip, String[] snid) {
                Bundle bundle = new Bundle();
                bundle.putStringArray(INTER_KEY_IPS, ip);
                bundle.putStringArray(INTER_KEY_SNIDS, snid);
                Message msg = new Message();
                msg.obj = bundle;
                msg.what = MSG_CONNECT_LAN_BY_IP;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Worked example: "XYZ12345678GTuser1pass9999" has "GT" at index 11 and "pass" at 18. That
        // gives user "user1" (indices 13 to 17), password "9999" (from index 22) and sn
        // "12345678".
        if (resultCode == Activity.RESULT_OK && requestCode == 513) {
            String id = data.getStringExtra("id");
            mainControlId = id;//讲主控ID赋值给本地变量
            int userIdx = mainControlId.indexOf("GT");
            int pwdIdx = mainControlId.indexOf("pass");
            // The scanned id must contain "GT" before "pass": the user is the text between them
            // and the password is everything after "pass". An id without both markers in that
            // order, or shorter than 11 characters, is ignored.
            if (userIdx < 0 || pwdIdx < userIdx + 2 || mainControlId.length() < 11) {
                return;
            }
            user = mainControlId.substring(userIdx + 2, pwdIdx);
            password = mainControlId.substring(pwdIdx + 4);
            // The serial is always the eight characters at indices 3 to 10.
            sn = mainControlId.substring(3, 11);
            // Set before the login so that any later addLan call skips its progress dialog.
            isBackgroundScanning = true;
            //调用WANLoginAPI
            WANByUserPwd(user, password);
        }

    }

    String mainControlId = "";
    String user = "";
    String password = "";
    String sn = "";

    /**
     * Login callbacks may arrive on another thread. The timeout and failure branches therefore
     * switch to the UI thread before touching the dialog and toast.
     */
    private void WANByUserPwd(final String user, final String password) {
        //添加wan
        LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {

            @Override
            public void OnUserError() {
                Debugger.logD("Application", "WANLogin UserError");
                // A wrong gateway user is reported with the same LAN-not-found toast that the
                // timeout path in showTipsTimeOut uses.
                showTipsTimeOut();
            }

            @Override
            public void onSuccess() {
                Debugger.logD("Application", "WANLogin Success");
                // The fields are updated from the login arguments so that bindResult later uses
                // the credentials that actually logged in, including ones typed into the dialog.
                AddGateWayActivity.this.user = user;
                AddGateWayActivity.this.password = password;
                // Binding runs only when sn holds a serial from a scan or the LAN list. bindResult
                // and bindFail both clear sn, so a repeated login does not bind again.
                if (!TextUtils.isEmpty(sn)) {
                    // The bind request is only created here. bindObserveOn subscribes to it, and
                    // the outcome arrives later in bindResult or bindFail on the main thread.
                    bindObservable = uCanWellService.bindGateway(ParamsHelper.buildGatewayBindingParams(user, password, sn));
                    if (bindObservable != null) {
                        bindObserveOn();
                    }
                    // 清除本地数据
                    new Delete().from(Device.class).execute();
                    new Delete().from(Room.class).execute();
                    new Delete().from(Scene.class).execute();
                    // The credentials are kept both in static fields for the running process and
                    // in preferences so they survive restarts.
                    MyApp.gatewayUser=user;
                    MyApp.gatewayPwd=password;
                    AddGateWayActivity.this.prefs.gatewayUser().put(user);
                    AddGateWayActivity.this.prefs.gatewayPassword().put(password);
                    uploadJPushToken(); // 上传极光推送ID
                }
            }

            @Override
            public void onTimeOut() {
                Debugger.logD("Application", "WANLogin TimeOut");
                runOnUiThread(() -> {
                    closePrg();
                    ToastUtils.showToast("登录网关超时！");
                });
            }

            @Override
            public void onFailure() {
                Debugger.logD("Application", "WANLogin Failure");
                runOnUiThread(() -> {
                    closePrg();
                    ToastUtils.showToast("登录网关失败，请检查用户名和密码是否正确！");
                });
            }
        });

    }

    /**
     * Inserts or updates the local row whose deviceUId matches the gateway device UID, copying the
     * name, ids and zone type. uId is always set to 0.
     */
    public void saveDevice(DeviceInfo deviceInfo) {
        final Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
        if (device == null) {
            Device device1 = new Device();
            device1.deviceName = deviceInfo.getDeviceName();
            device1.uId = 0;
            device1.deviceUId = deviceInfo.getUId();
            device1.deviceId = deviceInfo.getDeviceId();
            device1.zoneType = deviceInfo.zoneType;
            // controlType comes from the first capability flag that equals 1, in this order:
            // switchable 1, sensor 2, colourable 3, dimmable 4, thermometer 5, power usage 6. A
            // device that is both switchable and dimmable gets 1. Device id 10 then overrides any
            // of these with 7. If no flag is 1 and the id is not 10, this method assigns no
            // controlType.
            if (deviceInfo.hasSwitchable == 1) {
                device1.controlType = 1;
            } else if (deviceInfo.hasSensor == 1) {
                device1.controlType = 2;
            } else if (deviceInfo.hasColourable == 1) {
                device1.controlType = 3;
            } else if (deviceInfo.hasDimmable == 1) {
                device1.controlType = 4;
            } else if (deviceInfo.hasThermometer == 1) {
                device1.controlType = 5;
            } else if (deviceInfo.hasPowerUsage == 1) {
                device1.controlType = 6;
            }
            if (deviceInfo.getDeviceId() == 10) {
                device1.controlType = 7;
            }
            device1.save();
        } else {
            // The update branch applies the same mapping to the existing row. An existing row with
            // no matching flag keeps its previous controlType.
            device.deviceName = deviceInfo.getDeviceName();
            device.uId = 0;
            device.deviceUId = deviceInfo.getUId();
            device.deviceId = deviceInfo.getDeviceId();
            device.zoneType = deviceInfo.zoneType;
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
            if (deviceInfo.getDeviceId() == 10) {
                device.controlType = 7;
            }
            device.save();
        }
    }

    public void showNotFoundDevice() {
        closePrg();
        ToastUtils.showToast("未找到设备");
    }

    /**
     * Called from listener callbacks off the UI thread, so both tip methods post to the UI thread
     * before closing the dialog and showing the toast.
     */
    final void showTipsTimeOut() {
        runOnUiThread(() -> {
            closePrg();
            ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
        });
    }


    final void showTipsFail() {
        runOnUiThread(() -> {
            closePrg();
            ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
        });
    }

    /**
     * The Bundle comes from a discovery path. ips[i] and snids[i] describe the same gateway, and a
     * missing array is reported as a failure.
     */
    public void showGatewayListDialog(Message msg) {
        Bundle bundle = new Bundle();
        bundle = (Bundle) msg.obj;
        String[] ips = bundle.getStringArray(INTER_KEY_IPS);
        String[] snids = bundle.getStringArray(INTER_KEY_SNIDS);
        if (ips == null || snids == null) {
            showTipsFail();
            return;
        }
        //如果dialog正在显示，取消dialog
        if (mGatewayListDialog != null && mGatewayListDialog.isShowing()) {
            mGatewayListDialog.cancel();
            mGatewayListDialog = null;
        }

        ArrayList<String> ipList = new ArrayList<String>();
        for (String ip : ips) {
            ipList.add(ip);
        }

        /**
         * 最好建个对象封装这两个数据
         * */
        ArrayList<String> snidList = new ArrayList<String>();
        for (String snid : snids) {
            snidList.add(snid);
        }
        mGatewayListDialog = new ChoiceListDialog(this, ipList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String ip = (String) parent.getItemAtPosition(position);
                // The list is built from ips, so the position is checked against the serial list,
                // which may be shorter.
                if (position < snidList.size()) {
                    String snid = snidList.get(position);
                    if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(snid)) {
                        // 点击网关之后，提示输入网关用户名与密码，进行云端绑定
                        sn = snid;
                        showLoginGWDialog();
                        // 不进行局域网网关登录了
                    }
                }
            }
        });
        mGatewayListDialog.setTitle("请选择网关");
        mGatewayListDialog.show();
    }

    private void showLoginGWDialog() {
        // The dialog is built once and reused. The fields are read when OK is pressed, so each
        // press uses whatever is typed at that moment.
        if (loginDialog == null) {
            loginDialog = new LoginDialog(this,
                    R.string.add_gateway_manually,
                    R.string.dialog_button_ok,
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            EditText usernameEt = loginDialog.getUserName();
                            final String username = usernameEt.getText().toString();
                            EditText passwordEt = loginDialog.getPassword();
                            final String password = passwordEt.getText().toString();

                            // Set even when validation fails. Empty fields only show a toast, and
                            // no login starts.
                            isBackgroundScanning = true;
                            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                                ToastUtils.showToast("用户名和密码不能为空");
                            } else {
                                showPrg("正在登录网关...");
                                WANByUserPwd(username, password);
                                InputMethodUtils.showOrHideInputMethod(this, usernameEt, false);
                            }
                        }
                    });

            // Cancel only hides the soft keyboard for both fields. sn keeps the chosen serial, so
            // a later successful login still binds.
            loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    R.string.dialog_button_cancel,
                    (dialog, which) -> {
                        EditText userNameEt = loginDialog.getUserName();
                        InputMethodUtils.showOrHideInputMethod(this, userNameEt, false);
                        EditText passwordEt = loginDialog.getPassword();
                        InputMethodUtils.showOrHideInputMethod(AddGateWayActivity.this, passwordEt, false);
                    });
        }
        loginDialog.show();
    }


    private void LANByIpLogin(String ip, String snid) {
        // May be called off the UI thread, so the progress dialog is shown through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPrg("正在查找网关...");
            }
        });
        isBackgroundScanning = true;
        LoginSelf.LANByIpLogin(ip, snid, new LoginSelf.OnLoginActionListener() {
            @Override
            public void onTimeOut() {
                showTipsTimeOut();
            }

            @Override
            public void onSuccess() {
                // The success callback may be off the main thread, so closing the dialog is posted
                // to the handler. The local table deletes and the 150 ms sleep then run on the
                // callback's own thread.
                mHandler.post(() -> closePrg());
                new Delete().from(Device.class).execute();
                new Delete().from(Room.class).execute();
                new Delete().from(Scene.class).execute();
                SystemClock.sleep(150);
            }

            @Override
            public void onFailure() {
                showTipsFail();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * subscribeOn moves the request to the IO scheduler. observeOn delivers the result to the main
     * thread so that bindResult and bindFail can touch dialogs and toasts.
     */
    public void bindObserveOn() {
        bindObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> bindResult(result), e -> bindFail(e));
    }

    final void bindFail(Throwable e) {
        e.printStackTrace();
        // Clearing sn means a later login only binds again after a new scan or list choice.
        sn = "";
        closePrg();
        ToastUtils.showToast("绑定网关失败");
    }

    /**
     * On errcode 0 the credentials are saved again and the gateway's users are queried. Any other
     * code sends an unbind built from the app user's uid and token plus the same gateway
     * credentials.
     */
    public void bindResult(BaseResult bindResult) {
        sn = "";
        if (bindResult.errcode == 0) {
            prefs.gatewayUser().put(user);
            prefs.gatewayPassword().put(password);
            userObservable = uCanWellService.getGateWayUser(ParamsHelper.buildGetGateWayUserParams(user, password));
            if (userObservable != null) {
                userObserveOn();
            }
        } else {
            // 如果绑定失败就还原云端数据
            UserTable currentUser = MyApp.getInstance().getCurrentUser();
            unbindObservable = uCanWellService.unbindGateway(
                    ParamsHelper.buildGatewayUnbindParams(
                            "" + currentUser.getUid(),
                            currentUser.getToken(),
                            user,
                            password
                    ));
            if (unbindObservable != null) {
                unbindObserveOn();
            }
        }
    }

    public void unbindObserveOn() {
        unbindObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> unbindResult(result), e -> netFailure(e));
    }

    /**
     * Only errcode 0 clears the stored gateway credentials and closes the screen. Any other code,
     * and any network error passed to netFailure, leaves the screen and preferences as they are.
     */
    public void unbindResult(BaseResult unbindResult) {
        if (unbindResult.errcode == 0) {
            // 重置网关用户名与密码
            prefs.gatewayUser().put("");
            prefs.gatewayPassword().put("");
            finish();
        }
    }

    public void netFailure(Throwable e) {
        e.printStackTrace();
    }

    /**
     * Same threading as bindObserveOn: the request runs on IO and userResult runs on the main
     * thread.
     */
    public void userObserveOn() {
        userObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> userResult(result), e -> netFailure(e));
    }

    /**
     * The screen closes only when errcode is 0 and data holds at least one entry. An empty array
     * shows a toast about needing an active user. A null data field or a non-zero errcode is only
     * logged, so the progress dialog stays open.
     */
    public void userResult(UserResult userResult) {
        if (userResult.errcode == 0) {
            if (userResult.data != null) {
                if (userResult.data.length > 0) {
                    Arrays.asList(userResult.data);
                    closePrg();
                    finish();
                } else {
                    ToastUtils.showToast(R.string.need_active_user_to_bind);
                }
            } else {
                Debugger.logD(TAG, "No data");
            }
        } else {
            Debugger.logD(TAG, "error");
        }
    }

    @Pref
    DHomePrefs_ prefs;

    /**
     * Sends this install's push registration ID to the server. The result handler then tags the
     * registration.
     */
    final void uploadJPushToken() {
        String token = JPushInterface.getRegistrationID(this);
        uploadDeviceTokenObservable = uCanWellService.uploadDeviceToken(ParamsHelper.buildUploadDeviceTokenParams(
                token
        ));
        if (uploadDeviceTokenObservable != null) {
            uploadDeviceTokenObserveOn();
        }
    }

    private Observable<BaseResult> uploadDeviceTokenObservable = null;

    public void uploadDeviceTokenObserveOn() {
        uploadDeviceTokenObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> uploadTokenResult(result), e-> uploadTokenFailure(e));
    }

    public void uploadTokenResult(BaseResult uploadDeviceTokenResult) {
        // 把网关用户名添加到极光推送标签
        if (uploadDeviceTokenResult.errcode == 0) {
            // Reads the gateway user from preferences, which the login success path wrote before
            // this upload started. That user becomes the only tag in the set passed to setTags,
            // and the callback only logs the response.
            String user = prefs.gatewayUser().get();
            Set<String> set = new HashSet<>();
            set.add(user);
            JPushInterface.setTags(this, set, (i, s, set1) -> {
                Debugger.logD("Jpush tags", "response code: " + i);
                Debugger.logD("Jpush tags", "alias: " + s);
                Debugger.logD("Jpush tags", "target: " + set1.toString());
            });
            Debugger.logD("uploadDeviceToken", "uploadDeviceToken onSuccess:" + uploadDeviceTokenResult.toString());
        }
        else {
            Debugger.logD("uploadDeviceToken", uploadDeviceTokenResult.errmsg);
        }
    }

    public void uploadTokenFailure(Throwable e) {

    }

    @Override
    public void onClick(View v) {
        // Scanning goes through ScanActivity and onActivityResult. The LAN option runs
        // ConnectLanAllAsyncTask. Back closes the screen.
        switch (v.getId()) {
            case R.id.tv_scan_to_add_gateway:
                openLanMainControlScan();
                break;
            case R.id.tv_add_gateway_in_lan:
                new ConnectLanAllAsyncTask().execute();
                break;
            case R.id.iv_nav_back:
                finish();
                break;
        }
    }

    /**
     * Runs the blocking LAN connect off the main thread. onPreExecute and onPostExecute run on the
     * main thread, so they show and close the activity's dialog directly.
     */
    class ConnectLanAllAsyncTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog prg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showPrg("正在查找网关...");
        }

        ConnectLanAllAsyncTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int state = MyApp.getInstance().getSerial().connectLANZll();
            System.out.println("state"+state);
            return state;
        }


        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            closePrg();
            // Status values below 1 are errors: -3 is a timeout, 0 means no gateway nearby, and
            // every other value is a general failure. A positive value is passed on to
            // getGatewayIps and getBoxSnids to read the two arrays.
            if (integer < 1) {
                if (integer == -3) {
                    ToastUtils.showToast("连接超时") ;
                } else if (integer == 0) {
                    ToastUtils.showToast("附近没有网关") ;
                } else{
                    ToastUtils.showToast("连接失败") ;
                }

            } else {
                String[] ip = MyApp.getInstance().getSerial().getGatewayIps(integer);
                String[] snid = MyApp.getInstance().getSerial().getBoxSnids(integer);

                Bundle bundle = new Bundle();
                bundle.putStringArray(INTER_KEY_IPS, ip);
                bundle.putStringArray(INTER_KEY_SNIDS, snid);
                // Sent through the handler, like addLan's OnResult, so both discovery paths reach
                // showGatewayListDialog in the same way.
                Message msg = new Message();
                msg.obj = bundle;
                msg.what = MSG_CONNECT_LAN_BY_IP;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a destroyed
     * activity in memory.
     */
    static class MyHandler extends Handler {

        public WeakReference<AddGateWayActivity> mTarget;

        public MyHandler(AddGateWayActivity t) {
            mTarget = new WeakReference<AddGateWayActivity>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is collected or while it is finishing are
            // dropped, which avoids showing dialogs on a dead window.
            if (mTarget.get() == null || mTarget.get().isFinishing()) {
                return;
            }
            if (msg.what == MSG_CONNECT_LAN_BY_IP) {
                mTarget.get().showGatewayListDialog(msg);
            }
            else if (msg.what == MSG_GET_DEVICES) {
                mTarget.get().showNotFoundDevice();
            }
        }
    }
}
