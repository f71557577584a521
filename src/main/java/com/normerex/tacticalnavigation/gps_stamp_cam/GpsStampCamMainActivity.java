/*
 * Runs a camera screen whose GPU-filtered preview carries location, time, weather, compass and
 * sun/moon overlays, and saves photos stamped with those overlays. Fused location updates drive
 * the coordinate, address, altitude, weather, sun/moon and map views. A one-second handler tick
 * refreshes the clocks and runs autofocus that was deferred from motion or taps. A capture runs
 * focus, a naming dialog, snapshots of both maps and a GPU save, then draws the root layout, with
 * the saved frame behind the overlays, into the final JPEG. Camera, sensors, timer and location
 * updates are acquired in onResume and released in onPause.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.CameraGridView;
import com.normerex.tacticalnavigation.direction_cam.utils.CameraLoader;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.Compass;
import com.normerex.tacticalnavigation.direction_compass.utils.CoordinateConverter;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamAppManager;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.direction_cam.utils.UserDefaults;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherCallBack;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherInfo;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.gps_stamp_cam.widgets.RoundedRotateImageView;
import com.normerex.tacticalnavigation.gps_stamp_cam.widgets.ScreenshotNameDialog;
import com.normerex.tacticalnavigation.gps_stamp_cam.widgets.StartPointSeekBar;
import com.normerex.tacticalnavigation.gps_stamp_cam.widgets.TextViewWithFont;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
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
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The activity is its own listener for clicks, accelerometer events, Play services connection and
 * location callbacks, the location-settings check result, the screenshot name dialog and map
 * readiness. onMapReady only fills the first map, because the second map is stored by a lambda in
 * onCreate.
 */
