/*
 * Edits one light's entry in the scene being built. An arc picks a color from a wheel image, or a
 * color temperature for device id 544, and two bars set brightness. Each release sends the command
 * to the live light through the serial controller on a background thread. The same values are
 * written into MyApp.mCurrentSceneDevice under the current Zigbee device's uid. Every command
 * targets the DeviceInfo from the intent, and a broadcast receiver keeps its on/off state current
 * and mirrors it into the scene entry.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;
import com.triggertrap.seekarc.SeekArc;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_colorful_light_scene_set)
public class ColorfulLightSceneSetActivity extends BaseActivity {

    /**
     * Intent extra holding the Serializable DeviceInfo to control; when it is absent, each command
     * shows a null-device toast instead of sending.
     */
    public static final String KEY_DEVICE = "device";
    /**
     * Intent extra choosing the wheel; a missing extra means TYPE_COLOR, and any value other than
     * 1 takes the warm branch.
     */
    public static final String KEY_TYPE = "type";
    //彩色
    public static final int TYPE_COLOR = 1;
    //暖色
    public static final int TYPE_COLOR_TEMPERATRUE = 2;

    @ViewById(R.id.iv_back)
    View backIv;
    @ViewById(R.id.tv_timer)
    TextView timerTv;
    @ViewById(R.id.btn_light_power)
    Button powerBtn;

    @ViewById(R.id.tv_progress)
    TextView progressTv;
    @ViewById(R.id.seekArc)
    SeekArc seekArc;
    @ViewById(R.id.seekBar1)
    SeekBar seekBar1;
    @ViewById(R.id.seekBar2)
    SeekBar seekBar2;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.iv_color_bg)
    ImageView colorBgTv;

    @ViewById(R.id.v_test)
    View testTv;
    /**
     * Row holding seekBar1; only TYPE_COLOR makes it visible.
     */
    @ViewById(R.id.color_seek_bar_root)
    View seekBar1Root;

    private DeviceInfo colorfulLightDevice;

    private int hue = 255;
    private double dAnlge;
    /**
     * Wheel drawable chosen by type in init; the arc listener decodes it into srcBmp once, on the
     * first release, and reuses it after that.
     */
    private int srcBmpResId = R.drawable.light_color_bg;

    private Paint paint = new Paint();
    private Bitmap srcBmp;
    private int type;

    @AfterViews
    public void init() {

        type = getIntent().getIntExtra(KEY_TYPE, 1);

        if (TYPE_COLOR == type) {
            srcBmpResId = R.drawable.light_color_bg;
            titleTv.setText(R.string.color_light);
            seekBar1Root.setVisibility(View.VISIBLE);
        } else {
            srcBmpResId = R.drawable.warm_light_color_bg;
            titleTv.setText(R.string.color_temperatrue_light);
        }
        colorBgTv.setImageResource(srcBmpResId);

        colorfulLightDevice = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);

        // The arc is read only on release, so no color is sent until the user lets go.
        seekArc.setProgress(100);

        seekArc.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only release or cancel does work; down and move fall through to break, so
                // dragging sends nothing.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        if (srcBmp == null) {
                            BitmapDrawable d = (BitmapDrawable) ContextCompat.getDrawable(ColorfulLightSceneSetActivity.this, srcBmpResId);
                            srcBmp = d.getBitmap();
                        }

                        int progress = seekArc.getProgress();
                        // A new ARGB_8888 bitmap is made on each release to hold the rotated
                        // wheel, so srcBmp itself is never drawn on.
                        Bitmap outBMP = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(outBMP);
                        // rotate the color wheel by the arc position and sample the pixel under the pointer
                        canvas.rotate(((25 - progress) / 100f) * 360f, srcBmp.getWidth() / 2, srcBmp.getHeight() / 2);
                        canvas.drawBitmap(srcBmp, 0, 0, paint);

                        // The sampling point is given for an 806-pixel-wide image and scaled. A
                        // 403-wide bitmap gives scale 0.5, so the pixel is read at y 40, centered
                        // horizontally.
                        float scale = 1f * srcBmp.getWidth() / 806;

                        int pixel = outBMP.getPixel(srcBmp.getWidth() / 2, (int) (80 * scale));

                        testTv.setBackgroundColor(pixel);

                        // This local byte hides the int field of the same name inside this block.
                        byte hue;
                        byte sat;
                        if (TYPE_COLOR == type) {
                            float[] hsv = new float[3];
                            Color.colorToHSV(pixel, hsv);
                            // Hue 0..360 maps to 0..255 and saturation 0..1 maps to 0..254, so 180
                            // degrees gives 127. Values above 127 wrap to negative bytes but keep
                            // their unsigned bit pattern.
                            hue = (byte) (int) (hsv[0] / 360f * 255);
                            sat = (byte) (int) (hsv[1] * 254);
                        } else {
                            // The warm wheel sends the blue and red channels as the two bytes
                            // instead of HSV values.
                            hue = (byte) Color.blue(pixel);
                            sat = (byte) Color.red(pixel);
                        }

                        // The scene entry is looked up by the current Zigbee device's uid; if no
                        // entry exists, the field access below throws NullPointerException.
                        Device current = MyApp.getInstance().getCurrentZigbeeDevice();
                        Device device = MyApp.mCurrentSceneDevice.get(current.deviceUId);

                        // Device id 544 takes the color-temperature path, which uses the arc
                        // progress directly and ignores the sampled bytes.
                        if (device.deviceId == 544) {
                            calculateByProgress(progress);
                        } else {
                            changeToHuesat(hue, sat);
                            device.colorness = hue;
                            device.saturability = sat;
                            MyApp.mCurrentSceneDevice.put(device.deviceUId, device);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:

                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                }
                // Returning false leaves the same events to the widget's own handling, so the arc
                // still follows the finger.
                return false;
            }
        });

