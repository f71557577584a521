package com.normerex.tacticalnavigation.waypoint;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Fuses accelerometer and magnetometer readings into a magnetic heading from 0 to 360 degrees and
 * hands each new heading to the listener. Declination is left to the listener.
 */
public class Compass implements SensorEventListener {

    /**
     * Receives the magnetic heading in degrees, 0 to 360, on every usable reading.
     */
    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        // Both sensors must report, because getRotationMatrix needs gravity and the geomagnetic
        // field together.
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    /**
     * Low-pass weight: each reading adds 3%, which steadies the heading.
     */
    private final float mAlpha = 0.97f;

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity[0] = mAlpha * mGravity[0] + (1 - mAlpha) * event.values[0];
                mGravity[1] = mAlpha * mGravity[1] + (1 - mAlpha) * event.values[1];
                mGravity[2] = mAlpha * mGravity[2] + (1 - mAlpha) * event.values[2];
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = mAlpha * mGeomagnetic[0] + (1 - mAlpha) * event.values[0];
                mGeomagnetic[1] = mAlpha * mGeomagnetic[1] + (1 - mAlpha) * event.values[1];
                mGeomagnetic[2] = mAlpha * mGeomagnetic[2] + (1 - mAlpha) * event.values[2];
            }
            // Until both vectors have built up, getRotationMatrix returns false and the listener
            // is not called.
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is radians in -pi..pi; -90 degrees becomes 270.
                azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = (azimuth + 360) % 360;
                if (listener != null) {
                    listener.onNewAzimuth(azimuth);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
