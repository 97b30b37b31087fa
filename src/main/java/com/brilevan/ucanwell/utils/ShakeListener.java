/*
 * Detects shakes from accelerometer readings and calls ShakeInterface.shakeDetected. setOpenShake
 * switches detection on or off. The host's onResume and onPause register and unregister the
 * sensor, but only while detection is switched on. Each accepted reading is compared with the
 * previous one to get a speed, with a minimum time between readings and between reported shakes.
 */
package com.brilevan.ucanwell.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇检测：打开后在 onResume 注册加速度传感器，onPause 注销；
 * 两次采样间加速度变化超过阈值即回调一次（间隔至少 1 秒）
 */
public class ShakeListener implements SensorEventListener {

	public interface ShakeInterface {
		void shakeDetected();
	}

	/**
	 * Compared with the scaled speed computed below, not with the raw sensor values.
	 */
	private static final int SPEED_THRESHOLD = 3000;
	private static final int UPDATE_INTERVAL = 70;
	private static final int SHAKE_GAP = 1000;

	private final SensorManager mSensorManager;
	private final ShakeInterface mShakeInterface;
	private boolean mOpenShake;
	/**
	 * Records whether registration succeeded, so repeated onResume or onPause calls do nothing
	 * extra.
	 */
	private boolean mRegistered;
	private long mLastUpdateTime;
	private long mLastShakeTime;
	private float mLastX, mLastY, mLastZ;

	public ShakeListener(Context context, ShakeInterface shakeInterface) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mShakeInterface = shakeInterface;
	}

	public void setOpenShake(boolean open) {
		mOpenShake = open;
		if (open) {
			onResume();
		} else {
			onPause();
		}
	}

	public void onResume() {
		if (!mOpenShake || mRegistered || mSensorManager == null) {
			return;
		}
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// registerListener returns false on failure. That leaves mRegistered false, so the
			// next onResume tries again.
			mRegistered = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void onPause() {
		if (mRegistered) {
			mSensorManager.unregisterListener(this);
			mRegistered = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		long interval = now - mLastUpdateTime;
		// Readings less than 70 ms apart are dropped without updating the stored values.
		if (interval < UPDATE_INTERVAL) {
			return;
		}
		mLastUpdateTime = now;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float dx = x - mLastX;
		float dy = y - mLastY;
		float dz = z - mLastZ;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		// Change per millisecond times 10000, so a change of 25 over 80 ms gives 3125, which is
		// over the threshold. The first reading after a long pause divides by a large interval, so
		// its speed comes out near zero.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
		// A shake within 1000 ms of the last reported one is ignored.
		if (speed >= SPEED_THRESHOLD && now - mLastShakeTime > SHAKE_GAP) {
			mLastShakeTime = now;
			mShakeInterface.shakeDetected();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
