/*
 * Shows one Zigbee sensor: its current state from the DeviceInfo passed in the launching intent,
 * and its battery level and message log from the server. init runs after the views are bound: it
 * calls showState, then requests the sensor messages for the current device, and getSensorMsg
 * fills the battery views and the shared datas list that backs the ListView adapter. The clean-log
 * button asks the server to delete the messages, and cleanResult empties datas only once the
 * server reports success.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.GetSensorMsg;
import com.brilevan.ucanwell.zigbee.result.GetSensorMsg.DataBean;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.zllctl.DeviceInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 传感器标题等基础信息
 */
@EActivity(R.layout.activity_sensor_msg)
public class SensorMsgActivity extends BaseActivity {
	@ViewById(R.id.tv_title)
	TextView tvTitle;
	@ViewById(R.id.electricity_value)
	SeekBar sbElectricityValue;
	@ViewById(R.id.electricity_number)
	TextView tvElectricityNumber;
	@ViewById(R.id.tv_state_value)
	TextView deviceState;
	@ViewById(R.id.iv_phone_call) ImageView ivPhoneCall;
	@ViewById(R.id.listView) ListView lvLog;
	@ViewById(R.id.offline_tip)
	View offlineTip;
	@ViewById(R.id.iv_back) ImageView ivBack;

	/**
	 * Creates the Retrofit service used for both the fetch and the delete requests; it is built
	 * when the activity object is constructed.
	 */
	UCanWellService service = ServiceGenerator.createService(UCanWellService.class);

	/**
	 * Backing list for the adapter; getSensorMsg and cleanResult change it, and each change is
	 * followed by notifyDataSetChanged so the ListView redraws.
	 */
	private List<DataBean> datas = new ArrayList<>();
	/**
	 * Adapter over datas; positions serve as item ids, since the entries carry no id used here.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public DataBean getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// Inflates a row only when there is no recycled view, and caches the TextView in a
			// ViewHolder tag so recycled rows skip findViewById.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(SensorMsgActivity.this,
						R.layout.item_sensor_log, null);
				viewHolder.msg = (TextView) convertView.findViewById(R.id.tv_msg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DataBean item = datas.get(position);

			String time = item.getCtime();

			SimpleDateFormat sdf = new
					SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String format = sdf.format(Integer.parseInt(time)*1000);

			// Each row shows only the entry's content text.
			viewHolder.msg.setText(item.getContent());

			return convertView;
		}

	};

	@AfterViews
	public void init () {
		// Runs first because it needs only the intent extra, not the network result.
		showState();

		// The SeekBar only displays the battery level, so user dragging is disabled.
		sbElectricityValue.setEnabled(false);

		Device device = MyApp.getInstance().getCurrentZigbeeDevice();
		tvTitle.setText(device.deviceName);

		lvLog.setAdapter(adapter);
		// The request runs on the io scheduler, and the result comes back on the main thread
		// because both handlers touch views.
		addNetSubscription(
				service.getSensorMsg(ParamsHelper.sensorMsgParams("" + device.deviceUId))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(result -> getSensorMsg (result),
								throwable -> netError(throwable)));
	}


	@Click({R.id.iv_back, R.id.btn_clean_log})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.btn_clean_log:
				cleanLog();
				break;
		}
	}

	/**
	 * Handles the fetch result: on error code 0 it updates the battery views and replaces the log
	 * entries; on any other code it shows the server's error message as a toast.
	 */
	final void getSensorMsg (GetSensorMsg result) {

		if (0 == result.getErrcode()) {
			// Clears before adding so that a repeated fetch replaces the entries rather than
			// appending duplicates.
			datas.clear();

			try {
				if (TextUtils.isEmpty(result.getElectricity())) {
					tvElectricityNumber.setText("0%");

					sbElectricityValue.setProgress(0);
				} else {
					String electricity = result.getElectricity();
					// The value is divided by 3.3 and scaled to a percentage, e.g. "2.97" gives
					// 90.0, shown as "90%".
					double d = (Double.parseDouble(electricity) / 3.3 * 100);

					String result2 = String.format("%.0f", d);
					tvElectricityNumber.setText(result2 + "%");

					// Progress is ten times the percentage, so the 90% example sets progress 900.
					sbElectricityValue.setProgress((int) (10 * d));
				}
			} catch (Exception e) {
				// A malformed battery value is logged and reported to Bugly, and execution
				// continues so the log list still refreshes.
				e.printStackTrace();
				CrashReport.postCatchedException(e);
			}

			List<DataBean> data = result.getData();
			// A null or empty data list leaves datas empty after the clear above.
			if (null != data && data.size() > 0) {
				datas.addAll(data);
			}

			adapter.notifyDataSetChanged();
		} else {
			ToastUtils.showToast(result.getErrmsg());
		}
	}

	/**
	 * 清理日志
	 */
	private void cleanLog () {
		// Sends the same device-id parameters as the fetch, so the delete targets the messages of
		// the current Zigbee device.
		Device device = MyApp.getInstance().getCurrentZigbeeDevice();
		addNetSubscription(service.delSensorMsg(ParamsHelper.sensorMsgParams("" + device.deviceUId))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> cleanResult (result),
						throwable -> netError(throwable)));
	}

	final void cleanResult (BaseResult result) {
		if (0 == result.getErrcode()) {
			datas.clear();

			adapter.notifyDataSetChanged();
		} else {
			ToastUtils.showToast(result.getErrmsg());
		}
	}

	/**
	 * Caches the row's message TextView so getView can reuse it.
	 */
	class ViewHolder {
		TextView msg;
	}

	/**
	 * Sets the state label from the intent's DeviceInfo: the zone type picks a pair of texts, and
	 * getSensorAlarm picks which of the two is shown.
	 */
	private void showState() {
		int color = R.color.blue_text;
		int blueColor = ContextCompat.getColor(this, color);

		DeviceInfo deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("extra_device_info");
		// Zone types without a case leave deviceState as the layout defines it.
		switch (deviceInfo.zoneType) {
			case -32768:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("正常");
				} else {
					deviceState.setText("有烟雾");
				}
				break;
			case -32767:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("正常");
				} else {
					deviceState.setText("气体泄露");
				}
				break;
			case 13:
			// Types 13 and 0 share the same texts, meaning "nobody" and "somebody present".
			case 0:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("无人");
				} else {
					deviceState.setText("有人");
				}
				break;
			case 21:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("门磁关");
				} else {
					deviceState.setText("门磁开");
				}
				break;
			case 40:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("正常");
				} else {
					deviceState.setText("有烟雾");
				}
				break;
			case 277:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("已撤防");
				} else {
					deviceState.setText("已布防");
				}
				break;
			case 42:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("水位正常");
				} else {
					deviceState.setText("水位异常");
				}
				break;
			case 43:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("正常");
				} else {
					deviceState.setText("气体泄露");
				}
				break;
			case 44:
				deviceState.setVisibility(View.VISIBLE);
				deviceState.setTextColor(blueColor);
				if (0 == getSensorAlarm(deviceInfo.getSensordata())) {
					deviceState.setText("正常");
				} else {
					deviceState.setText("有紧急情况");
				}
				break;
		}
	}

	/**
	 * 获取传感器状态
	 *
	 * @param data
	 * @return 0 安全模式
	 *         1 报警模式
	 */
	public static int getSensorAlarm (int data) {
		// Returns 1 when either of the two lowest bits is set, else 0; e.g. data 2 gives 1 and
		// data 4 gives 0.
		int result = 0;
		if (1 == (data & 0x0001) || 2 == (data & 0x0002)) {
			result = 1;
		}
		return result;
	}

}
