/*
 * Listens to the accelerometer and magnetometer between start() and stop(), smooths each reading,
 * and turns the two into a 0..360 heading. It pushes the heading to whichever views the setters
 * supplied; each view is null-checked, so any may be left out. setLocation supplies the
 * declination and the sun and moon azimuths. After the first successful call, every sensor update
 * also repositions the two markers. All work from a sensor event runs under this object's lock.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam.utils;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Heading of the stamp camera's compass from the smoothed accelerometer and magnetometer, true
 * north when GpsStampCamAppManager.isTrueNorth (declination of the last location). The compass
 * layout turns against the heading; the sun and moon markers sit on the circle around it at their
 * azimuths relative to the heading, each with a divider line turned the same way.
 */
public class Compass implements SensorEventListener {
    /**
     * Both filtered vectors start at zero and approach a steady reading gradually: after 30
     * samples they hold 1 − 0.97³⁰ ≈ 60% of it. The first headings therefore lag the device.
     */
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    /**
     * Degrees in 0..360 once onSensorChanged wraps it; it is read by adjustArrow and adjustText.
     */
    private float azimuth = 0f;
    private final SensorManager sensorManager;
    private final Sensor gsensor;
    private final Sensor msensor;

    private ViewGroup arrowView;
    private TextView azimuthTextView;
    private TextView headingSymbolTextView;
    private View sunView;
    private View moonView;
    private View divSun;
    private View divMoon;

    /**
     * Set only when setLocation gets through the calculator. Until then adjustArrow turns only the
     * compass layout.
     */
    private boolean hasLocation = false;
    private float sunAngle;
    private float moonAngle;
    /**
     * Null until setLocation; while null, the true-north correction is skipped even if it is
     * switched on.
     */
    private GeomagneticField geomagneticField;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        // One listener object takes both sensors, and onSensorChanged tells them apart by type.
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // Removes this listener from both sensors in one call.
        sensorManager.unregisterListener(this);
    }

    public void setArrowImageView(ViewGroup arrowView) {
        this.arrowView = arrowView;
    }

    public void setAzimuthTextView(TextView azimuthTextView, TextView headingSymbolTextView) {
        this.azimuthTextView = azimuthTextView;
        this.headingSymbolTextView = headingSymbolTextView;
    }

    /**
     * The markers must be ConstraintLayout children with a circle constraint.
     */
    public void setSunView(View sunView) {
        this.sunView = sunView;
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
    }

    public void setSunMoonDiv(View divSun, View divMoon) {
        this.divSun = divSun;
        this.divMoon = divMoon;
    }

    /**
     * Sun and moon azimuths and the declination at this place and time.
     */
    public void setLocation(Location location) {
        // A null location is ignored, so the previous azimuths and declination stay in use.
        if (location == null) return;
        // Any exception is swallowed. geomagneticField is assigned first, so a failure in the
        // calculator can leave a new declination next to the old sun and moon angles.
        try {
            geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), System.currentTimeMillis());

            // Calendar.getInstance returns the current instant, read here in UTC fields.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Calendar months are zero-based; the calculator takes longitude first, in radians.
            SunMoonCalculator smc = new SunMoonCalculator(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND), Math.toRadians(location.getLongitude()), Math.toRadians(location.getLatitude()));
            smc.calcSunAndMoon();
            // The calculator gives radians; the markers need degrees.
            sunAngle = (float) Math.toDegrees(smc.sun.azimuth);
            moonAngle = (float) Math.toDegrees(smc.moon.azimuth);
            hasLocation = true;
            adjustArrow();
        } catch (Exception e) {
        }
    }

    private void adjustArrow() {
        if (arrowView != null) {
            // Negative rotation makes the layout counter the heading: a 30° heading turns it 30°
            // counterclockwise.
            arrowView.setRotation(-azimuth);
        }
        if (!hasLocation) return;
        // Angles relative to the heading: with the sun at 100° and a heading of 30°, the marker
        // sits at 70°.
        placeMarker(sunView, divSun, sunAngle - azimuth);
        placeMarker(moonView, divMoon, moonAngle - azimuth);
    }

    private void placeMarker(View marker, View divider, float angle) {
        // Wraps negative differences: sun 10° and heading 350° give −340, which becomes 20.
        angle = (angle + 360) % 360;
        if (marker != null && marker.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) marker.getLayoutParams();
            lp.circleAngle = angle;
            // Setting the params again makes the layout apply the new circle angle.
            marker.setLayoutParams(lp);
        }
        if (divider != null) {
            divider.setRotation(angle);
        }
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            // The cast truncates, so 359.7° shows as 359°.
            azimuthTextView.setText(String.format(Locale.US, "%d°", (int) azimuth));
        }
        if (headingSymbolTextView != null) {
            headingSymbolTextView.setText(UnitConverter.headingSymbol((int) azimuth));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // low-pass filter on the three sensor axes
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                for (int i = 0; i < 3; i++) mGravity[i] = mGravity[i] * 0.97f + event.values[i] * 0.03f;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                for (int i = 0; i < 3; i++) mGeomagnetic[i] = mGeomagnetic[i] * 0.97f + event.values[i] * 0.03f;
            }
            // getRotationMatrix fills these arrays; it returns false and changes nothing on screen
            // when the vectors cannot give a rotation.
            float[] R = new float[9];
            float[] I = new float[9];
            if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                // Turns the magnetic heading into true north: 350° plus a declination of 15° gives
                // 365, which the next line wraps to 5.
                if (GpsStampCamAppManager.getInstance().isTrueNorth && geomagneticField != null) {
                    azimuth += geomagneticField.getDeclination();
                }
                // getOrientation returns −180..180, so −90° becomes 270°.
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustText();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