public class GpsStampCamMainActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult>, ScreenshotNameDialog.ScreenshotNameCallback,
        OnMapReadyCallback {
    protected static final String TAG = "NarKira";
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Upper bound for currentZoom in zoomIn. Any part of it beyond the camera's largest optical
     * ratio is supplied by GPU scaling in updateZoom.
     */
    private static final float TOTAL_ZOOM = 35.0f;
    private static final long AD_INTERVAL = 1 * 60000;//60s
    /**
     * Renders sunrise and sunset as 24-hour hour:minute text in updateSunriseSunSet.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");
    private GoogleMap gmap1;
    private GoogleMap gmap2;
    /**
     * Clock shown with the GMT prefix. onResume switches its pattern to follow the time format
     * setting and pins its zone to UTC, while timeFormat keeps the default zone.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private MapView mapView1;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US); //hh:mm a
    /**
     * onResume replaces this pattern according to the date format setting, either month first or
     * day first.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    /**
     * The full and three-letter weekday names become the prefixes of the two date labels in
     * updateTimes.
     */
    private final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.US);
    private final SimpleDateFormat dayOfWeekFormat1 = new SimpleDateFormat("EEE", Locale.US);
    private CameraGridView cameraGrid;
    private TextViewWithFont focusBtn;
    private View soonMoonBtn;
    private ImageView compassBtn;
    private StartPointSeekBar zoomSlider;
    /**
     * The zoom slider changes this only while it lies between 1 and 35. The actual zoom is driven
     * by currentZoom.
     */
    private float zoomValue;
    private CameraLoader cameraLoader;
    private boolean isFront = false;
    private boolean isFlashOn = false;
    private boolean hasFlash;
    /**
     * Info panel that shows the missing-permission text. A back press hides it before anything
     * else happens.
     */
    private View layInfo;
    private ViewGroup bottomViews;
    private ViewGroup bottomInfoSettings;
    private View autoFocusDoneView;
    private Timer timer;
    private int previewWidth;
    private int previewHeight;
    /**
     * Exposure as a percentage, kept within 0 to 100 by the light slider. setExposure maps it onto
     * the camera's compensation range, and updateExposureSeekBar maps it back.
     */
    private float exposureValue;
    /**
     * Set by needFocus and cleared by autoFocus once a focus run actually starts. The timer tick
     * polls it every second.
     */
    private boolean needFocus;
    private TextView txtAltitude, txtAltitude1;
    private TextView txtDate, txtDate1;
    private TextView txtGMTTime;
    private TextView coordinateType;
    private ViewGroup coordinatesLayout;
    private TextView txtTime;
    private ImageView imgFocus;
    private TextView txtAddress;
    private TextView txtLat;
    private TextView txtLng;
    private TextView txtAddress1;
    private ImageView btnSwitchCamera;
    /**
     * Lets getAddress start a geocoding task only while no other one is pending. getAddress clears
     * it when a task starts, and the task's onPostExecute sets it again.
     */
    private boolean loadAddress = true;
    private Sensor mAccel;
    private SensorManager mSensorManager;
    private MapView mapView2;
    private ImageView mapViewImage1, mapViewImage2;
    /**
     * Container of the two map snapshots. It is opaque only while a capture is being drawn;
     * showNoScreenshotChildViews fades it out again.
     */
    private ViewGroup mapLayout;
    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Stores the types of location services the client is interested in using. Used for checking settings to determine if
     * the device has optimal location settings.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;
    /**
     * Requested gap between fused location updates, 10 seconds. The fastest allowed gap is half of
     * this, 5 seconds.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value, but they may be less frequent.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Tracks whether location updates have been requested.
     */
    protected Boolean mRequestingLocationUpdates = false;
    private TextView txtHighTmp;
    private TextView txtLowTmp;
    private TextView txtHighTmp1;
    private TextView txtLowTmp1;
    private TextView celsisuSymbol;
    private TextView celsisuSymbol1;
    /**
     * Handed to the grid view as its show-only-target flag and persisted as show_grid. The grid
     * button's selected state is always the inverse of this flag.
     */
    private boolean showGrid = true;
    private StartPointSeekBar lightSlider;
    private TextView txtExposure;
    private TextView txtInfo;
    private boolean autoFocusEnabled;
    private boolean soonMoonEnabled;
    private boolean compassEnabled;
    private ViewGroup imgCompassLay;
    private TextView txtZoom;
    private View viewAnim;
    private ConstraintLayout layRoot;
    private GPUImageView mGPUImageView;
    /**
     * Holds the writer created by setFilter, so onPause can stop it while isRecording is set.
     */
    private GPUImageMovieWriter mMovieWriter;
    private RoundedRotateImageView imgGallery;
    /**
     * Read by capture and onPause. While it is set, capture skips focusing and goes straight to
     * the name dialog.
     */
    private boolean isRecording;
    private ViewGroup topBar;
    private ViewGroup bottomBar;
    private ImageView imgCompass;
    private ImageView imgCompassN;
    private ViewGroup layInfoSettings;
    private TextView txtSunRise, txtSunSet;
    /**
     * Rotation in degrees handed to saveToPictures. For any value other than 0 or 180, the saved
     * frame is rotated back by that angle before it is placed under the overlays.
     */
    private int screenDegree = 0;
    /**
     * Previous accelerometer reading on each axis, compared with each new reading in
     * onSensorChanged. mInitialized records that a first reading has been stored.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private boolean mInitialized;
    /**
     * Holds the saved still frame beneath the overlays while takePicture draws the root layout. It
     * is cleared immediately afterwards.
     */
    private ImageView imgLand;
    private ViewGroup captureLayout;
    /**
     * Label carrying the name the user entered. It is visible only while a capture is being drawn.
     */
    private TextView screenShotName;
    private View divSun;
    private View divMoon;
    private ImageView icSun;
    private View icMoon;
    private Compass compass;
    private ImageView imgHorizon;
    private ImageView flashIcon;
    private View btnGrid;
    private ImageView imgHorizonArrow;
    private ImageView btnCapture;
    private ImageView btnSettings;
    /**
     * currentZoom is the total zoom the user asked for, from 1 to TOTAL_ZOOM. currentScale is the
     * extra GPU magnification applied on top of the chosen optical ratio, and is 1 when optical
     * zoom alone is used.
     */
    private float currentZoom = 1;
    private float currentScale = 1;
    /**
     * Hides the focus indicator one second after a focus result is shown. touchFocus removes any
     * pending hide first, so the indicator for a new tap is not hidden early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    /**
     * Uses the device's default locale. GetAddressTask calls it on a background thread.
     */
    private Geocoder geocoder;
    /**
     * True during the two-second window after a first back press. A second press inside that
     * window finishes the activity.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };
    /**
     * First filter in the group built by setFilter. updateZoom writes the digital zoom matrix into
     * it, and skips it while it is still null.
     */
    private GPUImageTransformFilter scaleFilter;
    /**
     * Kept in a field so the same instance can be removed from the weather helper in onDestroy.
     */
    WeatherCallBack callBack;
    /**
     * startTimer creates a new handler on each call. timerRunnable reposts itself on this handler
     * every second until stopTimer removes it.
     */
    private Handler handler;
    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            updateTimes();
            // Focus runs once the request has stayed set for over a second.
            if (needFocus && new Date().getTime() - lastNeedFocus > 1000) {
                autoFocus();
            }
            // Reposting at the end keeps the tick going. stopTimer breaks the chain in onPause by
            // removing this runnable from the handler.
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Time in milliseconds of the latest needFocus call. The timer tick compares it with the
     * current time.
     */
    private long lastNeedFocus;
    private long lastCapture;

    /**
     * Builds the whole screen once. It looks up the views, wires the click and slider listeners,
     * prepares the compass, location client, accelerometer and camera loader, and restores the
     * persisted toggles. The camera itself is opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_cam_pro_activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }
        // Must run before initGpuImageView, because that method sizes the preview from
        // previewWidth and previewHeight.
        initScreenSize();

        // Both MapViews restore from the same nested bundle that onSaveInstanceState fills, so the
        // bundle is read once here and handed to each map.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        mapView1 = (MapView) findViewById(R.id.mapView1);
        mapViewImage1 = (ImageView) findViewById(R.id.mapViewImage1);
        mapView1.setDrawingCacheEnabled(true);
        mapView1.onCreate(mapViewBundle);
        // getMapAsync delivers this map to onMapReady, which stores it as gmap1. screenShotName
        // needs both gmap1 and gmap2 before it can take snapshots.
        mapView1.getMapAsync(this);

        mapView2 = (MapView) findViewById(R.id.mapView2);
        mapViewImage2 = (ImageView) findViewById(R.id.mapViewImage2);
        mapView2.setDrawingCacheEnabled(true);
        mapView2.onCreate(mapViewBundle);
        // The second map is stored through a lambda rather than onMapReady, so each map callback
        // fills its own field.
        mapView2.getMapAsync( googleMap -> GpsStampCamMainActivity.this.gmap2 = googleMap);
        cameraGrid = (CameraGridView) findViewById(R.id.cameraGrid);
        zoomSlider = (StartPointSeekBar) findViewById(R.id.zoomSlider);
        lightSlider = (StartPointSeekBar) findViewById(R.id.lightSlider);
        layInfo = findViewById(R.id.layInfo);
        autoFocusDoneView = findViewById(R.id.autoFocusDoneView);
        bottomViews = (ViewGroup) findViewById(R.id.bottomViews);
        bottomInfoSettings = (ViewGroup) findViewById(R.id.bottomInfoSettings);
        imgCompassLay = (ViewGroup) findViewById(R.id.imgCompassLay);
        imgCompass = (ImageView) findViewById(R.id.imgCompass);
        imgCompassN = (ImageView) findViewById(R.id.imgCompassN);


        focusBtn = (TextViewWithFont) findViewById(R.id.focusBtn);
        soonMoonBtn = findViewById(R.id.soonMoonBtn);
        compassBtn = (ImageView) findViewById(R.id.compassBtn);
        btnSettings = (ImageView) findViewById(R.id.btnSettings);
        txtExposure = (TextView) findViewById(R.id.txtExposure);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtZoom = (TextView) findViewById(R.id.txtZoom);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = (ConstraintLayout) findViewById(R.id.layRoot);
        topBar = (ViewGroup) findViewById(R.id.topBar);
        bottomBar = (ViewGroup) findViewById(R.id.bottomBar);
        imgFocus = (ImageView) findViewById(R.id.imgFocus);
        flashIcon = (ImageView) findViewById(R.id.flashIcon);
        btnGrid = findViewById(R.id.btnGrid);
        btnCapture = (ImageView) findViewById(R.id.btnCapture);
        imgGallery = (RoundedRotateImageView) findViewById(R.id.imgGallery);
        btnSwitchCamera = (ImageView) findViewById(R.id.btnSwitchCamera);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtAddress1 = (TextView) findViewById(R.id.txtAddress1);

        txtLat = (TextView) findViewById(R.id.txtLat);
        txtLng = (TextView) findViewById(R.id.txtLng);
        txtGMTTime = (TextView) findViewById(R.id.txtGMTTime);
        txtBearing = (TextView) findViewById(R.id.txtBearing);
        txtAltitude = (TextView) findViewById(R.id.txtAltitude);
        txtAltitude1 = (TextView) findViewById(R.id.txtAltitude1);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate1 = (TextView) findViewById(R.id.txtDate1);
        txtLng = (TextView) findViewById(R.id.txtLng);

        coordinateType = (TextView) findViewById(R.id.coordinateType);
        coordinatesLayout = (ViewGroup) findViewById(R.id.coordinatesLayout);
        txtSunSet = (TextView) findViewById(R.id.txtSunset);
        txtSunRise = (TextView) findViewById(R.id.txtSunrise);

        layInfoSettings = (ViewGroup) findViewById(R.id.layInfoSettings);
        imgLand = (ImageView) findViewById(R.id.imgLand);
        captureLayout = (ViewGroup) findViewById(R.id.captureLayout);
        screenShotName = (TextView) findViewById(R.id.screenShotName);
        divSun = findViewById(R.id.divSun);
        divMoon = findViewById(R.id.divMoon);
        icSun = (ImageView) findViewById(R.id.icSun);
        icMoon = findViewById(R.id.icMoon);
        imgHorizon = (ImageView) findViewById(R.id.imgHorizon);
        mapLayout = (ViewGroup) findViewById(R.id.mapLayout);

        txtTemp = (TextView) findViewById(R.id.txtTemp);
        txtTemp1 = (TextView) findViewById(R.id.txtTemp1);
        txtHighTmp = (TextView) findViewById(R.id.highTemp);
        txtHighTmp1 = (TextView) findViewById(R.id.highTemp1);
        txtLowTmp = (TextView) findViewById(R.id.lowTemp);
        txtLowTmp1 = (TextView) findViewById(R.id.lowTemp1);
        celsisuSymbol = (TextView) findViewById(R.id.celsiusSymbol);
        celsisuSymbol1 = (TextView) findViewById(R.id.celsiusSymbol1);
        imgHorizonArrow = (ImageView) findViewById(R.id.imgHorizonArrow);

        btnGrid.setOnClickListener(this);
        flashIcon.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        focusBtn.setOnClickListener(this);
        soonMoonBtn.setOnClickListener(this);
        compassBtn.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        // The compass receives the views it drives: the dial layout, the heading labels, and the
        // sun and moon markers with their dividers. updateSunAndMoon supplies the location later.
        compass = new Compass(GpsStampCamMainActivity.this);
        compass.setArrowImageView(imgCompassLay);
        compass.setAzimuthTextView((TextView) findViewById(R.id.txtAzimute), (TextView) findViewById(R.id.txtHeadingSymbol));
        compass.setSunView(icSun);
        compass.setMoonView(icMoon);
        compass.setSunMoonDiv(divSun, divMoon);

        // Order matters here. The settings request is built from mLocationRequest, so
        // createLocationRequest must run before buildLocationSettingsRequest.
        geocoder = new Geocoder(this, Locale.getDefault());
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        //init other data - Camera and screen
        cameraLoader = new CameraLoader(this);
        //switch camera
        btnSwitchCamera.setOnClickListener(this);

        // With fewer than two cameras there is nothing to switch to, so the button keeps its
        // layout space but is hidden.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        // Checked on each tap of the flash icon. Without this feature the tap only shows a toast.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        //zoom
        zoomSlider.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSeekBarPressed(double seekBarValue) {
                // Each press nudges the zoom by a hundredth of the slider value through zoomIn.
                // For example, a value of 50 adds 0.5 to currentZoom before clamping.
                if (zoomValue >= 1 && zoomValue <= 35) {
                    zoomValue += seekBarValue;
                }
                zoomIn((float) seekBarValue);
            }

            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar seekBar, double value) {
            }
        });
        // Fills the current, low and high temperature labels, each duplicated in a second set of
        // views, with one decimal and a degree sign, and labels the unit F. A null result or a
        // failed update leaves the previous text in place.
        callBack = new WeatherCallBack() {
            @Override
            public void weatherUpdated(WeatherInfo weatherInfo) {
                if (weatherInfo != null) {
                    celsisuSymbol.setText("F");
                    celsisuSymbol1.setText("F");
                    txtTemp.setText(String.format(Locale.US, "%.1f°", weatherInfo.conditionTemp));
                    txtTemp1.setText(String.format(Locale.US, "%.1f°", weatherInfo.conditionTemp));
                    txtLowTmp.setText(String.format(Locale.US, "L %.1f°", weatherInfo.forecastLow));
                    txtLowTmp1.setText(String.format(Locale.US, "L %.1f°", weatherInfo.forecastLow));
                    txtHighTmp.setText(String.format(Locale.US, "H %.1f°", weatherInfo.forecastHigh));
                    txtHighTmp1.setText(String.format(Locale.US, "H %.1f°", weatherInfo.forecastHigh));

                }

            }

            @Override
            public void updateFailed(WeatherInfo weatherInfo, boolean noInternetConnection) {
            }
        };
        //exposure
        lightSlider.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSeekBarPressed(double seekBarValue) {
                // A press moves exposure by a tenth of the slider value and is then clamped to
                // 0..100. From 50, a value of 30 gives 53; from 98, a value of 40 gives 102,
                // clamped to 100. Every press ends by pushing the result to the camera through
                // setExposure.
                if (seekBarValue > 0 && exposureValue < 100) {
                    exposureValue += seekBarValue / 10;
                }
                if (seekBarValue < 0 && exposureValue > 0) {
                    exposureValue -= -seekBarValue / 10;
                }

                if (exposureValue > 100) {
                    exposureValue = 100;
                }
                if (exposureValue < 0) {
                    exposureValue = 0;
                }
                setExposure();
            }

            @Override
            public void onOnSeekBarValueChange(StartPointSeekBar seekBar, double value) {

            }
        });

        // Restores the keys written by saveUserDefaults. All four flags default to on, and zoom
        // and scale default to 1. The camera loader restores its own state the same way.
        showGrid = UserDefaults.getBoolean(this, "show_grid", true);
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        soonMoonEnabled = UserDefaults.getBoolean(this, "soonMoonEnabled", true);
        compassEnabled = UserDefaults.getBoolean(this, "compassEnabled", true);
        cameraLoader.restoreState(this);
        btnGrid.setSelected(!showGrid);
        focusBtn.setText(autoFocusEnabled ? "ON" : "OFF");
        imgCompassLay.setAlpha(compassEnabled ? 1 : 0);
        imgHorizon.setVisibility(compassEnabled ? View.VISIBLE : View.GONE);
        divMoon.setVisibility(soonMoonEnabled ? View.VISIBLE : View.GONE);
        divSun.setVisibility(soonMoonEnabled ? View.VISIBLE : View.GONE);
        icSun.setAlpha(soonMoonEnabled ? 1 : 0);
        icMoon.setAlpha(soonMoonEnabled ? 1 : 0);

        // The done indicator appears after a one-second delay, and only if autofocus is still on
        // at that moment.
        if (autoFocusEnabled) {
            new Handler().postDelayed(() -> {
                if (autoFocusEnabled) {
                    autoFocusDoneView.setVisibility(View.VISIBLE);
                }
            }, 1000);
        } else {
            autoFocusDoneView.setVisibility(View.GONE);
        }
        updateGrid();
        // onDestroy undoes this registration with the same callback instance.
        YahooWeatherHelper.getInstance().addWeatherListener(callBack);
    }

    /**
     * Maps exposureValue onto the camera's integer compensation range. The percentage scales
     * |max-min-1|, min is added, the result is truncated, and non-negative results are shifted up
     * by one. With min -12 and max 12: 0% gives -12; 50% gives -0.5, truncated to 0, then 1; 100%
     * gives 11, then 12. The value is written to the camera, and recorded in the loader, only when
     * it differs from the current one. Any failure, such as no open camera, is swallowed, and only
     * the label changes.
     */
    private void setExposure() {
        txtExposure.setText(String.format(Locale.US, "%d%%", (int) exposureValue));
        try {
            Camera.Parameters parameters = getCamera().getParameters();
            int minEV = parameters.getMinExposureCompensation();
            int maxEV = parameters.getMaxExposureCompensation();
            int currentEV = parameters.getExposureCompensation();

            int seekvalue = (int) ((Math.abs(maxEV - minEV - 1)) * (exposureValue / 100) + minEV);
            if (seekvalue > -1) {
                seekvalue = seekvalue + 1;
            }

            if (currentEV != seekvalue && seekvalue != 0) {
                parameters.setExposureCompensation(seekvalue);
                cameraLoader.setCurrentExposure(seekvalue);
                getCamera().setParameters(parameters);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Key under which both MapViews save and restore their state inside the activity's bundle.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * MapView needs its host's lifecycle forwarded to it. Destroy here, and low memory, start,
     * stop, resume and state saving in the other callbacks, are each passed to both maps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        YahooWeatherHelper.getInstance().removeWeatherListener(callBack);
        mapView1.onDestroy();
        mapView2.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView1.onLowMemory();
        mapView2.onLowMemory();
    }

    /**
     * Persists the keys that onCreate reads back. It is called from onPause, so the values survive
     * the activity being stopped or killed.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "show_grid", showGrid);
        UserDefaults.putBoolean(this, "soonMoonEnabled", soonMoonEnabled);
        UserDefaults.putBoolean(this, "compassEnabled", compassEnabled);
        cameraLoader.saveState(this);
    }

    /**
     * Renders the view's current drawing into a new full-size ARGB_8888 bitmap. The view must
     * already be laid out, because Bitmap.createBitmap rejects a zero width or height. takePicture
     * uses it on the root layout to flatten the frame and the overlays into one picture.
     */
    public Bitmap captureView(View v) {

        final Bitmap image = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);
        v.draw(c);
        return image;
    }

    /**
     * Inverse of setExposure. It derives the percentage from the loader's stored compensation as
     * (current-min)/|max-min|*100; with min -12, max 12 and current 0, this gives 12/24*100 = 50%.
     * Nothing changes when the loader reports no exposure support.
     */
    private void updateExposureSeekBar() {
        if (cameraLoader.supportExposure()) {
            Camera.Parameters parameters = getCamera().getParameters();
            int minValue = parameters.getMinExposureCompensation();
            int value = cameraLoader.getCurrentExposure() - minValue;
            int maxValue = parameters.getMaxExposureCompensation();
            int exposure = (int) (((float) value) / Math.abs(maxValue - minValue) * 100.0f);
            txtExposure.setText(String.format(Locale.US, "%d%%", exposure));
            exposureValue = exposure;
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for both connection callbacks. onStart connects the client and
        // onStop disconnects it.
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // mRequestingLocationUpdates is cleared only when the removal result arrives, not when
        // this call is made.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
                .setResultCallback(status ->
                        mRequestingLocationUpdates = false
                );
    }

    /**
     * Sets up the location request with high accuracy priority.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is inexact. You may not receive updates at all if no location sources are
        // available, or you may receive them slower than requested. You may also receive updates faster than requested if other applications are
        // requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // Sets the fastest rate for active location updates. This interval is exact, and your application will never receive updates faster than this
        // value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // High accuracy priority asks the fused provider for its most precise source.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build a {@link com.google.android.gms.location.LocationSettingsRequest} that is
     * used for checking if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Creates a fresh GPUImageView on every resume, because onPause removes the old one. It is
     * inserted at index 0 so it sits beneath every overlay in the root layout. It is sized to the
     * screen width and a 16:9 height, so 1080 wide gives 1920 tall. Taps are passed to touchFocus
     * only while autofocus is off.
     */
    void initGpuImageView() {
        //init gpu view
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new ConstraintLayout.LayoutParams(previewWidth, previewHeight));
        cameraLoader.setGpuImageView(mGPUImageView);
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!autoFocusEnabled) {
                        float x = event.getRawX();
                        float y = event.getRawY();
                        float xx = event.getX();
                        float yy = event.getY();
                        float touchMajor = event.getTouchMajor();
                        float touchMinor = event.getTouchMinor();

                        // The touch rectangle is centred on the view-local point, with the
                        // finger's contact axes as its width and height. The raw screen point is
                        // passed separately and used to place the indicator. Returning false
                        // leaves the event unconsumed.
                        Rect touchRect = new Rect(
                                (int) (xx - touchMajor / 2),
                                (int) (yy - touchMinor / 2),
                                (int) (xx + touchMajor / 2),
                                (int) (yy + touchMinor / 2));
                        touchFocus(touchRect, new Point((int) x, (int) y));
                    }

                }
                return false;
            }
        });
    }


    /**
     * Builds a group of a transform filter followed by the movie writer. The transform filter is
     * kept in scaleFilter for zoom, and the writer in mMovieWriter. updateZoom runs last so the
     * new filter receives the current scale at once.
     */
    private void setFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(scaleFilter);
        filters.add(mMovieWriter);

        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);

        updateZoom();
    }

    /**
     * Releases what onResume acquired: the timer, location updates (the client stays connected),
     * the compass, the torch, any recording, the accelerometer, then the camera and the GPU view.
     * The GPU view is detached so initGpuImageView can add a new one. The torch is turned off
     * while the camera is still held, because turnOffFlash needs its parameters.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        compass.stop();
        turnOffFlash();
        if (isRecording) {
            isRecording = false;
            mMovieWriter.stopRecording();
        }
        mSensorManager.unregisterListener(this);
        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        saveUserDefaults();
    }

    /**
     * Both maps write into one nested bundle, which is reused if already present. This matches the
     * single bundle that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView1.onSaveInstanceState(mapViewBundle);
        mapView2.onSaveInstanceState(mapViewBundle);
    }

    /**
     * Same saving for the persistable overload. Both overloads fill the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }
        mapView1.onSaveInstanceState(mapViewBundle);
        mapView2.onSaveInstanceState(mapViewBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        imgFocus.setVisibility(View.GONE);
        //========================================================================================================
        // region  RESTORE AND DEFAULTS
        boolean canAccessCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED;
        boolean canAccessCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED;
        boolean canAccessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED;
        // Without camera permission and both location permissions, the screen hands over to the
        // permissions activity and finishes. Returning here skips every later step of the resume.
        if (!canAccessCamera || !canAccessCoarseLocation || !canAccessFineLocation) {
            startActivity(new Intent(this, GpsStampCamPermissionsActivity.class));
            finish();
            return;
        }
        //init settings defaults
        dateFormat.applyPattern(GpsStampCamAppManager.getInstance().dateFormatType == 0 ? "MM.dd.yyyy" : "dd.MM.yyyy");
        // The date, local time and GMT formats are re-read on every resume, so changes made in the
        // settings activity take effect on return.
        timeFormat.applyPattern(GpsStampCamAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.applyPattern(GpsStampCamAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        startTimer();
        // endregion
        //========================================================================================================
        try {
            // If creating the GPU view or opening the camera fails, a toast is shown and the rest
            // of the resume is skipped, including filters, sensors, location updates and the maps.
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        // These steps run after openCamera because they read and write its parameters.
        updateExposureSeekBar();
        setFilter();
        compass.start();
        // Accelerometer events at UI rate feed onSensorChanged, which requests focus when the
        // device moves.
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact.  Here, we resume receiving
        // location updates while the client is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        // Shows the newest saved photo on the gallery button without the flash animation.
        displayImage(false);
        GpsStampCamFileManager.getInstance().initPhotosPaths();
        updateSunAndMoon();
        updateLocationUI();
        if (GpsStampCamAppManager.getInstance().isKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mapView1.onResume();
        mapView2.onResume();
        if (mGPUImageView != null) {
            mGPUImageView.onResume();
        }
    }


    /**
     * Loads the most recent photo into the gallery thumbnail when one exists. With showAnim,
     * viewAnim fades in over 200 ms and snaps back to transparent at the end, giving a shutter
     * flash after a capture.
     */
    private void displayImage(boolean showAnim) {
        String lastImage = GpsStampCamFileManager.getInstance().getLastPhotoUri();
        if (lastImage != null) {
            ImageLoader.getInstance().displayImage(lastImage, imgGallery);
        }
        if (showAnim) {
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.flashIcon:
                if (!hasFlash) {
                    Toast.makeText(Application.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            // The torch is turned off before switching, so isFlashOn never claims a torch on the
            // newly opened camera. Zoom and exposure are then reapplied to that camera.
            case R.id.btnSwitchCamera:
                //switch
                if (getCamera() != null) {
                    if (isFlashOn) {
                        turnOffFlash();
                    }
                    isFront = !isFront;
                    btnSwitchCamera.setSelected(isFront);
                    cameraLoader.switchCamera();
                    updateZoom();
                    updateExposureSeekBar();
                }
                break;

            case R.id.btnGrid:
                showGrid = !showGrid;
                btnGrid.setSelected(!showGrid);
                updateGrid();
                break;
            // The compass dial is faded rather than removed, so it keeps its layout space.
            case R.id.compassBtn:
                compassEnabled = !compassEnabled;
                //update UI
                if (compassEnabled) {
                    imgCompassLay.setAlpha(1);
                    imgHorizon.setVisibility(View.VISIBLE);
                } else {
                    imgCompassLay.setAlpha(0);
                    imgHorizon.setVisibility(View.INVISIBLE);
                }
                break;
            // Turning the overlay on restores both alpha and visibility. Turning it off only fades
            // the views and leaves their visibility unchanged.
            case R.id.soonMoonBtn:
                soonMoonEnabled = !soonMoonEnabled;
                //update UI
                if (soonMoonEnabled) {
                    icSun.setAlpha(1);
                    icMoon.setAlpha(1);
                    divSun.setAlpha(1);
                    divMoon.setAlpha(1);
                    divSun.setVisibility(View.VISIBLE);
                    divMoon.setVisibility(View.VISIBLE);
                } else {
                    icSun.setAlpha(0);
                    icMoon.setAlpha(0);
                    divSun.setAlpha(0);
                    divMoon.setAlpha(0);
                }
                break;
            // This toggle also decides which focus path is live. Motion-triggered focus runs only
            // while autofocus is on; tap-to-focus runs only while it is off.
            case R.id.focusBtn:
                autoFocusEnabled = !autoFocusEnabled;
                //update UI
                focusBtn.setText(autoFocusEnabled ? "ON" : "OFF");
                if (autoFocusEnabled) {
                    autoFocusDoneView.setVisibility(View.VISIBLE);
                } else {
                    autoFocusDoneView.setVisibility(View.GONE);
                }
                break;
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnSettings:
                GpsStampCamSettingsActivity.start(GpsStampCamMainActivity.this);
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, GpsStampCamGalleryActivity.class));
                break;
        }
    }

    /**
     * The grid view receives showGrid as its show-only-target flag.
     */
    private void updateGrid() {
        cameraGrid.setShowOnlyTarget(showGrid);
    }

    /**
     * turn on flash
     */
    private void turnOnFlash() {
        // Uses torch mode so the light stays on during the preview. isFlashOn and the icon change
        // only if the parameters were applied, so a failure leaves both unchanged.
        if (!isFlashOn) {
            try {

                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                isFlashOn = true;
                flashIcon.setSelected(true);
            } catch (Exception e) {

            }
        }
    }

    /**
     * turn off flash
     */
    private void turnOffFlash() {
        // Does nothing unless the torch is marked on. If applying the parameters fails, the torch
        // stays marked on.
        if (isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                isFlashOn = false;
                flashIcon.setSelected(false);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Starts the photo flow once storage permission is held. Otherwise the permission request is
     * made and onRequestPermissionsResult retries. In continuous-picture mode focus is already
     * live, so the name dialog opens at once. In other modes a single autofocus runs first, and
     * its callback opens the dialog whatever the outcome. During recording, or if reading the
     * focus mode fails, the dialog opens directly.
     */
    private void capture() {
        if (checkPermissionsForCapture()) {
            if (getCamera() == null) {
                return;
            }
            lastCapture = System.currentTimeMillis();
            if (isRecording) {
                showNameDialog();
                return;
            }
            try {
                String currentFocusMode = getCamera().getParameters().getFocusMode();
                if (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    showNameDialog();
                    return;
                } else {
                    getCamera().autoFocus((success, camera) -> {
                        showNameDialog();
                    });
                }
            } catch (Exception e) {
                showNameDialog();
            }
        }
    }


    /**
     * Second half of a capture. It saves the filtered frame, rotates it back unless screenDegree
     * is 0 or 180, and shows it in imgLand beneath the overlays. It then hides the controls, draws
     * the root layout into a bitmap and restores the controls. The flattened bitmap is written as
     * a quality-100 JPEG under the public Pictures folder, with the same folder and timestamp file
     * name given to saveToPictures. The file is then registered with the file manager, the
     * thumbnail and the media store.
     */
    private void takePicture() {
        String folderName = getString(R.string.not_cam_pro_folder_name);
        String fileName = System.currentTimeMillis() + ".jpg";
        mGPUImageView.saveToPictures(folderName, fileName, screenDegree, mainFile -> {
            Bitmap mainBitmap = BitmapFactory.decodeFile(mainFile.getAbsolutePath());
            if (screenDegree != 0 && screenDegree != 180) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-screenDegree);
                mainBitmap = Bitmap.createBitmap(mainBitmap, 0, 0, mainBitmap.getWidth(), mainBitmap.getHeight(), matrix, true);
            }
            imgLand.setImageBitmap(mainBitmap);
            // Hiding and showing must bracket captureView exactly, so the toolbars and settings
            // panels are missing only from the saved bitmap and not from the screen.
            hideNoScreenshotChildViews();
            Bitmap bitmap = captureView(layRoot);
            showNoScreenshotChildViews();
            // The still frame is cleared right after drawing, so it appears only in the saved
            // picture.
            imgLand.setImageBitmap(null);
            // A failure to create or write the file is only logged. The steps after it still run
            // with the same path.
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File outputFile = new File(file, folderName + "/" + fileName);
            try {
                outputFile.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            GpsStampCamFileManager.getInstance().addPhoto(outputFile);
            displayImage(true);
            ContentValues image = new ContentValues();
            String titel = getString(R.string.app_name);
            image.put(MediaStore.Images.Media.TITLE, titel);
            image.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lower-cased full path, and the display name is the
            // lower-cased file name. _data carries the absolute path.
            image.put(MediaStore.Images.Media.BUCKET_ID, outputFile.toString().toLowerCase(Locale.US).hashCode());
            image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, outputFile.getName().toLowerCase(Locale.US));
            image.put("_data", outputFile.getAbsolutePath());
            addToGallery(outputFile, image);
        });

    }


    /**
     * Inserts the media row and asks the media scanner to index the file. The scan callback is
     * empty, and any exception from the insert is ignored.
     */
    private void addToGallery(File picFile, ContentValues image) {
        try {
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            MediaScannerConnection.scanFile(this, new String[]{picFile.getAbsolutePath()}, null, (s, uri) -> {
            });
        } catch (Exception e) {
        }
    }

    /**
     * Called by the name dialog with the entered label. It shows the map layout and the name, then
     * snapshots the first map and then the second. The callbacks are nested so takePicture runs
     * only after both map images are in place. Both gmap1 and gmap2 must have been delivered by
     * this point.
     */
    @Override
    public void screenShotName(String name) {
        mapLayout.setAlpha(1);
        screenShotName.setVisibility(View.VISIBLE);
        screenShotName.setText(name);
        gmap1.snapshot(bitmap1 -> {
            mapViewImage1.setImageBitmap(bitmap1);
            gmap2.snapshot(bitmap2 -> {
                mapViewImage2.setImageBitmap(bitmap2);
                takePicture();
            });
        });
    }

    /**
     * Each call opens a new dialog with this activity as its callback, so the photo is taken only
     * after a name is submitted.
     */
    private void showNameDialog() {
        ScreenshotNameDialog dialog = new ScreenshotNameDialog();
        dialog.setCallback(this);
        dialog.show(getSupportFragmentManager(), "ASDASDA");
    }

    private void resetScreenShotName() {
        screenShotName.setVisibility(View.GONE);
        screenShotName.setText("");
    }

    /**
     * Prepares the layout for flattening by removing the control bars and settings panels. With
     * sun/moon on, only the dividers are faded; with it off, the sun and moon icons are made
     * opaque for the shot. With the compass on, the horizon is hidden and the dial image faded;
     * with it off, the compass layout becomes opaque but the dial image is still faded.
     */
    private void hideNoScreenshotChildViews() {
        bottomViews.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        bottomInfoSettings.setVisibility(View.GONE);
        if (soonMoonEnabled) {
            divMoon.setAlpha(0);
            divSun.setAlpha(0);
        } else {
            icSun.setAlpha(1);
            icMoon.setAlpha(1);
        }

        if (compassEnabled) {
            imgHorizon.setVisibility(View.INVISIBLE);
            imgCompass.setAlpha(0);
        } else {
            imgCompassLay.setAlpha(1);
            imgCompass.setAlpha(0);
        }

        if (autoFocusEnabled) {
            autoFocusDoneView.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes hideNoScreenshotChildViews branch for branch, hides the map layout again, clears the
     * name label and drops the map snapshots. The two methods must stay paired so each toggle's
     * normal look returns after the shot.
     */
    private void showNoScreenshotChildViews() {
        mapLayout.setAlpha(0);
        bottomViews.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        bottomInfoSettings.setVisibility(View.VISIBLE);

        resetScreenShotName();
        if (soonMoonEnabled) {
            divMoon.setAlpha(1);
            divSun.setAlpha(1);
        } else {
            icSun.setAlpha(0);
            icMoon.setAlpha(0);
        }

        if (compassEnabled) {
            imgHorizon.setVisibility(View.VISIBLE);
            imgCompass.setAlpha(1);
        } else {
            imgCompassLay.setAlpha(0);
            imgCompass.setAlpha(1);
        }

        if (autoFocusEnabled) {
            autoFocusDoneView.setVisibility(View.VISIBLE);
        }
        mapViewImage1.setImageBitmap(null);
        mapViewImage2.setImageBitmap(null);
    }

    /**
     * Builds a timestamped IMG_ or VID_ path in the app's Pictures folder, creating the folder if
     * needed. It returns null when the folder cannot be created or the type matches neither
     * constant.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.not_cam_pro_folder_name));
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }


    /**
     * Adds a hundredth of the slider value to currentZoom and clamps it to 1..TOTAL_ZOOM; for
     * example, 34.8 plus a value of 50 gives 35.3, clamped to 35. currentScale is set to the full
     * zoom here, and updateZoom then splits it into optical and digital parts.
     */
    public void zoomIn(float value) {
        currentZoom += value / 100;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }

        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Chooses the optical zoom step from the camera's ratio list and applies the rest as a uniform
     * GPU scale. Below the last step, optical zoom alone is used and the scale is 1; at the last
     * step, the scale is currentZoom divided by that ratio. With ratios 100, 150, 200 and 400, a
     * zoom of 3.0 picks index 2 with scale 1, and 5.0 picks 4.0 with scale 1.25. If zoom is
     * unsupported or no camera is open, the earlier currentScale is kept.
     */
    private void updateZoom() {
        try {

            Camera.Parameters params = getCamera().getParameters();

            if (params.isZoomSupported()) {
                List<Integer> zooms = params.getZoomRatios();

                // older devices may only return the range "0" to "max ZOOM"
                // while modern devices will return a non-linear array of integer
                // representing the percentages of zoom

                if (zooms == null || zooms.size() == 0) {
                    // A lone entry of 100 makes the only index also the last one, so all zoom
                    // becomes digital.
                    zooms = new ArrayList<>();
                    zooms.add(100);
                }

                int zoomLevel = getCurrentZoomIndex(zooms);
                // Parameters are written only when the step changes, which avoids a setParameters
                // call on every slider press.
                if (params.getZoom() != zoomLevel) {
                    params.setZoom(zoomLevel);
                    getCamera().setParameters(params);
                }
                if (zoomLevel < zooms.size() - 1) {
                    //zoom by optical zoom only
                    currentScale = 1;
                } else {
                    float currentOPZoom = zooms.get(zoomLevel) / 100.0f;
                    currentScale = currentZoom / currentOPZoom;
                }
            }
        } catch (Exception ex) {
        }
        // Identity matrix scaled evenly on all axes by currentScale. A scale of 1 leaves the frame
        // unchanged.
        float mat[] = new float[16];
        android.opengl.Matrix.setIdentityM(mat, 0);
        android.opengl.Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);
        if (scaleFilter != null) {
            scaleFilter.setTransform3D(mat);
        }
        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
    }


    /**
     * Returns the first index where this ratio and the next one, taken as multiples, enclose
     * currentZoom, so the lower end of the matching pair is chosen. A zoom inside no pair, such as
     * one above the top ratio, gets the last index. A one-entry list skips the loop and returns 0.
     */
    private int getCurrentZoomIndex(List<Integer> zooms) {
        for (int i = 0; i < zooms.size() - 1; i++) {
            double lowerPercent = zooms.get(i) / 100.0;
            double upperPercent = zooms.get(i + 1) / 100.0;
            if (lowerPercent <= currentZoom && currentZoom <= upperPercent) {
                return i;

            }
        }

        // fall back to the last ratio if the zoom is beyond all of them
        return zooms.size() - 1;
    }

    /**
     * Returns whatever camera the loader holds at the moment. Callers either null-check it or rely
     * on a surrounding catch.
     */
    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }


    /**
     * A change of more than 0.5 m/s² on any axis between consecutive readings counts as movement
     * and requests focus, but only while autofocus is on. The stored values are updated either
     * way, so each comparison is against the previous event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (!mInitialized) {
            // Sensor is used for the first time, initialize the last read values
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        } else {
            // Sensor already initialized, and we have previously read values.
            // Take difference of past and current values and decide which
            // axis acceleration was detected by comparing values
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            if (autoFocusEnabled) {
                if (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5) {
                    //accelerate
                    needFocus();
                }
            }

            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }
    }


    /**
     * Posts the tick immediately, so the clocks are filled on resume rather than a second later.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * Every call stamps a new time, so while the device keeps moving the one-second wait starts
     * over. Focus therefore runs only after movement has settled.
     */
    private void needFocus() {
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Runs a single focus only in auto or macro mode. Any other mode leaves needFocus set, so the
     * tick checks again every second. The focus result selects the success or failure indicator,
     * which focusRunnable hides one second later.
     */
    private void autoFocus() {
        if (getCamera() != null) {
            try {
                String currentFocusMode = getCamera().getParameters().getFocusMode();
                if (currentFocusMode.equals((Camera.Parameters.FOCUS_MODE_AUTO)) || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus((success, camera) -> {
                                imgFocus.setImageResource(success ? R.drawable.not_cam_pro_focus_succeed : R.drawable.not_cam_pro_focus_failed);
                                focusHandler.postDelayed(focusRunnable, 1000);
                            }
                    );
                    needFocus = false;

                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Converts the touch rectangle from view pixels to the camera's -1000..1000 area space with
     * integer maths. For a view 1080 pixels wide, x = 540 becomes 540*2000/1080-1000 = 0, the
     * centre. The area gets the top weight, 1000, the focus mode switches to auto, and the
     * indicator is centred on the raw touch point. Devices that report no focus areas skip all of
     * this. On failure, the failed indicator shows and is hidden after one second. needFocus then
     * lets the tick run the actual focus.
     */
    private void touchFocus(Rect touchF, Point touchP) {
        if (getCamera() != null) {
            try {
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.not_cam_pro_focus);
                Camera.Parameters params = getCamera().getParameters();
                int maxFcousNumber = params.getMaxNumFocusAreas();
                if (maxFcousNumber != 0) {
                    Rect focusRect = new Rect();
                    focusRect.set(touchF.left * 2000 / mGPUImageView.getWidth() - 1000,
                            touchF.top * 2000 / mGPUImageView.getHeight() - 1000,
                            touchF.right * 2000 / mGPUImageView.getWidth() - 1000,
                            touchF.bottom * 2000 / mGPUImageView.getHeight() - 1000);
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                    focusAreas.add(focusArea);
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusAreas);
                    getCamera().setParameters(params);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    layoutParams.setMargins(
                            touchP.x - imgFocus.getWidth() / 2,
                            touchP.y - imgFocus.getHeight() / 2,
                            0,
                            0);
                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                imgFocus.setImageResource(R.drawable.not_cam_pro_focus_failed);

                focusHandler.postDelayed(focusRunnable, 1000);
            }
            needFocus();
        }
    }

    /**
     * The preview height is derived from the screen width at 16:9 with integer division, not read
     * from the display.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        previewWidth = displayMetrics.widthPixels;
        previewHeight = previewWidth * 16 / 9;
    }

    /**
     * Returns true only when permission to write external storage is held. Otherwise it asks for
     * that permission under request code 100, which onRequestPermissionsResult matches.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100
            );
            return false;
        }
        return true;
    }

    /**
     * Every result must be granted, and an empty result array leaves the flag true. On grant,
     * capture is retried after one second if the preview exists, and capture checks the permission
     * again itself. On denial, the info panel shows the capture-permission text.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allPermissionsGranted = true;
        for (int result : grantResults) {
            allPermissionsGranted = (result == PackageManager.PERMISSION_GRANTED);
            if (!allPermissionsGranted) {
                break;
            }
        }
        if (requestCode == 100) {
            if (allPermissionsGranted) {
                new Handler().postDelayed(() -> {
                    if (mGPUImageView != null) {
                        capture();
                    }
                }, 1000);
            } else {
                txtInfo.setText(getString(R.string.capture_permission));
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the info panel and opens this app's system details page, where permissions can be
     * granted.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);


    }

    /**
     * A back press first closes the info panel if it is showing. Otherwise, with at most one back
     * stack entry, a first press arms isBackClicked for two seconds and a second press within that
     * window finishes. Deeper back stacks get the default handling.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }

        } else {
            super.onBackPressed();
        }
    }


    /**
     * Scales by densityDpi over the 160 baseline. At 480 dpi, 10 dp becomes 30 px.
     */
    public float dpToPixel(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }


    /**
     * Returns zoom to 1x and exposure to the 50% midpoint, and pushes both to the camera. With
     * compensation limits of -12 and 12, the midpoint gives 1 through setExposure.
     */
    public void onResetClicked(View view) {
        exposureValue = 50;
        currentZoom = 1;
        updateZoom();
        setExposure();
    }


    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Returns without requesting anything unless one of the two location permissions is held.
        // mRequestingLocationUpdates becomes true when the request's result arrives, whatever the
        // result's status.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    GpsStampCamMainActivity.this.mRequestingLocationUpdates = true;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts updates on every connection. The rest runs only while no location is held: the last
     * known fix fills the overlays, the location settings are checked, and markers are placed on
     * both maps. A null last fix leaves those views untouched, because each update method returns
     * on a null location.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();

        if (mCurrentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            updateLocationUI();
            updateSunAndMoon();
            checkLocationSettings();
            updateMapLocation();
        }

    }

    /**
     * Connecting here and disconnecting in onStop ties the client to visibility. onConnected then
     * starts the updates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();

        mapView1.onStart();
        mapView2.onStart();
    }


    /**
     * Disconnecting here ends the session that onConnected started. The next onStart connects
     * again and triggers onConnected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();

        mapView1.onStop();
        mapView2.onStop();
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason; only logged here.
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * The callback invoked when
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} is called. Examines the
     * {@link com.google.android.gms.location.LocationSettingsResult} object and determines if
     * location settings are adequate. If they are not, begins the process of presenting a location
     * settings dialog to the user.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        // Success starts updates. When the status can be resolved, the system dialog is launched
        // with REQUEST_CHECK_SETTINGS; a state that cannot be fixed is only logged.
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
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog "+ "not created.");
                break;
        }
    }

    /**
     * Request code handed to startResolutionForResult when the location settings need a change.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;

    /**
     * Each fused update replaces the stored location and refreshes the overlays and the sun and
     * moon. The map markers are not moved here.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        updateLocationUI();
        updateSunAndMoon();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap1 = googleMap;
    }

    /**
     * Adds a marker at the current position to each map, with the second map's icon scaled to
     * 60x60 pixels, and centres both maps. The second map's minimum zoom is held at 12, while the
     * first allows its full range. Nothing happens until a location and both maps exist.
     */
    private void updateMapLocation() {
        if (mCurrentLocation == null) return;
        if (gmap1 == null || gmap2 == null) return;
        LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.not_cam_pro_ic_marker_second));
        markerOptions.position(latLng);
        gmap1.addMarker(markerOptions);


        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.not_cam_pro_ic_marker)).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, false);
        MarkerOptions markerOptions1 = new MarkerOptions();
        markerOptions1.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        markerOptions1.position(latLng);
        gmap2.addMarker(markerOptions1);

        gmap1.setMinZoomPreference(gmap1.getMinZoomLevel());
        gmap1.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        gmap2.setMinZoomPreference(12);
        gmap2.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * These labels are looked up in onCreate along with the other fields, and updateLocationUI and
     * the weather callback write to them.
     */
    private TextView txtBearing;
    private TextView txtTemp;
    private TextView txtTemp1;

    /**
     * Refreshes every location-driven overlay from mCurrentLocation and requests a weather update,
     * whose result arrives through the weather callback. Bearing and altitude are truncated to
     * whole numbers, with altitude converted from metres to feet. Nothing happens without a
     * location.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            YahooWeatherHelper.getInstance().updateWeather(mCurrentLocation);
            if (GpsStampCamAppManager.getInstance().isSunsetSunRiseVisible) {
                updateSunriseSunSet();
                txtSunSet.setVisibility(View.VISIBLE);
                txtSunRise.setVisibility(View.VISIBLE);
            } else {
                txtSunSet.setVisibility(View.GONE);
                txtSunRise.setVisibility(View.GONE);
            }

            txtBearing.setText(String.format(Locale.US, "COURSE %d°", (int) mCurrentLocation.getBearing()));
            txtAltitude.setText(String.format(Locale.US, "ALT %d FT", (int) UnitConverter.meterToFeet(mCurrentLocation.getAltitude())));
            txtAltitude1.setText(String.format(Locale.US, "ALT %d FT", (int) UnitConverter.meterToFeet(mCurrentLocation.getAltitude())));

            // txtLng is made visible before the switch, so leaving UTM or MGRS, which hide it,
            // brings the second line back. Each case takes its label from the settings titles at
            // the same index. A cordType outside 0..6 leaves the previous texts.
            if (GpsStampCamAppManager.getInstance().isCoordinatesVisible) {
                coordinatesLayout.setVisibility(View.VISIBLE);
                txtLng.setVisibility(View.VISIBLE);
                switch (GpsStampCamAppManager.getInstance().cordType) {
                    case 0:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[0]);
                        txtLat.setText(CoordinateConverter.decDegs(mCurrentLocation.getLatitude()));
                        txtLng.setText(CoordinateConverter.decDegs(mCurrentLocation.getLongitude()));
                        break;
                    case 1:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[1]);
                        txtLat.setText(CoordinateConverter.decDegsMicro(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.decDegsMicro(mCurrentLocation.getLongitude(), false));
                        break;
                    case 2:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[2]);
                        txtLat.setText(CoordinateConverter.decMins(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.decMins(mCurrentLocation.getLongitude(), false));
                        break;
                    case 3:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[3]);
                        txtLat.setText(CoordinateConverter.degMinSecs(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.degMinSecs(mCurrentLocation.getLongitude(), false));
                        break;
                    case 4:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[4]);
                        txtLat.setText(CoordinateConverter.decMinSecs(mCurrentLocation.getLatitude(), true));
                        txtLng.setText(CoordinateConverter.decMinSecs(mCurrentLocation.getLongitude(), false));
                        break;
                    case 5:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[5]);
                        txtLat.setText(CoordinateConverter.utmFromLatLon(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                        txtLng.setText("");
                        txtLng.setVisibility(View.GONE);
                        break;
                    case 6:
                        coordinateType.setText(GpsStampCamSettingsActivity.getArrTitles()[6]);
                        txtLat.setText(CoordinateConverter.mgrsFromLatLon(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                        txtLng.setText("");
                        txtLng.setVisibility(View.GONE);
                        break;
                }
            } else {
                coordinatesLayout.setVisibility(View.GONE);
            }

            // The address is looked up in the background through getAddress, which starts nothing
            // while an earlier lookup is still pending.
            if (GpsStampCamAppManager.getInstance().isAddressVisible) {
                txtAddress.setVisibility(View.VISIBLE);
                txtAddress1.setVisibility(View.VISIBLE);
                getAddress();
            } else {
                txtAddress.setVisibility(View.GONE);
                txtAddress1.setVisibility(View.GONE);
            }



        }

    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        // The result is delivered to this activity's onResult.
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest).setResultCallback(this);
    }









    /**
     * Reverse-geocodes a latitude and longitude into one line of text on a background thread and
     * posts it to both address labels. Offline, on a geocoder failure or with no match, the result
     * is empty.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... latLng) {
            if (!isOnline()) {
                return "";
            }
            String addressText = "";
            try {

                List<Address> addresses = geocoder.getFromLocation(
                        latLng[0], latLng[1], 1);

                if (addresses == null || addresses.size() == 0) {
                    addressText = "";
                } else {
                    Address address = addresses.get(0);
                    String addressLine = address.getAddressLine(0);
                    String adminArea = address.getAdminArea();
                    String locality = address.getLocality();
                    String country = address.getCountryName();
                    String postalCode = address.getPostalCode();
                    // A non-empty first address line wins unless it reads Unnamed Road. Otherwise
                    // the available admin area, locality, country and postal code are joined in
                    // that order with ", " and the trailing separator is cut. For example,
                    // locality L and country C alone give "L, C".
                    if (addressLine != null && addressLine.length() > 0 &&
                            !addressLine.contentEquals("Unnamed Road")) {
                        addressText += addressLine;
                    } else {
                        if (adminArea != null && adminArea.length() > 0) {
                            addressText += adminArea;
                            addressText += ", ";
                        }
                        if (locality != null && locality.length() > 0) {
                            addressText += locality;
                            addressText += ", ";
                        }
                        if (country != null && country.length() > 0) {
                            addressText += country;
                            addressText += ", ";
                        }

                        if (postalCode != null && postalCode.length() > 0) {
                            addressText += postalCode;
                            addressText += ", ";
                        }
                        if (addressText.length() > 0) {
                            addressText = addressText.substring(0, addressText.length() - 2);
                        }
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            return addressText;
        }

        /**
         * Re-arms getAddress first. An empty result keeps whatever address is already shown, and
         * hides the labels only when both are still blank.
         */
        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            loadAddress = true;
            if (txtAddress == null || txtAddress1 == null) {
                return;
            }
            if (address.length() > 0) {
                txtAddress1.setText(address);
                txtAddress.setText(address);
                txtAddress.setVisibility(View.VISIBLE);
                txtAddress1.setVisibility(View.VISIBLE);
            } else {
                if (txtAddress.getText().length() == 0 && txtAddress1.getText().length() == 0) {
                    txtAddress.setVisibility(View.GONE);
                    txtAddress1.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Callers ensure a non-null location, because updateLocationUI checks it before calling here.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    /**
     * Called every second by the tick. Visibility follows the settings flags on every call, so
     * toggles take effect within a second. Each date label joins an upper-cased weekday, full or
     * abbreviated, with the chosen date pattern. The local and GMT clocks are prefixed LOCAL and
     * GMT, for example LOCAL 14:05:09 in 24-hour mode.
     */
    private void updateTimes() {
        Date date = new Date();
        if (GpsStampCamAppManager.getInstance().isDateVisible) {
            txtDate.setVisibility(View.VISIBLE);
            txtDate1.setVisibility(View.VISIBLE);
            txtDate.setText(String.format("%s %s", dayOfWeekFormat.format(date).toUpperCase(Locale.US), dateFormat.format(date)));
            txtDate1.setText(String.format("%s %s", dayOfWeekFormat1.format(date).toUpperCase(Locale.US), dateFormat.format(date)));
        } else {
            txtDate.setVisibility(View.GONE);
            txtDate1.setVisibility(View.GONE);
        }

        if (GpsStampCamAppManager.getInstance().isTimeVisible) {
            txtTime.setVisibility(View.VISIBLE);
            txtTime.setText(String.format("LOCAL %s", timeFormat.format(date)));
        } else {
            txtTime.setVisibility(View.GONE);
        }

        if (GpsStampCamAppManager.getInstance().isGmtTimeVisible) {
            txtGMTTime.setVisibility(View.VISIBLE);
            txtGMTTime.setText(String.format("GMT %s", gmtTimeFormat.format(date)));
        } else {
            txtGMTTime.setVisibility(View.GONE);
        }
    }

    /**
     * Reports whether any network is connected or connecting. The address task uses it to skip
     * geocoding while offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because in airplane mode it will be null
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }




    /**
     * Passes the location to the compass for its sun and moon markers. Without a location nothing
     * changes.
     */
    private void updateSunAndMoon() {
        if (mCurrentLocation == null) return;
        compass.setLocation(mCurrentLocation);
    }

    /**
     * Feeds the current UTC time and the position in radians to the calculator; 45° becomes about
     * 0.785 rad. It then turns the sun's rise and set times into UTC date-times, shifts them to
     * the default zone and shows hour:minute. Any calculator or conversion failure is logged, and
     * the labels keep their previous text.
     */
    private void updateSunriseSunSet() {
        if (mCurrentLocation == null) return;

        DateTime date = DateTime.now(DateTimeZone.UTC);
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        int hour = date.getHourOfDay();
        int min = date.getMinuteOfHour();
        int sec = date.getSecondOfMinute();

        double lng = mCurrentLocation.getLongitude() * (Math.PI / 180);
        double lat = mCurrentLocation.getLatitude() * (Math.PI / 180);
        try {

            SunMoonCalculator smCalc = new SunMoonCalculator(year, month, day, hour, min, sec, lng, lat);
            smCalc.calcSunAndMoon();
            int[] sunriseArr = SunMoonCalculator.getDate(smCalc.sun.rise);
            int[] sunsetArr = SunMoonCalculator.getDate(smCalc.sun.set);
            txtSunRise = (TextView) findViewById(R.id.txtSunrise);
            txtSunSet = (TextView) findViewById(R.id.txtSunset);

            DateTime sunriseDateTime = getDateTimeGmt(sunriseArr);
            sunriseDateTime = getDateTimeLocal(sunriseDateTime);
            txtSunRise.setText(String.format("SUNRISE %s", sunriseDateTime.toString(TIME_FORMATTER)));

            DateTime sunSetDateTime = getDateTimeGmt(sunsetArr);
            sunSetDateTime = getDateTimeLocal(sunSetDateTime);
            txtSunSet.setText(String.format("SUNSET %s ", sunSetDateTime.toString(TIME_FORMATTER)));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Get a DateTime object ( GMT time zone )
     * All values should be in GMT time zone !!!
     * 0  int year,
     * 1  int month,
     * 2  int day of month,
     * 3  int hour,
     * 4  int minute,
     * 5  int sec,
     *
     * @return DateTime object of the values passed
     * @params [] of values
     */
    private DateTime getDateTimeGmt(int[] values) {
        // A field out of range, such as hour 24, makes the Joda constructor throw.
        // updateSunriseSunSet catches that exception.
        return new DateTime(
                values[0], values[1], values[2],
                values[3], values[4], values[5],
                0, DateTimeZone.UTC);
    }

    /**
     * Get a TimeZone corrected (local) DateTime object from a UTC DateTime object
     *
     * @param utcDateTime
     * @return
     */
    private DateTime getDateTimeLocal(DateTime utcDateTime) {
        // Rebuilds the same instant in the default time zone, so only the displayed fields change.
        return new DateTime(utcDateTime.getMillis());
    }


}
