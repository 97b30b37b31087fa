/*
 * Collects the password for the phone's current Wi-Fi network and provisions the app's current
 * control device onto that network. An AndroidAnnotations-generated subclass injects the views and
 * the deviceName extra and then calls init. init picks the device picture, resolves the device
 * from MyApp (going back to welcome if there is none) and fills in the SSID and any remembered
 * password. The activity listens for network-state changes from onCreate until onDestroy and
 * refreshes the SSID on each change. Tapping next saves the password, shows a progress dialog and
 * starts provisioning; the callback dismisses the dialog and either saves the device and opens its
 * web page or goes to the failure screen.
 */
package com.brilevan.ucanwell.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.dialog.ConnectingDeviceDialog;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.utils.WifiUtil;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.net.NetworkStateObserver;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 配网流程
 */
@EActivity(R.layout.activity_device_connection)
public class DeviceConnectionActivity extends BaseActivity implements NetworkStateObserver {

    /**
     * These are parallel arrays, so index i of the names matches index i of the icons. For
     * example, the second name selects device_pic_plug_2, and both arrays must keep the same
     * length and order.
     */
    public static final String[] DeviceNames = new String[]{"智能灯泡", "智能插座", "智能台灯"};
    public static final int[] DeviceIconRes = new int[]{R.drawable.device_pic_light, R.drawable.device_pic_plug_2, R.drawable.device_pic_lamp};


    /**
     * wifi 标题
     */
    @ViewById(R.id.tv_wifi)
    TextView tvWifi;
    /**
     * wifi 标志
     */
    @ViewById(R.id.iv_wifi_connection)
    ImageView ivWifiConnection;
    /**
     * wifi 密码
     */
    @ViewById(R.id.et_password)
    EditText etPassword;

    /**
     * 设备图片
     */
    @ViewById(R.id.iv_whoops)
    ImageView whoopsIv;

    /**
     * 隐藏密码 按钮
     */
    @ViewById(R.id.iv_hide_password)
    ImageView ivHidePassword;

    /**
     * 下一步
     */
    @ViewById(R.id.btn_next)
    Button btnNext;

    /**
     * False means the field is masked; the eye button flips it in onClick, and init picks the
     * starting icon from it.
     */
    private boolean isShowPassword = false;
    /**
     * Filled by connectDevice just before provisioning starts, from the on-screen SSID and
     * password field.
     */
    private String mSsid = "";
    private String mPasswd = "";

    private DeviceTable mDevice;

    /**
     * Created lazily on the first next tap. Both callbacks dismiss it and set it to null, so the
     * next attempt builds a new one.
     */
    ConnectingDeviceDialog connectingDeviceDialog;
    /**
     * 跟节点
     */
    @ViewById(R.id.root)
    View vRoot;
    /**
     * 返回
     */
    @ViewById(R.id.iv_back)
    View vBack;

