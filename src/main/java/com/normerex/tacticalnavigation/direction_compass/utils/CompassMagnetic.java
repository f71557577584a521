/*
 * Turns accelerometer and magnetometer readings into a compass heading and uses them to drive a
 * rotating arrow, a heading label and a bubble-style leveler. start() registers this listener for
 * both sensors and stop() removes it. In between, each onSensorChanged call smooths the new
 * reading, moves the leveler on accelerometer events, then rebuilds the rotation matrix from both
 * smoothed vectors. When that succeeds, it updates azimuth, pitch and roll and then calls
 * adjustArrow and adjustText. Views are attached through the setters, and the arrow, label and
 * leveler steps are skipped while their main view is unset. setZeroForAccelerometer makes the
 * current tilt the new zero after a short delay.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;

import java.util.Locale;

public class CompassMagnetic implements SensorEventListener {
    /**
     * Smoothed sensor vectors shared by both event types; they start at zero and approach real
     * readings only over many events because each event adds just 3% of the new value.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    /**
     * azimuth is the latest heading in degrees, kept in [0, 360); currentAzimuth is the angle the
     * arrow was last animated to, used as the next animation's start.
     */
    private float azimuth = 0f;
    private float currentAzimuth = 0f;

    private SensorManager sensorManager;

    private Sensor gsensor;

    private Sensor msensor;

    public CompassMagnetic(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Both sensors must be registered because every heading computation needs the latest gravity
     * and the latest magnetic vector together.
     */
    public void start() {
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * A single unregister call with only the listener removes both sensor registrations made in
     * start().
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    private void adjustArrow() {
        if (arrowImageView == null) {
            return;
        }

        // Shifts the start angle by 360 so the arrow turns the short way round. Example:
        // currentAzimuth 350 and azimuth 10 give 10 - 350 = -340, so the start becomes -10 and the
        // animation runs from 10 to -10, a 20 degree turn instead of 340.
        float startAzimuth = currentAzimuth;
        if (azimuth - startAzimuth > 180) {
            startAzimuth += 360;
        } else if (azimuth - startAzimuth < -180) {
            startAzimuth -= 360;
        }
        // Angles are negated so the arrow turns opposite to the device heading; both pivots are
        // 0.5 relative to the view, so it spins about its centre.
        Animation an = new RotateAnimation(-startAzimuth, -azimuth, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;

        an.setDuration(500);
        an.setRepeatCount(0);
        // Fill-after keeps the arrow at its end angle once the animation finishes, so the next
        // animation starts where this one left off.
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);

        // layArrow is rotated straight to the new angle without animation, and it is used whenever
        // arrowImageView is set, so both are passed together in setArrowImageView.
        layArrow.setRotation(-currentAzimuth);
    }
    /**
     * Writes the whole degrees followed by the heading symbol, with a bold font span covering only
     * the symbol; any failure, such as the font not loading, leaves the label unchanged.
     */
    private void adjustText() {
        try {
            if (azimuthTextView != null) {
                String numbers = String.format(Locale.US, "%d°", (int) azimuth);
                final String degrees = UnitConverter.headingSymbol((int) azimuth);
                SpannableString spannableString = new SpannableString(numbers + degrees);
                Typeface typeface = ResourcesCompat.getFont(Application.getContext(), R.font.arialbd);
                CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", typeface);
                spannableString.setSpan(typefaceSpan, numbers.length(), numbers.length() + degrees.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                azimuthTextView.setText(spannableString);
            }
        } catch (Exception ignored) {

        }
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            synchronized (this) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Exponential smoothing: each reading contributes 3%. Example: a stored x of 0
                    // and a reading of 9.8 give 0.294 after one event.
                    final float alpha = 0.97f;

                    mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
                    mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
                    mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];

                    if (imgLeveler != null) {
                        float newX;
                        float newY;
                        // Dead zone: a smoothed component under 0.3 keeps the leveler at its
                        // resting position on that axis.
                        if (Math.abs(mGravity[0]) < 0.3) {
                            newX = relativeX;
                        } else {
                            // Offset is gravity times cordLength / 20, clamped so the leveler
                            // stays inside the cord. Example: cordLength 200 gives a scale of 10,
                            // so an x of 5 moves it 50 px right of relativeX, and a result that
                            // would push its right edge past 200 is pulled back to 200 minus its
                            // width.
                            newX = relativeX + (mGravity[0] * cordScale);
                            if (newX < 0) {
                                newX = 0;
                            }
                            if (newX + imgLeveler.getWidth() > cordLength) {
                                newX = cordLength - imgLeveler.getWidth();
                            }
                        }
                        if (Math.abs(mGravity[1]) < 0.3) {
                            newY = relativeY;
                        } else {
                            // The y component is negated because the sensor y axis points toward
                            // the top of the device while screen y grows downward.
                            newY = relativeY + (-mGravity[1] * cordScale);
                            if (newY < 0) {
                                newY = 0;
                            }
                            if (newY + imgLeveler.getHeight() > cordLength) {
                                newY = cordLength - imgLeveler.getHeight();
                            }
                        }

                        // Translation is measured from the resting position and then reduced by
                        // the zero offset captured in setZeroForAccelerometer.
                        translationX = (newX - zeroX) - relativeX;
                        translationY = (newY - zeroY) - relativeY;

                        // While zeroing is pending the translation is still computed, so the
                        // delayed task can capture it, but the views are not moved.
                        if (allowTranslation) {
                            imgLeveler.setTranslationX(translationX);
                            imgLeveler.setTranslationY(translationY);
                            viewInfo.setTranslationX(translationX);
                            viewInfo.setTranslationY(translationY);
                        }
                    }
                }

                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    final float alpha = 0.97f;

                    mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
                    mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
                    mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
                }

                // Runs after either sensor type, so the heading refreshes on every event using the
                // latest stored values of both vectors.
                float[] R = new float[9];
                float[] I = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

                if (success) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // orientation[0] is in radians in [-π, π], which becomes degrees in [-180,
                    // 180] here.
                    azimuth = (float) Math.toDegrees(orientation[0]);
                    // For true north, the declination from the shared manager's field is added,
                    // but only once that field has been set.
                    if (DirectionCompassAppManager.getInstance().isTrueNorth && DirectionCompassAppManager.getInstance().geomagneticField != null) {
                        azimuth += DirectionCompassAppManager.getInstance().geomagneticField.getDeclination();
                    }

                    pitch = (float) Math.toDegrees(orientation[1]);
                    roll = (float) Math.toDegrees(orientation[2]);
                    if (allowTranslation && txtXY != null) {
                        // Shows the tilt relative to the captured zero, with roll as X and pitch
                        // as Y.
                        txtXY.setText(String.format(Locale.US, "X %.1f°\nY %.1f°", roll - zeroRoll, pitch - zeroPitch));
                    }

                    // Wraps into [0, 360). Example: -90 becomes 270, and 190 stays 190.
                    azimuth = (azimuth + 360) % 360;
                    adjustArrow();
                    adjustText();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Returns 0 until the first successful rotation matrix.
     */
    public float getAzimuth() {
        return this.azimuth;
    }

    private TextView azimuthTextView;
    private View layArrow;
    private ImageView arrowImageView;

    private int cordLength;
    private float cordScale;
    private float relativeX;
    private float relativeY;
    private ImageView imgLeveler;

    private float zeroX = 0;
    private float zeroY = 0;
    private float pitch;
    private float roll;
    boolean allowTranslation = true;
    private float translationX = 0;
    private float translationY = 0;
    private float zeroPitch = 0;
    private float zeroRoll = 0;

    public void setAzimuthTextView(TextView azimuthTextView) {
        this.azimuthTextView = azimuthTextView;
    }
    public void setArrowImageView(ImageView arrowImageView, View layArrow) {
        this.arrowImageView = arrowImageView;
        this.layArrow = layArrow;
    }
    /**
     * cordScale is derived here. Example: a cordLength of 300 gives 15 px of movement per unit of
     * smoothed gravity.
     */
    public void setLeveler(ImageView imgLeveler, View viewInfo, TextView txtXY, int cordLength, float relativeX, float relativeY) {
        this.cordLength = cordLength;
        this.viewInfo = viewInfo;
        this.txtXY = txtXY;
        this.imgLeveler = imgLeveler;
        this.cordScale = cordLength / 20f;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
    }

    private View viewInfo;
    private TextView txtXY;
    /**
     * Clears the offsets first, so for the next 100 ms translations and angles are computed raw.
     * The delayed task then stores those raw values as the new zero and resumes moving the views.
     * The Handler uses the calling thread's Looper, so this must be called from a thread that has
     * one.
     */
    public void setZeroForAccelerometer() {
        resetZeroForAccelerometer();
        allowTranslation = false;
        new Handler().postDelayed(() -> {
            allowTranslation = true;
            zeroX = translationX;
            zeroY = translationY;
            zeroPitch = pitch;
            zeroRoll = roll;
        }, 100);
    }
    /**
     * With all offsets at zero, the displayed tilt and the leveler position are raw sensor-derived
     * values.
     */
    public void resetZeroForAccelerometer() {
        zeroX = 0;
        zeroY = 0;
        zeroPitch = 0;
        zeroRoll = 0;
    }
}
