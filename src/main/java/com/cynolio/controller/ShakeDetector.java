/*
 * Turns raw accelerometer events into onShake calls on the listener given at construction; the
 * detector must be registered with a SensorManager to get events.
 */
package com.cynolio.controller;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake when the accelerometer reads more than 2.7 g, at most once per 500 ms.
 */
public class ShakeDetector implements SensorEventListener {

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
	private static final int SHAKE_SLOP_TIME_MS = 500;

	public interface OnShakeListener {
		void onShake();
	}

	private OnShakeListener listener;
	private long shakeTimestamp;

	public ShakeDetector(OnShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by earth gravity gives each axis in g, so a phone lying still reads about 1 g
		// overall.
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		// Example: readings of 0, 0 and 29.4 m/s² give 3.0 g, which is above 2.7, so they count as
		// a shake.
		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			long now = System.currentTimeMillis();
			// shakeTimestamp starts at 0, so the first strong reading always passes; readings
			// within 500 ms are dropped without moving the timestamp, so a long shake reports
			// about twice a second.
			if (now - shakeTimestamp < SHAKE_SLOP_TIME_MS)
				return;
			shakeTimestamp = now;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
