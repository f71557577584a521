/*
 * Drives a compass screen from the accelerometer and magnetometer. Each event is low-pass filtered
 * into gravity and field vectors and turned into a 0–360° heading, which is optionally shifted
 * from magnetic to true north. The heading is applied to an animated arrow, a heading text pair,
 * sun and moon markers and a heading arc, and accelerometer events also move a bubble leveler
 * first. Callers attach views through the setters and call start and stop around the screen's
 * lifetime. setLocation keeps the sun and moon bearings current, and startHeading and stopHeading
 * bracket an arc measurement once setArcView and setStartAngleViews have been called.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.tacticalnavigation.compass_utm.widgets.ArcView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CompassMagnetic implements SensorEventListener {
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;
    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;

    private TextView azimuthTextView;
    private TextView azimuthTypeTextView;
    private ImageView arrowImageView;
    private ArcView arcView;
    /**
     * Sun and moon bearings in degrees from north, computed in setLocation; both stay 0 until a
     * location has been processed.
     */
    private float sunAngle;
    private float moonAngle;
    private View sunView;
    private View moonView;
    private ConstraintLayout.LayoutParams sunViewLP;
    private ConstraintLayout.LayoutParams moonViewLP;
    private RelativeLayout.LayoutParams lp;
    private ImageView imgLeveler;
    /**
     * Side length in pixels of the leveler's square track; the bubble is clamped inside it.
     */
    private int cordLength;
    /**
     * Pixels per m/s² of tilt, cordLength / 20, so a full 9.81 tilt moves the bubble about half
     * the track from its rest point.
     */
    private float cordScale;
    private float relativeX;
    private float relativeY;
    /**
     * True during setLocation's ten-minute quiet period, when new locations are ignored.
     */
    private boolean skipLocation=false;

    /**
     * True between startHeading and stopHeading; it gates the arc update and the start-heading
     * rotations.
     */
    private boolean arcViewVisible=false;

    private TextView txtStartHeading;
    private View layStartHeading;

    public CompassMagnetic(Context context) {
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
        if(arcView!=null && arcViewVisible)
            arcView.setEndAngle(azimuth);

        if (arrowImageView == null)
            return;

        float startAzimuth = currentAzimuth;
        if (azimuth - startAzimuth > 180) {
            startAzimuth += 360;
        } else if (startAzimuth - azimuth > 180) {
            startAzimuth -= 360;
        }
        Animation an = new RotateAnimation(-startAzimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;
        an.setDuration(500);
        an.setRepeatCount(0);
        an.setFillAfter(true);

        arrowImageView.startAnimation(an);
        // Markers are placed relative to the heading, when setSunView and setMoonView have been
        // called (net_cell's compasses have just the arrow). Example: sun at 90° with heading 30°
        // gives 60°.
        if (sunView != null) {
            sunViewLP.circleAngle = sunAngle - azimuth;
            // The moon params are used whenever the sun view is set, so setMoonView must be called
            // along with setSunView.
            moonViewLP.circleAngle = moonAngle - azimuth;
            sunView.setLayoutParams(sunViewLP);
            moonView.setLayoutParams(moonViewLP);
        }

        if(arcViewVisible) {
            // The two rotations are equal and opposite, by the turn since the start. With start
            // 40° and heading 100°, the text turns 60° and the layout -60°.
            txtStartHeading.setRotation(azimuth - arcView.getStartAngle());
            layStartHeading.setRotation(arcView.getStartAngle() - azimuth);
        }
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            String text = String.format(Locale.US, "%d°", (int) azimuth);
            String symbol = UnitConverter.headingSymbol((int) azimuth);
            azimuthTextView.setText(text);
            // azimuthTypeTextView is set in the same setter as azimuthTextView, so one null check
            // covers both.
            azimuthTypeTextView.setText(symbol);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // low-pass filter on the three sensor axes
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity[0] = mGravity[0] * 0.97f + event.values[0] * (1f - 0.97f);
                mGravity[1] = mGravity[1] * 0.97f + event.values[1] * (1f - 0.97f);
                mGravity[2] = mGravity[2] * 0.97f + event.values[2] * (1f - 0.97f);

                // The leveler runs only on accelerometer events, before the heading step, so it
                // moves even when the rotation matrix fails.
                if(imgLeveler!=null){
                    float posX,posY;
                    // A tilt under 0.3 m/s² on an axis snaps the bubble back to its rest
                    // coordinate, so it stays put when the device is nearly level.
                    if (Math.abs(mGravity[0])<0.3f)
                        posX=relativeX;
                    else {
                        // Example: cordLength 200 (scale 10), rest x 80 and filtered x 2.0 give
                        // posX = 100. The result is then clamped to [0, 200 − bubble width].
                        posX=mGravity[0] * cordScale + relativeX;
                        if (posX<0) {
                            posX=0f;
                        }
                        if(posX+ imgLeveler.getWidth()>cordLength)
                            posX =cordLength- imgLeveler.getWidth();
                    }

                    if (Math.abs(mGravity[1])<0.3f)
                        posY=relativeY;
                    else {
                        // The y reading uses the opposite sign from x, then gets the same offset
                        // and clamping.
                        posY = -mGravity[1] * cordScale + relativeY;
                        if (posY<0) {
                            posY=0f;
                        }

                        if(posY+ imgLeveler.getHeight()>cordLength)
                            posY =cordLength- imgLeveler.getHeight();
                    }

                    // Margins place the bubble inside a RelativeLayout, and the same params object
                    // is reused for every event.
                    lp.setMargins((int) posX, (int) posY, 0, 0);
                    imgLeveler.setLayoutParams(lp);
                }

            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = mGeomagnetic[0] * 0.97f + event.values[0] * (1f - 0.97f);
                mGeomagnetic[1] = mGeomagnetic[1] * 0.97f + event.values[1] * (1f - 0.97f);
                mGeomagnetic[2] = mGeomagnetic[2] * 0.97f + event.values[2] * (1f - 0.97f);
            }
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]);
                // Declination is added before normalising, and only when true north is on and a
                // field model exists. A raw -170° with declination -15° gives -185°, which ends as
                // 175°.
                if(CompassUtmAppManager.getInstance().isTrueNorth && CompassUtmAppManager.getInstance().geomagneticField!=null)
                    azimuth+=CompassUtmAppManager.getInstance().geomagneticField.getDeclination();

                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustText();
            }
        }
    }

    public void setStartAngleViews(View layStartHeading, TextView txtStartHeading) {
        this.layStartHeading = layStartHeading;
        this.txtStartHeading = txtStartHeading;
    }

    public void setAzimuthTextView(TextView azimuthTextView, TextView azimuthTypeTextView) {
        this.azimuthTextView = azimuthTextView;
        this.azimuthTypeTextView = azimuthTypeTextView;
    }

    public void setArrowImageView(ImageView arrowImageView) {
        this.arrowImageView = arrowImageView;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
        // The cast requires the view to sit in a ConstraintLayout; the stored params are changed
        // and reapplied on each heading change.
        this.sunViewLP = (ConstraintLayout.LayoutParams) sunView.getLayoutParams();
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
        this.moonViewLP = (ConstraintLayout.LayoutParams) moonView.getLayoutParams();
    }

    public void setArcView(ArcView arcView) {
        this.arcView = arcView;
    }

    public void setLeveler(ImageView imgLeveler, int cordLength, float originalX, float originalY) {
        // The params use wrap_content, so the bubble keeps its own size and only its margins
        // change.
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.cordLength=cordLength;
        this.imgLeveler = imgLeveler;
        cordScale=cordLength/20f;
        relativeX=originalX;
        relativeY=originalY;
    }

    public void setLocation(Location currentLocation) {
        // to avoid too many updates
        if(skipLocation)
            return;

        // The flag is set before computing, so even a failed calculation blocks new locations for
        // the full quiet period.
        skipLocation=true;


        // update next 10min
        new Handler().postDelayed(() -> skipLocation=false,600_000);

        // Any exception leaves the previous sun and moon angles in place.
        try{
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Uses the current UTC time. Calendar months are zero-based, hence the +1, and
            // longitude and latitude are passed in radians.
            SunMoonCalculator smcalc = new SunMoonCalculator(c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND),
                    currentLocation.getLongitude() * Math.PI / 180.0,
                    currentLocation.getLatitude() * Math.PI / 180.0);

            smcalc.calcSunAndMoon();

            // The azimuths come back in radians and are stored in degrees for the markers' circle
            // angles.
            sunAngle=(float)(smcalc.sun.azimuth*(180/ Math.PI));
            moonAngle=(float)(smcalc.moon.azimuth*(180/ Math.PI));
        }catch (Exception ignored){
        }
    }

    /**
     * Requires setStartAngleViews and setArcView first, since those views are used without null
     * checks; the current heading becomes the arc's fixed start.
     */
    public void startHeading() {
        txtStartHeading.setText(String.format(Locale.US, "%d", (int) azimuth));
        layStartHeading.setVisibility(View.VISIBLE);

        arcView.setStartAngle(azimuth);
        arcView.setVisibility(View.VISIBLE);

        arcViewVisible=true;
    }

    public void stopHeading() {
        // Hides the arc and the start label; the arc keeps its last end angle and stops following
        // the heading.
        arcViewVisible=false;
        layStartHeading.setVisibility(View.INVISIBLE);
        arcView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
