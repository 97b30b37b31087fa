/*
 * Shows which scenes or devices the device passed in the intent is bound to, in a two-group
 * expandable list. onCreate registers three broadcast receivers, empties the local Scene table,
 * and asks the serial link for every scene and for the bind info; the device list comes from the
 * database. Scene replies fill sceneList and the table. Bind replies set checkedGroupPosition (0
 * for a scene, 1 for devices) and checkedSceneOrDevieIdList. Each reply refreshes the adapter once
 * init has built it.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.SceneBindAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scene_bind)
public class SceneBindActivity extends BaseActivity {

	/**
	 * Intent extra key under which the caller puts the DeviceInfo whose bindings are shown.
	 */
	public static final String KEY_DEVICE = "device";

	@ViewById(R.id.iv_back)
	ImageView backIv;
	@ViewById(R.id.elv_data)
	ExpandableListView dataElv;

	// 选中的设备
	private DeviceInfo device;

	/**
	 * 所有情景模式
	 */
	private List<Scene> sceneList = new ArrayList<Scene>();
	/**
	 * 所有设备
	 */
	private List<Device> deviceList = new ArrayList<Device>();
	private SceneBindAdapter sceneBindAdapter;

	// 绑定的情景或设备
	private int checkedGroupPosition = -1;
	/**
	 * -1 means no binding is known yet; the bind receivers set it to 0 or 1 and refill this list
	 * with the bound scene id or device ids.
	 */
	private List<Integer> checkedSceneOrDevieIdList = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered before the requests below go out, so the broadcast replies
		// those requests trigger can be caught.
		registerSceneGet();
		registerBindSceneGet();
		registerBindDeviceGet();

		// The Scene table is emptied before scenes are requested, so afterwards it holds only the
		// scenes that scene_get broadcasts report.
		Serial serial = MyApp.getInstance().getSerial();
		// 清空数据库中所有场景模式
		new Delete().from(Scene.class).execute();
		// 获取所有场景模式
		serial.getSences();
		// 获取所有设备
		loadDevices();
	}

	@Override
	protected void onDestroy() {
		// All three receivers registered in onCreate are released here.
		unregisterReceiver(sceneReceiver);
		unregisterReceiver(bindSceneReceiver);
		unregisterReceiver(bindDeviceReceiver);
		super.onDestroy();
	}

	/**
	 * 数据库获取所有设备
	 */
	private void loadDevices() {
		// Devices with any of the excluded control types or the excluded device id are left out of
		// deviceList, so they never show in the device group.
		List<Device> devices = Device.getAll();
		for (Device d : devices) {
			// 排除部分控制类型与设备类型
			if (d.controlType != 2
					&& d.controlType != 5
					&& d.controlType != 8
					&& d.deviceId != 4) {
				deviceList.add(d);
			}
		}

		// The answer is expected on the bind_scene_get and bind_device_get broadcasts handled
		// below.
		Serial serial = MyApp.getInstance().getSerial();
		// 获取该设备的绑定关系
		serial.getBindInfo();
	}

	@AfterViews
	public void init() {
		// 获取传递而来的设备
		device = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		// The adapter is built only once; the int checkedGroupPosition is passed by value here, so
		// later changes reach the adapter only through setCheckedGroupPosition.
		if (sceneBindAdapter == null) {
			sceneBindAdapter = new SceneBindAdapter(this, device, sceneList, deviceList, checkedGroupPosition, checkedSceneOrDevieIdList);
			dataElv.setAdapter(sceneBindAdapter);
			// ChildOnClick
			dataElv.setOnChildClickListener(sceneBindAdapter);
			// 展开全部
			dataElv.expandGroup(0);
			// Group 0 holds scenes and group 1 devices, matching the positions the bind receivers
			// set.
			dataElv.expandGroup(1);
			// 不允许点击
			dataElv.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) -> true);
			// 取消绘制 GroupIconView
			dataElv.setGroupIndicator(null);
		}
	}

	@Override
	protected void initEvents() {
		backIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	private void registerSceneGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.scene_get");
		registerReceiver(sceneReceiver, filter);
	}
	private void registerBindSceneGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.bind_scene_get");
		registerReceiver(bindSceneReceiver, filter);
	}
	private void registerBindDeviceGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.bind_device_get");
		registerReceiver(bindDeviceReceiver, filter);
	}

	/**
	 * 场景信息返回
	 */
	private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
				short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
				String sceneName = intent.getStringExtra("extra_scene_name");

				// An existing row with this id is updated, otherwise a new one is made, so
				// repeated replies add no rows; e.g. a second reply for id 3 only rewrites that
				// row's name and adds nothing to sceneList.
				Scene scene = Scene.getById(sceneId);
				if (scene == null) {
					scene = new Scene();
				}
				scene.sceneId = sceneId;
				scene.sceneName = sceneName;
				scene.save();
				// 判断集合中是否包含此场景
				if (sceneList == null) {
					sceneList = new ArrayList<Scene>();
				}
				Boolean notContained = true;
				for (Scene s : sceneList) {
					if (s.sceneId == scene.sceneId) {
						notContained = false;
					}
				}
				if (notContained) {
					sceneList.add(scene);
				}

				if (sceneBindAdapter != null) {
					sceneBindAdapter.notifyDataSetChanged();
				}
				
			}
		}
	};
	
	/**
	 * 返回该设备的绑定关系，情景模块
	 */
	private BroadcastReceiver bindSceneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.bind_scene_get".equals(intent.getAction())) {
				int uid = intent.getIntExtra("extra_device_uid", 0);
				int sceneId = intent.getIntExtra("extra_timer_bind_scene_tar_id", 0);

				// Only replies for this screen's device are applied; a scene binding replaces any
				// earlier selection with the one scene id, e.g. sceneId 7 gives group 0 and list
				// [7].
				if (uid == device.getUId()) {
					checkedGroupPosition = 0;
					checkedSceneOrDevieIdList.clear();
					checkedSceneOrDevieIdList.add(sceneId);
					System.out.println("bind scene id = " + sceneId);

					if (sceneBindAdapter != null) {
						sceneBindAdapter.notifyDataSetChanged();
						sceneBindAdapter.setCheckedGroupPosition(checkedGroupPosition);
					}
				}
			}
		}
	};
	
	/**
	 * 返回该设备的绑定关系，设备模块
	 */
	private BroadcastReceiver bindDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.bind_device_get".equals(intent.getAction())) {
				int uid = intent.getIntExtra("extra_device_uid", 0);
				int[] deviceUIds = intent.getIntArrayExtra("extra_timer_bind_device_tar_ids");

				// A null or empty id array is ignored and keeps the previous selection; otherwise
				// every id is copied in, e.g. {12, 15} gives group 1 and list [12, 15].
				if (uid == device.getUId() && deviceUIds != null && deviceUIds.length > 0) {
					checkedGroupPosition = 1;
					checkedSceneOrDevieIdList.clear();
					for (int i = 0; i < deviceUIds.length; i++) {
						checkedSceneOrDevieIdList.add(deviceUIds[i]);
					}
					System.out.println("bind device id = " + deviceUIds);

					if (sceneBindAdapter != null) {
						sceneBindAdapter.notifyDataSetChanged();
						sceneBindAdapter.setCheckedGroupPosition(checkedGroupPosition);
					}
				}
			}
		}
	};
}
