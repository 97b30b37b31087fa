/*
 * Reports one device location to a Listener, using the network or the GPS provider. getLocation
 * answers at once, on the caller's thread, when the provider is off, permission is missing or a
 * last known fix exists. Otherwise it asks for one update on the main looper. That answer arrives
 * later through onLocationChanged or onProviderDisabled, which pass it on to the stored listener.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * 一次性定位：先给出最近一次已知位置，没有时请求一次更新
 */
public class Locator implements LocationListener {

	public enum Method {
		NETWORK, GPS
	}

	public interface Listener {
		void onLocationFound(Location location);

		void onLocationNotFound();
	}

	private final Context mContext;
	private LocationManager mLocationManager;
	/**
	 * Holds the listener from the latest getLocation call. A new call replaces it for any update
	 * still pending.
	 */
	private Listener mListener;

	public Locator(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void getLocation(Method method, Listener listener) {
		mListener = listener;
		// Any method other than GPS uses the network provider.
		String provider = method == Method.GPS ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			if (mLocationManager == null || !mLocationManager.isProviderEnabled(provider)) {
				listener.onLocationNotFound();
				return;
			}
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null) {
				listener.onLocationFound(last);
				return;
			}
			// requestSingleUpdate delivers at most one fix and then stops by itself.
			mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			// 没有定位权限
			listener.onLocationNotFound();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null) {
			mListener.onLocationFound(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		// A provider switched off while waiting counts as no location.
		if (mListener != null) {
			mListener.onLocationNotFound();
		}
	}
}
