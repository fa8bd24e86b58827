/*
 * Watches the accelerometer from onResume until onPause and calls OnShakeListener.onShake when a
 * reading on any single axis goes past SHAKE_THRESHOLD.
 */
package com.talvifen.doorapp.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer while registered (onResume to onPause) and reports a shake when
 * the acceleration on any axis passes SHAKE_THRESHOLD (m/s², about twice gravity).
 */
public class ShakeUtils implements SensorEventListener {

    private static final float SHAKE_THRESHOLD = 19f;

    private SensorManager mSensorManager;
    private OnShakeListener mOnShakeListener;

    public ShakeUtils(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener onShakeListener) {
        mOnShakeListener = onShakeListener;
    }

    public void onResume() {
        // With no sensor service or no accelerometer nothing is registered, so onShake is never
        // called.
        Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onPause() {
        if (mSensorManager != null) {
            // Unregistering stops the readings, so onPause must follow each onResume.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || mOnShakeListener == null) {
            return;
        }
        // Axes are checked one by one and never combined. For example, x=20 fires while x=15 with
        // y=15 does not. Each event that passes the threshold fires again, so one long shake can
        // report several times.
        for (float value : event.values) {
            if (Math.abs(value) > SHAKE_THRESHOLD) {
                mOnShakeListener.onShake();
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
