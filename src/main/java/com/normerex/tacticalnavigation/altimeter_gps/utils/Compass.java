/*
 * Turns accelerometer and magnetometer readings into a compass heading from 0 to 360 degrees.
 * After construction and start(), each sensor event is smoothed into the shared gravity and
 * geomagnetic vectors. Those vectors are combined into a rotation matrix, and the azimuth it
 * yields drives an animated arrow, an optional text label and the onAzimuthChanged hook. The views
 * are optional and can be attached at any time through the setters. stop() unregisters the
 * listener from both sensors.
 */
package com.normerex.tacticalnavigation.altimeter_gps.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class Compass implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    /**
     * Exponentially smoothed sensor vectors. Either sensor's event updates only its own vector,
     * but both are read on every event.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    /**
     * Angle the arrow was last animated to, so each animation starts where the previous one ended.
     */
    private float currentAzimuth = 0f;
    private TextView azimuthTextView;
    private ImageView arrowImageView;
    private boolean showHeadingSymbols = false;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    private void adjustArrow() {
        if (arrowImageView == null) {
            return;
        }


        float startAzimuth = currentAzimuth;
        // Shifts the start by a full turn so the arrow takes the short way round. Going from 350
        // to 10, the start becomes -10, giving a 20 degree turn instead of 340.
        if (azimuth - startAzimuth > 180) {
            startAzimuth += 360;
        } else if (startAzimuth - azimuth > 180) {
            startAzimuth -= 360;
        }
        // Both angles are negated so the image turns against the heading, pivoting about its own
        // centre.
        Animation an = new RotateAnimation(-startAzimuth, -azimuth,

                Animation.RELATIVE_TO_SELF, 0.5f,

                Animation.RELATIVE_TO_SELF,

                0.5f);

        currentAzimuth = azimuth;

        an.setDuration(500);

        an.setRepeatCount(0);

        // Keeps the final rotation after the animation ends; without it the arrow would snap back
        // to its unrotated state.
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);
    }


    private void adjustText() {
        if (azimuthTextView != null) {
            if (showHeadingSymbols) {
                // The heading is truncated, not rounded: 359.7 shows as 359° followed by the
                // symbol N.
                azimuthTextView.setText(String.format(Locale.US, "%d\u00B0%s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth)));
            } else {
                azimuthTextView.setText(String.format(Locale.US, "%d\u00B0", (int) azimuth));
            }
        }
    }

    public void setAzimuthTextView(TextView tv) {
        azimuthTextView = tv;
    }

    public void setAzimuthTextView(TextView tv, boolean showHeadingSymbols) {
        this.showHeadingSymbols = showHeadingSymbols;
        azimuthTextView = tv;
    }

    public void setArrowImageView(ImageView arrowView) {
        arrowImageView = arrowView;
    }

    /**
     * Smoothing weight: each reading moves a filtered component only 3% of the way toward the new
     * value. For example, from 0 toward 9.8 it becomes 0.294.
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
            float R[] = new float[9];
            float I[] = new float[9];
            // Recomputed after either sensor's event, using the latest filtered values of both.
            // When no usable matrix results, the heading and views keep their previous state.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                // Maps the -180..180 degree result of getOrientation onto 0..360, e.g. -90 becomes
                // 270.
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustText();
                onAzimuthChanged(azimuth);
            }
        }
    }

    /**
     * Called with each new heading, after the arrow and text are updated.
     */
    protected void onAzimuthChanged(float azimuth) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
