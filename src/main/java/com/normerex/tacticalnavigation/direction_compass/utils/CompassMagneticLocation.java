/*
 * Computes a compass heading from smoothed accelerometer and magnetometer readings and shows it on
 * an animated arrow and two text labels. start() and stop() register and unregister this listener
 * for both sensors. Each event updates one smoothed vector, rebuilds the rotation matrix from
 * both, and on success stores a heading normalized to [0, 360), then calls adjustArrow and
 * adjustText. True-north correction comes from the shared DirectionCompassAppManager settings.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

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

public class CompassMagneticLocation implements SensorEventListener {
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;

    private SensorManager sensorManager;

    private Sensor gsensor;

    private Sensor msensor;

    public CompassMagneticLocation(Context context) {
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

        // Signed shortest turn in [-180, 180). Example: currentAzimuth 350 and azimuth 10 give (10
        // - 350 + 540) % 360 - 180 = 20, so the arrow animates from -350 to -370. Both angles are
        // in [0, 360), so the sum before % is never negative.
        float delta = ((azimuth - currentAzimuth + 540f) % 360f) - 180f;
        Animation an = new RotateAnimation(-currentAzimuth, -(currentAzimuth + delta), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        // The normalized azimuth is stored rather than currentAzimuth + delta; these differ by a
        // multiple of 360, which is the same on-screen angle.
        currentAzimuth = azimuth;

        an.setDuration(500);
        an.setRepeatCount(0);
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);
    }
    /**
     * azimuthTextView is optional, but txtHeading is used without a check, so setHeadingTextView
     * must be called before the first sensor event.
     */
    private void adjustText() {
        if (azimuthTextView != null) {
            azimuthTextView.setText(String.format("%d°", (int) azimuth));
        }
        txtHeading.setText(String.format(Locale.US, "%d°%s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth)));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                final float alpha = 0.97f;

                // Each reading contributes 3% to the stored vector, which damps jitter at the cost
                // of a slower response.
                mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
                mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
                mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                final float alpha = 0.97f;

                mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
                mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
                mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
            }

            // Recomputed after either sensor type, using the latest stored value of the other
            // vector.
            float[] R = new float[9];
            float[] I = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                // Declination is added only when true north is selected and the shared geomagnetic
                // field has been set.
                if (DirectionCompassAppManager.getInstance().isTrueNorth && DirectionCompassAppManager.getInstance().geomagneticField != null) {
                    azimuth += DirectionCompassAppManager.getInstance().geomagneticField.getDeclination();
                }

                // Wraps into [0, 360). Example: -45 becomes 315.
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustText();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private TextView azimuthTextView;
    private TextView txtHeading;
    private ImageView arrowImageView;

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }
    public void setHeadingTextView(TextView txtHeading) {
        this.txtHeading = txtHeading;
    }
    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }
}
