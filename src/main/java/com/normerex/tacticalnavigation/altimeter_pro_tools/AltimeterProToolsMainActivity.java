/*
 * Shows live position readings (altitude, speed, coordinates, accuracy), a map with a grid scale,
 * a compass, barometric pressure and weather, and records a track between the start and end
 * buttons. Fused location fixes arrive in onLocationChanged, which updates shared state
 * (currentLocation, routePoints, distanceInMeters, maxSpeed and the altitude extremes) and then
 * redraws through updateSpeed and updateLabels. While tracking, each new point extends a blue
 * polyline; ending the track saves a Track whose route and pins are JSON strings, then refreshInfo
 * resets everything. Pins live in arrPins and are redrawn by reloadPins, and each marker is
 * identified by its title: "Starting Point", "SearchPin", or a number that indexes arrPins.
 * onCreate builds the client and requests, onStart connects, onConnected starts updates, and
 * onPause and onStop stop them only while no track is playing.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_pro_tools.models.Track;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.JsonUtils;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.altimeter_pro_tools.weather.AltimeterProToolsVolleyRequestHelper;
import com.normerex.tacticalnavigation.compass_utm.utils.JsonParser;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherCallBack;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherInfo;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.compass_utm.widgets.CompassView;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;

/**
 * The activity registers itself as the listener for the pressure sensor, the API client
 * connection, location updates, the settings check, map readiness and camera idle events, so every
 * callback below runs on this one instance and shares its fields.
 */
