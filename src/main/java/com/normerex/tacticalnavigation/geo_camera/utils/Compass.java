/*
 * Works out a compass heading, pitch and roll from smoothed accelerometer and magnetometer
 * readings and shows them in views supplied through the setters. Each sensor event updates the
 * shared azimuth, pitch and roll fields. The arrow, the sun and moon markers and the heading text
 * are updated inside that event. Roll and pitch are copied to their views by a 200 ms repeating
 * task started in start and removed in stop. setLocation works out sun and moon azimuths at most
 * once per ten minutes, and those markers move only after one such call has succeeded. Set the
 * roll and pitch views before start, and the sun, moon and divider views before a location
 * arrives.
 */
package com.normerex.tacticalnavigation.geo_camera.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.tacticalnavigation.geo_camera.widgets.RollPitchView;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Compass implements SensorEventListener  {

    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    private Handler handler;

    /**
     * Running filter state, starting at zero and updated by each matching sensor event.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];

    private float azimuth = 0f;
    /**
     * Azimuth at which the last arrow animation ended, used as the start of the next one.
     */
    private float currentAzimuth = 0f;

    private ImageView arrowImageView;
    private TextView azimuthTextView;

    private RollPitchView rollView;
    private RollPitchView pitchView;

    private TextView txtRoll;
    private TextView txtPitch;

    private View sunView;
    private View moonView;

    private float currentSunAzimuth = 0f;
    private float currentMoonAzimuth = 0f;

    private View divSun;
    private View divMoon;

    
    private ConstraintLayout.LayoutParams sunViewLP;
    private ConstraintLayout.LayoutParams moonViewLP;

    /**
     * True for ten minutes after an accepted location, so sun and moon positions are not
     * recomputed on every fix.
     */
    private boolean skipLocation = false;

    float pitch, roll;
    
    public Compass(Context context) {

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void startimer()
    {
        // The Handler uses the looper of the thread calling start, and the task runs there.
        handler = new Handler();
        handler.post(timerRunnable);
    }
    
    private void stopTimer()
    {
        handler.removeCallbacks(timerRunnable);
    }
    
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() 
        {
            update();        
            
            // Reposts itself, so updates continue every 200 ms until stopTimer removes it.
            handler.postDelayed(this, 200);
        }
    };

    private void update()
    {
        // The text shows the negated value, while the views get the value shifted by 180. For
        // example, roll −12.3 shows "12.3" and sets its view to 167.7.
        txtRoll.setText(String.format(Locale.US, "%.1f", roll * -1));
        txtPitch.setText(String.format(Locale.US, "%.1f", pitch * -1));
        rollView.setDegrees(roll + 180);
        pitchView.setDegrees(pitch + 180);
    }

    public void start() {
        sensorManager.registerListener(this, gsensor,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor,
                SensorManager.SENSOR_DELAY_GAME);
        startimer();
    }

    public void stop() {
        stopTimer();
        sensorManager.unregisterListener(this);
    }

    private void adjustArrow() {
        if (arrowImageView == null) {
            return;
        }
        // When the heading crosses north, each start is moved by a full turn so the views turn the
        // short way.
        float turn = azimuth - currentAzimuth > 180 ? -360 : azimuth - currentAzimuth < -180 ? 360 : 0;

        if (hasLocation) {
            // circleAngle places each marker round its constraint circle at its bearing relative
            // to the current heading.
            sunViewLP.circleAngle = sunAngle - azimuth;
            moonViewLP.circleAngle = moonAngle - azimuth;

            sunView.requestLayout();
            moonView.requestLayout();

            // Uses the same turn as the arrow because sunAngle − azimuth changes by the same
            // amount as −azimuth.
            Animation sunAn = new RotateAnimation(currentSunAzimuth + turn, sunAngle - azimuth, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            sunAn.setDuration(500);
            sunAn.setRepeatCount(0);
            sunAn.setFillAfter(true);

            divSun.startAnimation(sunAn);

            currentSunAzimuth = sunAngle - azimuth;

            Animation moonAn = new RotateAnimation(currentMoonAzimuth + turn, moonAngle - azimuth, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            currentMoonAzimuth = moonAngle - azimuth;

            moonAn.setDuration(500);
            moonAn.setRepeatCount(0);
            moonAn.setFillAfter(true);

            divMoon.startAnimation(moonAn);
        }

        // The arrow rotates by minus the heading, so north on the image stays pointing north on
        // screen.
        Animation ra = new RotateAnimation(-currentAzimuth + turn, -azimuth,
                Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        currentAzimuth = azimuth;
        ra.setDuration(500);
        ra.setRepeatCount(0);
        // Fill-after keeps the view at its end angle after the 500 ms animation, so the next one
        // starts from there.
        ra.setFillAfter(true);
        arrowImageView.startAnimation(ra);
    }

    private void adjustText() {
        if (azimuthTextView != null) {
            String strHeading = UnitConverter.headingSymbol((int) azimuth);
            String text = String.format(Locale.US, "%d°%s", (int) azimuth, strHeading);
            azimuthTextView.setText(text);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        // Locks the instance so the filter arrays and the angle fields are updated as one step per
        // event.
        synchronized (this) {
            // low-pass filter on the raw sensor values
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each reading moves the filter 3% toward the new value. From 0, a reading of 9.8
                // gives 0.294, which smooths jitter and slows the response.
                mGravity[0] = 0.97f * mGravity[0] + (1 - 0.97f) * event.values[0];
                mGravity[1] = 0.97f * mGravity[1] + (1 - 0.97f) * event.values[1];
                mGravity[2] = 0.97f * mGravity[2] + (1 - 0.97f) * event.values[2];

            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic[0] = 0.97f * mGeomagnetic[0] + (1 - 0.97f) * event.values[0];
                mGeomagnetic[1] = 0.97f * mGeomagnetic[1] + (1 - 0.97f) * event.values[1];
                mGeomagnetic[2] = 0.97f * mGeomagnetic[2] + (1 - 0.97f) * event.values[2];

            }

            float R[] = new float[9];
            float I[] = new float[9];
            // Fails while the filtered vectors are unusable, such as both at zero before any
            // events arrive. In that case nothing is updated.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);

                // getOrientation returns azimuth in radians from −π to π, so the result here is
                // −180 to 180.
                azimuth = (float) Math.toDegrees(orientation[0]);


                if (GeoCameraAppManager.getInstance().isTrueNorth && GeoCameraAppManager.getInstance().geomagneticField != null) {
                    // Adds magnetic declination only when true north is chosen and a field model
                    // has been set.
                    azimuth += GeoCameraAppManager.getInstance().geomagneticField.getDeclination();
                }

                // Brings the heading into 0–359: −30 becomes 330, and 355 plus a declination of 10
                // becomes 725 % 360 = 5.
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustText();

                // Pitch and roll are only stored here; the timer task shows them.
                pitch = (float) Math.toDegrees(orientation[1]);
                roll = (float) Math.toDegrees(orientation[2]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setAzimuthTextView(TextView tv) {
        azimuthTextView = tv;
    }
    public void setArrowImageView(ImageView iv) {
        arrowImageView = iv;
    }

    public void setRollPitchViews(RollPitchView roll, RollPitchView pitch, TextView tvRoll, TextView tvPitch) {
        rollView = roll;
        pitchView = pitch;
        txtRoll = tvRoll;
        txtPitch = tvPitch;
    }

    public void setSunMoonDiv(View sun, View moon) {
        divSun = sun;
        divMoon = moon;
    }


    public void setSunView(View sun) {
        sunView = sun;
        // The cast needs the view to sit in a ConstraintLayout, because circleAngle is set on
        // these params.
        sunViewLP =
                (ConstraintLayout.LayoutParams) sun.getLayoutParams();
    }

    public void setMoonView(View moon) {
        moonView = moon;
        moonViewLP =
                (ConstraintLayout.LayoutParams) moon.getLayoutParams();
    }

    private float sunAngle;
    private float moonAngle;
    private boolean hasLocation = false;

    public void setLocation(final Location currentLocation) {
        if (skipLocation) {
            return;
        }

        // A null location returns without starting the ten-minute skip window.
        if (currentLocation == null) {
            return;
        }

        skipLocation = true;

        Handler h = new Handler();
        // Clears the skip flag after 600000 ms, which is ten minutes.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipLocation = false;
            }
        }, 600000);

        try {
            Calendar c = Calendar.getInstance() ;
            // Calendar months start at 0, so one is added below; longitude and latitude are turned
            // into radians for the calculator.
            c.setTimeZone(TimeZone.getTimeZone("UTC")) ;

            SunMoonCalculator smc = new SunMoonCalculator(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), currentLocation.getLongitude() * Math.PI / 180.0, currentLocation.getLatitude() * Math.PI / 180.0);
            smc.calcSunAndMoon();
            // The calculator's azimuths come back in radians and are turned into degrees for the
            // markers.
            sunAngle = (float) (smc.sun.azimuth * (180.0 / Math.PI));
            moonAngle = (float) (smc.moon.azimuth * (180.0 / Math.PI));

            // Set only after both angles are known. On an exception the previous angles, or none,
            // stay in use.
            hasLocation = true;
        } catch (Exception e) {

        }
    }

    /**
     * Lets callers avoid passing locations during the skip window.
     */
    public boolean needSkipLocation() {
        return skipLocation;
    }
}
