/*
 * Turns accelerometer and magnetometer readings into a 0–360° heading and pushes it to whichever
 * views and listener have been attached. The constructor looks up both sensors, start registers
 * this object for their events and stop unregisters it. Between those calls, each event updates a
 * low-pass filtered copy of its sensor's vector and rebuilds the heading. It then updates the
 * horizontal strip, the rotating arrow, the text and the listener, in that order. Every view is
 * null-checked on use, so any of them may be attached, replaced or left out at any time.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerex.tacticalnavigation.compass_utm.widgets.CompassView;

import java.util.Locale;

public class Compass implements SensorEventListener {
    /**
     * Hears each new heading, for screens that turn their own views (barometer's map).
     */
    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    /**
     * Latest heading in degrees, kept in [0, 360).
     */
    private float azimuth = 0f;
    /**
     * Angle the arrow was last animated to; it is the start point of the next animation.
     */
    private float currentAzimuth = 0f;
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    private boolean showHeadingSymbols = false;

    private TextView azimuthTextView;
    private ImageView arrowImageView;
    private CompassView horizontalCompass;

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
        if (horizontalCompass != null)
            horizontalCompass.setDegrees(azimuth);
        if (arrowImageView == null)
            return;

        float startAzimuth = currentAzimuth;
        // Picks the shorter way round so the arrow never spins the long way across north. From
        // 350° to 10°, the start becomes -10°, so the animation covers 20° instead of 340°.
        if (azimuth - startAzimuth > 180) {
            startAzimuth += 360;
        } else if (startAzimuth - azimuth > 180) {
            startAzimuth -= 360;
        }
        // Angles are negated so the image turns against the device, keeping its north mark on
        // north; the pivot is the image's centre.
        Animation an = new RotateAnimation(-startAzimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;
        an.setDuration(500);
        an.setRepeatCount(0);
        // Keeps the final rotation after the animation ends; without it the image would snap back
        // to its unrotated pose.
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            // The cast truncates, so 359.7° shows as 359°.
            if (showHeadingSymbols)
                azimuthTextView.setText(String.format(Locale.US, "%d°%s", (int) azimuth, UnitConverter.headingSymbol((int) azimuth)));
            else
                azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are handled one at a time under this object's lock, so two events never update
        // the filtered arrays and the heading at once.
        synchronized (this) {
            // low-pass filter on the three sensor axes
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each reading adds 3% and 97% of the old value stays, which smooths jitter. From
                // 0, a steady 9.81 reading reaches 0.29 after one event.
                mGravity[0] = mGravity[0] * 0.97f + event.values[0] * (1f - 0.97f);
                mGravity[1] = mGravity[1] * 0.97f + event.values[1] * (1f - 0.97f);
                mGravity[2] = mGravity[2] * 0.97f + event.values[2] * (1f - 0.97f);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = mGeomagnetic[0] * 0.97f + event.values[0] * (1f - 0.97f);
                mGeomagnetic[1] = mGeomagnetic[1] * 0.97f + event.values[1] * (1f - 0.97f);
                mGeomagnetic[2] = mGeomagnetic[2] * 0.97f + event.values[2] * (1f - 0.97f);
            }
            float R[] = new float[9];
            float I[] = new float[9];
            // This fails while filtered gravity is below the library's free-fall limit of a tenth
            // of standard gravity, so nothing updates until the filter warms up. From zero at a
            // steady 9.81, that takes four accelerometer events.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);

                // getOrientation yields -180°..180°; adding 360 and taking the remainder maps -30°
                // to 330° and leaves 45° at 45°.
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustText();
                if (listener != null)
                    listener.onNewAzimuth(azimuth);
            }
        }
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }

    /**
     * This overload also chooses whether the heading symbol is appended; the one-argument overload
     * keeps the earlier choice.
     */
    public void setAzimuthTextView(TextView azimuthTextView, boolean showHeadingSymbols) {
        this.showHeadingSymbols = showHeadingSymbols;
        this.azimuthTextView = azimuthTextView;
    }

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setHorizontalCompass(CompassView horizontalCompass) {
        this.horizontalCompass = horizontalCompass;
    }

    // A compass strip given in place of an arrow shows the heading as the horizontal compass does.
    public void setArrowImageView(CompassView horizontalCompass) {
        this.horizontalCompass = horizontalCompass;
    }
}
