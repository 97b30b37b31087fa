/*
 * Process-wide singleton holding a concurrent map from device uid to DeviceInfo. Callers read or
 * remove single entries, or get the map itself rather than a copy.
 */
package com.eltezo.utils;

import com.brilevan.ucanwell.utils.StringUtils;
import com.eltezo.zllctl.DeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备状态管理类
 * 
 * @see DeviceInfo
 */
public class DeviceStateManager {
	private static volatile DeviceStateManager mInstance = null;

	private ConcurrentHashMap<String, DeviceInfo> mDeviceInfoMap = new ConcurrentHashMap<String, DeviceInfo>();

	private DeviceStateManager() {
		mDeviceInfoMap = new ConcurrentHashMap<String, DeviceInfo>();
	}

	/**
	 * Because the field is volatile and null is checked again inside the lock, concurrent first
	 * calls build exactly one instance, and later calls skip locking.
	 */
	public static DeviceStateManager getInstance() {
		if (mInstance == null) {
			synchronized (DeviceStateManager.class) {
				if (mInstance == null) {
					mInstance = new DeviceStateManager();
				}
			}
		}
		return mInstance;
	}

	public Map<String, DeviceInfo> getDeviceInfoMap() {
		return mDeviceInfoMap;
	}

	/**
	 * Returns null both for a uid that StringUtils.isEmpty rejects and for an unknown uid, so
	 * callers cannot tell these cases apart.
	 */
	public DeviceInfo getDeviceInfo(String deviceUid) {
		DeviceInfo device = null;
		if (StringUtils.isEmpty(deviceUid)) {
			device = null;
		} else {
			try {
				device = mDeviceInfoMap.get(deviceUid);
			} catch (Throwable e) {
				e.printStackTrace();
				device = null;
			}
		}
		return device;
	}

	public void removeDevicesState(String deviceUid) {
		if (!StringUtils.isEmpty(deviceUid)) {
			try {
				mDeviceInfoMap.remove(deviceUid);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
