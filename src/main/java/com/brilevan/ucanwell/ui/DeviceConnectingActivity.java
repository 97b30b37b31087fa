/*
 * Runs Wi-Fi provisioning for the device that MyApp holds as the current control device, using an
 * SSID and password passed as intent extras, while a looping animation plays. onCreate resolves
 * the device first. Without one it returns to the welcome screen; otherwise it builds the views
 * and starts provisioning through DeviceManager straight away. On success the callback stores the
 * device's network identity and opens its local web page; on failure it moves to the failure
 * screen. onDestroy stops provisioning, so leaving the screen ends any attempt still running.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;

public class DeviceConnectingActivity extends BaseActivity {
    /**
     * Callers must put both keys into the intent, because startDeviceMatchingNetwork reads from
     * the extras bundle without a null check.
     */
    public static final String EXTRAS_SSID = "extras_ssid";
    public static final String EXTRAS_PASSWD = "extras_passwd";

    private String TAG = getClass().getSimpleName();

    private DeviceTable mDevice;

    private View mVBack;    // 返回

    private String mSsid;
    private String mPasswd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh instance mDevice is still null, so it always comes from the app's current
        // control device.
        if (mDevice == null) {
            mDevice = MyApp.getInstance().getCurrentControlDevice();
        }
        if (mDevice == null) {
            // Without a device no layout is set and provisioning never starts.
            Activitystack.returnWelcome(this);
        } else {
            setContentView(R.layout.activity_device_connecting);
            initViews();
            initEvents();

            startDeviceMatchingNetwork();
        }
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        ImageView animDeviceConnecting = (ImageView) findViewById(R.id.device_connecting_anim);
        // The cast needs the layout's image to be an animation drawable; starting it here keeps
        // the frames running for as long as the screen is shown.
        AnimationDrawable animDrawable = (AnimationDrawable) animDeviceConnecting.getDrawable();
        animDrawable.start();
    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
    }

    private void startDeviceMatchingNetwork() {
        Bundle extras = getIntent().getExtras();
        mSsid = extras.getString(EXTRAS_SSID);
        mPasswd = extras.getString(EXTRAS_PASSWD);

        int type = mDevice.getType();
        String name = mDevice.getDeviceName();
        DTIDeviceConnectCallback callback = new DTIDeviceConnectCallback() {
            @Override
            public void onSuccess(DTConnectedDevice connectedDevice) {
                // The results are written to whatever MyApp holds as the current device when the
                // callback fires, not to mDevice.
                DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
                device.setMac(connectedDevice.getMac());
                device.setDataId(connectedDevice.getDataId());
                device.setIp(connectedDevice.getModuleIp().getHostAddress());
                device.setDeviceId(connectedDevice.getDeviceId());
                // Access is set to 1 before the row is written, so the stored row already carries it.
                device.setAccess(1);
                // 设备配网成功；已存的设备（如扫码绑定过的）更新其行
                DeviceDao.getInstance().save(device);

                // 更新全局单例设备列表
                MyApp.getInstance().addDeviceList(device);
                // 跳转主页
                Activitystack.finishOther(MainActivity_.class.getSimpleName());

                String devicePackDir = ProductInfoBusiness.getInstance().getProductPackDir(device.getType());

                String uri = "file://" + devicePackDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                ActivityShowUtils.showDeviceWebViewActivity(DeviceConnectingActivity.this, uri, devicePackDir, true);
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                // 设备配网失败跳转到配网失败页面
                Log.d(TAG, "onFail errcode = " + errcode);
                // Finishing after starting the failure screen keeps Back from returning to a
                // provisioning screen whose attempt has already ended.
                Intent failedIntent = new Intent(DeviceConnectingActivity.this, DeviceConnectedFailedActivity_.class);
                DeviceConnectingActivity.this.startActivity(failedIntent);
                DeviceConnectingActivity.this.finish();
            }
        };

        // 启动配网流程
        DeviceManager.startDeviceMatchingNetwork(this, 2,
                type, mDevice.getType(), name,
                mSsid, mPasswd, callback);
    }

    @Override
    protected void onDestroy() {
        // Stopping before super ensures that a Back press during provisioning also cancels the
        // attempt.
        DeviceManager.stopDeviceMatchingNetwork();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
}
