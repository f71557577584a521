package com.normerex.tacticalnavigation.gps_test_data.satellites;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns accelerometer and magnetometer readings into a heading in degrees, from 0 up to but not
 * including 360, and hands each new heading to the listener.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;
    private final SensorManager sensorManager;
    private final Sensor gsensor;
    private final Sensor msensor;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private boolean hasGravity = false, hasGeomagnetic = false;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    public void start() {
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Low-pass filter keeping 97% of the old value; the first reading of each sensor is taken
        // as it is.
        float[] target;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            target = mGravity;
            if (!hasGravity) System.arraycopy(event.values, 0, target, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            target = mGeomagnetic;
            if (!hasGeomagnetic) System.arraycopy(event.values, 0, target, 0, 3);
            hasGeomagnetic = true;
        } else {
            return;
        }
        for (int i = 0; i < 3; i++) {
            target[i] = target[i] * 0.97f + event.values[i] * 0.03f;
        }

        float[] R = new float[9];
        float[] I = new float[9];
        // false while the two readings can't define an orientation (e.g. before both arrived).
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);
            // orientation[0] is the azimuth in radians, -π..π; -90° becomes 270°.
            float azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            if (listener != null) {
                listener.onNewAzimuth(azimuth);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
