/*
 * Registers for accelerometer updates on start and unregisters on stop; mStarted guards against
 * registering twice. Each kept reading is compared with the last kept one, and readings less than
 * UPDATE_INTERVAL ms after it are ignored. The first reading after start only sets the baseline
 * for the next comparison.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Detects a shake from the accelerometer: a fast enough change of acceleration between two
 * readings. start and stop may be called any number of times.
 */
public class ShakeListener implements SensorEventListener {
	private static final int SPEED_THRESHOLD = 3000;
	private static final int UPDATE_INTERVAL = 70;

	private final SensorManager mSensorManager;
	private OnShakeListener mOnShakeListener = null;
	private boolean mStarted = false;
	private long mLastTime = 0;
	private float mLastX, mLastY, mLastZ;

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mOnShakeListener = listener;
	}

	public void start() {
		if (!mStarted && mSensorManager != null) {
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				// mStarted follows whether registration succeeded, so a failed start can be tried
				// again. Resetting mLastTime makes the next reading a fresh baseline instead of a
				// comparison.
				mStarted = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
				mLastTime = 0;
			}
		}
	}

	public void stop() {
		if (mStarted) {
			mSensorManager.unregisterListener(this);
			mStarted = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = SystemClock.uptimeMillis();
		long interval = now - mLastTime;
		if (interval < UPDATE_INTERVAL)
			return;
		float x = event.values[0], y = event.values[1], z = event.values[2];
		if (mLastTime != 0) {
			float dx = x - mLastX, dy = y - mLastY, dz = z - mLastZ;
			// This is the length of the change in acceleration per millisecond, times 10000. A
			// change of 25 over 80 ms gives 25 / 80 * 10000 = 3125, which is above the threshold
			// of 3000.
			double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
			if (speed >= SPEED_THRESHOLD && mOnShakeListener != null) {
				mOnShakeListener.onShake();
			}
		}
		mLastTime = now;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		boolean onShake();
	}
}
