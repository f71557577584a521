/*
 * Shows a live GPS dashboard over a map: coordinates, altitude, accuracy, current, average and top
 * speed, distance, elapsed time and a compass heading. Once location permission is granted,
 * startProgram registers fused location updates, and their callback passes each fix to update.
 * update draws the track as line segments, adds up distance and top speed, and rewrites every
 * readout in metric or imperial units. A one-second timer shows elapsed time from startTime, and
 * update and the share text read the same value. The reset, unit and tracking buttons change this
 * shared state, and the first two call update again so the screen refreshes at once.
 */
package com.normerex.tacticalnavigation.altimeter_gps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_gps.utils.Compass;
import com.normerex.tacticalnavigation.altimeter_gps.utils.UnitConverter;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AltimeterGpsMainActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Request code that onRequestPermissionsResult checks to recognise the answer to
     * requestNecessaryPermissions.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 999;
    /**
     * Both the update request and the settings check use these values: a preferred fix every 10
     * 000 ms, and fixes as often as every 10 * 200 = 2 000 ms when the provider has them sooner.
     */
    private final static long UPDATE_INTERVAL = 10 * 1000;
    private final static long FASTEST_INTERVAL = 10 * 200;
    private TextView latTxt , altTxt , lngTxt , timeTxt;
    private TextView accurTxt , speedTxt;
    private TextView altUnitTxt , trackBtn;
    private TextView mapTypeBtn , maxSpeedTxt , avgSpeedTxt;
    private TextView distanceTxt , compassAngleTxt;

    private ImageView imgCompass;
    private Compass compass;
    private TextView imperialBtn;

    private FusedLocationProviderClient mFusedLocationClient;
    private GoogleMap mMap;

    private Date startTime;
    private Location startLocation , currentLocation;

    private double maxSpeed  = 0.0;
    private double distanceInMeters = 0.0;
    /**
     * Starts false, so imperial units are shown until metricClicked flips it.
     */
    private boolean isMetric = false;
    /**
     * Starts false, but onCreate calls trackClicked(null) once, so tracking is ON when the screen
     * first appears.
     */
    private boolean isTrackOn = false;

    /**
     * Last point drawn on the map. Null means the next fix starts a new track, with no segment and
     * no added distance.
     */
    private LatLng prevLatLng;

    /**
     * The starting-point marker is added once, on the first movement. resetClicked sets this back
     * to true.
     */
    private boolean needToSetStartPoint = true;

    /**
     * Set by startProgram so that onResume registers location updates and the timer only once, not
     * on every return to the screen.
     */
    private boolean isProgramStarted = false;

    private Timer timer;


    /**
     * Joins the value and the unit with a space and shrinks only the unit to 0.69 size. For
     * example, ("12.3", "km") gives "12.3 km" with the span over characters 4 to 7. An empty unit
     * gives a zero-length span.
     */
    private SpannableString getSpannableString(String text1 , String text2){
        if(text2.length() > 0) text2 = " " + text2;
        SpannableString spannableString = new SpannableString(text1 + text2);
        spannableString.setSpan(new RelativeSizeSpan((float) 0.69), text1.length(),text1.length() + text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Same joining as getSpannableString, but it colours the suffix orange or gray. It reads
     * isTrackOn at the moment of the call, so call it after the flag is toggled.
     */
    private SpannableString getTrackButtonSpannableString(String text1 , String text2){
        if(text2.length() > 0) text2 = " " + text2;
        SpannableString spannableString = new SpannableString(text1 + text2);
        spannableString.setSpan(new ForegroundColorSpan(isTrackOn?Color.parseColor("#ff8a00"):Color.GRAY), text1.length(),text1.length() + text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altimeter_gps_activity_main);
        // Window.setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        initViews();
        // Must follow initViews because it writes to trackBtn. It toggles tracking from its
        // default OFF to ON.
        trackClicked(null);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mMap stays null until then, and methods
        // that touch the map may run before it exists.
        mapFragment.getMapAsync(this);

        // If permission is already granted, onResume starts the program. Otherwise a grant in
        // onRequestPermissionsResult starts it.
        if(!permissionGranted()){
            requestNecessaryPermissions();
        }

        compass = new Compass(this);
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView(compassAngleTxt,true);
        compass.start();
        // Assigned here because startProgram uses it, and startProgram runs only later, from
        // onResume or a permission result.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    private boolean permissionGranted(){
        // Either location permission is enough: coarse alone also counts as granted.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startProgram() {
        // The map may not be ready yet, so onMapReady also turns on the my-location layer itself.
        if(permissionGranted() && mMap != null){
            mMap.setMyLocationEnabled(true);
        }
        checkSettingsForLocationServices();

        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        // Callbacks arrive on the caller's looper, the main thread here, so update can change
        // views directly.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
        isProgramStarted = true;
        // Sets startTime, which update reads. Callbacks come on this same looper after this method
        // returns, so startTime is already set for the first fix.
        setUpTimer();
    }

    /**
     * Asks whether the device's location settings meet a high-accuracy request. If they don't and
     * the failure can be resolved, it shows the system dialog that lets the user turn them on.
     */
    public void checkSettingsForLocationServices() {
        // Create location request
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        final int REQUEST_CHECK_SETTINGS = 105;
        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, locationSettingsResponse -> {
            // All location settings are satisfied.
        });

        // Only resolvable failures get a dialog. Any other failure, and a failure to launch the
        // dialog, is dropped without a message.
        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(AltimeterGpsMainActivity.this,
                            REQUEST_CHECK_SETTINGS);

                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    /**
     * Records startTime and then, every 1 000 ms on a Timer thread, posts the elapsed-time refresh
     * to the UI thread, which owns the views.
     */
    private void setUpTimer(){
        startTime = Calendar.getInstance().getTime();
        timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                AltimeterGpsMainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Reads startTime on every tick, so resetClicked restarts the clock just
                        // by replacing startTime. For example, diff = 3 725 000 ms gives 5 s, 2
                        // min and 1 h, shown as "01:02:05". Hours wrap modulo 24, so 25 hours
                        // shows "01".
                        final long diff = Calendar.getInstance().getTime().getTime() - startTime.getTime();
                        final long Seconds = diff / 1000 % 60;
                        final long Minutes = diff / (60 * 1000) % 60;
                        final long Hours = diff / (60 * 60 * 1000) % 24;
                        String time = String.format(Locale.US,"%02d:%02d:%02d",Hours,Minutes,Seconds);
                        timeTxt.setText(time);
                    }
                });
            }
        }, 0L, 1000L);

    }

    /**
     * Only the compass pauses. Location updates and the timer keep running until onDestroy stops
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (compass != null) compass.stop();
    }

    @Override
    protected void onDestroy() {
        // Stops location callbacks and the timer thread so neither keeps updating views after the
        // activity is gone.
        super.onDestroy();
        if(mFusedLocationClient != null){
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if(timer != null) timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (compass != null) compass.start();
        // Starts the program the first time the activity resumes with permission. isProgramStarted
        // blocks repeats.
        if(permissionGranted() && !isProgramStarted){
            startProgram();
        }
    }

    private void initViews() {
        lngTxt = findViewById(R.id.lngTxt);
        latTxt = findViewById(R.id.latTxt);
        altTxt = findViewById(R.id.altTxt);
        timeTxt = findViewById(R.id.timeTxt);
        accurTxt = findViewById(R.id.accurTxt);
        speedTxt = findViewById(R.id.speedTxt);
        trackBtn = findViewById(R.id.trackBtn);
        altUnitTxt = findViewById(R.id.altUnitTxt);
        mapTypeBtn = findViewById(R.id.mapTypeBtn);
        imgCompass  = findViewById(R.id.imgCompass);
        // The field named imperialBtn is bound to the metricBtn view. metricClicked sets its label
        // to "METRIC" or "IMPERIAL".
        imperialBtn = findViewById(R.id.metricBtn);
        distanceTxt = findViewById(R.id.distanceTxt);
        avgSpeedTxt = findViewById(R.id.avgSpeedTxt);
        maxSpeedTxt = findViewById(R.id.maxSpeedTxt);
        compassAngleTxt = findViewById(R.id.compassAngleTxt);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Saved for the other methods. The built-in my-location button is hidden, and the screen
        // uses its own location, zoom in and zoom out handlers instead.
        mMap = googleMap;
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        if(permissionGranted()){
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Handles one fix in order: record the start location, move and draw on the map if the
     * position changed, add the distance, then refresh every readout. A null fix, as from reset or
     * a unit change before any fix, changes nothing.
     */
    private void update(Location l){

        if(l == null) return;

        // The first fix after start or reset becomes the start location. It is a copy, so later
        // fixes don't change it.
        if(startLocation == null && l != null){
            startLocation = new Location(l);
        }

        final LatLng nextLatLng = new LatLng(l.getLatitude(), l.getLongitude());

        // The first fix seeds the previous point with itself, so the equality check below skips
        // drawing and adds zero distance.
        if(prevLatLng == null){
            prevLatLng = nextLatLng ;
        }

        if(mMap != null){

            // An unchanged position draws nothing and adds nothing. While mMap is null, prevLatLng
            // is not advanced. So the first segment after the map is ready runs from the earlier
            // point, and its full distance is added then.
            if(prevLatLng.latitude != nextLatLng.latitude  || prevLatLng.longitude != nextLatLng.longitude){
                if(isTrackOn) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(nextLatLng, 18.0f));
                }

                // The marker uses startLocation, which, after a start or reset, is the same fix
                // that seeded prevLatLng.
                if(needToSetStartPoint){
                    needToSetStartPoint = false;
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.altimeter_gps_ic_pin);
                    mMap.addMarker(new MarkerOptions()
                        .title("Starting point")
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .position(new LatLng(startLocation.getLatitude(),startLocation.getLongitude())));

                }

                // Each movement adds its own two-point polyline, from the previous point to the
                // new one.
                mMap.addPolyline(new PolylineOptions().add(
                            prevLatLng,
                            nextLatLng)
                        .width(6)
                        .color(Color.BLUE)
                        .visible(true));

                // Location.distanceBetween writes the distance in metres into results[0].
                float[] results = new float[1];
                Location.distanceBetween(l.getLatitude(),l.getLongitude(),
                    prevLatLng.latitude, prevLatLng.longitude,
                    results);

                distanceInMeters += results[0];

                prevLatLng = nextLatLng;
            }
        }

        currentLocation = new Location(l);

        latTxt.setText(UnitConverter.convertLatitudeToDMS(l.getLatitude()));
        lngTxt.setText(UnitConverter.convertLongitudeToDMS(l.getLongitude()));

        final double accuracy = l.getAccuracy();
        final double altitude = l.getAltitude();
        final double speed = l.getSpeed();

        // Whole seconds since startTime. Average speed is total metres divided by this. For
        // example, 1 500 m over 300 s is 5 m/s. The diff == 0 check shows 0 instead of an infinite
        // or NaN result.
        final long diff = (Calendar.getInstance().getTime().getTime() - startTime.getTime()) / 1000;


        //Check unit
        if(isMetric){
            accurTxt.setText(String.format(Locale.US,"ACCURACY +/- %.1f METER",accuracy));
            distanceTxt.setText(getSpannableString(String.format(Locale.US,"%.2f",UnitConverter.meterToKm(distanceInMeters)),"km"));
            speedTxt.setText(getSpannableString(String.format(Locale.US,"%.1f",UnitConverter.mpsToKmh(speed)),"KM/H"));
            avgSpeedTxt.setText(getSpannableString(String.format(Locale.US,"%.1f",diff == 0?0: UnitConverter.mpsToKmh(distanceInMeters / diff)),"km/h"));
            // Altitude is cut to whole metres, not rounded.
            altTxt.setText(String.valueOf((int) altitude));
            altUnitTxt.setText("METER");
            // The top speed is kept in m/s in both branches and converted only for display, so
            // switching units keeps it correct.
            if(maxSpeed < speed){
                maxSpeed = speed;
            }
            maxSpeedTxt.setText(getSpannableString(String.format(Locale.US,"%.1f",UnitConverter.mpsToKmh(maxSpeed)),"km/h"));
        }else{
            accurTxt.setText(String.format(Locale.US,"ACCURACY +/- %.1f FEET",UnitConverter.meterToFeet(accuracy)));
            distanceTxt.setText(getSpannableString(String.format(Locale.US,"%.2f",UnitConverter.meterToMiles(distanceInMeters)),"mil"));
            speedTxt.setText(getSpannableString(String.format(Locale.US,"%.1f",UnitConverter.mpsToMph(speed)),"MPH"));
            avgSpeedTxt.setText(getSpannableString(String.format(Locale.US,"%.1f",diff == 0?0:UnitConverter.mpsToMph(distanceInMeters / diff)),"mph"));
            altTxt.setText(String.valueOf((int)UnitConverter.meterToFeet(altitude)));
            altUnitTxt.setText("FEET");
            if(maxSpeed < speed){
                maxSpeed = speed;
            }
            maxSpeedTxt.setText(getSpannableString(String.format(Locale.US,"%.1f",UnitConverter.mpsToMph(maxSpeed)),"mph"));
        }
    }

    public void plusClicked(View view) {
        // Zooms in one level. mMap is read directly here.
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    /**
     * Restarts the clock and zeroes distance and top speed. With prevLatLng and startLocation
     * cleared, update re-seeds both from the current fix without drawing, and clear then removes
     * the old track and marker. The new marker appears on the next movement.
     */
    public void resetClicked(View view) {
        startTime = Calendar.getInstance().getTime();
        distanceInMeters = 0;
        maxSpeed = 0.0;
        prevLatLng = null;
        startLocation = null;
        needToSetStartPoint = true;
        update(currentLocation);
        if(mMap != null){
            mMap.clear();
        }
    }

    public void shareClicked(View view) {
        if(currentLocation == null) return;
        // "hh" with "a" gives 12-hour times with AM/PM.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy hh:mm:ss a",Locale.US);
        final String emailAltitude = (int) (isMetric ? currentLocation.getAltitude() : UnitConverter.meterToFeet(currentLocation.getAltitude())) + (isMetric?" meter":" feet");
        final String emailTime = sdf.format(Calendar.getInstance().getTime());

        SimpleDateFormat sdffromat = new SimpleDateFormat("hh:mm:ss a",Locale.US);

        // If no start location exists yet, the start coordinates fall back to the current fix.
        final String startLatitude =  UnitConverter.convertLatitudeToDMS((startLocation != null ? startLocation : currentLocation).getLatitude());
        final String startLongitude = UnitConverter.convertLongitudeToDMS((startLocation != null ? startLocation : currentLocation).getLongitude());
        final String startDate = sdffromat.format((startTime == null? Calendar.getInstance().getTime() : startTime));
        final String endLatitude = UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude());
        final String endLongitude = UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude());
        final String endDate = sdffromat.format(Calendar.getInstance().getTime());

        // Elapsed time is split the same way as in the timer, so hours also wrap modulo 24.
        final long diff = Calendar.getInstance().getTime().getTime() - startTime.getTime();
        final long Seconds = diff / 1000 % 60;
        final long Minutes = diff / (60 * 1000) % 60;
        final long Hours = diff / (60 * 60 * 1000) % 24;

        // Distance and top speed are copied from the on-screen text, so they carry the units
        // currently shown.
        String dateAndTime = String.format(Locale.US,"Altitude %s\nSaved %s\n" +
                "Start Lat %s Lon %s %s\nEnd Lat %s Lon %s %s\nElapsed Time %02dh %02dm %02ds\nDistance %s Max speed %s"
                ,
                emailAltitude,emailTime,
                startLatitude,startLongitude,startDate,
                endLatitude,endLongitude,endDate,
                Hours,Minutes,Seconds,
                distanceTxt.getText(),maxSpeedTxt.getText());

        // Shares plain text through the system chooser. The fallback toast only runs if no
        // activity can take the chooser intent.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, dateAndTime);
        i.putExtra(Intent.EXTRA_SUBJECT, "Altimeter GPS");
        try {
            startActivity(Intent.createChooser(i, "Share Info..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(AltimeterGpsMainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void trackClicked(View view) {
        // The label is rebuilt after the toggle because its suffix colour depends on the new
        // value. While tracking is on, update keeps the camera on each new position.
        isTrackOn = !isTrackOn;
        trackBtn.setText(getTrackButtonSpannableString("Tracking",isTrackOn?"ON" : "OFF"));
    }

    public void minusClicked(View view) {
        mMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    public void metricClicked(View view) {
        // Redraws all readouts in the new units at once. Before any fix, only the button label
        // changes.
        isMetric = !isMetric;
        imperialBtn.setText(isMetric?"METRIC" : "IMPERIAL");
        update(currentLocation);
    }

    public void smsBtnClicked(View view) {
        if(currentLocation == null) return;

        try {
            // %f prints each coordinate with six decimals inside a maps query link. The link is
            // put in the "sms_body" extra of an "sms:" view intent.
            String smsBody = String.format(Locale.US,"https://www.google.com/maps?q=%f,%f",currentLocation.getLatitude(),currentLocation.getLongitude());

            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:"));
            smsIntent.putExtra("sms_body", smsBody);
            startActivity(smsIntent);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(AltimeterGpsMainActivity.this, "There are no SMS apps installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void mapTypeClicked(View view) {
        // Cycles Normal → Satellite → Hybrid → Terrain → Normal, and sets the button label to
        // match. Any other map type is left unchanged.
        switch (mMap.getMapType()){
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                mapTypeBtn.setText("Terrain");
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapTypeBtn.setText("Standard");
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mapTypeBtn.setText("Satellite");
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mapTypeBtn.setText("Hybrid");
                break;
        }
    }

    /**
     * Uses the last fix, or else the map's own my-location point, and centres the camera on it at
     * zoom 18. If neither exists, or anything throws, including when the map is not ready yet, it
     * runs the settings check instead.
     */
    public void locationClicked(View view) {
        try{
            if(currentLocation == null){
                currentLocation = mMap.getMyLocation();
            }
            if(currentLocation  != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), 18.0f));
            }
            else{
                checkSettingsForLocationServices();
            }
        }catch (Exception ex){
            checkSettingsForLocationServices();
            ex.printStackTrace();
        }
    }

    /**
     * Full-screen explanation shown after permission is refused. "Got it" dismisses it and asks
     * again. Close cancels it, and cancelling (also with back) finishes the activity. dismiss()
     * doesn't call the cancel listener, so "Got it" does not finish the activity.
     */
    private void showGotItDialog(){
        final Dialog gotItDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        gotItDialog.setContentView(R.layout.altimeter_gps_dialog_got_it);
        gotItDialog.findViewById(R.id.gotItBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotItDialog.dismiss();
                requestNecessaryPermissions();
            }
        });
        gotItDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotItDialog.cancel();
            }
        });
        gotItDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Draws a semi-transparent black backdrop behind the dialog content.
        gotItDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
        gotItDialog.show();
    }

    private void requestNecessaryPermissions() {
        // Asks for both permissions. The results come back in this order, so index 0 is fine and
        // index 1 is coarse.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A grant goes straight to startProgram.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Fine or coarse (grantResults[1]) is enough, as in permissionGranted().
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                startProgram();
            } else {
                // If the system would still show a rationale for both permissions, the explanation
                // dialog is shown. Otherwise, for example after "don't ask again", the user is
                // sent to the app's settings page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(AltimeterGpsMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && ActivityCompat.shouldShowRequestPermissionRationale(AltimeterGpsMainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showGotItDialog();

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(AltimeterGpsMainActivity.this,R.style.Theme_AppCompat_Light_Dialog_Alert));
                    alertDialogBuilder.setTitle("Permissions Needed");
                    alertDialogBuilder.setMessage("Open Settings to enable permissions");
                    alertDialogBuilder.setPositiveButton("Settings",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                    // The activity finishes after opening settings. Coming back
                                    // from settings starts it again, and the permission check runs
                                    // anew.
                                    finish();
                                }
                            });
                    alertDialogBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Cancelling the settings prompt leads to the explanation
                                    // dialog, whose close button ends the activity.
                                    showGotItDialog();
                                }
                            });

                    alertDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Only the newest location in each delivered batch reaches update.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            update(locationResult.getLastLocation());
        }
    };

    /**
     * Double-back exit: the first press shows a toast and arms the flag, a second press within 2
     * 000 ms finishes, and after that the runnable disarms it.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    public void onBackPressed() {
        // Back is passed to the system only when more than one fragment back-stack entry exists.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1){
            super.onBackPressed();
        }else {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(AltimeterGpsMainActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }
        }
    }
}
