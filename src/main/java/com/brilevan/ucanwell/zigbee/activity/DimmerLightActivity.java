/*
 * Controls one dimmable light from a DeviceInfo passed in the intent. Releasing the slider sends a
 * brightness level, the power icon sends an on/off toggle, and the timer icon opens the timer list
 * for the same device. Commands go through the app's serial controller on background threads. A
 * device-state broadcast receiver, registered in onCreate and removed in onDestroy, keeps the
 * cached on/off state and the icon current.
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
import com.eltezo.zllctl.DeviceInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_dimmer_light)
public class DimmerLightActivity extends BaseActivity {
	public static final String KEY_DEVICE = "device";

	@ViewById(R.id.iv_back)
	ImageView backIv;
	@ViewById(R.id.iv_timer)
	View timerIv;
	@ViewById(R.id.iv_power)
	ImageView powerIv;

	@ViewById(R.id.tv_progress)
	TextView progressTv;
	@ViewById(R.id.seekBar2)
	SeekBar seekBar;

	private DeviceInfo lightDevice;

	@AfterViews
	public void init() {
		lightDevice = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);

		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					int progress = seekBar.getProgress();
					// Shows the raw progress number with no percent sign; nothing is stored beyond
					// the command sent.
					progressTv.setText("" + progress);
					// progress * 100 / 100 is just progress, and the byte cast keeps 0..127
					// unchanged.
					byte av = (byte) (progress * 100 / 100);
					changeToLevel(av);
					break;
				case MotionEvent.ACTION_DOWN:

				case MotionEvent.ACTION_MOVE:
					break;
				default:
					break;
				}
				// Returning false lets the SeekBar handle the same events, so the thumb still
				// moves.
				return false;
			}
		});

		powerIv.setOnClickListener(this);
		backIv.setOnClickListener(this);
		timerIv.setOnClickListener(this);

		updatePowerState();
	}

	/**
	 * Does nothing without a device; state 1 shows the on icon, and any other value shows the off
	 * icon.
	 */
	private void updatePowerState() {
		if (lightDevice != null) {
			if (1 == lightDevice.getDeviceState()) {
				powerIv.setImageResource(R.drawable.btn_power);
			} else {
				powerIv.setImageResource(R.drawable.btn_power_off);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerStateReceiver();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.device_state".equals(intent.getAction())) {
				int uid = intent.getIntExtra("extra_device_uid", 0);
				int state = intent.getIntExtra("extra_device_state", 0);

				// Missing extras default to 0; only a broadcast for this light's uid updates the
				// cached state and icon.
				if (lightDevice != null && uid == lightDevice.getUId()) {
					lightDevice.setDeviceState((byte) state);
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
		case R.id.iv_power:
			switchThis();
			break;
		case R.id.iv_timer:
			Intent intent = new Intent(this, TimerListActivity_.class);
			intent.putExtra(KEY_DEVICE, lightDevice);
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
		if (lightDevice == null) {
			showNullDeviceTip();
		} else {
			MyApp.getInstance().getSerial().setDeviceState(lightDevice, lightDevice.getDeviceState() == 1 ? 0 : 1);
			SystemClock.sleep(150);
		}
	}

	@Background
	public void changeToLevel(byte value) {
		// Scales a 0..100 level to 0..255: 40 becomes 102, and 100 becomes 255, sent as the byte
		// bit pattern 0xFF.
		byte level = (byte) (value * 2.55);
		if (lightDevice == null) {
			showNullDeviceTip();
		} else {
			MyApp.getInstance().getSerial().setDeviceLevel(lightDevice, level);
			SystemClock.sleep(150);
		}
	}
}
