/*
 * Turns accelerometer and magnetometer readings into a heading, pitch and roll, and pushes them to
 * the navigation-camera views. start registers this listener for both sensors and stop unregisters
 * it. Each sensor event low-pass filters the readings, derives orientation and offsets the heading
 * by declination when true north is selected. It then updates the heading text, compass arrows,
 * map bearing, looking-eye indicator and leveler views. The setters must supply those views before
 * events arrive. setLocation supplies sun and moon azimuths, and the sun and moon markers are
 * placed only after that. setZeroForAccelerometer rebases the leveler on the current pitch and
 * roll.
 */
package com.normerex.tacticalnavigation.navigation_camera;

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

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.navigation_camera.utils.UnitConverter;
import com.normerex.tacticalnavigation.compass_utm.widgets.CompassView;
import com.normerex.tacticalnavigation.navigation_camera.widgets.RollerViewLeft;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CompassMagnetic implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor gsensor;
    private Sensor msensor;
    /**
     * Low-pass filtered sensor vectors that start at zero and are blended with each new sample in
     * onSensorChanged.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    private float currentAzimuth = 0f;
    /**
     * Each of these holds the last target angle given to a rotation animation, so the next
     * animation starts where the previous one ended.
     */
    private float currentAzimuthCompass = 0f;
    private float currentAzimuthArrow = 0f;
    private float currentAzimuthRollerViewRight = 0f;

    private NavigationCameraPrepareActivity context;

    private TextView azimuthTextView;
    private ImageView arrowImageView;
    private TextView captureAzimuthTextView;
    private ImageView captureMapCompassImg;
    private CompassView horizontalCompass;
    private boolean showHeadingSymbols=true;

    private RollerViewLeft rollerViewLeft;
    private ImageView rollerViewRight;
    private TextView rollerViewYValue;
    private TextView rollerViewXValue;

    private TextView captureRollerViewYValue;
    private TextView captureRollerViewXValue;

    private View sunView, captureSunView;
    private ConstraintLayout.LayoutParams sunViewLP, captureSunViewLP;

    private View moonView, captureMoonView;
    private ConstraintLayout.LayoutParams moonViewLP, captureMoonViewLP;

    /**
     * True for ten minutes after an accepted location, and while true setLocation ignores new
     * locations.
     */
    private boolean skipLocation = false;
    /**
     * Becomes true after the first successful sun and moon calculation, which lets adjustArrow
     * position those markers.
     */
    private boolean hasLocation = false;

    private float sunAngle, moonAngle, currentSunAzimuth=0f, currentMoonAzimuth=0f;

    /**
     * Baseline pitch and roll taken by setZeroForAccelerometer; the displayed values are the raw
     * values minus these.
     */
    private float zeroPitch=0f;
    private float zeroRoll=0f;
    private float pitch;
    private float roll;

    /**
     * While false, the leveler rotations are frozen, which covers the 100 ms between
     * resetZeroForAccelerometer and the delayed zero capture.
     */
    boolean allowTranslation =true;

    public CompassMagnetic(NavigationCameraPrepareActivity context){
        try {
            // Only looks the sensors up; nothing is delivered until start registers the listener.
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.gsensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.msensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.context=context;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void start() {
        try {
            // Both sensors are needed, because getRotationMatrix in onSensorChanged needs gravity
            // and the magnetic field together.
            this.sensorManager.registerListener(this, this.gsensor, SensorManager.SENSOR_DELAY_GAME);
            this.sensorManager.registerListener(this, this.msensor, SensorManager.SENSOR_DELAY_GAME);
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void stop() {
        try {
            // Removes this listener from every sensor it was registered for, so no events arrive
            // until start is called again.
            this.sensorManager.unregisterListener(this);
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    private void adjustArrow() {
        try {
            if (this.horizontalCompass != null) {
                this.horizontalCompass.setDegrees(azimuth);
            }


            // This needs setSunView and setMoonView to have been called, because their layout
            // params are written here. A circle angle of body azimuth minus heading places the
            // marker relative to where the device faces. For example, sun 180 and heading 90 gives
            // 90.
            if(hasLocation) {
                //sun and moon views follow the device azimuth

                sunViewLP.circleAngle = sunAngle-azimuth;
                moonViewLP.circleAngle = moonAngle-azimuth;

                // The layout params were changed in place, so a relayout has to be requested for
                // the new circle angle to show.
                sunView.requestLayout();
                moonView.requestLayout();

                // The capture views get the same angles so that they match the live views.
                captureSunViewLP.circleAngle = sunAngle-azimuth;
                captureMoonViewLP.circleAngle = moonAngle-azimuth;

                captureSunView.requestLayout();
                captureMoonView.requestLayout();


                Animation an = new RotateAnimation(-currentSunAzimuth, azimuth-sunAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                an.setDuration(500);
                an.setRepeatCount(0);
                an.setFillAfter(true);
                currentSunAzimuth = azimuth-sunAngle;


                an = new RotateAnimation(-currentMoonAzimuth, azimuth-moonAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                currentMoonAzimuth = azimuth-moonAngle;

                an.setDuration(500);
                an.setRepeatCount(0);
                an.setFillAfter(true);
            }
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }


    private void adjustText() {
        try {
            String northString="TRUE";
            // The suffix is TRUE only when the configured north equals the true-north string, and
            // MAGNETIC for any other setting.
            if(!context.configSettings.getNorth().equals(context.getResources().getString(R.string.navigation_camera_trueNorth))){
                northString="MAGNETIC";
            }

            if (this.azimuthTextView != null) {
                if(showHeadingSymbols) this.azimuthTextView.setText(String.format(Locale.US, "%d°%s", (int) this.azimuth, UnitConverter.headingSymbol((int) this.azimuth), northString));
                else   this.azimuthTextView.setText(String.format(Locale.US, "%d°", (int) this.azimuth, northString));

                // The north suffix is appended after formatting. For example, a heading of 45 with
                // true north becomes "45°" plus the optional heading symbol plus " TRUE", and the
                // capture view then copies that text.
                this.azimuthTextView.setText(this.azimuthTextView.getText()+ " "+northString);
                this.captureAzimuthTextView.setText(this.azimuthTextView.getText());
            }
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try
        {
            // The filter arrays and the derived angles are updated under the lock as a single
            // step.
            synchronized (this) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Each axis keeps 97% of its old value and takes 3% of the new sample. For
                    // example, starting at 0 with a sample of 9.8, the value becomes 0.294, which
                    // smooths jitter but lags quick turns.
                    final float alpha = 0.97f;

                    this.mGravity[0] = alpha * this.mGravity[0] + (1 - alpha) * event.values[0];
                    this.mGravity[1] = alpha * this.mGravity[1] + (1 - alpha) * event.values[1];
                    this.mGravity[2] = alpha * this.mGravity[2] + (1 - alpha) * event.values[2];
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    final float alpha = 0.97f;

                    this.mGeomagnetic[0] = alpha * this.mGeomagnetic[0] + (1 - alpha) * event.values[0];
                    this.mGeomagnetic[1] = alpha * this.mGeomagnetic[1] + (1 - alpha) * event.values[1];
                    this.mGeomagnetic[2] = alpha * this.mGeomagnetic[2] + (1 - alpha) * event.values[2];
                }

                // getRotationMatrix returns false when the filtered vectors are degenerate, for
                // example while the magnetic array is still all zeros before its first sample. The
                // event then changes nothing.
                float rotationMatrix[] = new float[9];
                float inclinationMatrix[] = new float[9];
                boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, this.mGravity, this.mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(rotationMatrix, orientation);

                    azimuth = (float) Math.toDegrees(orientation[0]); // orientation
                    // orientation[0] lies in -180..180 degrees, so this shift gives -90..270. For
                    // example, -90 becomes 0.
                    azimuth = azimuth + 90.0f;

                    //offset by the magnetic declination to get true north

                    if(context.configSettings.getNorth().equals(context.getResources().getString(R.string.navigation_camera_trueNorth))){
                        // Declination is added only when true north is selected and a geomagnetic
                        // field is known. For example, a magnetic heading of 100 with a
                        // declination of +5 gives 105.
                        if (this.context.mainFrg.geomagneticField != null) {
                            azimuth += this.context.mainFrg.geomagneticField.getDeclination();
                        }
                    }

                    // Pitch and roll are negated, and roll is shifted by 90 degrees, so the
                    // leveler reads in the device's upright frame.
                    pitch = -(float) Math.toDegrees(orientation[1]);
                    roll = -((float) Math.toDegrees(orientation[2])+90.0f);

                    // Rolls past -90 are folded back. For example, -120 gives (120-90)*2 = 60
                    // added, so the result is -60.
                    if(roll<-90) {
                        roll +=(-roll-90)*2.0f;
                    }


                    // The values are shown relative to the zero baseline with one decimal, using
                    // Locale.US so a dot is always the separator.
                    rollerViewYValue.setText(String.format(Locale.US,"%.1f°", roll-zeroRoll));
                    rollerViewXValue.setText(String.format(Locale.US,"%.1f°", pitch-zeroPitch));

                    // A "+" is added only for positive values, because negative values already
                    // carry their sign.
                    if(roll-zeroRoll>0){
                        rollerViewYValue.setText("+"+rollerViewYValue.getText());
                    }

                    if(pitch-zeroPitch>0){
                        rollerViewXValue.setText("+"+rollerViewXValue.getText());
                    }

                    // The capture views get the same numbers without the "+" prefix.
                    captureRollerViewYValue.setText(String.format(Locale.US,"%.1f°", roll-zeroRoll));
                    captureRollerViewXValue.setText(String.format(Locale.US, "%.1f°",pitch-zeroPitch));

                    // Brings any value above -360 into 0..360. For example, -90 becomes 270, and
                    // 365 becomes 5.
                    azimuth = (azimuth + 360) % 360; // make it 0..360

                    // azimuth is normalized before these calls, and adjustArrow and adjustText
                    // read the field rather than a parameter.
                    adjustArrow();
                    adjustText();

                    adjustCompass(azimuth);
                    adjustGoogleMap(azimuth);
                    adjustBlueEye(azimuth);

                    //roller view left(left screen measure)

                    if(allowTranslation) {
                        // The right roller is passed the negated relative pitch, and
                        // adjustRightRollerView negates it again, so it rotates by pitch minus
                        // zeroPitch.
                        rollerViewLeft.setDegrees(roll-zeroRoll);

                        //roller view right
                        adjustRightRollerView(-(pitch-zeroPitch));
                    }
                }
            }
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        try {
            this.azimuthTextView = azimuthTextView;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void setAzimuthTextView(TextView azimuthTextView, TextView captureAzimuthTextView, boolean showHeadingSymbols) {
        try {
            this.showHeadingSymbols=showHeadingSymbols;

            this.azimuthTextView = azimuthTextView;
            this.captureAzimuthTextView = captureAzimuthTextView;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }



    public void setArrowImageView(ImageView arrowImageView, ImageView captureMapCompassImg) {
        try {
            this.arrowImageView = arrowImageView;
            this.captureMapCompassImg=captureMapCompassImg;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void setHorizontalCompass(CompassView horizontalCompass) {
        try {
            this.horizontalCompass = horizontalCompass;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void setLeveler(RollerViewLeft rollerViewLeft, TextView rollerViewYValue, ImageView rollerViewRight, TextView rollerViewXValue, TextView captureRollerViewYValue, TextView captureRollerViewXValue) {
        try {
            this.rollerViewLeft = rollerViewLeft;
            this.rollerViewRight=rollerViewRight;
            this.rollerViewYValue = rollerViewYValue;
            this.rollerViewXValue=rollerViewXValue;

            this.captureRollerViewYValue = captureRollerViewYValue;
            this.captureRollerViewXValue=captureRollerViewXValue;
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void setSunView(View sunView, View captureSunView) {
        try {
            this.sunView=sunView;
            this.captureSunView=captureSunView;

            sunViewLP = (ConstraintLayout.LayoutParams) sunView.getLayoutParams();
            captureSunViewLP = (ConstraintLayout.LayoutParams) captureSunView.getLayoutParams();
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void setMoonView(View moonView, View captureMoonView) {
        try {
            this.moonView=moonView;
            this.captureMoonView=captureMoonView;

            moonViewLP = (ConstraintLayout.LayoutParams) moonView.getLayoutParams();
            captureMoonViewLP = (ConstraintLayout.LayoutParams) captureMoonView.getLayoutParams();
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }



    /**
     * Computes the sun and moon azimuths for the current UTC time at the given location, and is
     * throttled to one accepted location per window.
     */
    public void setLocation(Location currentLocation) {
        //we run it at most every ten minutes
        if (skipLocation == true) {
            return;
        }
        // A null location returns before the throttle is armed, so the next real location is still
        // accepted.
        if(currentLocation==null) return;

        // The throttle is armed before the calculation, so even a failing calculation blocks
        // retries for the window.
        skipLocation = true;

        // The no-argument Handler uses the calling thread's Looper, so setLocation must be called
        // on a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(
                () -> skipLocation = false, 600000);

        try {
            Calendar c = Calendar.getInstance();
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            c.setTimeZone(timeZone);

            // Calendar months are 0-based, so 1 is added. Longitude and latitude are converted
            // from degrees to radians for the calculator.
            SunMoonCalculator smc = new SunMoonCalculator(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                    currentLocation.getLongitude() * Math.PI / 180.0d, currentLocation.getLatitude() * Math.PI / 180.0d);
            smc.calcSunAndMoon();

            // The calculator's radian azimuths are converted to degrees, to match the heading that
            // adjustArrow subtracts.
            this.sunAngle = (float) (smc.sun.azimuth * (180 / Math.PI));
            this.moonAngle= (float) (smc.moon.azimuth * (180 / Math.PI));

            hasLocation=true;

        }
        catch(Exception err){ Application.firebaseCrashlytics.recordException(err); }

    }

    private void adjustGoogleMap(float curAzimuth) {
        try {

            // The map is rotated only when it exists, a saved location is known and rotation is
            // enabled.
            if (this.context.mainFrg.googleMap == null || this.context.mainFrg.savedLocation==null || !this.context.mainFrg.canRotateMap)
                return;

            // Recenters the map on the saved location with the heading as its bearing. It keeps
            // the current zoom and moves the camera immediately, without animating.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(context.mainFrg.savedLocation.getLatitude(), context.mainFrg.savedLocation.getLongitude()))
                    .bearing(curAzimuth)
                    .zoom(this.context.mainFrg.mapViewCurrentZoom)
                    .build();

            this.context.mainFrg.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    private void adjustBlueEye(float curAzimuth) {
        try {

            if (this.context.mainFrg.blueLookingEyeLyt == null)
                return;

            // When the map itself rotates, the eye stays at 0 because the map already shows the
            // heading.
            if (this.context.mainFrg.canRotateMap)
                curAzimuth = 0;

            // Skips building an animation when the eye is already at 0 and stays there.
            if(currentAzimuthArrow==0 && curAzimuth==0)
                return;

            // Animates from the previous target to the new one over 500 ms. setFillAfter keeps the
            // final rotation once it ends.
            Animation an = new RotateAnimation(currentAzimuthArrow, curAzimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuthArrow = curAzimuth;

            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            // The same animation object drives both the live eye and the capture eye, so they stay
            // in step.
            this.context.mainFrg.blueLookingEyeLyt.startAnimation(an);
            this.context.mainFrg.captureBlueLookingEyeLyt.startAnimation(an);
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }


    private void adjustCompass(float curAzimuth) {
        try {

            if (this.arrowImageView == null && this.captureMapCompassImg!=null) {
                return;
            }

            // When the map cannot rotate, the arrow is reset toward 0 instead of following the
            // heading.
            if(!context.mainFrg.canRotateMap){
                curAzimuth=0;
            }

            // Skips the animation when the arrow is at 0 and the target is 0.
            if(currentAzimuthCompass==0 && curAzimuth==0)
                return;

            // The angles are negated so the arrow turns against the heading. For example, a
            // heading of 90 rotates it to -90 and keeps it pointing north.
            Animation an = new RotateAnimation(-currentAzimuthCompass, -curAzimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuthCompass = curAzimuth;

            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            this.arrowImageView.startAnimation(an);
            this.captureMapCompassImg.startAnimation(an);
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    private void adjustRightRollerView(float curAzimuth) {
        try {

            if (this.rollerViewRight == null) {
                return;
            }

            // The incoming value is negated, so a call with -10 rotates the image to 10 degrees.
            Animation an = new RotateAnimation(-currentAzimuthRollerViewRight, -curAzimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            currentAzimuthRollerViewRight = curAzimuth;

            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            this.rollerViewRight.startAnimation(an);
        }
        catch (Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }


    /**
     * Clears the baseline and freezes the leveler, then after 100 ms takes the latest pitch and
     * roll as the new zero. For example, a roll of 3.2 at capture later shows 5.0 as +1.8°.
     */
    public void setZeroForAccelerometer(){
        this.resetZeroForAccelerometer();

        //wait for 100ms to make sure new values arrived
        new Handler().postDelayed(() -> {
            this.allowTranslation =true;
            // Runs on the Handler's thread after the delay, so by then onSensorChanged has written
            // fresh values.
            zeroPitch=pitch;
            zeroRoll=roll;
        }, 100);
    }

    /**
     * With zeros at 0 the displayed values are raw. Translation stays off until
     * setZeroForAccelerometer's delayed task turns it back on.
     */
    public void resetZeroForAccelerometer(){
        this.allowTranslation =false;
        zeroPitch=0f;
        zeroRoll=0f;
    }


}
