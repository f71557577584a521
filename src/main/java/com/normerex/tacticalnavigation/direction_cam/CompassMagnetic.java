/*
 * Turns smoothed accelerometer and magnetometer readings into a compass heading and a two-axis
 * tilt, and pushes both onto the screen. The owning activity builds the object, calls start and
 * stop around sensor use, and hands over views through the setters. Each sensor event updates the
 * filtered vectors, moves the leveler bubble, then recomputes the heading. When a rotation matrix
 * can be built, the heading goes to the arrow, the text, the map camera and the eye marker.
 * setZeroForAccelerometer captures the current offsets and angles as a new zero, and later events
 * subtract them.
 */
package com.normerex.tacticalnavigation.direction_cam;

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
import com.normerex.tacticalnavigation.direction_cam.utils.UnitConverter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class CompassMagnetic implements SensorEventListener {

    /**
     * Gives access to mainFrg, whose map, saved location, zoom, canRotateMap flag and eye view are
     * read on every heading update.
     */
    private DirectionCamPrepareActivity context;

    private SensorManager sensorManager;
    private Sensor gsensor, msensor;
    /**
     * Low-pass filtered sensor vectors, both starting at zero. They are updated in onSensorChanged
     * and fed together to getRotationMatrix.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    /**
     * Last angles the arrow and the eye were animated to. Each new animation starts from these, so
     * the views turn by the shortest delta.
     */
    private float currentAzimuthCompass = 0f;
    private float currentAzimuthArrow = 0f;

    private ImageView arrowImageView;
    private TextView azimuthTextView;


    private float relativeX;
    private float relativeY;
    /**
     * Stays false until setZeroForAccelerometer finishes its delayed capture. While false, the
     * bubble, info view and tilt text are not moved or updated.
     */
    boolean allowTranslation = false;
    private float translationX = 0f;
    private float translationY = 0f;
    private float zeroX = 0F;
    private float zeroY = 0F;
    private float zeroPitch = 0F;
    private float zeroRoll = 0F;
    private float pitch;
    private float roll;

    /**
     * Set by setLeveler: cordLength is the track size in pixels, cordScale is length / 20, and
     * relativeX/Y is the bubble's rest position.
     */
    private int cordLength;
    private float cordScale;
    private ImageView imgLeveler;
    private TextView txtXY;
    private View viewInfo;


    public CompassMagnetic(DirectionCamPrepareActivity context){
        try {
            this.context = context;

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);


            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    public void start(){
        try {
            sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    public void stop(){
        try {
            sensorManager.unregisterListener(this);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Rotates the arrow view by the negated heading, so the arrow turns against the device's
     * rotation. When the map cannot rotate, the target is forced to 0, which brings the arrow back
     * to north.
     */
    private void adjustCompass(float azimuth) {

        try {
            if (arrowImageView == null)
                return;

            //Map can't rotate
            azimuth = context.mainFrg.canRotateMap ? azimuth : 0;

            //Both new and old azimuth are zero, don't have to continue ...
            if (currentAzimuthCompass == 0 && azimuth == 0)
                return;

            // Shortest signed turn, in [-180, 180). Both angles lie in [0, 360), so the operand of
            // % is never negative. For example, current 350 and target 10 give (10 - 350 + 540) %
            // 360 - 180 = 20, a 20° turn rather than -340°.
            float deltaCompass = ((azimuth - currentAzimuthCompass + 540) % 360) - 180;
            Animation an = new RotateAnimation(-currentAzimuthCompass, -(currentAzimuthCompass + deltaCompass),
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            // Store the normalized target rather than current + delta. The next animation then
            // starts from an equivalent angle, and fillAfter keeps the view at the end angle in
            // the meantime.
            currentAzimuthCompass = azimuth;

            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            arrowImageView.startAnimation(an);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    private void adjustText() {
        try {
            if (azimuthTextView != null) {
                // Shows the whole-degree heading and, after a newline, the symbol from
                // UnitConverter. Only the symbol gets the bold font span, which starts one
                // character past the degree text to skip the "\n". For "270°" the span begins at
                // index 5.
                String degreeString = String.format(Locale.US,"%d°", (int) azimuth);
                String directionString = UnitConverter.headingSymbol((int) azimuth);
                String fullString = degreeString + "\n" + directionString;

                // Define the spans to customize each part of the string
                SpannableString spannableString = new SpannableString(fullString);

                // Use a custom typeface for the direction letters
                Typeface arialTypeface = ResourcesCompat.getFont(Application.getContext(), R.font.arialbd);
                CustomTypefaceSpan arialTypefaceSpan = new CustomTypefaceSpan("", arialTypeface);
                spannableString.setSpan(arialTypefaceSpan, degreeString.length() + 1, degreeString.length() + 1 + directionString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Set the spannable string to the TextView
                azimuthTextView.setText(spannableString);
            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Re-centres the map on the saved location, with the camera bearing set to the heading. It
     * does this only when a map and a location exist and rotation is enabled. moveCamera jumps
     * without animation, since it runs on every sensor event.
     */
    private void adjustGoogleMap(float azimuth) {
        try {
            if (context.mainFrg.googleMap == null)
                return;

            if (context.mainFrg.savedLocation == null)
                return;

            if (!context.mainFrg.canRotateMap)
                return;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(context.mainFrg.savedLocation.getLatitude(), context.mainFrg.savedLocation.getLongitude()))      // Sets the center of the map to location user
                    .bearing(azimuth)                // Sets the orientation of the camera to the azimuth
                    .zoom(context.mainFrg.mapViewCurrentZoom)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder

            context.mainFrg.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    /**
     * Mirrors adjustCompass: the eye marker rotates only when the map itself cannot rotate, and
     * otherwise returns to 0. The rotation is positive, because it marks the direction being
     * faced.
     */
    private void adjustBlueEye(float azimuth) {
        try {
            if (context.mainFrg.blueLookingEye == null)
                return;

            azimuth = context.mainFrg.canRotateMap ? 0 : azimuth;

            //Both new and old azimuth are zero, don't have to continue ...
            if (currentAzimuthArrow == 0 && azimuth == 0)
                return;

            float deltaArrow = ((azimuth - currentAzimuthArrow + 540) % 360) - 180;
            Animation an = new RotateAnimation(currentAzimuthArrow, currentAzimuthArrow + deltaArrow,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            currentAzimuthArrow = azimuth;

            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            context.mainFrg.blueLookingEye.startAnimation(an);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Exponential smoothing: each sample contributes 3%. For example, a first gravity
            // reading of 9.81 from zero yields 0.294, so the values take many events to settle and
            // jitter is damped.
            final float alpha = 0.97f;
            // Gravity, geomagnetic and angle fields are all shared between this method and the
            // setters. The whole update runs inside one lock on this object.
            synchronized (this) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
                    mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
                    mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];

                    if (imgLeveler != null) {

                        float newX;
                        // Dead zone: smoothed tilt below 0.3 on an axis keeps the bubble at its
                        // rest position on that axis.
                        if (Math.abs(mGravity[0]) < 0.3f) {
                            newX = relativeX;
                        } else {
                            // Offset is tilt times cordScale. With length 400 (scale 20) and
                            // gravity 2, the bubble moves 40 px. It is then clamped so it stays
                            // between 0 and cordLength minus its own width.
                            newX = relativeX + mGravity[0] * cordScale;
                            newX = newX < 0 ? 0 : newX;

                            float temp = newX + imgLeveler.getWidth();
                            if (temp > cordLength)
                                newX = cordLength - imgLeveler.getWidth();
                        }

                        float newY;
                        if (Math.abs(mGravity[1]) < 0.3f) {
                            newY = relativeY;
                        } else {
                            // Y uses negated gravity[1], so screen Y grows the opposite way from
                            // the sensor axis. The bubble height is used for the clamp.
                            newY = relativeY + -mGravity[1] * cordScale;
                            newY = newY < 0 ? 0 : newY;

                            float temp = newY + imgLeveler.getHeight();
                            if (temp > cordLength)
                                newY = cordLength - imgLeveler.getHeight();
                        }

                        // Subtract the captured zero before computing the translation, so the
                        // zeroed pose shows the bubble at rest.
                        newX = newX - zeroX;
                        newY = newY - zeroY;

                        translationX = newX - relativeX;
                        translationY = newY - relativeY;

                        if (allowTranslation) {
                            imgLeveler.setTranslationX((translationX));
                            imgLeveler.setTranslationY(translationY);

                            viewInfo.setTranslationX((translationX));
                            viewInfo.setTranslationY(translationY);
                        }

                    }
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
                    mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
                    mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
                }

                // Runs after either sensor type, using the latest smoothed values of both. Until
                // they yield a usable matrix, getRotationMatrix returns false and nothing is
                // updated.
                float R[] = new float[9];
                float I[] = new float[9];
                boolean sucess = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (sucess) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // getOrientation gives radians: index 0 is azimuth, 1 is pitch, 2 is roll. The
                    // tilt text below shows roll as X and pitch as Y, relative to the captured
                    // zero.
                    azimuth = (float) Math.toDegrees(orientation[0]);
                    pitch = (float) Math.toDegrees(orientation[1]);
                    roll = (float) Math.toDegrees(orientation[2]);

                    if (allowTranslation)
                        txtXY.setText(String.format(Locale.US, "X %.1f°\nY %.1f°", roll - zeroRoll, pitch - zeroPitch));

                    // Maps the (-180, 180] degree range to [0, 360). For example, -90 becomes 270,
                    // which keeps adjustCompass's delta arithmetic non-negative.
                    azimuth = (azimuth + 360) % 360;

                    adjustCompass(azimuth);

                    adjustText();

                    adjustGoogleMap(azimuth);

                    adjustBlueEye(azimuth);
                }
            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }


    }

    public float getAzimuth() {
        return azimuth;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public void setAzimuthTextView(TextView azimuthTextView) {
        try {
            this.azimuthTextView = azimuthTextView;
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    public void setArrowImageView(ImageView arrowImageView) {
        try {
            this.arrowImageView = arrowImageView;
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Must be called before the bubble moves, because imgLeveler stays null until then. viewInfo
     * and txtXY are used only after zeroing enables translation.
     */
    public void setLeveler(ImageView imgLeveler, View viewInfo, TextView txtXY, int length, float x, float y) {
        try {
            this.cordLength = length;
            this.viewInfo = viewInfo;
            this.txtXY = txtXY;
            this.imgLeveler = imgLeveler;
            this.cordScale = length / 20F;
            this.relativeX = x;
            this.relativeY = y;
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Clears the old zero, stops bubble movement, and 100 ms later records the translation and
     * angles measured against zero. By then later sensor events have refreshed those values. The
     * Handler is bound to the calling thread's looper.
     */
    public void setZeroForAccelerometer() {
        try {
            resetZeroForAccelerometer();
            allowTranslation = false;
            new Handler().postDelayed(() -> {
                allowTranslation = true;
                zeroX = translationX;
                zeroY = translationY;
                zeroPitch = pitch;
                zeroRoll = roll;
            }, 100);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    public void resetZeroForAccelerometer() {
        try {
            zeroX = 0;
            zeroY = 0;
            zeroPitch = 0F;
            zeroRoll = 0F;
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }
}