//        明暗
        seekBar1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        int progress1 = seekBar1.getProgress();
                        // progress1 * 100 / 100 equals progress1 in integer math, so the label
                        // shows the raw progress with a percent sign.
                        progressTv.setText((progress1 * 100 / 100) + "%");
                        changeToLevel((byte) (progress1 * 100 / 100));

                        Device current = MyApp.getInstance().getCurrentZigbeeDevice();
                        Device device = MyApp.mCurrentSceneDevice.get(current.deviceUId);
                        // The stored brightness is scaled by 2.55 and narrowed to a byte: 100
                        // becomes 255, kept as bit pattern 0xFF (-1). changeToLevel applies the
                        // same scaling for the live light.
                        device.lighteness = (byte) ((progress1 * 100 / 100) * 2.55);

                        MyApp.mCurrentSceneDevice.put(device.deviceUId, device);
                        break;
                    case MotionEvent.ACTION_DOWN:

                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        seekBar2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        int progress1 = seekBar2.getProgress();
                        progressTv.setText((progress1 * 100 / 100) + "%");

                        Device current = MyApp.getInstance().getCurrentZigbeeDevice();
                        Device device = MyApp.mCurrentSceneDevice.get(current.deviceUId);
                        // For the color type, this bar first resets hue and saturation to 1 on the
                        // light and in the scene entry, then sets the level.
                        if (TYPE_COLOR == type) {
                            changeToHuesat(1, 1);
                            device.colorness = 1;
                            device.saturability = 1;
                        }
                        changeToLevel((byte) (progress1 * 100 / 100));
                        device.lighteness = (byte) ((progress1 * 100 / 100) * 2.55);

                        MyApp.mCurrentSceneDevice.put(device.deviceUId, device);

                        break;
                    case MotionEvent.ACTION_DOWN:

                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // The activity is the click listener; onClick dispatches by view id.
        powerBtn.setOnClickListener(this);
        backIv.setOnClickListener(this);
        timerTv.setOnClickListener(this);

        updatePowerState();
    }

    /**
     * Skipped when no device was passed. Otherwise it copies the cached state into the scene
     * entry's toggleAction, then shows the on drawable for state 1 and the off drawable for
     * anything else.
     */
    private void updatePowerState() {
        if (colorfulLightDevice != null) {
            Device current = MyApp.getInstance().getCurrentZigbeeDevice();
            Device device = MyApp.mCurrentSceneDevice.get(current.deviceUId);
            device.toggleAction = colorfulLightDevice.getDeviceState();
            MyApp.mCurrentSceneDevice.put(device.deviceUId, device);

            if (1 == colorfulLightDevice.getDeviceState()) {
                powerBtn.setBackgroundResource(R.drawable.selector_btn_light_power_on);
            } else {
                powerBtn.setBackgroundResource(R.drawable.selector_btn_light_power_off);
            }
        }
    }

    //开关状态
    private int toggleAction;

    /**
     * Draws the button from the toggleAction field rather than from the DeviceInfo: 1 means on,
     * any other value off.
     */
    @UiThread
    public void updateMyPowerState() {
        if (1 == toggleAction) {
            powerBtn.setBackgroundResource(R.drawable.selector_btn_light_power_on);
        } else {
            powerBtn.setBackgroundResource(R.drawable.selector_btn_light_power_off);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerStateReceiver();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.device_state".equals(intent.getAction())) {
                int uid = intent.getIntExtra("extra_device_uid", 0);
                int state = intent.getIntExtra("extra_device_state", 0);

                // Missing extras default to 0. Only broadcasts for this device's uid change the
                // cached state, which updatePowerState then pushes to the button and the scene
                // entry.
                if (colorfulLightDevice != null && uid == colorfulLightDevice.getUId()) {
                    colorfulLightDevice.setDeviceState((byte) state);
                    updatePowerState();
                }
            }
        }
    };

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
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.device_state");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_light_power:
                switchThis();
                break;
            case R.id.tv_timer:
                // Opens the timer list for the same DeviceInfo, passed under the "device" key.
                Intent intent = new Intent(this, TimerListActivity_.class);
                intent.putExtra("device", colorfulLightDevice);
                startActivity(intent);
                break;
        }
    }

    @UiThread
    public void showNullDeviceTip() {

        ToastUtils.showToast("deviceInfo is null");
    }

    @Background
    public void switchThis() {
        if (colorfulLightDevice == null) {
            showNullDeviceTip();
        } else {
            MyApp.getInstance().getSerial()
                    .setDeviceState(colorfulLightDevice, colorfulLightDevice.getDeviceState() == 1 ? 0 : 1);
            SystemClock.sleep(150);
        }
    }

    @Background
    public void changeToLevel(byte value) {
        // Converts a 0..100 level to 0..255: 40 becomes 102, and 100 becomes 255, a byte of -1
        // with bit pattern 0xFF.
        byte level = (byte) (value * 2.55);
        if (colorfulLightDevice == null) {
            showNullDeviceTip();
        } else {
            MyApp.getInstance().getSerial().setDeviceLevel(colorfulLightDevice, level);
            SystemClock.sleep(150);
        }
    }

    /**
     * Maps arc progress to a temperature value in a V shape: 50 gives 2700, 0 and 100 give 6500,
     * and 75 gives 2700 + 25/50 * 3800 = 4600.
     */
    private void calculateByProgress(int progress) {
        int start = 2700;
        int end = 6500;
        int scope = end - start;
        int half = 50;
        int result;
        if (progress <= half) {
            result = (int) (start + (half - progress) * 1.0 / half * scope);
        } else {
            int newProgress = half - (100 - progress);
            result = (int) (start + newProgress * 1.0 / half * scope);
        }

        changeToColorTemperature(result);

        Device current = MyApp.getInstance().getCurrentZigbeeDevice();
        Device device = MyApp.mCurrentSceneDevice.get(current.deviceUId);

        // The value is split into bytes for the scene entry: 4600 is 0x11F8, so colorness gets
        // 0xF8 and saturability gets 0x11.
        device.colorness = (byte) (result & 0xFF);
        device.saturability = (byte) ((result & 0x0000FF00) >> 8);

        MyApp.mCurrentSceneDevice.put(device.deviceUId, device);
    }

    @Background
    public void changeToColorTemperature(int value) {
        if (colorfulLightDevice == null) {
            showNullDeviceTip();
        } else {
            MyApp.getInstance().getSerial().SetColorTemperature(colorfulLightDevice, value);
            SystemClock.sleep(150);
        }
    }

    @Background
    public void changeToHuesat(int hue, int sat) {
        if (colorfulLightDevice == null) {
            showNullDeviceTip();
        } else {
            // Both ints are narrowed to bytes here, so only their low 8 bits reach the light.
            MyApp.getInstance().getSerial().setDeviceHueSat(colorfulLightDevice, (byte) hue, (byte) sat);
            SystemClock.sleep(150);
        }

    }
}