    /**
     * Injected from the launching intent. init calls equals on it, so it must be present.
     */
    @Extra
    String deviceName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy. Each network change calls onNetworkStateReceive,
        // which rereads the Wi-Fi state.
        DtCloudManager.addNetworkStateObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Any provisioning still running is stopped before the observer is removed.
        DeviceManager.stopDeviceMatchingNetwork();
        DtCloudManager.removeNetworkStateObserver(this);
        super.onDestroy();
    }

    @AfterViews
    public void init() {

        // When no name matches, the layout's default picture stays. The names are distinct, so at
        // most one icon is set.
        for (int i = 0; i < DeviceNames.length; i++) {
            if (deviceName.equals(DeviceNames[i])) {
                whoopsIv.setImageResource(DeviceIconRes[i]);
            }
        }

        // The icon follows the flag, which is false on first init, so the eye-off icon is shown.
        if (!isShowPassword) {
            ivHidePassword.setImageResource(R.drawable.icon_eye_off);
        } else {
            ivHidePassword.setImageResource(R.drawable.icon_eye_on);
        }
        if (mDevice == null) {
            mDevice = MyApp.getInstance().getCurrentControlDevice();
        }
        // Without a device, initWifi and initEvents are skipped, so the buttons get no listeners
        // while the app returns to welcome.
        if (mDevice == null) {
            Activitystack.returnWelcome(this);
        } else {
            initWifi();
            initEvents();
        }
    }

    @Override
    protected void initViews() {

    }

    private void initWifi() {
        // wifi 名
        String name = WifiUtil.getWifiSSID(this);
        // The title is updated only when an SSID is known and Wi-Fi is connected. Otherwise tvWifi
        // keeps its earlier text, which connectDevice later reads as the SSID.
        Boolean isWifi = WifiUtil.isWifiConnected(this);
        // 当前网络存在
        if (name != null && isWifi) {
            tvWifi.setText(name);
            etPassword.requestFocus();
            // A password remembered for this SSID fills the field, and the eye button's visibility
            // is set to match.
            getPassword(name);
        }
    }

    @Override
    protected void initEvents() {
        // The keyboard is hidden on entry even though the password field may have requested focus
        // in initWifi.
        InputMethodUtils.hideInputMethodWindow(this, vRoot);
        vBack.setOnClickListener(this);
        ivHidePassword.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-evaluates whether the eye button shows, so it disappears once the
                // field is cleared.
                changeEditDelete(s.toString());
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // 返回上一页
                finish();
                break;
            case R.id.iv_hide_password:
                // Off uses PasswordTransformationMethod to mask the characters; on uses
                // HideReturnsTransformationMethod, which shows them in plain text.
                isShowPassword = !isShowPassword;

                if (!isShowPassword) {
                    ivHidePassword.setImageResource(R.drawable.icon_eye_off);
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    ivHidePassword.setImageResource(R.drawable.icon_eye_on);
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.btn_next:
                connectDevice();
                break;

            default:
                break;
        }
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // The SSID is trimmed but the password is not, so leading or trailing spaces in a password
        // are sent as typed.
        mSsid = tvWifi.getText().toString().trim();
        mPasswd = etPassword.getText().toString();
        // An empty password stops the flow with a toast, so provisioning needs at least one
        // character.
        if (TextUtils.isEmpty(mPasswd)) {
            Toast.makeText(this, R.string.input_wifi_password_please, Toast.LENGTH_SHORT).show();
        } else {
            // The password is saved before the outcome is known, so it is remembered even if
            // provisioning then fails.
            rememberPassword(mSsid, mPasswd);

            if (connectingDeviceDialog == null) {
                connectingDeviceDialog = new ConnectingDeviceDialog(this);
            }
            connectingDeviceDialog.show();

            startDeviceMatchingNetwork();
        }
    }

    private void startDeviceMatchingNetwork() {

        int type = mDevice.getType();
        String name = mDevice.getDeviceName();

        DTIDeviceConnectCallback callback = new DTIDeviceConnectCallback() {
            @Override
            public void onSuccess(DTConnectedDevice connectedDevice) {
                // The current control device is read again at callback time, and its fields are
                // overwritten with the module's reported identity.
                DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
                device.setMac(connectedDevice.getMac());
                device.setDataId(connectedDevice.getDataId());
                device.setIp(connectedDevice.getModuleIp().getHostAddress());
                device.setDeviceId(connectedDevice.getDeviceId());
                device.setAccess(1);
                // Bind value 2 marks a device provisioned here. DeviceEditActivity unbinds such
                // devices through the cloud before deleting them locally.
                device.setBind(2);
                // 设备配网成功；已存的设备（如扫码绑定过的）更新其行
                DeviceDao.getInstance().save(device);

                // 更新全局单例设备列表
                MyApp.getInstance().addDeviceList(device);
                // Making the updated instance current lets later screens work on the object that
                // was just saved.
                MyApp.getInstance().setCurrentControlDevice(device);

                // A DeviceInfo keyed by MAC is added only when none exists yet, so existing info
                // is kept. DeviceEditActivity removes it by the same MAC on delete.
                if (DeviceInfoManager.getInstance().getDeviceInfo(connectedDevice.getMac()) == null) {
                    DeviceInfo info = new DeviceInfo();
                    info.setMac(connectedDevice.getMac());
                    DeviceInfoManager.getInstance().putDeviceInfo(connectedDevice.getMac(), info);
                }

                // 跳转主页
                Activitystack.finishOther(MainActivity_.class.getSimpleName());

                String devicePackDir = ProductInfoBusiness.getInstance().getProductPackDir(device.getType());

                String uri = "file://" + devicePackDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                // The dialog is dismissed and cleared before the web page opens, so it does not
                // outlive this flow.
                if (connectingDeviceDialog != null) {
                    connectingDeviceDialog.dismiss();
                    connectingDeviceDialog = null;
                }
                ActivityShowUtils.showDeviceWebViewActivity(DeviceConnectionActivity.this, uri, devicePackDir, true);
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                // 设备配网失败跳转到配网失败页面
                Log.d(TAG, "onFail errcode = " + errcode);
                if (connectingDeviceDialog != null) {
                    connectingDeviceDialog.dismiss();
                    connectingDeviceDialog = null;
                }
                // As on success, the dialog is cleared first; finishing keeps Back from landing on
                // this form.
                Intent failedIntent = new Intent(DeviceConnectionActivity.this, DeviceConnectedFailedActivity_.class);
                DeviceConnectionActivity.this.startActivity(failedIntent);
                DeviceConnectionActivity.this.finish();
            }
        };

        // 启动配网流程
        DeviceManager.startDeviceMatchingNetwork(this, 2,
                type, mDevice.getType(), name,
                mSsid, mPasswd, callback);
    }

    /**
     * 记住密码
     *
     * @param name
     * @param password
     */
    private void rememberPassword(String name, String password) {
        SharedPreferencesUtils.rememberPassword(this, name, password);
    }

    /**
     * 获取密码
     */
    private void getPassword(String string) {
        // The stored value may be null or empty; changeEditDelete hides the eye button in both
        // cases.
        String psd = SharedPreferencesUtils.getPassword(this, string);
        etPassword.setText(psd);
        changeEditDelete(psd);
    }

    /**
     * 设置密码显示按钮的可见性
     *
     * @param editText
     */
    private void changeEditDelete(String editText) {
        // Null and "" both hide the button; any non-empty text, even a single space, shows it.
        if (editText != null && editText.length() > 0) {
            ivHidePassword.setVisibility(View.VISIBLE);
        } else {
            ivHidePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Any network change reruns initWifi. If the phone is on Wi-Fi, the remembered password for
     * that SSID replaces whatever the user has typed.
     */
    @Override
    public void onNetworkStateReceive(Context context, Intent intent) {
        // 获取本地的wifi
        initWifi();
    }
}
