/*
 * Builds one list row per device in a scene: icon, name, an include-in-scene check, a toggle
 * action, a delay picker and, for some device ids, a More button. Check and toggle states are read
 * from the entry with the same deviceUId in MyApp.mCurrentSceneDevice. Each edit is written both
 * to the row's Device and to that shared entry, so every listed device needs an entry there. The
 * More button opens a per-type settings screen for result. setScene_id supplies the id that the
 * infrared data screen receives.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.baoyz.actionsheet.ActionSheet;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.activity.ColorfulLightSceneSetActivity_;
import com.brilevan.ucanwell.zigbee.activity.DimmerLightSceneSetActivity_;
import com.brilevan.ucanwell.zigbee.activity.SceneIrDataListActivity_;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;

import java.util.List;

public class SceneDeviceAdapter extends BaseAdapter{
	private Activity mContext;
	private List<Device> mDeviceList;
	/**
	 * Sent only to the infrared data screen opened from More, and stays 0 until setScene_id is
	 * called.
	 */
	private int scene_id = 0;
	
	private ImageLoader mImageLoader;

	/**
	 * The context is later cast to AppCompatActivity for the delay sheet and used to start screens
	 * for result, so it must be an AppCompatActivity.
	 */
	public SceneDeviceAdapter(Activity context){
		mContext = context;
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list after replacing it.
	 */
	public void setDeviceList(List<Device> deviceList){
		this.mDeviceList = deviceList;
	}
	
	public void setScene_id(int scene_id) {
		this.scene_id = scene_id;
	}

	@Override
	public int getCount() {

		return mDeviceList == null ? 0 : mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// items and delays are parallel: the sheet reports the tapped index, which picks both the
		// label shown and the delay stored, e.g. index 3 stores 10.
		final String[] items = {"0 秒", "1 秒", "5 秒", "10 秒", "30 秒", "60 秒"};
		final byte[] delays = {0, 1, 5, 10, 30, 60};
		// A fresh row is inflated on every call, so each listener below is bound to this
		// position's device only.
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_scene_device_list, null);
		Holder holder = new Holder();

		holder.deviceTv = (TextView)view.findViewById(R.id.tv_device);
		holder.deviceIconIv = (ImageView)view.findViewById(R.id.icon);
		holder.addToSceneCheck = (CheckedTextView)view.findViewById(R.id.add_to_scene_check);
		holder.delaySp = (TextView)view.findViewById(R.id.tv_delay);
		holder.tvMore = (TextView) view.findViewById(R.id.tv_more);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(mContext, R.layout.item_time_spinner);
		for(int i = 0; i < items.length; i++){
			timeAdapter.add(items[i]);
		}
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		holder.toggleCheck = (CheckedTextView)view.findViewById(R.id.toggle);

		view.setTag(holder);

		final Device device = mDeviceList.get(position);
		// The icon is looked up by deviceId first, then by zoneType; with no match the layout's
		// own image stays.
		if(Constants.FbeeIconMap.get(device.deviceId) != null) {
			holder.deviceIconIv.setImageResource(Constants.FbeeIconMap.get(device.deviceId));
		}else if(Constants.HaimanIconMap.get(device.zoneType) != null){
			holder.deviceIconIv.setImageResource(Constants.HaimanIconMap.get(device.zoneType));
		}
		
		holder.deviceTv.setText(device.deviceName);

		// The check state comes from the shared entry, not from the row's device, and is unboxed
		// from a Boolean.
		Boolean checkMark = MyApp.mCurrentSceneDevice.get(device.deviceUId).checkMark;
		holder.addToSceneCheck.setChecked(checkMark);
		// Devices with controlType 2 or 5 get no toggle; for the others any nonzero toggleAction
		// shows as checked.
		if (device.controlType == 2
				|| device.controlType == 5) {
			holder.toggleCheck.setVisibility(View.GONE);
		}
		else{
			holder.toggleCheck.setVisibility(View.VISIBLE);

			int toggleAction = MyApp.mCurrentSceneDevice.get(device.deviceUId).toggleAction;
			holder.toggleCheck.setChecked(toggleAction == 0 ? false : true);
		}
		// The delay label shows the row device's delay, which the sheet below updates together
		// with the shared entry.
		holder.delaySp.setText(device.delay + "秒");
		holder.delaySp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The support fragment manager needed by the sheet comes from casting the
				// Activity.
				ActionSheet.createBuilder(mContext, ((AppCompatActivity)mContext).getSupportFragmentManager())
						.setCancelButtonTitle(R.string.cancel)
						.setOtherButtonTitles(items)
						.setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(ActionSheet actionSheet, int index) {
								TextView textView = (TextView) v;
								textView.setText(items[index]);
								// The delay is written to both the row's device and the shared
								// entry (a copy, kept in memory: saving it would insert a row).
								device.delay = delays[index];
								SparseArray<Device> mCurrentSceneDevice = MyApp.mCurrentSceneDevice;
								Device d = mCurrentSceneDevice.get(device.deviceUId);
								d.delay = delays[index];
								MyApp.mCurrentSceneDevice = mCurrentSceneDevice;
							}

							@Override
							public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

							}
						}).show();
			}
		});
		holder.toggleCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((CheckedTextView)v).toggle();
				// The view is flipped first, then its new state is stored as 1 for checked or 0
				// for unchecked on both objects.
				device.toggleAction = ((CheckedTextView)v).isChecked() ? 1 : 0;
				SparseArray<Device> mCurrentSceneDevice = MyApp.mCurrentSceneDevice;
				Device d = mCurrentSceneDevice.get(device.deviceUId);
				d.toggleAction = device.toggleAction;
				MyApp.mCurrentSceneDevice = mCurrentSceneDevice;
			}
		});
		holder.addToSceneCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CheckedTextView)v).toggle();
				// Same order as the toggle: flip the view, then copy its new state to the row
				// device and the shared entry.
				device.checkMark = ((CheckedTextView)v).isChecked();
				Device d = MyApp.mCurrentSceneDevice.get(device.deviceUId);
				d.checkMark = device.checkMark;
			}
		});

		// Only these four deviceId values have a More screen, and moreClick handles the same four.
		switch (device.deviceId) {
			case 257:
			case 353:
			case 528:
			case 544:
				// 更多
				holder.tvMore.setVisibility(View.VISIBLE);
				break;
			default:
				holder.tvMore.setVisibility(View.GONE);
				break;
		}
		holder.tvMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moreClick(v, position);
			}
		});
		return view;
	}
	
	/**
	 * Sets the row's device as the app's current Zigbee device, then picks a screen by deviceId:
	 * 257 gets the DeviceInfo, 353 stores it in MyApp.mCurrentDeviceInfo and gets scene_id, 528
	 * and 544 share one screen with type 1 or 2.
	 */
	private void moreClick(View v, int position){
		Device device = mDeviceList.get(position);
		Intent intent = null;
		// DeviceStateManager is keyed by the deviceUId turned into a string.
		DeviceInfo deviceInfo = DeviceStateManager.getInstance()
				.getDeviceInfo(device.deviceUId + "");
		MyApp.getInstance().setCurrentZigbeeDevice(device);
		switch (device.deviceId) {
			case 257:
				intent = new Intent(mContext, DimmerLightSceneSetActivity_.class);
				intent.putExtra("device", deviceInfo);

				break;
			case 353:
				MyApp.mCurrentDeviceInfo = deviceInfo;
				intent = new Intent(mContext, SceneIrDataListActivity_.class);
				intent.putExtra("extra_scene_id", scene_id);
				break;
			case 528:

				intent = new Intent(mContext, ColorfulLightSceneSetActivity_.class);
				intent.putExtra("device", deviceInfo);
				intent.putExtra("type", 1);

				break;
			case 544:

				intent = new Intent(mContext, ColorfulLightSceneSetActivity_.class);
				intent.putExtra("device", deviceInfo);
				intent.putExtra("type", 2);

				break;
		}
		// Any other deviceId leaves the intent null, so nothing starts; a started screen reports
		// back to the activity under request code 2.
		if (intent != null) {
			mContext.startActivityForResult(intent, 2);
		}
	}
	
	/**
	 * Holds the row's views while getView wires them.
	 */
	class Holder{
		TextView deviceTv;
		ImageView deviceIconIv;
		CheckedTextView addToSceneCheck;
		TextView delaySp;//时间选择
		CheckedTextView toggleCheck;
		TextView tvMore;//更多操作
	}
}
