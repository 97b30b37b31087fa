/*
 * Shows a list of Zigbee devices and routes taps on each row to a device action. getView inflates
 * or reuses a row, stores a Holder in it, and fills the icon, online mark and state label from the
 * live DeviceInfo that DeviceStateManager holds under the device's deviceUId. The root and switch
 * views of each row carry that Holder as their tag, and its position field lets the shared
 * listeners find the Device in mDeviceList. A tap on the switch toggles on/off state, a tap on the
 * row calls onItemClick, and a long press asks DeviceManagerActivity for its menu. setDeviceList
 * must be called before rows are drawn, because getCount reports zero while the list is null.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.activity.ColorfulLightActivity_;
import com.brilevan.ucanwell.zigbee.activity.DeviceManagerActivity;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.ir.IRDeviceListActivity;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManagerAdapter extends BaseAdapter {
	private Activity mContext;
	private ImageLoader mImageLoader;
	private List<Device> mDeviceList;
	private static final int OPEN_CONNECT = 256;
	private static final int OPEN_CONTROL = 257;
	private int openWhatAfterDownlandedProductPackage = OPEN_CONTROL;
	
	private DeviceManagerActivity mDeviceManagerPage;
	
	/**
	 * The context is cast to Activity, so passing a non-Activity Context throws
	 * ClassCastException. The ImageLoader shares the app-wide Volley request queue and
	 * BitmapCache.
	 */
	public DeviceManagerAdapter(Context contex , DeviceManagerActivity deviceManagerActivity) {
		mContext = (Activity) contex;
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
		mDeviceManagerPage = deviceManagerActivity;
	}
	
	/**
	 * The list is stored by reference and not copied. Callers must call notifyDataSetChanged
	 * themselves, because this setter does not.
	 */
	public void setDeviceList(List<Device> deviceList) {
		mDeviceList = deviceList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows until setDeviceList has
		// supplied one.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Row views are inflated once and then reused. Each view keeps its Holder in its tag, so
		// later binds skip the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wifi_adapter_device_manager, null);
			
			holder = new Holder();
			holder.root = convertView.findViewById(R.id.device_icon_root);
			holder.status = (ImageView) convertView.findViewById(R.id.status);
			holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.switchBt = convertView.findViewById(R.id.switchBt);
			holder.switchStateIcon = (ImageView) convertView.findViewById(R.id.switch_State_Icon);
			holder.stateName = (TextView) convertView.findViewById(R.id.state_name);
			
			holder.tempHumidityV = convertView.findViewById(R.id.rl_temp_humidity);
			holder.tempTv = (TextView) convertView.findViewById(R.id.tv_temp);
			holder.humidityTv = (TextView) convertView.findViewById(R.id.tv_humidity);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Listeners and tags are set again on every bind. A reused view must point at the row it
		// now shows, and position is written before the Holder goes into the tags the listeners
		// read.
		holder.switchBt.setOnClickListener(mDeviceSwitchClickListener);
		holder.root.setOnClickListener(mDeviceOnClickListener);
		holder.root.setOnLongClickListener(mDeviceOnLongClickListener) ;

		Device device = mDeviceList.get(position);
		holder.position = position;
		holder.root.setTag(holder);
		holder.switchBt.setTag(holder);
		
		holder.name.setText(device.deviceName);
		
		// Live state is keyed by the deviceUId as a decimal string. A null result means no state
		// is known, and the row is drawn as offline.
		DeviceInfo curDevice = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");
		if (null != curDevice) {
			// A deviceStatus of 0 means offline. In that case the offline icon and label are drawn
			// here, and the type cases below only replace them when the status is non-zero.
			if (curDevice.getDeviceStatus() == 0) {
				holder.status.setImageResource(R.drawable.icon_off);
				holder.switchStateIcon.setImageResource(R.drawable.cir_off);
				holder.stateName.setText("离线");
			} else {
				holder.status.setImageResource(R.drawable.icon_online);
			}
			
		} else {
			holder.status.setImageResource(R.drawable.icon_off);
			holder.switchStateIcon.setImageResource(R.drawable.cir_off);
			holder.stateName.setText("离线");
		}
		
		// The switch is made visible by default, and each type below hides it where it does not
		// apply. Reused rows need this reset because an earlier row may have hidden it.
		holder.switchBt.setVisibility(View.VISIBLE);
		
		int iconId = R.drawable.dev_icon_plug;
		
		switch (device.deviceId) {
		case 2://灯泡
			iconId = R.drawable.dev_icon_bulb;
			holder.tempHumidityV.setVisibility(View.GONE);
			if (null != curDevice && curDevice.getDeviceStatus() != 0) {
				if (curDevice.getDeviceState() == 0) {
					holder.switchStateIcon.setImageResource(R.drawable.cir_off);
					holder.stateName.setText("关");
				} else {
					holder.switchStateIcon.setImageResource(R.drawable.cir_on);
					holder.stateName.setText("开");
				}
			}
			break;
		case 9://插座
			iconId = R.drawable.dev_icon_plug;
			holder.tempHumidityV.setVisibility(View.GONE);
			if (null != curDevice && curDevice.getDeviceStatus() != 0) {//0表示断线
				if (curDevice.getDeviceState() == 0) {
					holder.switchStateIcon.setImageResource(R.drawable.cir_off);
					holder.stateName.setText("关");
				} else {
					holder.switchStateIcon.setImageResource(R.drawable.cir_on);
					holder.stateName.setText("开");
				}
			}
			break;
		case 10://门锁
			iconId = R.drawable.dev_icon_door;
			holder.tempHumidityV.setVisibility(View.GONE);
			holder.switchBt.setVisibility(View.GONE);
			if (null != curDevice && curDevice.getDeviceStatus() != 0) {
				if (curDevice.getDeviceState() == 0) {
					holder.switchStateIcon.setImageResource(R.drawable.cir_off);
					holder.stateName.setText("");
				} else if (curDevice.getDeviceState() == 1) {
					holder.switchStateIcon.setImageResource(R.drawable.cir_on);
					holder.stateName.setText("");
				}
			}
			break;
		// For these light ids the switch is hidden only when a DeviceInfo exists with status 0.
		// With no DeviceInfo at all, the switch stays visible.
		case 257://灯
		case 528:
		case 544:
			iconId = R.drawable.dev_icon_light;
			holder.tempHumidityV.setVisibility(View.GONE);
			if (null != curDevice) {
				if (curDevice.getDeviceStatus() != 0) {
					if (curDevice.getDeviceState() == 0) {
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("关");
					} else {
						holder.switchStateIcon.setImageResource(R.drawable.cir_on);
						holder.stateName.setText("开");
					}
				} else {//断线
					holder.switchBt.setVisibility(View.GONE);
				}
			}
			break;
		case 262://光感
			iconId = R.drawable.list_icon_optical_sensor;
			holder.tempHumidityV.setVisibility(View.GONE);
			holder.switchBt.setVisibility(View.GONE);
			break;
		case 353://红外
			holder.switchBt.setVisibility(View.GONE);
			iconId = R.drawable.dev_icon_infrared;
			holder.tempHumidityV.setVisibility(View.GONE);
			break;
		case 514://窗帘
            iconId = R.drawable.dev_icon_curtain;
            holder.tempHumidityV.setVisibility(View.GONE);
            if (null != curDevice && curDevice.getDeviceStatus() != 0) {
            	// The curtain mapping runs the other way from the switches: state 0 shows the "on"
            	// circle and label, while states 1 and 2 show "off". Any other state leaves the
            	// label as it was.
            	if (curDevice.getDeviceState() == 0) {
                	holder.switchStateIcon.setImageResource(R.drawable.cir_on);
                	holder.stateName.setText("开");
                } else if (curDevice.getDeviceState() == 1 || curDevice.getDeviceState() == 2) {
                	holder.switchStateIcon.setImageResource(R.drawable.cir_off);
                	holder.stateName.setText("关");
                }
            }
            
			break;
		case 770://温湿度
			holder.switchBt.setVisibility(View.GONE);
			holder.tempHumidityV.setVisibility(View.VISIBLE);
			iconId = R.drawable.dev_icon_hum_tem;
			if (null != curDevice && curDevice.getDeviceStatus() != 0) {
				// A reading of 0 is skipped, so the temperature and humidity texts keep what the
				// view already held.
				if(curDevice.getSensordata()!=0){
					int temp = curDevice.getSensordata();
					int temp1 = 0;
					int temp2 = 0;
					// The low 16 bits are read as a signed short before dividing by 100, so
					// readings below zero keep their sign. For example, 0x138809C4 gives 2500/100
					// = 25 for the low half and 5000/100 = 50 for the high half. A low half of
					// 0xFF06 is -250, which the int cast truncates to -2.
					temp1 = (int) (((short) (temp & 0xFFFF)) / 100.0);//温湿高16位为湿度 低16位为温度 100为硬件协议上的系数倍数 
					temp2 = (int) (((temp >> 16) & 0xFFFF) / 100.0);
					
					holder.tempTv.setText("" + temp1);
					holder.humidityTv.setText("" + temp2);
				}
			}
			break;
		case 1026://IAS设备
			holder.switchBt.setVisibility(View.VISIBLE);
            holder.tempHumidityV.setVisibility(View.GONE);
			
			// IAS rows are drawn by zoneType, with the switch left visible. A zoneType with no
			// case here keeps the default plug icon and no state text.
			switch (device.zoneType) {
			case -32768://烟感
				iconId = R.drawable.dev_icon_smoke;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					if(curDevice.getSensordata() == 17){
						holder.switchStateIcon.setImageResource(R.drawable.cir_abnormal);
						holder.stateName.setText("有烟雾");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("无烟雾");
					}
				}
				break;
			case -32767://气感
				iconId = R.drawable.dev_icon_human_sense;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					if(curDevice.getSensordata() == 1){
						holder.switchStateIcon.setImageResource(R.drawable.human_sense_body);
						holder.stateName.setText("有气");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("没气");
					}
				}
				break;
			case 0://人体感应
			case 13:
				iconId = R.drawable.dev_icon_human_sense;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					if(curDevice.getSensordata() == 1){
						holder.switchStateIcon.setImageResource(R.drawable.human_sense_body);
						holder.stateName.setText("有人");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("没人");
					}
				}
				break;
			case 21://门磁
				iconId = R.drawable.dev_icon_door;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					// Only the lowest bit of the contact reading matters: 4 shows closed and 5
					// shows open.
					if(curDevice.getSensordata() % 2 == 0){
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("已关门");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_on);
						holder.stateName.setText("已开门");
					}
				}
				break;
			case 40://烟感
				iconId = R.drawable.dev_icon_smoke;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					if(curDevice.getSensordata() == 17){
						holder.switchStateIcon.setImageResource(R.drawable.cir_abnormal);
						holder.stateName.setText("有烟雾");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("无烟雾");
					}
				}
				break;
			case 42://水感
				iconId = R.drawable.dev_icon_water;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					// For the water and gas zones, any non-zero reading counts as abnormal. The
					// emergency button below counts only exactly 2 as abnormal.
					if(curDevice.getSensordata() == 0){
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("正常");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_abnormal);
						holder.stateName.setText("有水");
					}
				}
				break;
			case 43://可燃气
				iconId = R.drawable.dev_icon_gas;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					if(curDevice.getSensordata() == 0){
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("正常");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_abnormal);
						holder.stateName.setText("有煤气");
					}
				}
				break;
			case 44://紧急按钮
				iconId = R.drawable.dev_icon_urgency;
				if (null != curDevice && curDevice.getDeviceStatus() != 0) {
					if(curDevice.getSensordata() == 2){
						holder.switchStateIcon.setImageResource(R.drawable.cir_abnormal);
						holder.stateName.setText("有紧急情况");
					}else{
						holder.switchStateIcon.setImageResource(R.drawable.cir_off);
						holder.stateName.setText("正常");
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			holder.tempHumidityV.setVisibility(View.GONE);
			break;
		}
		
		
		// iconId starts as the plug drawable, so unlisted deviceIds get the plug icon.
		holder.deviceIcon.setImageResource(iconId);
		
		return convertView;
	}

	/**
	 * Toggles between 1 and 0: state 1 becomes 0, and any other value becomes 1. The bytes of the
	 * password field, in the platform default charset, are logged one by one and sent along with
	 * the new state.
	 */
	private void switchDoorLock(Device device) {
		DeviceInfo curDevice = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");
		if (null == curDevice) {
			ToastUtils.showToast("设备不在线！");
		} else {
			byte pwd[] = password.getBytes();
			for (int i = 0; i < pwd.length; i++) { 
				Log.d("byte->", pwd[i] + ""); 
			} 
			int newState = curDevice.getDeviceState() == 1 ? 0 : 1;
			MyApp.getInstance().getSerial().setGatedoorState(curDevice, newState, pwd);
			
		}
	}
	
	/**
	 * Uses the same toggle rule as switchAction (1 becomes 0, anything else becomes 1), but sends
	 * at once on the calling thread.
	 */
	private void switchCurtain(Device device, int streetType) {
		DeviceInfo curDevice = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");
		if (null == curDevice) {
			ToastUtils.showToast("deviceInfo is null");
		} else {
			int newState = curDevice.getDeviceState() == 1 ? 0 : 1;
			MyApp.getInstance().getSerial().setDeviceState(curDevice, newState);
		}
	}
	
	
	/**
	 * Holds one row's views plus position, the index that row was last bound to. Both click
	 * listeners resolve that index against the current mDeviceList.
	 */
	class Holder {
		ImageView deviceIcon;
		TextView name;
		View switchBt;
		ImageView switchStateIcon;
		TextView stateName;
		int position;
		ImageView status;
		View root;
		View tempHumidityV;
		TextView tempTv;
		TextView humidityTv;
	}

	/**
	 * Reads the Holder that getView stored on the switch view, so a tap acts on the row as it is
	 * currently bound.
	 */
	private View.OnClickListener mDeviceSwitchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Holder holder = (Holder) v.getTag();
			final Device device = mDeviceList.get(holder.position);
			
			switchAction(device);
			
		}
		
	};

	/**
	 * Sends row taps through onItemClick with no AdapterView, so the same method also works as an
	 * item-click callback.
	 */
	private View.OnClickListener mDeviceOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Holder holder = (Holder) v.getTag();
			onItemClick(null, v, holder.position, 0);
		}
	};

	private View.OnLongClickListener mDeviceOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Holder holder = (Holder) v.getTag();
			Device device = mDeviceList.get(holder.position);
			// Returning true consumes the long press, so the root's click listener does not also
			// fire when the finger lifts.
			mDeviceManagerPage.showMenuDialog(device);
			return true;
		}

	};

	/**
	 * Any response whose "result" is missing or not "1" counts as failure and shows a toast.
	 * Success shows nothing.
	 */
	private Response.Listener<JSONObject> mCmdListener = new Response.Listener<JSONObject> () {
		@Override
		public void onResponse(JSONObject response) {
			if (response == null) {
				ToastUtils.showToast(R.string.remote_failed);
			} else {
				try {
					if (!((String) response.get("result")).equals("1")) {
						ToastUtils.showToast(R.string.remote_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showToast(R.string.remote_failed);
				}
			}
		}
	};

	private Response.ErrorListener mCmdErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Only no-connection and timeout errors get their own messages. Other non-null errors
			// show the generic failure text, and a null error shows nothing.
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast("网络异常，请检查网络是否可用");
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast("请求超时，请检查网络是否可用");
			} else if(error != null) {
				ToastUtils.showToast(R.string.remote_failed);
			}
			
		}
	};

	/**
	 * The command runs on a new thread after a 150 ms pause, so the UI thread never blocks. The
	 * current state is read only when the thread sends, after the pause, and state 1 becomes 0
	 * while any other state becomes 1.
	 */
	private void switchAction(Device device) {
		final DeviceInfo curDevice = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");
		if (null == curDevice) {
			ToastUtils.showToast("deviceInfo is null");
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					SystemClock.sleep(150);
					MyApp.getInstance().getSerial().setDeviceState(curDevice, curDevice.getDeviceState() == 1?0:1);
				}
			}).start();
		}
	}
	
	String password = "03080";
	
	/**
	 * An offline device (status 0) returns with no feedback. A missing DeviceInfo only shows a
	 * toast and does not stop the click, so the cases below can receive a null curDevice.
	 */
	public void onItemClick(AdapterView<?> paramAdapterView, View v, int position, long id) {
		Device device = mDeviceList.get(position);
		Intent i = null;
		DeviceInfo curDevice = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");
		if (null != curDevice) {
			if (curDevice.getDeviceStatus() == 0) return;
		} else {
			ToastUtils.showToast("无法获取设备!");
		}
		
		MyApp myApp = MyApp.getInstance();
		// The tapped device is stored on MyApp before dispatch, so screens opened below can read
		// it from there.
		myApp.setCurrentZigbeeDevice(device);
		String pathY,url;
		switch (device.deviceId) {
		case 2:
			switchAction(device);
			break;
		case 9:
			switchAction(device);
			break;
		case 10:
			// The lock and curtain pages are HTML files in the app's assets. Each call passes the
			// full URL, the page path relative to pathY, and pathY itself.
			pathY = "file:///android_asset/sjg_6";
			url = pathY + "/view_zh-cn/lock.html";
			ActivityShowUtils.showDeviceWebViewActivity(mContext, url, "view_zh-cn/lock.html", pathY, false);
			break;
		case 257:
		case 528:
		case 544:
			// The light screen receives the DeviceInfo as the "device" extra. That extra is null
			// when no live state was found.
			i = new Intent(mContext, ColorfulLightActivity_.class);
			i.putExtra("device", curDevice);
			break;
			
		case 353:
			// The IR list screen gets its device through the static MyApp.mCurrentDeviceInfo field
			// instead of an intent extra.
			MyApp.mCurrentDeviceInfo = curDevice;
			i = new Intent(mContext, IRDeviceListActivity.class);
			break;
		
		case 514:
			pathY = "file:///android_asset/sjg_6";
			url = pathY + "/view_zh-cn/win.html";
			// Without live state, the curtain page is opened with a default state of 1.
			int deviceState = curDevice == null ? 1 : curDevice.getDeviceState();
			ActivityShowUtils.showDeviceWebViewActivity(mContext, url, "view_zh-cn/win.html", pathY, false, 1, deviceState);
            break;
            
		default:
			break;
		}
		// Only the two cases that build an Intent start an Activity here. The other cases either
		// act directly or open their page through ActivityShowUtils.
		if (i != null) {
			mContext.startActivity(i);
		}
	}
	
	
	

}
