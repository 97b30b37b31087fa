/*
 * Screen for setting a dimmable light's on/off state and brightness inside a scene being edited.
 * It reads the light from the launching intent and keeps the scene copy in
 * MyApp.mCurrentSceneDevice, keyed by the current Zigbee device's UID, in step with what the user
 * picks. Each change is also sent to the light through the serial controller on a background
 * thread. A broadcast receiver registered in onCreate and removed in onDestroy feeds state reports
 * back into the same scene entry and the power icon.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_dimmer_light_scene_set)
public class DimmerLightSceneSetActivity extends BaseActivity {

    /**
     * Light passed in under KEY_DEVICE; it may be null, and then commands show a toast instead of
     * being sent.
     */
    private DeviceInfo lightDevice;

    public static final String KEY_DEVICE = "device";

    @ViewById(R.id.iv_back)
    ImageView backIv;

    @ViewById(R.id.seekBar2)
    SeekBar seekBar;

    @ViewById(R.id.tv_progress)
    TextView progressTv;

    @ViewById(R.id.iv_power)
    ImageView powerIv;
    @ViewById(R.id.iv_timer)
    View timerIv;

    private int toggleAction;

    @AfterViews
    public void init() {
        lightDevice = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only release or cancel sends a level, so one drag produces one command rather
                // than one per step; returning false lets the SeekBar still handle the touch
                // itself.
                if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    int progress = seekBar.getProgress();
                    progressTv.setText("" + progress);
                    byte currentSendByte = (byte) (progress * 100 / 100);
                    Device currentZigbeeDevicedevice = MyApp.getInstance().getCurrentZigbeeDevice();
                    // Expects the scene map to already hold an entry for the current device's UID;
                    // the stored lighteness is the progress scaled by 2.55, e.g. 40 becomes 102.
                    Device deviceTime = MyApp.mCurrentSceneDevice.get(currentZigbeeDevicedevice.deviceUId);
                    deviceTime.lighteness = (byte) (currentSendByte * 2.55);
                    MyApp.mCurrentSceneDevice.put(deviceTime.deviceUId, deviceTime);
                    // Passes the unscaled value; changeToLevel applies the same 2.55 scaling
                    // itself before sending.
                    changeToLevel(currentSendByte);
                }
                return false;
            }
        });
        powerIv.setOnClickListener(this);
        backIv.setOnClickListener(this);
        timerIv.setOnClickListener(this);
        //刷新开关状态
        updatePowerState();
    }

    /**
     * Copies the light's reported state into the scene entry's toggleAction and picks the icon:
     * state 1 shows btn_power, any other value btn_power_off. With no light, the scene entry is
     * stored back unchanged and the icon is left as is.
     */
    private void updatePowerState() {
        Device currentZigbeeDevicedevice = MyApp.getInstance().getCurrentZigbeeDevice();
        Device deviceTime = MyApp.mCurrentSceneDevice.get(currentZigbeeDevicedevice.deviceUId);
        if (lightDevice != null)
            deviceTime.toggleAction = lightDevice.getDeviceState();
        MyApp.mCurrentSceneDevice.put(deviceTime.deviceUId,deviceTime);
        if (lightDevice != null) {
            if (1 == lightDevice.getDeviceState()) {//灯开
                powerIv.setImageResource(R.drawable.btn_power);
            } else {//灯关
                powerIv.setImageResource(R.drawable.btn_power_off);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so state reports are received for the
        // whole life of the screen.
        registerStateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    private void registerStateReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.sjg.zhijz.device_state");
        registerReceiver(mReceiver, mFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports for other UIDs, and any that arrive while lightDevice is null, are ignored;
            // uid defaults to 0 when the extra is missing.
            if ("com.sjg.zhijz.device_state".equals(intent.getAction())) {
                int uid = intent.getIntExtra("extra_device_uid", 0);
                int state = intent.getIntExtra("extra_device_state", 0);
                if (lightDevice != null && uid == lightDevice.getUId()) {
                    lightDevice.setDeviceState((byte) state);
                    updatePowerState();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Back reports RESULT_OK to the caller; the chosen values already sit in
                // MyApp.mCurrentSceneDevice.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.iv_power:
                switchThis();
                break;
        }
    }

    @UiThread
    public void updateMyPowerState() {
        if (1 == toggleAction) {//灯开
            powerIv.setBackgroundResource(R.drawable.btn_power);
        } else {//灯关
            powerIv.setBackgroundResource(R.drawable.btn_power_off);
        }
    }

    @Background
    public void switchThis() {
        // Sends the opposite of the light's last known state: 1 becomes 0, anything else becomes
        // 1. The icon changes only when a state broadcast comes back, not here.
        if (lightDevice == null) {
            showNullDeviceTip();
            return;
        }
        MyApp.getInstance().getSerial().setDeviceState(lightDevice,
                lightDevice.getDeviceState() == 1 ? 0 : 1);
        SystemClock.sleep(150);
    }

    @UiThread
    public void showNullDeviceTip() {
        ToastUtils.showToast("deviceInfo is null");
    }

    @Background
    public void changeToLevel(byte level) {
        // Receives the level in seek bar units and scales it by 2.55 before sending; the scaling
        // runs before the null check.
        byte levelValue = (byte) (level * 2.55);
        if (lightDevice == null) {
            showNullDeviceTip();
            return;
        }
        MyApp.getInstance().getSerial().setDeviceLevel(lightDevice, levelValue);
        SystemClock.sleep(150);
    }

}
