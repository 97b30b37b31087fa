/*
 * Declares how Device lists are loaded through a callback. Callers pass a loadDeviceCallback, and
 * its onDeviceLoaded receives either all devices or the devices for one device id.
 */
package com.brilevan.ucanwell.zigbee.data;

import android.support.annotation.NonNull;

import com.brilevan.ucanwell.zigbee.db.Device;

import java.util.List;

public interface DeviceDataSource
{

	interface loadDeviceCallback
	{

		void onDeviceLoaded(List<Device> devices);

	}

	void getDevices(@NonNull loadDeviceCallback callback);

	void getDevicesByDeviceId(int deviceId, @NonNull loadDeviceCallback callback);

}