public class AltimeterProToolsMainActivity extends AppCompatActivity implements SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult>,
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener {
    protected static final String TAG = "NarKira";
    /**
     * Passed to startResolutionForResult in onResult and matched again in onActivityResult to
     * learn whether the user accepted the location settings change.
     */
    protected final static int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Requested interval for fused location updates, in milliseconds; createLocationRequest passes
     * it straight to the LocationRequest.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10;

    /**
     * Integer division gives 10 / 2 = 5 ms as the fastest accepted update rate.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 777;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Guard read by startLocationUpdates so a second request is not made while one is active;
     * stopLocationUpdates sets it back to false.
     */
    protected Boolean mRequestingLocationUpdates = false;
    private ImageView btnMetricImperial, btnStart, btnEnd;
    private View laySheet, layMap;
    private TextView txtGridDistance;
    private GridView gridView;
    private ScrollView scrollView;
    private ImageView btnAddPin;
    private RelativeLayout layMainInfo;
    private View layWeather;
    private TextView txtTimeElapsed, txtTemp, txtTempType, txtHigh, txtLow, txtSunrise, txtSunset, txtSpeedDir, txtVisibility, txtDensity, txtBarometricPressure, txtAddress, txtNoInet;
    private TextView txtDistance;
    private TextView txtAvgSpeed;
    private TextView txtMaxSpeed, txtMinAltitude, txtMaxAltitude;
    private TextView txtAltitude, txtSpeed, txtLat, txtLng;
    private TextView txtGPSAccuracy, txtAltAccuracy, txtDate, txtGMTTime;

    /**
     * Formats in UTC whatever the device zone is, so the GMT label stays correct; dateFormat below
     * uses the default zone.
     */
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEE  MMM dd yyyy");
    public enum TrackStatus {TrackPlay, TrackStop};
    private Handler handlerDateTime;

    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Starts stopped; btnStart moves it to TrackPlay and btnEnd back. onPause and onStop read it
     * to keep location updates and the client connection alive during a track.
     */
    private TrackStatus trackStatus = TrackStatus.TrackStop;

    /**
     * isMapCentered makes the first fix center the map once; isAutoZoom is toggled by btnTracking
     * and makes every fix re-center at zoom 18.
     */
    private boolean isMapCentered = false, isAutoZoom = false;

    private GoogleMap mMap;
    /**
     * Set on each start so only the first point of a new track gets a start marker;
     * onLocationChanged clears it once the marker is placed.
     */
    private boolean needToSetStartPoint = true;
    /**
     * maxSpeed holds raw metres per second from Location.getSpeed and is converted only for
     * display; distanceInMeters is the sum of segment lengths during the current track.
     */
    private double maxSpeed = 0.0, distanceInMeters = 0.0;

    /**
     * Each entry has "lat", "lng", "altitude" and "name"; an entry's list index is the title of
     * its map marker, so removals must be followed by reloadPins to renumber the titles.
     */
    private ArrayList<JSONObject> arrPins = new ArrayList<>();
    private final List<LatLng> routePoints = new ArrayList<>();
    /**
     * Last recorded point of the track; null means the next fix starts a new chain instead of
     * drawing a segment.
     */
    private LatLng prevLatLng;
    /**
     * Starting values outside any real altitude, so the first reading replaces both; saveTrip
     * turns values still near these back into 0.
     */
    double minAltitude = 1000000, maxAltitude = -1000000;

    /**
     * While true, onLocationChanged drops every fix; the refresh button holds it for 1300 ms and
     * onResume clears it.
     */
    private boolean setDataDeny = false;

    private Location currentLocation;
    private Geocoder geocoder;

    private SensorManager mSensorManager;
    /**
     * When a pressure sensor exists its readings drive the pressure label and the weather callback
     * leaves that label alone.
     */
    private boolean hadPressureSensor = false;

    private Place searchPlace;
    /**
     * -1 means the elevation of the search place is not known yet; the info window adapter then
     * requests it and redraws when it arrives.
     */
    private double searchAltitude;

    /**
     * currentMarker is the pin whose info window was last tapped, or the last pin added by
     * reloadPins; showNameDialog and removePin act on it.
     */
    private Marker searchMarker, currentMarker;

    /**
     * Refreshes the GMT time and date every second by reposting itself; startTimer begins the loop
     * and stopTimer removes the pending post.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handlerDateTime.postDelayed(this, 1000);
        }
    };

    private final Handler handler = new Handler();
    /**
     * Alternates between 0 and 1 each second to make the start button blink while tracking.
     */
    private int dotIndex;

    private final Runnable dotRunnable = new Runnable() {
        @Override
        public void run() {
            // With the modulo, the selected state flips every tick, so the button is selected on
            // every other second.
            dotIndex = (dotIndex + 1) % 2;
            btnStart.setSelected(dotIndex == 0);

            // Redrawn every second from the manager, which startDate set as the track began.
            txtTimeElapsed.setText(AltimeterProToolsAppManager.getInstance().elapsedTime());

            // Keeps running until btnEnd or onDestroy removes it from handler.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Binds every view field; it must run before initListeners, whose listeners and layout pass
     * use these fields.
     */
    private void connectViews() {
        btnMetricImperial =  findViewById(R.id.btnMetricImperial);
        btnStart =  findViewById(R.id.btnStart);
        btnEnd =  findViewById(R.id.btnEnd);
        laySheet =  findViewById(R.id.laySheet);
        layMap =  findViewById(R.id.layMap);
        txtGridDistance =  findViewById(R.id.txtGridDistance);
        gridView =  findViewById(R.id.gridView);
        scrollView =  findViewById(R.id.scrollView);
        btnAddPin = findViewById(R.id.btnAddPin);
        layMainInfo =  findViewById(R.id.layMainInfo);
        layWeather = findViewById(R.id.layWeather);

        txtTimeElapsed =  findViewById(R.id.txtTimeElapsed);
        txtDistance =  findViewById(R.id.txtDistance);
        txtAvgSpeed =  findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed =  findViewById(R.id.txtMaxSpeed);
        txtAltitude =  findViewById(R.id.txtAltitude);
        txtMinAltitude =  findViewById(R.id.txtMinAlt);
        txtMaxAltitude =  findViewById(R.id.txtMaxAlt);
        txtSpeed =  findViewById(R.id.txtSpeed);
        txtLat =  findViewById(R.id.txtLat);
        txtLng =  findViewById(R.id.txtLng);
        txtGPSAccuracy =  findViewById(R.id.txtGPSAccuracy);
        txtAltAccuracy =  findViewById(R.id.txtAltAccuracy);
        txtDate =  findViewById(R.id.txtDate);
        txtGMTTime =  findViewById(R.id.txtGMTTime);
        txtTemp =  findViewById(R.id.txtTemp);
        txtTempType =  findViewById(R.id.txtTempType);
        txtHigh =  findViewById(R.id.txtHigh);
        txtLow =  findViewById(R.id.txtLow);
        txtSunrise =  findViewById(R.id.txtSunrise);
        txtSunset =  findViewById(R.id.txtSunset);
        txtSpeedDir =  findViewById(R.id.txtSpeedDir);
        txtVisibility =  findViewById(R.id.txtVisibility);
        txtDensity =  findViewById(R.id.txtDensity);
        txtBarometricPressure =  findViewById(R.id.txtBarometricPressure);
        txtAddress =  findViewById(R.id.txtAddress);
        txtNoInet = findViewById(R.id.txtNoInet);
    }

    /**
     * Registers the pressure sensor, the one-time layout adjustment and all click handlers.
     */
    private void initListeners() {
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        if(mSensorManager != null) {
            // Devices without a barometer leave hadPressureSensor false, so the weather callback
            // fills the pressure label instead.
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if(sensor != null) {
                hadPressureSensor = true;
                mSensorManager.registerListener(this,sensor,SensorManager.SENSOR_DELAY_UI);
            }

        }

        // configViews needs measured widths and heights, so it waits for the first layout pass and
        // removes the listener so it runs only once; the SDK check picks the removal method that
        // exists on that API level.
        layMainInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16)
                    layMainInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    layMainInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                configViews();
            }
        });

        // hide sheet
        laySheet.setOnClickListener(view -> {
            // Fades the pin sheet to fully transparent; the listener added below still receives
            // the end event because the animation runs on later frames.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 0.0f);
            animator.start();

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hiding the view after the fade stops the invisible sheet from catching
                    // further taps.
                    laySheet.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        });

        //camera
        findViewById(R.id.btnCamera).setOnClickListener(view -> btnCamera_Click());

        // settings
        findViewById(R.id.btnSettings).setOnClickListener(view -> startActivity(new Intent(this, AltimeterProToolsSettingsActivity.class)));

        findViewById(R.id.btnLibrary).setOnClickListener(view -> startActivity(new Intent(this, AltimeterProToolsLibraryActivity.class)));

        // Only acts while stopped: resets the start marker flag, centers the map, enables the end
        // and pin buttons, marks the track as playing, starts the blink loop and records the start
        // time.
        btnStart.setOnClickListener(view -> {
            if (trackStatus == TrackStatus.TrackStop) {
                needToSetStartPoint = true;

                centerMap();

                btnEnd.setSelected(true);
                btnAddPin.setVisibility(View.VISIBLE);

                trackStatus = TrackStatus.TrackPlay;

                handler.post(dotRunnable);

                AltimeterProToolsAppManager.getInstance().startDate();
            }
        });

        // Only acts while playing. Clearing prevLatLng keeps the next track from joining this one,
        // and saveTrip must run before refreshInfo because refreshInfo clears the distance, speed,
        // altitudes, route and pins being saved.
        btnEnd.setOnClickListener(view -> {
            if (trackStatus == TrackStatus.TrackPlay) {
                btnAddPin.setVisibility(View.INVISIBLE);
                btnEnd.setSelected(false);
                prevLatLng = null;

                trackStatus = TrackStatus.TrackStop;
                btnStart.setImageResource(R.drawable.altimeter_pro_tools_btn_start);

                handler.removeCallbacks(dotRunnable);

                saveTrip();

                refreshInfo();
            }
        });

        // Flips the shared unit flag; reloadData then redraws every unit-dependent label, the grid
        // scale and the weather.
        btnMetricImperial.setOnClickListener(view -> {
            AltimeterProToolsAppManager.getInstance().isMetric = !AltimeterProToolsAppManager.getInstance().isMetric;
            reloadData();
        });

        //gps
        findViewById(R.id.btnRefreshGPS).setOnClickListener(view -> {
            // Taps during the 1300 ms hold are ignored.
            if (setDataDeny)
                return;

            // Asks for fresh weather at the last fix, which may still be null here.
            YahooWeatherHelper.getInstance().updateWeather(currentLocation);

            setDataDeny = true;

            // Blanks the live readings; they refill on the first fix accepted after setDataDeny
            // clears.
            txtLat.setText("");
            txtLng.setText("");
            txtGPSAccuracy.setText("");
            txtAltAccuracy.setText("");
            txtAltitude.setText("");
            txtSpeed.setText("");
            txtDensity.setText("");

            // After 1300 ms fixes are accepted again and the cleared labels repopulate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDataDeny = false;
                }
            }, 1300);
        });

        // share location
        findViewById(R.id.btnShare).setOnClickListener(view -> {
            try {
                if (mMap != null) {
                    try {
                        // Falls back to the map's my-location layer; if both are null the call
                        // below throws and the catch swallows it.
                        if (currentLocation == null)
                            currentLocation = mMap.getMyLocation();

                        // Locale.US forces a dot as decimal separator so the coordinates stay
                        // valid in the link.
                        String uri = String.format(Locale.US, "http://www.google.com/maps/place/%f,%f",
                                currentLocation.getLatitude(), currentLocation.getLongitude());

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, uri);

                        startActivity(Intent.createChooser(share, "Share Location"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //gridButton
        findViewById(R.id.gridButton).setOnClickListener(view -> gridView.toggleShowOnlyTarget());

        //zoomIn
        findViewById(R.id.btnZoomIn).setOnClickListener(view -> {
            try {
                if (mMap != null)
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //zoomOut
        findViewById(R.id.btnZoomOut).setOnClickListener(view -> {
            try {
                if (mMap != null)
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        //mapModeButton
        findViewById(R.id.mapModeButton).setOnClickListener(view -> changeMapType());

        findViewById(R.id.myLocationButton).setOnClickListener(view -> centerMap());

        //btnTracking
        findViewById(R.id.btnTracking).setOnClickListener(view -> view.setSelected(isAutoZoom = !isAutoZoom));

        //btnAdd
        btnAddPin.setOnClickListener(view -> dropPin());

        //btnRename
        findViewById(R.id.btnRename).setOnClickListener(view -> showNameDialog());

        //btnRemovePin
        findViewById(R.id.btnRemovePin).setOnClickListener(view -> removePin());
    }

    /**
     * Animates to the last fix at zoom 16, falling back to the map's my-location layer; a null map
     * or location throws and the exception is only printed.
     */
    private void centerMap() {
        try {
            if (currentLocation == null)
                currentLocation = mMap.getMyLocation();

            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws every unit-dependent display after a resume or unit toggle: weather refresh, speed,
     * labels, grid scale, and the search pin's info window, which is rebuilt in the new units when
     * shown again.
     */
    private void reloadData() {
        YahooWeatherHelper.getInstance().updateWeather(null);

        btnMetricImperial.setSelected(AltimeterProToolsAppManager.getInstance().isMetric);
        updateSpeed();
        updateLabels();

        calcDistance();
        if (searchMarker != null)
            searchMarker.showInfoWindow();
    }

    /**
     * Runs once after the first layout. Tablets only center the info block; phones scale it to the
     * screen width and move the address, scroll view and map to match the scaled size.
     */
    private void configViews() {
        //layMainInfo
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Integer division: a 1200 px screen and 800 px block give x = 200.
            layMainInfo.setX((AltimeterProToolsAppManager.getInstance().screenWidth - layMainInfo.getWidth()) / 2);
        } else {
            int infoWidth = layMainInfo.getWidth();
            int infoHeight = layMainInfo.getHeight();
            if (AltimeterProToolsAppManager.getInstance().screenWidth != infoWidth) {
                // Scale is screen width over block width, e.g. 1080 / 900 = 1.2; a narrower screen
                // gives a scale below 1 and shrinks the block.
                float scale = (float) AltimeterProToolsAppManager.getInstance().screenWidth / (float) infoWidth;
                layMainInfo.setScaleX(scale);
                layMainInfo.setScaleY(scale);

                // Scaling happens around the view's centre, so offsetting by half the width
                // difference makes the scaled block span the full width: 900 px at x = 90, scaled
                // by 1.2, covers 0 to 1080.
                layMainInfo.setX((AltimeterProToolsAppManager.getInstance().screenWidth - infoWidth) / 2);

                // Half the height change from scaling: a 500 px block scaled by 1.2 grows 100 px,
                // giving a margin of 50 on each side.
                float margin = Math.abs((scale * infoHeight - infoHeight) / 2);
                // When the block grows the margin becomes negative, so setY(-margin) moves it down
                // by 50 and its scaled top edge lines up with the original top again.
                if (AltimeterProToolsAppManager.getInstance().screenWidth > infoWidth)
                    margin = -margin;
                layMainInfo.setY(-margin);

                // The address and scroll view move by the full height change (100 px in the
                // example), and the scroll view shrinks by the same amount so its bottom stays in
                // place.
                txtAddress.setY(txtAddress.getY() - 2 * margin);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (scrollView.getHeight() + 2 * margin));
                params.topMargin = (int) (scrollView.getY() - 2 * margin);
                params.leftMargin = (int) scrollView.getX();
                scrollView.setLayoutParams(params);

            } else {
                layMainInfo.setX(0);
            }

            // Moves the map's top to the date label's position and recomputes its height from its
            // current height and the date and address positions.
            layMap.setY(txtDate.getY());
            layMap.getLayoutParams().height = (int) (layMap.getHeight() - txtDate.getY() + txtAddress.getY() - txtDate.getY());
        }
    }

    /**
     * A fresh handler each resume; onPause calls stopTimer to remove the pending tick.
     */
    private void startTimer() {
        handlerDateTime = new Handler();
        handlerDateTime.post(timerRunnable);
    }

    private void stopTimer() {
        handlerDateTime.removeCallbacks(timerRunnable);
    }

    /**
     * The time uses the UTC formatter and the date uses the device zone.
     */
    private void updateTimes() {
        DateTime dateTime = new DateTime();
        txtGMTTime.setText("GMT TIME " + dateTime.toString(gmtFormat));
        txtDate.setText(dateTime.toString(dateFormat));
    }

    /**
     * Builds a Track from the current totals and hands it to save(), then shows a toast. Route
     * points and pins are stored as JSON text.
     */
    private void saveTrip() {
        Track item = new Track();
        item.name = AltimeterProToolsAppManager.getInstance().currentDate();
        item.timeElapsed = txtTimeElapsed.getText().toString();
        item.elapsedTimeInMilliSeconds = AltimeterProToolsAppManager.getInstance().elapsedTimeInMilliSeconds();
        item.distanceInMeters = distanceInMeters;
        item.maxSpeed = maxSpeed;
        // A minimum above 100000 means no real reading replaced the sentinel (or updateLabels
        // pushed it back up), so 0 is stored; a negative maximum is stored as 0 as well.
        item.minAltitude = minAltitude > 100000 ? 0 : minAltitude;
        item.maxAltitude = maxAltitude < 0 ? 0 : maxAltitude;
        item.arrPoints = JsonUtils.toJsonArray(routePoints).toString();
        item.arrPins = new JSONArray(arrPins).toString();
        item.save();

        AltimeterProToolsAppManager.getInstance().showAToast("Your track has been saved successfully!");
    }

    /**
     * Resets every per-track value, sets the altitude sentinels again and clears the map of route,
     * start marker and pins, putting back only the search pin.
     */
    private void refreshInfo() {
        distanceInMeters = 0;
        maxSpeed = 0;

        txtTimeElapsed.setText("00:00:00");
        routePoints.clear();
        arrPins.clear();
        AltimeterProToolsAppManager.getInstance().releaseDate();
        AltimeterProToolsAppManager.getInstance().resetPausedTime();

        minAltitude = 1000000;
        maxAltitude = -1000000;

        if (mMap != null) {
            mMap.clear();
            searchMarker = null;
            dropSearchPin(false);
        } else {
            // If the map is not ready yet, the same clearing waits for it, and the info window
            // adapter and click listener are set here too because onMapReady will not run for this
            // callback.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.clear();

                    mMap.setInfoWindowAdapter(adapter);
                    setOnInfoWindowClickListener();

                    searchMarker = null;
                    dropSearchPin(false);
                }
            });
        }

    }

    /**
     * Setup order matters: screen size is stored before the layout pass reads it in configViews,
     * views are bound before listeners, and mLocationRequest exists before
     * buildLocationSettingsRequest reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.altimeter_pro_tools_activity_main);

        AltimeterProToolsAppManager.getInstance().initScreenWidthAndHeight(this);

        geocoder = new Geocoder(this, Locale.getDefault());

        connectViews();

        initListeners();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady on this activity receives the map asynchronously; until then mMap is null and
        // most map calls are skipped or caught.
        mapFragment.getMapAsync(this);

        layMainInfo = (RelativeLayout) findViewById(R.id.layMainInfo);

        CompassView view = (CompassView) findViewById(R.id.compassView);
        view.setDegrees(0);
        view.setRangeDegrees(270);
        compass = new Compass(this);
        compass.setHorizontalCompass(view);
        compass.setAzimuthTextView((TextView) findViewById(R.id.txtHeading));

        // The client is built here but connected in onStart, which then triggers onConnected.
        buildGoogleApiClient();

        createLocationRequest();
        buildLocationSettingsRequest();

        //Yahoo
        YahooWeatherHelper.getInstance().addWeatherListener(listener);
    }

    /**
     * Stops the blink loop and location updates before disconnecting, then releases the weather
     * listener and pressure sensor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(dotRunnable);
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        YahooWeatherHelper.getInstance().removeWeatherListener(listener);

        if(mSensorManager!=null)
            mSensorManager.unregisterListener(this);
    }

    /**
     * The compass and clock stop on every pause, but location updates continue while a track is
     * playing so the route keeps recording.
     */
    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();

        stopTimer();

        // Stop location updates
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected() && trackStatus == TrackStatus.TrackStop)
            stopLocationUpdates();
    }

    /**
     * The compass and clock start before the permission check. If either location permission is
     * denied the permissions screen takes over and this activity finishes; otherwise labels redraw
     * and updates restart if the client is already connected.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setDataDeny = false;

        compass.start();

        startTimer();

        if (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED
            || ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(this, AltimeterProToolsPermissionsActivity.class);
            startActivity(intent);

            finish();
        } else {
            reloadData();

            if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected())
                startLocationUpdates();
        }
    }

    /**
     * The client reports to onConnected and onConnectionFailed on this activity and is given only
     * the location services API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // A displacement of 0 delivers fixes even when the device has not moved.
        mLocationRequest.setSmallestDisplacement(0);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * The outcome arrives asynchronously in onResult.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    /**
     * SUCCESS starts updates, RESOLUTION_REQUIRED shows the system dialog whose answer comes back
     * in onActivityResult, and SETTINGS_CHANGE_UNAVAILABLE only logs.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    status.startResolutionForResult(AltimeterProToolsMainActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK starts updates; a cancel leaves location off until the next connect or
        // resume.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "User agreed to make required location settings changes.");
                    startLocationUpdates();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "User chose not to make required location settings changes.");
                    break;
            }
        }
    }

    /**
     * Only the camera idle listener is registered, which keeps the grid scale current. The
     * built-in location button is off because myLocationButton calls centerMap, and the permission
     * check is required before setMyLocationEnabled.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        mMap.setInfoWindowAdapter(adapter);
        setOnInfoWindowClickListener();

        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Logging only; this listener is not registered by the code in this class.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d(TAG, "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d(TAG, "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener
                .REASON_DEVELOPER_ANIMATION) {
            Log.d(TAG, "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d(TAG, "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d(TAG, "Camera movement canceled.");
    }

    /**
     * Recomputes the grid scale each time the camera stops moving.
     */
    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Measures the visible width across the middle latitude of the map and shows one fifth of it.
     * Example: 2500 m wide gives 500, shown as "500 m" in metric or, in imperial, about 1640 feet
     * because 500 m is under one whole mile.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

            double minLng = visibleRegion.latLngBounds.southwest.longitude;

            double maxLat = visibleRegion.latLngBounds.northeast.latitude;
            double maxLng = visibleRegion.latLngBounds.northeast.longitude;

            double minLat = visibleRegion.latLngBounds.southwest.latitude;

            Location locationLeft = new Location("left");
            locationLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            locationLeft.setLongitude(minLng);

            Location locationRight = new Location("right");
            locationRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            locationRight.setLongitude(maxLng);

            // distanceTo returns metres, so value is metres per fifth of the visible width.
            float value = locationLeft.distanceTo(locationRight) / 5;

            if (!AltimeterProToolsAppManager.getInstance().isMetric) {
                double miles = UnitConverter.meterToMiles(value);
                // The int cast truncates, so any value under one whole mile falls through to feet.
                if ((int) miles > 0)
                    txtGridDistance.setText(String.format("%s miles", stringDistance(miles)));
                else
                    txtGridDistance.setText(String.format("%d feet", (int) UnitConverter.meterToFeet(value)));
            } else {
                // Up to 1000 m is shown as whole metres; above that as kilometres, e.g. 1500
                // becomes "1.5 km".
                if (value <= 1000)
                    txtGridDistance.setText(String.format("%d m", (int) value));
                else
                    txtGridDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(value))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the default locale, so the decimal separator may be a comma; at most two fraction
     * digits rounded up (1.231 becomes "1.24") and no grouping separators.
     */
    private String stringDistance(double distance) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);

        return numberFormat.format(distance);
    }

    /**
     * Cycles normal to hybrid to satellite to terrain and back to normal; any other type is left
     * unchanged.
     */
    private void changeMapType() {
        if (mMap == null)
            return;

        switch (mMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN: {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            }
        }
    }

    /**
     * Needs at least one location permission; fixes are delivered to onLocationChanged on this
     * activity.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The flag is set as soon as the request is made, and stopLocationUpdates clears it the
        // same way.
        if (mRequestingLocationUpdates) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.d(TAG, "startLocationUpdates onResult");
                }
            });
            // Set only after the request call returns; if it throws the flag stays false so a
            // later call can try again.
            mRequestingLocationUpdates = true;
        } catch (Exception e) {
            Log.d(TAG, "exeption =  " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the client is disconnected; otherwise clears the flag so the next
     * startLocationUpdates re-requests.
     */
    protected void stopLocationUpdates() {
        if (!mGoogleApiClient.isConnected()) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });
            mRequestingLocationUpdates = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which starts the location updates.
        if (!mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // During a track the client stays connected after the activity stops so recording goes on.
        if (trackStatus == TrackStatus.TrackStop)
            mGoogleApiClient.disconnect();
    }

    /**
     * Starts updates, and if no fix has arrived yet seeds the display from the last known location
     * and checks the location settings.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        startLocationUpdates();

        // With no location yet, start from the last known one
        if (currentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The last known location can be null; onLocationChanged below returns early in that
            // case.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            checkLocationSettings();

            onLocationChanged(currentLocation);
        }
    }

    /**
     * Central fix handler: stores the fix, centers once, starts a throttled address lookup,
     * updates the geomagnetic field and auto-zoom, extends the track while playing, asks for
     * weather, then redraws speed and labels.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (location == null || setDataDeny)
            return;

        currentLocation = location;

        if (!isMapCentered) {
            isMapCentered = true;

            centerMap();
        }

        getAddress();

        // Stores a GeomagneticField for this position and the current time in the shared manager.
        AltimeterProToolsAppManager.getInstance().geomagneticField = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());

        if (isAutoZoom) {
            try {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Any failure here, such as a null map, is only printed, so the rest of the fix is
                // still processed.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Track recording uses currentLocation, which was set to this fix above.
        if (trackStatus == TrackStatus.TrackPlay) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            if (prevLatLng != null) {
                // A fix at exactly the previous coordinates is skipped, so repeated fixes add no
                // zero-length segments or duplicate points.
                if (prevLatLng.latitude != latLng.latitude || prevLatLng.longitude != latLng.longitude) {
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0], which is
                    // added to the running total.
                    Location.distanceBetween(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            prevLatLng.latitude,
                            prevLatLng.longitude,
                            results);

                    distanceInMeters += (double) results[0];

                    if (mMap != null)
                        mMap.addPolyline(new PolylineOptions().add(prevLatLng, latLng).width(6).color(Color.BLUE).visible(true));

                    // The new point becomes the start of the next segment and is appended to the
                    // route saved by saveTrip.
                    prevLatLng = latLng;
                    routePoints.add(latLng);
                }
            } else {
                // First point after start or after prevLatLng was cleared: recorded without a
                // segment, and it gets the start marker only when the map exists and the flag is
                // still set.
                routePoints.add(latLng);
                prevLatLng = latLng;

                if (mMap != null && needToSetStartPoint) {
                    needToSetStartPoint = false;

                    mMap.addMarker(new MarkerOptions().title("Starting Point").icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.altimeter_pro_tools_ic_pin_start_point))).position(new LatLng(location.getLatitude(), location.getLongitude())));
                }

            }
        }

        // yahoo update
        YahooWeatherHelper.getInstance().updateWeather(location);

        updateSpeed();
        updateLabels();

        // maxSpeed is raised after the labels were drawn, so a new maximum shows on the next
        // redraw; it only changes while a track is playing.
        if (trackStatus == TrackStatus.TrackPlay && maxSpeed < location.getSpeed())
            maxSpeed = location.getSpeed();
    }

    /**
     * Average speed is total distance over elapsed hours, forced to 0 when no time has passed:
     * 3000 m in 0.5 h shows "6.0" km/h. While stopped it shows "0.0".
     */
    private void updateLabels() {
        if (currentLocation == null)
            return;

        if (trackStatus != TrackStatus.TrackStop) {
            final float hours = AltimeterProToolsAppManager.getInstance().elapsedTimeHours();
            String speed;

            if (AltimeterProToolsAppManager.getInstance().isMetric) {
                double kilometers = UnitConverter.meterToKm(distanceInMeters);

                speed = String.format(Locale.US, "%.1f", hours == 0 ? 0 : kilometers / hours);
                txtAvgSpeed.setText(speed);
            } else {
                double miles = UnitConverter.meterToMiles(distanceInMeters);
                speed = String.format(Locale.US, "%.1f", hours == 0 ? 0 : miles / hours);
                txtAvgSpeed.setText(speed);
            }
        } else
            txtAvgSpeed.setText("0.0");

        double GPSAccuracy = currentLocation.getAccuracy();

        double altitude = currentLocation.getAltitude();
        // The extremes are updated on every redraw, including when no track is playing; redrawing
        // the same altitude after a unit toggle changes nothing.
        if (altitude <= minAltitude)
            minAltitude = altitude;

        if (altitude >= maxAltitude)
            maxAltitude = altitude;

        if (AltimeterProToolsAppManager.getInstance().isMetric) {
            double kilometers = UnitConverter.meterToKm(distanceInMeters);
            SpannableString distance = new SpannableString(String.format(Locale.US, "%.1f km", kilometers));
            // Each span shrinks only the unit suffix: the last 2 characters for "km", 1 for "M", 3
            // for "mil" and 2 for "FT", so these lengths must change with the suffix text.
            distance.setSpan(new RelativeSizeSpan(0.71f), distance.length() - 2, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(distance);

            txtMaxSpeed.setText(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(maxSpeed)));

            SpannableString altitudeStr = new SpannableString(String.format(Locale.US, "%.1f M", altitude));
            altitudeStr.setSpan(new RelativeSizeSpan(0.61f), altitudeStr.length() - 1, altitudeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltitude.setText(altitudeStr);

            SpannableString minAltStr = new SpannableString(String.format(Locale.US, "%.0fM", minAltitude));
            minAltStr.setSpan(new RelativeSizeSpan(0.71f), minAltStr.length() - 1, minAltStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMinAltitude.setText(minAltStr);

            SpannableString maxAtlStr = new SpannableString(String.format(Locale.US, "%.0fM", maxAltitude));
            maxAtlStr.setSpan(new RelativeSizeSpan(0.71f), maxAtlStr.length() - 1, maxAtlStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxAltitude.setText(maxAtlStr);

            SpannableString ssGPSAccuracy = new SpannableString(String.format(Locale.US, "%.0f M", GPSAccuracy));
            ssGPSAccuracy.setSpan(new RelativeSizeSpan(0.72f), ssGPSAccuracy.length() - 1, ssGPSAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssGPSAccuracy.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), ssGPSAccuracy.length() - 1, ssGPSAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGPSAccuracy.setText(ssGPSAccuracy);

            // On API 26 and later the reported vertical accuracy is used when present; otherwise
            // half the horizontal accuracy, e.g. 12 m gives 6.
            int AltAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentLocation.hasVerticalAccuracy() ? (int) currentLocation.getVerticalAccuracyMeters() : (int) (GPSAccuracy / 2);
            SpannableString ssAltAccuracy = new SpannableString(String.format(Locale.US, "%d M", AltAccuracy));
            ssAltAccuracy.setSpan(new RelativeSizeSpan(0.72f), ssAltAccuracy.length() - 1, ssAltAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssAltAccuracy.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), ssAltAccuracy.length() - 1, ssAltAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltAccuracy.setText(ssAltAccuracy);
        } else {
            double miles = UnitConverter.meterToMiles(distanceInMeters);
            SpannableString distance = new SpannableString(String.format(Locale.US, "%.1f mil", miles));
            distance.setSpan(new RelativeSizeSpan(0.71f), distance.length() - 3, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtDistance.setText(distance);

            txtMaxSpeed.setText(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(maxSpeed)));

            SpannableString altitudeStr = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude)));
            altitudeStr.setSpan(new RelativeSizeSpan(0.61f), altitudeStr.length() - 2, altitudeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltitude.setText(altitudeStr);

            SpannableString minAltStr = new SpannableString(String.format(Locale.US, "%.0fFT", UnitConverter.meterToFeet(minAltitude)));
            minAltStr.setSpan(new RelativeSizeSpan(0.71f), minAltStr.length() - 2, minAltStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMinAltitude.setText(minAltStr);

            SpannableString maxAltStr = new SpannableString(String.format(Locale.US, "%.0fFT", UnitConverter.meterToFeet(maxAltitude)));
            maxAltStr.setSpan(new RelativeSizeSpan(0.71f), maxAltStr.length() - 2, maxAltStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMaxAltitude.setText(maxAltStr);

            // The vertical accuracy is worked out in metres and converted to feet only when
            // formatted below.
            int AltAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentLocation.hasVerticalAccuracy() ? (int) currentLocation.getVerticalAccuracyMeters() : (int) (GPSAccuracy / 2);
            SpannableString ssGPSAccuracy = new SpannableString(String.format(Locale.US, "%.0f FT", UnitConverter.meterToFeet(GPSAccuracy)));
            ssGPSAccuracy.setSpan(new RelativeSizeSpan(0.72f), ssGPSAccuracy.length() - 2, ssGPSAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssGPSAccuracy.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), ssGPSAccuracy.length() - 2, ssGPSAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGPSAccuracy.setText(ssGPSAccuracy);

            SpannableString ssAltAccuracy = new SpannableString(String.format(Locale.US, "%d FT", (int) UnitConverter.meterToFeet(AltAccuracy)));
            ssAltAccuracy.setSpan(new RelativeSizeSpan(0.72f), ssAltAccuracy.length() - 2, ssAltAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssAltAccuracy.setSpan(new ForegroundColorSpan(Color.parseColor("#bcbcbc")), ssAltAccuracy.length() - 2, ssAltAccuracy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltAccuracy.setText(ssAltAccuracy);
        }

        // Coordinate style from settings: 0 is degrees-minutes-seconds, 1 is degrees and decimal
        // minutes, any other value plain decimal degrees.
        if (AltimeterProToolsAppManager.getInstance().cordType == 0) {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(currentLocation.getLatitude()));
            txtLng.setText(UnitConverter.convertLongitudeToDMS(currentLocation.getLongitude()));
        } else if (AltimeterProToolsAppManager.getInstance().cordType == 1) {
            txtLat.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLatitude()));
            txtLng.setText(UnitConverter.convertCoordinateToDMM(currentLocation.getLongitude()));
        } else {
            txtLat.setText(String.format(Locale.US, "%f°", currentLocation.getLatitude()));
            txtLng.setText(String.format(Locale.US, "%f°", currentLocation.getLongitude()));
        }

        // Thresholds are compared with the altitude in metres: 4000 shows "LOW", 6000 "VERY LOW",
        // 1000 "IN NORM".
        String value = "IN NORM";
        if (altitude >= 5500)
            value = "VERY LOW";
        else if (altitude >= 3300)
            value = "LOW";

        txtDensity.setText(value);

        // A minimum of exactly 0 is pushed back to 100000000, so any next reading replaces it;
        // saveTrip stores such a value as 0.
        if (minAltitude == 0)
            minAltitude = 100000000;
    }

    /**
     * Current speed from the last fix, 0 when there is none, converted to the selected unit with a
     * smaller unit suffix.
     */
    private void updateSpeed() {
        double nCurrentSpeed = 0;
        if (currentLocation != null)
            nCurrentSpeed = currentLocation.getSpeed();

        nCurrentSpeed = AltimeterProToolsAppManager.getInstance().isMetric ? UnitConverter.mpsToKmh(nCurrentSpeed) : UnitConverter.mpsToMph(nCurrentSpeed);

        String unit = AltimeterProToolsAppManager.getInstance().isMetric ? "km/h" : "mph";
        SpannableString value = new SpannableString(String.format(Locale.US, "%.1f%s", nCurrentSpeed, unit));
        value.setSpan(new RelativeSizeSpan(0.61f), value.length() - unit.length(), value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtSpeed.setText(value);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * The argument is in milliseconds; formats with the default locale and time zone in 12-hour
     * style.
     */
    public String[] getSunriseSunSetTime12Hour(Long sunRiseUnix, Long sunSetUnix) {
        String[] sunriseSunsetArray=new String[2];

        Date sunriseDate=new Date(sunRiseUnix);
        Date sunsetDate=new Date(sunSetUnix);

        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        String sunrise =  timeFormat.format(sunriseDate);
        String sunset =  timeFormat.format(sunsetDate);

        sunriseSunsetArray[0]=sunrise;
        sunriseSunsetArray[1]=sunset;

        return sunriseSunsetArray;
    }

    /**
     * Same as the 12-hour version but "HH:mm" with Locale.US.
     */
    public String[]getSunriseSunSetTime24Hour(Long sunRiseUnix, Long sunSetUnix) {
        String[] sunriseSunsetArray=new String[2];

        Date sunriseDate=new Date(sunRiseUnix);
        Date sunsetDate=new Date(sunSetUnix);

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        String sunrise =  timeFormat.format(sunriseDate);
        String sunset =  timeFormat.format(sunsetDate);

        sunriseSunsetArray[0]=sunrise;
        sunriseSunsetArray[1]=sunset;

        return sunriseSunsetArray;
    }

    /**
     * Converts a 12-hour string such as "07:15 PM" into "19:15"; null gives "" and an unparsable
     * string is returned unchanged.
     */
    private String get24Format(String time) {
        if (time == null)
            return "";

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        SimpleDateFormat sdfs = new SimpleDateFormat("HH:mm", Locale.US);
        Date dt;
        try {
            dt = sdf.parse(time);
            return sdfs.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Receives weather results from the helper and fills the weather panel in the selected units.
     */
    WeatherCallBack listener = new WeatherCallBack() {
        @Override
        public void updateFailed(WeatherInfo info, boolean errorResponse) {
            // The no-internet message appears only when there is no info, an error response, and
            // no weather has been shown yet; once the panel is visible older data stays on screen.
            if (info == null && errorResponse)
                if (layWeather.getVisibility() == View.INVISIBLE) {
                    txtNoInet.setText("No Internet Connection");
                    txtNoInet.setTextColor(Color.RED);
                    txtNoInet.setVisibility(View.VISIBLE);
                }
        }

        @Override
        public void weatherUpdated(WeatherInfo info) {
            if (!hadPressureSensor) {
                // A negative pressure is treated as unavailable and shown as "N/A", as is any
                // failure while formatting.
                if (info.atmospherePressure >= 0) {
                    try {
                        String value, unit;

                        if (AltimeterProToolsAppManager.getInstance().isMetric) {
                            value = String.format(Locale.US, "%s", info.atmospherePressure);
                            unit = " mbar";
                        } else {
                            double mb = UnitConverter.millibarsToPoundsPerInch(Double.valueOf(info.atmospherePressure));
                            value = String.format(Locale.US, "%.3f", mb);

                            unit = " in";
                        }

                        SpannableString pressure = new SpannableString(value + unit);
                        // The span starts right after the number, so it covers the unit including
                        // its leading space.
                        pressure.setSpan(new RelativeSizeSpan(0.764f), value.length(), value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtBarometricPressure.setText(pressure);
                    } catch (Exception e) {
                        txtBarometricPressure.setText("N/A");

                        e.printStackTrace();
                    }
                } else
                    txtBarometricPressure.setText("N/A");
            }

            // The panel appears on the first successful update and replaces the no-internet
            // message.
            layWeather.setVisibility(View.VISIBLE);
            txtNoInet.setVisibility(View.GONE);

            if (AltimeterProToolsAppManager.getInstance().isMetric) {
                txtTempType.setText("C");

                try {
                    // Temperatures arrive in Fahrenheit and are converted for metric; the %d
                    // format needs an integral result, and any exception only skips these three
                    // labels.
                    txtTemp.setText(String.format(Locale.US, "%d", UnitConverter.fahrenheitToCelcius(info.conditionTemp)));
                    txtLow.setText(String.format(Locale.US, "L %d°", UnitConverter.fahrenheitToCelcius(info.forecastLow)));
                    txtHigh.setText(String.format(Locale.US, "H %d°", UnitConverter.fahrenheitToCelcius(info.forecastHigh)));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                txtTempType.setText("F");

                txtTemp.setText(String.format(Locale.US, "%s", info.conditionTemp));
                txtLow.setText(String.format(Locale.US, "L %s°", info.forecastLow));
                txtHigh.setText(String.format(Locale.US, "H %s°", info.forecastHigh));
            }

            if (AltimeterProToolsAppManager.getInstance().isMetric) {
                try {
                    String unit = "km/h";
                    // Wind speed arrives in mph and visibility in metres; only the unit text after
                    // the number is shrunk.
                    SpannableString strSpeedDir = new SpannableString(String.format(Locale.US, "%.1f %s", UnitConverter.mphToKmh(info.windSpeed), unit));
                    strSpeedDir.setSpan(new RelativeSizeSpan(0.61f), strSpeedDir.length() - 4, strSpeedDir.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtSpeedDir.setText(strSpeedDir);

                    unit = "km";

                    SpannableString strVisibility = new SpannableString(String.format(Locale.US, "%.1f %s", UnitConverter.meterToKm(info.atmosphereVisibility), unit));
                    strVisibility.setSpan(new RelativeSizeSpan(0.61f), strVisibility.length() - 2, strVisibility.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtVisibility.setText(strVisibility);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sunrise and sunset arrive in seconds and are multiplied by 1000 for the
                // millisecond Date constructor.
                String[] sunringSunsetArray = getSunriseSunSetTime24Hour(info.astronomySunrise * 1000L, info.astronomySunset * 1000L);
                txtSunrise.setText(sunringSunsetArray[0]);
                txtSunset.setText(sunringSunsetArray[1]);
            } else {
                String unit = "mph";
                SpannableString strSpeedDir = new SpannableString(String.format(Locale.US, "%s %s", info.windSpeed, unit));
                strSpeedDir.setSpan(new RelativeSizeSpan(0.61f), strSpeedDir.length() - 3, strSpeedDir.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtSpeedDir.setText(strSpeedDir);

                unit = "mil";

                // Metres to miles: 10000 m gives "6.2 mil".
                double miles = info.atmosphereVisibility * 0.000621371;
                SpannableString strVisibility = new SpannableString(String.format(Locale.US, "%.1f %s", miles, unit));
                strVisibility.setSpan(new RelativeSizeSpan(0.61f), strVisibility.length() - 3, strVisibility.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtVisibility.setText(strVisibility);

                String[] sunringSunsetArray = getSunriseSunSetTime12Hour(info.astronomySunrise * 1000L, info.astronomySunset * 1000L);
                txtSunrise.setText(String.format(Locale.US, "%s", sunringSunsetArray[0]));
                txtSunset.setText(String.format(Locale.US, "%s", sunringSunsetArray[1]));
            }

        }
    };

    /**
     * Pressure readings are in hectopascals, which equal millibars, so metric shows them unchanged
     * to three decimals, e.g. "1013.250 mbar".
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
            String value, unit;

            if(AltimeterProToolsAppManager.getInstance().isMetric) {
                unit = " mbar";
                value = String.format(Locale.US, "%.3f", sensorEvent.values[0]);
            } else {
                unit = " in";
                value = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(sensorEvent.values[0]));
            }

            SpannableString pressure = new SpannableString(value + unit);
            pressure.setSpan(new RelativeSizeSpan(0.764f), value.length(), value.length() + unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarometricPressure.setText(pressure);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Without camera permission the request is made and onRequestPermissionsResult calls back here
     * once it is granted.
     */
    public void btnCamera_Click() {
        if (ContextCompat.checkSelfPermission(this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
            return;
        }

        startActivity(new Intent(this, AltimeterProToolsCameraActivity.class));
    }

    /**
     * Request code 100 is the camera request. An empty result (an interrupted request) is ignored;
     * every entry must be granted, otherwise the explanation dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length == 0)
            return;

        switch (requestCode) {
            case 100:
                boolean granted = true;

                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted)
                    btnCamera_Click();
                else
                    showGotItDialog();

                break;
        }
    }

    /**
     * Full-screen explanation dialog: the got-it button dismisses it and asks for the permission
     * again, while the close button just cancels it.
     */
    private void showGotItDialog() {
        final Dialog gotItDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        gotItDialog.setContentView(R.layout.altimeter_pro_tools_dialog_got_it);

        gotItDialog.findViewById(R.id.gotItBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotItDialog.dismiss();

                requestCameraPermissions();
            }
        });

        gotItDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotItDialog.cancel();
            }
        });

        gotItDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        gotItDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
        gotItDialog.show();
    }

    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{CAMERA}, 100);
    }

    private Compass compass;
    /**
     * True when no address lookup is running; getAddress clears it and the task sets it back, so
     * at most one lookup runs at a time.
     */
    private boolean loadAddress = true;

    /**
     * Reverse-geocodes the latitude and longitude passed in params off the main thread and returns
     * an empty string when offline, when nothing is found or on error.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            if (!isOnline())
                return "";

            try {
                List<Address> addressList = geocoder.getFromLocation(params[0], params[1], 1);
                if (addressList.size() == 0)
                    return "";

                Address address = addressList.get(0);

                String addressLine = address.getAddressLine(0);
                String addressLevel1 = address.getAdminArea();
                String addressLevel2 = address.getLocality();
                String addressLevel3 = address.getCountryName();
                String addressLevel4 = address.getPostalCode();

                String strAdd = "";

                // The first address line is preferred unless it is empty or "Unnamed Road";
                // otherwise the non-empty admin area, locality, country and postal code are
                // joined, e.g. "A", "B", none, "C" gives "A, B, C" after the trailing ", " is cut.
                if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road"))
                    strAdd += addressLine;
                else {
                    if (addressLevel1 != null && addressLevel1.length() > 0)
                        strAdd += addressLevel1 + ", ";

                    if (addressLevel2 != null && addressLevel2.length() > 0)
                        strAdd += addressLevel2 + ", ";

                    if (addressLevel3 != null && addressLevel3.length() > 0)
                        strAdd += addressLevel3 + ", ";

                    if (addressLevel4 != null && addressLevel4.length() > 0)
                        strAdd += addressLevel4 + ", ";

                    if (strAdd.length() > 0)
                        strAdd = strAdd.substring(0, strAdd.length() - 2);
                }

                return strAdd;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String addressInfo) {
            // Runs on the main thread. It re-enables lookups first, and an empty result hides the
            // label only when no earlier address is already shown.
            super.onPostExecute(addressInfo);

            loadAddress = true;

            if (txtAddress != null) {
                if (addressInfo.length() > 0) {
                    txtAddress.setText(addressInfo);
                    txtAddress.setVisibility(View.VISIBLE);
                } else if (txtAddress.getText().length() == 0)
                    txtAddress.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Skips the call while a lookup is running; the thread pool executor lets it run alongside
     * other async tasks.
     */
    private void getAddress() {
        if (!loadAddress)
            return;

        loadAddress = false;

        new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    /**
     * Counts a connecting network as online as well as a connected one.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Needs a search place and a ready map. Reuses the existing marker when there is one and
     * resets searchAltitude to -1 so the info window asks for elevation again. With refresh it
     * turns auto-zoom off and pans to the place at the current zoom.
     */
    private void dropSearchPin(boolean refresh) {
        if (searchPlace == null)
            return;

        if (searchMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.altimeter_pro_tools_ic_search_pin));
            options.position(searchPlace.getLatLng());
            options.title("SearchPin");
            searchMarker = mMap.addMarker(options);
        } else
            searchMarker.setPosition(searchPlace.getLatLng());

        searchAltitude = -1;
        searchMarker.showInfoWindow();

        if (refresh) {
            isAutoZoom = false;
            findViewById(R.id.btnTracking).setSelected(isAutoZoom);

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(searchPlace.getLatLng(),
                    mMap.getCameraPosition().zoom));
        }
    }

    /**
     * Pins the current fix, including its altitude and an empty name, then redraws the pins (which
     * makes the new pin currentMarker and opens its window) and opens the name dialog for it.
     */
    private void dropPin() {
        if(currentLocation == null)
            return;

        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        JSONObject item = new JSONObject();
        try {
            item.put("lat", latLng.latitude);
            item.put("lng", latLng.longitude);
            item.put("altitude", currentLocation.getAltitude());
            item.put("name", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        arrPins.add(item);

        reloadPins(false);

        showNameDialog();
    }

    /**
     * The start and search markers are ignored; a numbered pin becomes currentMarker and fades in
     * the sheet holding its rename and remove buttons.
     */
    private void setOnInfoWindowClickListener() {
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker.getTitle().contentEquals("Starting Point") || marker.getTitle().contentEquals("SearchPin"))
                    return;

                try {
                    currentMarker = marker;

                    laySheet.setVisibility(View.VISIBLE);

                    final ObjectAnimator animator = ObjectAnimator.ofFloat(laySheet, "alpha", 1.0f);
                    animator.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fades the sheet out, reads the pin index from the marker title and edits that pin's name in
     * place; OK writes the name back into the same JSONObject and reopens the window so it shows
     * the new text.
     */
    private void showNameDialog() {
        if(currentMarker == null)
            return;

        laySheet.performClick();

        // Titles of pins are their arrPins indexes, so parsing the title finds the entry.
        final int pos = Integer.parseInt(currentMarker.getTitle());
        JSONObject item = arrPins.get(pos);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setText(JsonParser.getString(item, "name"));
        alert.setMessage("Enter Name");

        alert.setView(edittext);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                JSONObject item = arrPins.get(pos);

                try {
                    item.put("name", edittext.getText().toString());
                    currentMarker.showInfoWindow();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", null);
        alert.setCancelable(false);
        alert.show();

        // 300 ms after showing, a synthetic down and up tap at (0,0) is sent to the field and the
        // cursor is moved to the end of the existing name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                edittext.setSelection(edittext.getText().length());
            }
        }, 300);
    }

    /**
     * Removes the pin at the title's index if it is within the list, then redraws without moving
     * the camera; redrawing renumbers the remaining titles so they again match their indexes.
     */
    public void removePin() {
        if(currentMarker == null)
            return;

        laySheet.performClick();

        int pos = Integer.parseInt(currentMarker.getTitle());

        if (pos < arrPins.size())
            arrPins.remove(pos);

        reloadPins(true);
    }

    /**
     * Rebuilds every marker from state: clears the map, restores the search pin, the start marker
     * and the full route polyline, then adds one marker per pin titled with its index. If the map
     * is not ready it waits for it and calls itself again.
     */
    private void reloadPins(final boolean isFromRemove) {
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;
                reloadPins(isFromRemove);
            });
            return;
        }

        mMap.clear();

        searchMarker = null;
        dropSearchPin(false);

        if(routePoints.size() > 0) {
            mMap.addMarker(new MarkerOptions().title("Starting Point").position(routePoints.get(0)).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.altimeter_pro_tools_ic_pin_start_point))));
            mMap.addPolyline(new PolylineOptions().addAll(routePoints).width(6).color(Color.BLUE).visible(true));
        }

        // With no pins, latLng and currentMarker below would not be set, so the method returns
        // here.
        if(arrPins.isEmpty())
            return;

        LatLng latLng = null;

        for (int i = 0; i < arrPins.size(); i++) {
            JSONObject pin = arrPins.get(i);

            latLng = new LatLng(JsonParser.getDouble(pin, "lat"), JsonParser.getDouble(pin, "lng"));

            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.altimeter_pro_tools_ic_pin));
            options.position(latLng);
            options.title(String.valueOf(i));
            currentMarker = mMap.addMarker(options);
        }

        // After an add, the last marker added (the new pin) shows its window and the camera pans
        // to it at the current zoom.
        if (!isFromRemove) {
            currentMarker.showInfoWindow();

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                    mMap.getCameraPosition().zoom));
        }
    }

    /**
     * Supplies the whole info window per marker title: a search view for "SearchPin", the default
     * window for "Starting Point", and a pin view for numeric titles.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(final Marker marker) {
            if (marker.getTitle().contentEquals("SearchPin")) {
                final View v = getLayoutInflater().inflate(R.layout.altimeter_pro_tools_pin_search, layMainInfo, false);

                ((TextView) v.findViewById(R.id.txtName)).setText(searchPlace.getName());
                ((TextView) v.findViewById(R.id.txtAddress)).setText(searchPlace.getAddress());

                // -1 means the elevation has not arrived yet, so the field stays blank.
                if (searchAltitude == -1)
                    ((TextView) v.findViewById(R.id.txtAltitude)).setText("");
                else if (AltimeterProToolsAppManager.getInstance().isMetric) {
                    ((TextView) v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f m", searchAltitude));
                } else
                    ((TextView) v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(searchAltitude)));

                String latitude, longitude;

                if (AltimeterProToolsAppManager.getInstance().cordType == 0) {
                    latitude = UnitConverter.convertLatitudeToDMS(searchPlace.getLatLng().latitude);
                    longitude = UnitConverter.convertLongitudeToDMS(searchPlace.getLatLng().longitude);
                } else if(AltimeterProToolsAppManager.getInstance().cordType == 1) {
                    latitude = UnitConverter.convertCoordinateToDMM(searchPlace.getLatLng().latitude);
                    longitude = UnitConverter.convertCoordinateToDMM(searchPlace.getLatLng().longitude);
                } else {
                    latitude = String.format(Locale.US, "%f°", searchPlace.getLatLng().latitude);
                    longitude = String.format(Locale.US, "%f°", searchPlace.getLatLng().longitude);
                }

                ((TextView) v.findViewById(R.id.txtCoordinates)).setText(String.format("%s    %s", latitude, longitude));

                // Requests elevation only while it is unknown; on response the first "results"
                // entry's "elevation" is stored and showInfoWindow runs this adapter again, which
                // now finds a value and makes no new request.
                if (searchAltitude == -1) {
                    AltimeterProToolsVolleyRequestHelper.getInstance().getElevation(searchPlace.getLatLng().latitude, searchPlace.getLatLng().longitude, "", new AltimeterProToolsVolleyRequestHelper.VolleyListener() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject objResult = JsonParser.createObject(response);

                            JSONArray arrayPoints = JsonParser.getArray(objResult, "results");
                            objResult = JsonParser.getObject(arrayPoints, 0);

                            searchAltitude = JsonParser.getDouble(objResult, "elevation");

                            marker.showInfoWindow();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error, int responseCode, String response) {
                            Log.d(TAG, "error = " + error.getLocalizedMessage());

                            ((TextView) v.findViewById(R.id.txtAltitude)).setText("");
                        }
                    });
                }

                return v;
            } else if (marker.getTitle().contentEquals("Starting Point")) {
                return null;
            } else {
                try {
                    // A title that is not a number or is outside arrPins throws, is caught, and
                    // the method returns null.
                    int pos = Integer.parseInt(marker.getTitle());

                    JSONObject item = arrPins.get(pos);

                    final View v = getLayoutInflater().inflate(R.layout.altimeter_pro_tools_info_window, layMainInfo, false);
                    ((TextView) v.findViewById(R.id.txtName)).setText(JsonParser.getString(item, "name"));

                    double lat = JsonParser.getDouble(item, "lat");
                    double lng = JsonParser.getDouble(item, "lng");
                    String latitude, longitude;

                    if (AltimeterProToolsAppManager.getInstance().cordType == 0) {
                        latitude = UnitConverter.convertLatitudeToDMS(lat);
                        longitude = UnitConverter.convertLongitudeToDMS(lng);
                    } else if (AltimeterProToolsAppManager.getInstance().cordType == 1) {
                        latitude = UnitConverter.convertCoordinateToDMM(lat);
                        longitude = UnitConverter.convertCoordinateToDMM(lng);
                    } else {
                        latitude = String.format(Locale.US, "%f°", lat);
                        longitude = String.format(Locale.US, "%f°", lng);
                    }

                    ((TextView) v.findViewById(R.id.txtCoordinates)).setText(String.format("%s    %s", latitude, longitude));

                    double altitude = JsonParser.getDouble(item, "altitude");
                    // An altitude of exactly -1 is treated as absent and left blank.
                    if (altitude == -1)
                        ((TextView) v.findViewById(R.id.txtAltitude)).setText("");
                    else if (AltimeterProToolsAppManager.getInstance().isMetric)
                        ((TextView) v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f m", altitude));
                    else
                        ((TextView) v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude)));

                    return v;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            return null;
        }
    };

    /*
    Back Button Click
     */
    private boolean isBackClicked = false;
    /**
     * Clears isBackClicked after the two-second window so a lone press does not exit later.
     */
    private Handler handlerBackClick = new Handler();

    @Override
    public void onBackPressed() {
        // With more than one fragment back-stack entry the press goes back as usual; otherwise it
        // takes a second press within 2000 ms to finish the activity, with a toast after the first
        // press.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }
        }
    }

    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };
}
