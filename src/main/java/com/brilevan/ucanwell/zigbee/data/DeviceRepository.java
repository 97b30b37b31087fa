/*
 * Implements DeviceDataSource, with results meant for the callback argument. It also adds a
 * getDevicesByDeviceId overload that takes only the callback and no id.
 */
package com.brilevan.ucanwell.zigbee.data;

import android.support.annotation.NonNull;

public class DeviceRepository implements DeviceDataSource {

	@Override
	public void getDevices(@NonNull loadDeviceCallback callback) {

	}

	@Override
	public void getDevicesByDeviceId(int deviceId, @NonNull loadDeviceCallback callback) {

	}

	public void getDevicesByDeviceId(@NonNull loadDeviceCallback callback) {

	}
}
