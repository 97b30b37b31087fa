/*
 * Shows a temperature/humidity sensor: its title, its battery level from the server, and the
 * current readings decoded from the DeviceInfo passed in the launching intent. init calls
 * showState, then fetches the sensor messages for the current device, and getSensorMsg uses only
 * the battery field of the reply. The back button finishes the activity.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.result.GetSensorMsg;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.zllctl.DeviceInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 温/湿度传感器标题等基础信息
 */
@EActivity(R.layout.activity_sensor_thermostat_msg)
public class SensorThermostatMsgActivity extends BaseActivity {
	@ViewById(R.id.iv_back)
	ImageView ivBack;
	@ViewById(R.id.tv_title)
	TextView tvTitle;
	@ViewById(R.id.electricity_value)
	SeekBar sbElectricityValue;
	@ViewById(R.id.electricity_number)
	TextView tvElectricityNumber;
	@ViewById(R.id.tv_temperature_state_value)
	TextView tpStateValue;
	@ViewById(R.id.tv_humidity_state_value)
	TextView humStateValue;
	@ViewById(R.id.iv_phone_call)
	ImageView ivPhoneCall;
	@ViewById(R.id.offline_tip)
	View offlineTip;

	UCanWellService service = ServiceGenerator.createService(UCanWellService.class);

	@AfterViews
	public void init () {
		showState();
		sbElectricityValue.setEnabled(false);

		Device device = MyApp.getInstance().getCurrentZigbeeDevice();
		tvTitle.setText(device.deviceName);

		// Fetches on the io scheduler and handles the reply on the main thread, where the battery
		// views are updated.
		addNetSubscription(service.getSensorMsg(ParamsHelper.sensorMsgParams("" + device.deviceUId))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(result -> getSensorMsg (result),
								throwable -> netError(throwable)));
	}


	@Click({R.id.iv_back})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
		}
	}

	/**
	 * Uses only the battery field; any message list in the reply is ignored.
	 */
	final void getSensorMsg (GetSensorMsg result) {

		if (0 == result.getErrcode()) {

			try {
				if (TextUtils.isEmpty(result.getElectricity())) {
					tvElectricityNumber.setText("0%");

					sbElectricityValue.setProgress(0);
				} else {
					String electricity = result.getElectricity();
					// Same scaling as the other sensor screen: "3.3" gives 100.0, shown as "100%"
					// with progress 1000.
					double d = (Double.parseDouble(electricity) / 3.3 * 100);

					String result2 = String.format("%.0f", d);
					tvElectricityNumber.setText(result2 + "%");

					sbElectricityValue.setProgress((int) (10 * d));
				}
			} catch (Exception e) {
				// A parse failure is only printed; the battery views keep their previous values.
				e.printStackTrace();
			}

		} else {
			ToastUtils.showToast(result.getErrmsg());
		}
	}

	private void showState() {
		int blueColor = ContextCompat.getColor(this, R.color.blue_text);

		DeviceInfo deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("extra_device_info");

		// With no extra or a raw value of 0, both reading views keep their layout text.
		if (null != deviceInfo && 0 != deviceInfo.getSensordata()) {
			// The low 16 bits are read as a signed value in hundredths and truncated, e.g. 0x09C4
			// (2500) gives 25° and 0xFF38 (-200) gives -2°.
			int tp = (int) (((short) (deviceInfo.getSensordata() & 0xffff)) / 100.0);
			// The high 16 bits are read as an unsigned value in hundredths, e.g. 0x1770 (6000)
			// gives 60%.
			int hm = (int) (((deviceInfo.getSensordata() >> 16) & 0xffff) / 100.0);

			tpStateValue.setTextColor(blueColor);
			tpStateValue.setText(tp + "°");

			humStateValue.setTextColor(blueColor);
			humStateValue.setText(hm + "%");

		}
	}

}
