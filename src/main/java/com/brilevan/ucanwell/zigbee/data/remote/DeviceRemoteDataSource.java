/*
 * Remote implementation of DeviceDataSource, with results handed to the loadDeviceCallback passed
 * in.
 */
package com.brilevan.ucanwell.zigbee.data.remote;

import android.support.annotation.NonNull;

import com.brilevan.ucanwell.zigbee.data.DeviceDataSource;

public class DeviceRemoteDataSource implements DeviceDataSource
{

	@Override
	public void getDevices(@NonNull loadDeviceCallback callback)
	{

	}

	@Override
	public void getDevicesByDeviceId(int deviceId, @NonNull loadDeviceCallback callback)
	{

	}

	/**
	 * This overload is not part of the interface and takes no device id, so callers holding a
	 * DeviceDataSource reference cannot reach it.
	 */
	public void getDevicesByDeviceId(@NonNull loadDeviceCallback callback)
	{

	}
}
