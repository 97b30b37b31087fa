/*
 * Control screen for one ZigBee light, built with AndroidAnnotations, which injects the views and
 * then calls init. The type extra selects colour mode or colour-temperature mode. Lifting a finger
 * from the arc samples the colour under a fixed point of a rotated wheel bitmap and sends it as
 * hue and saturation; for a device with id 544 it instead sends a colour temperature worked out
 * from the arc progress. The seek bars send a brightness level. Commands go through the shared
 * Serial on background threads, and a broadcast receiver keeps the power button in step with state
 * reports for this light's UId.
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

@EActivity(R.layout.activity_colorful_light)
public class ColorfulLightActivity extends BaseActivity {

    public static final String KEY_TYPE = "type";
    /**
     * The extra under this key must be a serializable DeviceInfo; without it, every command only
     * shows a toast.
     */
    public static final String KEY_DEVICE = "device";

    public static final int TYPE_COLOR = 1;
    public static final int TYPE_COLOR_TEMPERATRUE = 2;
    
    @ViewById(R.id.iv_back)
    View backIv;
    @ViewById(R.id.btn_light_power)
    Button powerBtn;
    @ViewById(R.id.tv_timer)
    TextView timerTv;
    @ViewById(R.id.seekArc)
    SeekArc seekArc;
    @ViewById(R.id.iv_color_bg)
    ImageView colorBgTv;
    @ViewById(R.id.tv_progress)
    TextView progressTv;
    @ViewById(R.id.seekBar1)
    SeekBar seekBar1;
    @ViewById(R.id.seekBar2)
    SeekBar seekBar2;
    @ViewById(R.id.color_seek_bar_root)
    View seekBar1Root;
    @ViewById(R.id.tv_title)
    TextView titleTv;

    @ViewById(R.id.v_test)
    View testTv;

    private int hue = 255;
    private DeviceInfo colorfulLightDevice;
    private int type;
    /**
     * Set by init before any touch, and decoded into srcBmp on the first arc release, which then
     * caches the bitmap.
     */
    private int srcBmpResId = R.drawable.light_color_bg;
    private Paint paint = new Paint();
    private Bitmap srcBmp;

    @AfterViews
    public void init(){
    	// Any value other than TYPE_COLOR selects the warm wheel; the first seek bar row is made
    	// visible only in colour mode.
    	type = getIntent().getIntExtra(KEY_TYPE, TYPE_COLOR);
    	
    	if(TYPE_COLOR == type) {
    		srcBmpResId = R.drawable.light_color_bg;
    		titleTv.setText(R.string.color_light);
    		seekBar1Root.setVisibility(View.VISIBLE);
    	} else {
    		srcBmpResId = R.drawable.warm_light_color_bg;
    		titleTv.setText(R.string.color_temperatrue_light);
    	}
    	
    	colorBgTv.setImageResource(srcBmpResId);
    	
    	colorfulLightDevice = (DeviceInfo)getIntent().getSerializableExtra(KEY_DEVICE);
    	
        seekArc.setProgress(100);
        seekArc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Acts only when the finger lifts or the gesture is cancelled, so a drag sends one
            	// command instead of one per move.
            	if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
            		if(srcBmp == null) {
            			BitmapDrawable bmpDrawable = (BitmapDrawable) ContextCompat.getDrawable(ColorfulLightActivity.this, srcBmpResId);
            			srcBmp = bmpDrawable.getBitmap();
            		}
            		
            		int progress = seekArc.getProgress();
                    
            		Bitmap bmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
            		Canvas canvas = new Canvas(bmp);
            		// Rotates the wheel about its centre by (25 − progress)% of a full turn. For
            		// example, progress 25 leaves it unrotated, and progress 50 gives −90 degrees,
            		// a quarter turn anticlockwise.
            		canvas.rotate((25 - progress) / 100f * 360, srcBmp.getWidth() / 2, srcBmp.getHeight() / 2);
            		canvas.drawBitmap(srcBmp, 0, 0, paint);
            		
            		// The sampled row lies 80/806 of the bitmap width below the top; for example,
            		// a 403-pixel-wide image gives scaleUnit 0.5 and samples row 40 at the centre
            		// column.
            		float scaleUnit = srcBmp.getWidth() * 1f / 806;
                	
                	int pixl = bmp.getPixel(srcBmp.getWidth() / 2, (int)(80 * scaleUnit));
                	// Previews the sampled colour as a swatch.
                	testTv.setBackgroundColor(pixl);
                	
                	byte red;
                	byte green;
                	
                	if(TYPE_COLOR == type) {
                		// Hue in degrees is scaled to 0..255 and saturation to 0..254, then cast
                		// to byte, so values above 127 are passed with the high bit set. For
                		// example, pure red (255, 0, 0) gives hue 0 and saturation 254.
                		double[] hsv = rgbToHSV(Color.red(pixl), Color.green(pixl), Color.blue(pixl));
                    	green = (byte)(int)(hsv[0] / 360 * 255);
                    	red = (byte)(int)(hsv[1] * 254);
                	} else {
                		// In colour-temperature mode the blue and red channels are sent directly
                		// in the hue and saturation slots.
                		green = (byte)Color.blue(pixl);
                    	red = (byte)Color.red(pixl);
                	}

                    Device currentDevice = MyApp.getInstance().getCurrentZigbeeDevice();
                    if(currentDevice != null) {
						// Device id 544 gets a colour temperature derived from the arc position
						// instead of hue and saturation, and its stored colour fields are left
						// unchanged.
						if(currentDevice.deviceId == 544) {
							calculateByProgress(progress);
						} else {
							changeToHuesat(green, red);
							currentDevice.colorness = green;
							currentDevice.saturability = red;
						}
					}
            	}
            	
            	// Returning false lets SeekArc and SeekBar still handle the touch themselves, so
            	// the control keeps moving.
            	return false;
            }
        });

        seekBar1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
                    int i = seekBar1.getProgress();
                    int bvl = i;
                    progressTv.setText(i + "%");
                    // bvl * 100 / 100 equals bvl, so the 0..100 bar value goes through unchanged;
                    // changeToLevel scales it to 0..255.
                    changeToLevel((byte)(bvl * 100 / 100));
					Device theLightDevice = MyApp.getInstance().getCurrentZigbeeDevice();
					if(theLightDevice != null) {
						theLightDevice.lighteness = (byte)i;
						MyApp.getInstance().setCurrentZigbeeDevice(theLightDevice);
					}
                }
                return false;
            }
        });

        seekBar2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    int i = seekBar2.getProgress() * 100 / 100;
                    int bvl = i;
                    progressTv.setText(i + "%");
					if(TYPE_COLOR == type) {
						// In colour mode the second bar sends hue 1 and saturation 1 before the
						// level.
						changeToHuesat(1, 1);
					}
                    changeToLevel((byte) (bvl * 100 / 100));
					Device theLightDevice = MyApp.getInstance().getCurrentZigbeeDevice();
					if(theLightDevice != null) {
						theLightDevice.lighteness = (byte)i;
						MyApp.getInstance().setCurrentZigbeeDevice(theLightDevice);
					}
                }
                return false;
            }
        });

        powerBtn.setOnClickListener(this);
        backIv.setOnClickListener(this);
        timerTv.setOnClickListener(this);

        updatePowerState();
    }
    
    /**
     * Converts RGB to HSV: value is the largest channel, saturation is (max − min) / max, and hue
     * in degrees comes from whichever channel is largest. Black returns hue −1 and saturation 0.
     * For example, (0, 255, 0) takes the green branch, giving h = 2 + 0 and 2 × 60 = 120.
     */
    public static double[] rgbToHSV(double r, double g, double b) {
    	double max, min, h, s, v, delta;
    	
    	min = Math.min(Math.min(r, g), b);
    	max = Math.max(Math.max(r, g), b);
    	
    	v = max;
    	delta = max - min; 
    	
    	if(max != 0) {
    		s = delta / max;
    	} else {
    		// r = g = b = 0
    		s = 0;
    		h = -1;
    		return new double[]{h, s, v};
    	}
    	
    	if( r == max ) {
    		h = ( g - b ) / delta;		// between yellow & magenta
    	} else if( g == max ) {
    		h = 2 + ( b - r ) / delta;	// between cyan & yellow
    	} else {
    		h = 4 + ( r - g ) / delta;	// between magenta & cyan
    	}
    	
    	h *= 60;		// degrees
    	
    	// Only the red branch can go negative. For example, (255, 0, 128) gives (0 − 128) / 255 ×
    	// 60 ≈ −30.1, which wraps to about 329.9.
    	if( h < 0 ) {
    		h += 360;
    	}
		
    	return new double[]{h, s, v};
    }
    
    /**
     * Does nothing without a device; state 1 shows the on drawable and any other state shows the
     * off drawable.
     */
    private void updatePowerState() {
        if(this.colorfulLightDevice != null) {
            if(1 == this.colorfulLightDevice.getDeviceState()) {
                powerBtn.setBackgroundResource(R.drawable.selector_btn_light_power_on);
            } else {
                powerBtn.setBackgroundResource(R.drawable.selector_btn_light_power_off);
            }
        }
    }
    
    /**
     * Maps arc progress to a value that is 6500 at progress 0 and 100 and 2700 at 50, falling
     * linearly toward the middle from either end. For example, 25 gives 25/50 × 3800 + 2700 =
     * 4600, and 75 gives (50 − 25)/50 × 3800 + 2700 = 4600.
     */
    private void calculateByProgress(int progress) {
		int lowest = 2700;
		int highest = 6500;
		int sum = highest - lowest;
		int halfSumProgress = 50;
		int value;
		
		if(progress <= halfSumProgress) {
			value = (int)((halfSumProgress - progress) * 1.0 / halfSumProgress * sum + lowest);
		} else {
			value = (int)((halfSumProgress - (100 - progress)) * 1.0 / halfSumProgress * sum + lowest);
		}
		
    	changeToColorTemperature(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver is dropped when the
        // screen is destroyed.
        this.registerStateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.mReceiver);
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
        this.registerReceiver(this.mReceiver, mFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if("com.sjg.zhijz.device_state".equals(paramIntent.getAction())) {
                int tmpDuid = paramIntent.getIntExtra("extra_device_uid", 0);
                int tmpState = paramIntent.getIntExtra("extra_device_state", 0);
                // Only reports for this light's UId update its cached state and redraw the button.
                if(colorfulLightDevice != null && tmpDuid == colorfulLightDevice.getUId()) {
                    colorfulLightDevice.setDeviceState((byte) tmpState);
                    updatePowerState();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_light_power:
                switchThis();
                break;
            case R.id.tv_timer:{
                // TimerListActivity_ is the subclass AndroidAnnotations generates; the DeviceInfo
                // is passed under the key device.
                Intent intent = new Intent(this,TimerListActivity_.class);
                intent.putExtra("device",colorfulLightDevice);
                startActivity(intent);
                break;
            }
        }
    }

    @UiThread
    public void showNullDeviceTip() {
    	ToastUtils.showToast("deviceInfo is null");
    }
    
    @Background
    public void switchThis() {
        if(this.colorfulLightDevice == null) {
            showNullDeviceTip();
        } else {
            byte tmpByte = 1;
            // Toggles: state 1 sends 0, and any other state sends 1.
            if(this.colorfulLightDevice.getDeviceState() == 1) {
            	tmpByte = 0;
            }
            MyApp.getInstance().getSerial().setDeviceState(this.colorfulLightDevice, tmpByte);
            SystemClock.sleep(150);
        }
    }
    
    @Background
    public void changeToLevel(byte level) {
        // Scales a 0..100 percent toward 0..255 and truncates it; for example, level 50 gives 127.
        // The byte cast passes results above 127 with the high bit set.
        byte bvl = (byte)(int)(level * 2.55);
        if(this.colorfulLightDevice == null) {
        	showNullDeviceTip();
        } else {
            MyApp.getInstance().getSerial().setDeviceLevel(this.colorfulLightDevice, bvl);
            SystemClock.sleep(150);
        }
    }
    
    @Background
    public void changeToHuesat(int hue, int sat) {
        if(this.colorfulLightDevice == null) {
        	showNullDeviceTip();
        } else {
            // Both ints are cast to byte here, so only their low 8 bits reach the device.
            MyApp.getInstance().getSerial().setDeviceHueSat(this.colorfulLightDevice, (byte)hue, (byte)sat);
            SystemClock.sleep(150);
        }
    }
    
    @Background
    public void changeToColorTemperature(int value) {
        if(this.colorfulLightDevice == null) {
        	showNullDeviceTip();
        } else {
            // The colour temperature is passed as a full int, unlike level and hue, which are
            // bytes.
            MyApp.getInstance().getSerial().SetColorTemperature(this.colorfulLightDevice, value);
            SystemClock.sleep(150);
        }
    }
    
}
