/*
 * Runs a full-screen camera screen that shows the live preview through a GPU filter chain and lays
 * compass, roll and pitch, clock, barometer, magnetic field, position and sun and moon data over
 * it. The filter chain does digital zoom, exposure and a green monochrome tint. onCreate wires the
 * views and restores saved toggles. onResume checks camera permission, registers the
 * accelerometer, pressure and magnetometer, adds a fresh GPUImageView, opens the camera and builds
 * the filters; onPause undoes all of that and saves settings. Accelerometer motion marks focus as
 * needed, and a half-second timer runs autofocus once a second has passed without further motion.
 * Location fixes come from a Play services client connected in onStart, while units, north
 * reference and coordinate format are read from the GeoCameraAppManager singleton at each redraw.
 */
package com.normerex.tacticalnavigation.geo_camera;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.CameraLoader;
import com.normerex.tacticalnavigation.geo_camera.utils.Compass;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.geo_camera.utils.GPUImageMonochromeFilter;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraAppManager;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.geo_camera.utils.UnitConverter;
import com.normerex.tacticalnavigation.navigation_camera.utils.UserDefaults;
import com.normerex.tacticalnavigation.geo_camera.widgets.MyProgressBar;
import com.normerex.tacticalnavigation.geo_camera.widgets.RollPitchView;
import com.normerex.tacticalnavigation.compass_utm.utils.Typefaces;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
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
 * The activity is its own click, sensor, connection and location listener, so the callbacks
 * further down are registered with this.
 */
public class GeoCameraMainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Type codes for getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * These request codes tell onRequestPermissionsResult which action to resume: capture,
     * recording, the sun and moon toggle or the settings panel.
     */
    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int MICROPHONE_REQUEST_CODE = 101;
    private static final int LOCATION_REQUEST_CODE = 102;
    private static final int INFO_LOCATION_REQUEST_CODE = 103;
    /**
     * Upper bound of the combined zoom factor; zoomTo clamps requests into 1..45.
     */
    private static final float TOTAL_ZOOM = 45.0f;
    /**
     * Upper bound of the exposure value; exposureTo uses -0.4 times this, that is -2, as the lower
     * bound.
     */
    private static final float TOTAL_EXP = 5.0f;
    /**
     * Constant used in the location settings dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 104;
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Opened in onResume and released in onPause; every Camera object used here is fetched from it
     * on demand through getCamera instead of being kept in a field.
     */
    private CameraLoader cameraLoader;
    /**
     * Last filter of the group built by setFilter; startRecording and stopRecording drive it.
     */
    private GPUImageMovieWriter mMovieWriter;

    private GPUImageView mGPUImageView;
    private MyProgressBar myProgressBar;
    /**
     * Both filters are built in setFilter and stay null until a resume gets that far; exposureTo
     * and updateZoom finish the activity when they find them null.
     */
    private GPUImageTransformFilter scaleFilter;
    private GPUImageExposureFilter exposureFilter;

    private ImageView btnCompass;
    private TextView btnEnableLocationServices;
    private TextView btnEnableLocationServicesOrbit;
    private ConstraintLayout layRoot;
    private Group layCompass;
    private ImageView imgCompass;
    private TextView txtMagneticField, txtAccuracy, txtAlt;
    private TextView txtBarPres, txtDensity;
    private TextView txtLat, txtLng;

    private ImageView btnSunMoon;
    private Group laySunMoon;
    private View divSun, divMoon;

    private View laySettings;
    private View btnCloseSettings;
    private ImageView btnInfo;
    private TextView txtInfo;
    private View layInfo;
    private TextView txtLocalTime, txtGMTTime;
    private TextView txtMetric, txtImperial;
    private TextView txtTrueNorth, txtMagneticNorth;
    private TextView txtCoord1, txtCoord2, txtCoord3;

    private View processingLayout;
    private ImageView imgFocus, imgAnim;
    private ImageView imgGallery;
    private View viewAnim;

    private ImageView btnCapture;
    private ImageView btnAutoFocus;
    private ImageView btnFlash;
    private TextView txtZoom, txtExpPercent;
    /**
     * needFocus is set by needFocus() and cleared when autoFocus issues a focus request;
     * autoFocusEnabled gates the motion trigger and, while on, disables tap-to-focus.
     */
    private boolean needFocus, autoFocusEnabled;
    /**
     * Time in ms of the last needFocus() call; the focus timer waits until more than 1000 ms have
     * passed since it.
     */
    private long lastNeedFocus;
    private ImageView btnRecord;

    private ImageView btnSwitchCamera;

    private TextView txtDuration;
    /**
     * Guards startRecording and stopRecording so each runs at most once per recording.
     */
    private boolean isRecording;

    private boolean mInitialized;
    private SensorManager mSensorManager;
    private Compass compass;

    private Handler handler;

    protected GoogleApiClient mGoogleApiClient;

    protected LocationRequest mLocationRequest;
    /**
     * Becomes true only in the result callback of requestLocationUpdates and false after removal
     * or in onStop; startLocationUpdates returns early while it is true.
     */
    protected Boolean mRequestingLocationUpdates = false;

    private boolean showCompass, showSunMoon;

    /**
     * currentZoom is the zoom the user asked for (1..45), currentScale is the part of it done by
     * the scale filter beyond the camera's native zoom, and currentExp is the exposure value
     * (-2..5).
     */
    private float currentZoom = 1f, currentScale = 1f, currentExp = 0f;
    private boolean hasFlash, isGreenMode, isFlashOn;

    private GPUImageMonochromeFilter monoFilter;
    private OrientationEventListener myOrientationEventListener;
    /**
     * screenDegree is the rounded device rotation (0, 90 or 270); lastScreenDegree starts at -1
     * and is set to -2 after the first layout pass.
     */
    private int screenDegree = 0, lastScreenDegree = -1;

    /**
     * timer drives the focus check every 500 ms and is recreated each resume; timerVideo lasts the
     * whole activity and carries the per-second recording clock until onDestroy cancels it.
     */
    private Timer timer, timerVideo;
    /**
     * The current recording-clock task; ticks from any other task are ignored.
     */
    private TimerTask tTask;
    /**
     * Elapsed recording time in whole seconds, changed only under the activity's lock.
     */
    private long duration = 0;
    /**
     * Size used both for the preview view and for the recorded video, set by initScreenSize.
     */
    private int screenWidth, screenHeight;
    private File recordFile;
    /**
     * Hides the focus indicator; it is posted with a one second delay after a focus result and
     * removed before a new tap-to-focus.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    /**
     * Clock formats are 24-hour in metric mode and 12-hour with AM/PM otherwise; the GMT variants
     * pin the zone to UTC, while the local ones use the default zone.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter localFormatImperial = DateTimeFormat.forPattern("hh:mm:ss a");
    private final DateTimeFormatter gmtFormatImperial = DateTimeFormat.forPattern("hh:mm:ss a").withZone(DateTimeZone.UTC);
    /**
     * Sun and moon times show hours and minutes only, 12- or 24-hour by the same metric rule.
     */
    private final DateTimeFormatter TIME_FORMATTER_12 = DateTimeFormat.forPattern("hh:mm a");
    private final DateTimeFormatter TIME_FORMATTER_24 = DateTimeFormat.forPattern("HH:mm");

    /**
     * Shared by all four hold-to-repeat buttons: isPressed says a button is down, and step is the
     * increment for the next repeat.
     */
    boolean isPressed = false;
    float step = 1f / 10f;
    /**
     * Consumes every event by returning true, so these buttons get no click callbacks; a press
     * starts the repeat loop in touchedView, release or cancel ends it, and the pressed look is
     * cleared 100 ms later.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    view.setPressed(true);
                    touchedView(view);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isPressed = false;
                    new Handler().postDelayed(() -> view.setPressed(false), 100);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Applies one step to zoom or exposure, then calls itself again after 100 ms with step raised
     * by 0.1. Holding zoom-plus from 1.0 gives 1.1, 1.3, 1.6, 2.0 and so on. The first repeat
     * after release finds isPressed false, resets step to 0.1 and stops.
     */
    private void touchedView(final View view) {
        if (!isPressed) {
            step = 1f / 10f;
            return;
        }
        switch (view.getId()) {
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;
            case R.id.btnZoomMinus:
                zoomTo(currentZoom - step);
                break;
            case R.id.btnAmpPlus:
                exposureTo(currentExp + step);
                break;
            case R.id.btnAmpMinus:
                exposureTo(currentExp - step);
                break;
        }

        // Repeats while the button is held, speeding up each time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The compound assignment casts the double 0.1 back to float.
                step += 0.1;
                touchedView(view);
            }
        }, 100);
    }

    /**
     * Previous accelerometer reading, compared with each new one to detect motion.
     */
    private float mLastX = 0, mLastY = 0, mLastZ = 0;
    /**
     * Most recent fix, from getLastLocation or onLocationChanged; while it is null, several
     * location methods return early or show the enable buttons.
     */
    private Location lastKnownLocation;

    /**
     * Clamps the value into -2..5, sends it to the exposure filter, then shows it as a percentage
     * of that 7-unit range. For 0, progress = 10 * (0 + 2) = 20 and 20 * 100 / 70 = 28.57, shown
     * as "28.57 % AMPL". At 5 the 100 % case is shown as 99.99.
     */
    public void exposureTo(float exp) {
        currentExp = exp;
        if (exp > TOTAL_EXP) {
            currentExp = TOTAL_EXP;
        } else if (exp < TOTAL_EXP * (-0.4f)) {
            currentExp = TOTAL_EXP * (-0.4f);
        }
        if (exposureFilter == null) {
            finish();
            return;
        }
        exposureFilter.setExposure(currentExp);
        // The int cast truncates, so the shown percentage moves in steps of 100/70, about 1.43.
        int progress = (int) (10 * (currentExp + 2)); // (-0.4 * 5 == -2.0f) (5 == 5.0f)
        float expPerc = progress * 100f / 70f;
        if (expPerc == 100) {
            txtExpPercent.setText("99.99 % AMPL");
        } else {
            // Values under 10 get a leading zero, so progress 6 shows as "08.57 % AMPL". In every
            // case each digit 1 then gets a space in front of it.
            if (expPerc < 10) {
                txtExpPercent.setText(String.format(Locale.US, "0%.2f %% AMPL", expPerc).replace("1", " 1"));
            } else {
                txtExpPercent.setText(String.format(Locale.US, "%.2f %% AMPL", expPerc).replace("1", " 1"));
            }
        }
    }

    /**
     * Clamps into 1..45 and first sets currentScale to the whole factor. updateZoom then moves as
     * much as the camera allows into its native zoom and recomputes the rest. If the camera
     * reports no zoom support or can't be read, the full factor stays as scale.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (zoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (zoom < 1f) {
            currentZoom = 1f;
        }
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Redraws the clocks once a second by reposting itself on handler; stopTimeTimer breaks the
     * loop.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the full-screen, no-title
        // setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geo_camera_activity_main);
        // Must run before initGpuImageView, which sizes the preview from screenWidth and
        // screenHeight.
        initScreenSize();
        divSun = findViewById(R.id.divSun);
        divMoon = findViewById(R.id.divMoon);
        layCompass = findViewById(R.id.layCompass);
        btnCompass = findViewById(R.id.btnCompass);
        imgCompass = findViewById(R.id.imgCompass);

        // The compass is handed the heading arrow and text, the sun and moon markers and, below,
        // the roll and pitch scales; its start and stop follow onResume and onPause.
        compass = new Compass(this);
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView((TextView) findViewById(R.id.txtHeading));
        compass.setSunView(findViewById(R.id.icSun));
        compass.setMoonView(findViewById(R.id.icMoon));
        compass.setSunMoonDiv(divSun, divMoon);

        // Both scales start at 0 degrees with a 270-degree range; the pitch scale is the vertical
        // one.
        RollPitchView rollView = findViewById(R.id.rollView);
        rollView.setDegrees(0);
        rollView.setLineColor(Color.parseColor("#d7ffc5"));
        rollView.setRangeDegrees(270);

        RollPitchView pitchView = findViewById(R.id.pitchView);
        pitchView.setIsVertical(true);
        pitchView.setDegrees(0);
        pitchView.setLineColor(Color.parseColor("#d7ffc5"));
        pitchView.setRangeDegrees(270);
        compass.setRollPitchViews(rollView, pitchView,
                (TextView) findViewById(R.id.txtRoll),
                (TextView) findViewById(R.id.txtPitch));

        btnEnableLocationServices = findViewById(R.id.btnEnableLocationServices);
        btnEnableLocationServicesOrbit = findViewById(R.id.btnEnableLocationServicesOrbit);

        btnInfo = findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(this);
        btnEnableLocationServices.setOnClickListener(this);
        btnEnableLocationServicesOrbit.setOnClickListener(this);

        ImageView btnDiscard = findViewById(R.id.btnDiscard);

        btnSunMoon = findViewById(R.id.btnSunMoonLoc);
        laySunMoon = findViewById(R.id.laySunMoon);
        laySettings = findViewById(R.id.laySettings);
        btnCloseSettings = findViewById(R.id.btnCloseSettings);
        btnCloseSettings.setOnClickListener(this);
        txtTrueNorth = findViewById(R.id.txtTrueNorth);
        txtMagneticNorth = findViewById(R.id.txtMagneticNorth);
        txtMetric = findViewById(R.id.txtMetric);
        txtImperial = findViewById(R.id.txtImperial);
        txtCoord1 = findViewById(R.id.txtCoord1);
        txtCoord2 = findViewById(R.id.txtCoord2);
        txtCoord3 = findViewById(R.id.txtCoord3);
        // Opens the system share chooser with a plain-text message; a failure to start it is only
        // logged.
        findViewById(R.id.txtTellAFriend).setOnClickListener(view -> {
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Hey! I found great app. I think you'll enjoy it!\n\n" +
                        "https://play.google.com/store/apps/details?id=com.normerex.tacticalnavigation";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share " + getString(R.string.app_name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Each settings option writes the shared manager field, and reloadSettings refreshes the
        // selection states and the position text. The unit options also redraw the sun and moon
        // times, passing true to skip the compass check.
        txtMagneticNorth.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().isTrueNorth = false;
            reloadSettings();
        });
        txtTrueNorth.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().isTrueNorth = true;
            reloadSettings();
        });
        txtImperial.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().isMetric = false;
            reloadSettings();
            updateInfoLayout(true);
        });
        txtMetric.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().isMetric = true;
            reloadSettings();
            updateInfoLayout(true);
        });
        // cordType 0, 1 and 2 select degrees-minutes-seconds, decimal degrees and
        // degrees-decimal-minutes in updateLocationInfo.
        txtCoord1.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().cordType = 0;
            reloadSettings();
        });
        txtCoord2.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().cordType = 1;
            reloadSettings();
        });
        txtCoord3.setOnClickListener(view -> {
            GeoCameraAppManager.getInstance().cordType = 2;
            reloadSettings();
        });
        // lastKnownLocation is still null here, so the updateLocationInfo call inside returns at
        // once, before the position views are even looked up.
        reloadSettings();

        txtGMTTime = findViewById(R.id.txtGMTTime);
        txtLocalTime = findViewById(R.id.txtLocalTime);
        txtLat = findViewById(R.id.txtLat);
        txtLng = findViewById(R.id.txtLng);
        txtBarPres = findViewById(R.id.txtBarPres);
        txtDensity = findViewById(R.id.txtDensity);
        txtMagneticField = findViewById(R.id.txtMagneticField);
        txtAccuracy = findViewById(R.id.txtAccuracy);
        txtAlt = findViewById(R.id.txtAlt);

        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);

        txtZoom = findViewById(R.id.txtZoom);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        btnAutoFocus = findViewById(R.id.btnAutoFocus);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);

        myProgressBar = findViewById(R.id.myProgressBar);
        processingLayout = findViewById(R.id.processingLayout);

        btnDiscard.setOnClickListener(this);
        btnCompass.setOnClickListener(this);
        btnSunMoon.setOnClickListener(this);
        btnAutoFocus.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgAnim.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);
        // With fewer than two cameras the switch button is hidden, though as INVISIBLE it keeps
        // its layout space.
        cameraLoader = new CameraLoader(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        // Snaps the reported angle to a screen rotation using 40-degree bands; angles between
        // bands keep the previous value. For example 95 gives 90, 265 gives 270, 180 gives 0, and
        // 45 leaves screenDegree unchanged.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                if (orientation >= 340 || orientation < 20) {
                    screenDegree = 0;
                } else if (orientation >= 70 && orientation < 110) {
                    screenDegree = 90;
                } else if (orientation >= 160 && orientation < 200) {
                    screenDegree = 0;
                } else if (orientation >= 250 && orientation < 290) {
                    screenDegree = 270;
                }
                rotateViews(screenDegree);
                // The rounded value is also published on the shared manager.
                GeoCameraAppManager.getInstance().currentScreenOriantation = screenDegree;
            }
        };

        // A long press shows an alert whose title and message are produced by bbb from hex text.
        findViewById(R.id.btnTurnOn).setOnLongClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(bbb("436f7079726967687473"));
            alertDialog.setMessage(bbb("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
            return true;
        });

        // Runs once, after the first layout: it unregisters itself, using the older removal method
        // below API 16. It then applies the saved rotation, or 0 when none was seen, and marks
        // lastScreenDegree with -2.
        layRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16)
                    layRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    layRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int currDegree = lastScreenDegree == -1 ? 0 : lastScreenDegree;
                lastScreenDegree = -2;
                rotateViews(currDegree);
            }
        });
        // Checked when the flash button is pressed; without this feature a toast is shown and no
        // camera parameter is touched.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        // The record button is removed below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            btnRecord.setVisibility(View.GONE);
        }
        timerVideo = new Timer();
        // Restores the persisted toggles and zoom with their defaults; exposure is not persisted
        // and starts at 0 each time the activity is created.
        isGreenMode = UserDefaults.getBoolean(this, "isGreenMode", true);
        showCompass = UserDefaults.getBoolean(this, "showCompass", true);
        showSunMoon = UserDefaults.getBoolean(this, "showSunMoon", false);
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        // The loader reads its own saved state here, the counterpart of saveState in
        // saveUserDefaults.
        cameraLoader.restoreState(this);
        btnAutoFocus.setSelected(autoFocusEnabled);
        btnCompass.setSelected(showCompass);
        imgCompass.setAlpha(showCompass ? 1.0f : 0);
        layCompass.setVisibility(showCompass ? View.VISIBLE : View.INVISIBLE);
        btnSunMoon.setSelected(showSunMoon);
        laySunMoon.setVisibility(showSunMoon ? View.VISIBLE : View.GONE);
        divSun.setAlpha(showSunMoon ? 1.0f : 0);
        divMoon.setAlpha(showSunMoon ? 1.0f : 0);
        findViewById(R.id.btnGreenMode).setSelected(isGreenMode);
        // Flips the tint between full and none through the monochrome filter's intensity; the new
        // value is persisted in onPause.
        findViewById(R.id.btnGreenMode).setOnClickListener(view -> {
            isGreenMode = !isGreenMode;
            view.setSelected(isGreenMode);
            monoFilter.setIntensity(isGreenMode ? 1 : 0);
        });

        // The client is only built here and is connected in onStart; the request settings (10 s
        // interval, 5 s fastest, high accuracy) are used by startLocationUpdates.
        buildGoogleApiClient();
        createLocationRequest();
    }

    /**
     * Mirrors the manager's north, unit and coordinate choices into the selected state of the
     * paired option texts, then redraws the position in the current format.
     */
    private void reloadSettings() {
        txtMagneticNorth.setSelected(!GeoCameraAppManager.getInstance().isTrueNorth);
        txtTrueNorth.setSelected(GeoCameraAppManager.getInstance().isTrueNorth);
        txtImperial.setSelected(!GeoCameraAppManager.getInstance().isMetric);
        txtMetric.setSelected(GeoCameraAppManager.getInstance().isMetric);
        txtCoord1.setSelected(GeoCameraAppManager.getInstance().cordType == 0);
        txtCoord2.setSelected(GeoCameraAppManager.getInstance().cordType == 1);
        txtCoord3.setSelected(GeoCameraAppManager.getInstance().cordType == 2);
        updateLocationInfo(lastKnownLocation);
    }

    // Turns a string of hex byte pairs into text
    public String bbb(String hex) {
        // Reads the input two characters at a time, parses each pair as base 16 and appends the
        // value as one char. With an odd length the last character is dropped, and a pair that is
        // not hex throws NumberFormatException.
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
            temp.append(decimal);
        }
        return sb.toString();

    }

    /**
     * Called from onPause, so the toggles, zoom and autofocus choice survive restarts and are read
     * back in onCreate.
     */
    private void saveUserDefaults() {
        UserDefaults.putBoolean(this, "isGreenMode", isGreenMode);
        UserDefaults.putBoolean(this, "showSunMoon", showSunMoon);
        UserDefaults.putBoolean(this, "showCompass", showCompass);
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        cameraLoader.saveState(this);
    }

    /**
     * Creates a fresh preview view on each resume, sized screenWidth by screenHeight. It is
     * inserted at index 0, so every other view in layRoot draws above it, and onPause removes it
     * again.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(screenWidth, screenHeight);
        // 0 is the parent id, so the top and bottom constraints center the view vertically.
        params.topToTop = 0;
        params.bottomToBottom = 0;
        layRoot.addView(mGPUImageView, 0, params);
        cameraLoader.setGpuImageView(mGPUImageView);
        // A tap sets focus only while autofocus is off; the listener returns false, so the touch
        // is not consumed.
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!autoFocusEnabled) {
                        float rawX = motionEvent.getRawX();
                        float rawY = motionEvent.getRawY();
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();

                        float touchMajor = motionEvent.getTouchMajor();
                        float touchMinor = motionEvent.getTouchMinor();

                        // The focus rectangle is the bounding box of the touch ellipse in view
                        // coordinates; the raw screen point is used only to place the focus icon.
                        Rect touchRect = new Rect(
                                (int) (x - touchMajor / 2),
                                (int) (y - touchMinor / 2),
                                (int) (x + touchMajor / 2),
                                (int) (y + touchMinor / 2));

                        touchFocus(touchRect, new Point((int) rawX, (int) rawY));
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the chain in this order: scale transform for digital zoom, exposure, green monochrome
     * tint, then the movie writer last so it receives the output of the others. The tint has
     * intensity 1 or 0 by green mode and color 10/110/40 out of 255. The stored zoom and exposure
     * are then reapplied to the new filters.
     */
    private void setFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();

        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        filters.add(monoFilter = new GPUImageMonochromeFilter(
                isGreenMode ? 1.0f : 0.0f,
                new float[]{10f / 255f, 110f / 255f, 40f / 255f, 1.0f}));

        filters.add(mMovieWriter = new GPUImageMovieWriter());

        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);
        updateZoom();
        exposureTo(currentExp);
    }

    /**
     * A new Handler is made on each resume; the runnable reposts itself every second until
     * stopTimeTimer.
     */
    private void startTimeTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimeTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Formats the same instant twice, in the default zone and in UTC, 24-hour in metric mode and
     * 12-hour otherwise.
     */
    private void updateTimes() {
        DateTime currDateTime = new DateTime();
        String localTime = currDateTime.toString(GeoCameraAppManager.getInstance().isMetric ?
                localFormat : localFormatImperial);
        String gmtTime = currDateTime.toString(
                GeoCameraAppManager.getInstance().isMetric ? gmtFormat : gmtFormatImperial);
        txtLocalTime.setText(String.format("LOC TIME %s", localTime));
        txtGMTTime.setText(String.format("GMT TIME %s", gmtTime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tears down flash, compass, clock, sensors, focus timer and any recording before the
        // camera is released, then the preview view and orientation listener, and finally saves
        // settings.
        turnOffFlash();
        compass.stop();
        stopTimeTimer();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        stopTimer();
        stopRecording();
        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();
        saveUserDefaults();

        // Location updates are removed only when neither location permission is denied and the
        // client is connected.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED
                &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any focus indicator left from before the pause.
        imgFocus.setVisibility(View.GONE);
        compass.start();
        startTimeTimer();
        // Without camera permission the permissions screen is opened and this activity finishes,
        // so nothing below runs.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, GeoCameraPermissionsActivity.class));
            finish();
            return;
        }
        // Each of the three sensors is registered only when the device has it; onSensorChanged
        // dispatches on the sensor type.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager != null) {
            // accelerometer
            Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mAccelerometer != null) {
                mSensorManager.registerListener(this, mAccelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
            // barometer
            Sensor mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (mPressure != null) {
                mSensorManager.registerListener(this, mPressure,
                        SensorManager.SENSOR_DELAY_UI);
            }
            // magnetometer
            Sensor mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mMagnetometer != null) {
                mSensorManager.registerListener(this, mMagnetometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
        // If the preview or camera can't be set up, a toast is shown and the filters, orientation
        // listener and focus timer are not started for this resume.
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        setFilter();
        exposureTo(currentExp);
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        startTimer();
        displayImage(false);
        GeoCameraFileManager.getInstance().initPhotosPaths();
    }

    /**
     * Loads the newest media path from GeoCameraFileManager into the gallery thumbnail when one
     * exists. With animate, it fades the viewAnim overlay to full opacity over 200 ms and then
     * snaps it back to transparent.
     */
    private void displayImage(boolean animate) {
        String recentPath = GeoCameraFileManager.getInstance().getNewPhotoUri();
        if (recentPath != null) {
            ImageLoader.getInstance().displayImage(recentPath, imgGallery);
        }
        if (animate) {
            viewAnim.animate()
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            viewAnim.setAlpha(0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
        }
    }

    /**
     * One click handler for all buttons registered in onCreate, dispatched by view id.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnAutoFocus:
                autoFocusEnabled = !autoFocusEnabled;
                btnAutoFocus.setSelected(autoFocusEnabled);
                break;
            case R.id.btnInfo:
            // Info and close both toggle the same settings panel.
            case R.id.btnCloseSettings:
                infoButtonClicked();
                break;
            case R.id.btnSunMoonLoc:
                onSunMoonButtonClicked();
                break;
            case R.id.btnEnableLocationServices:
            case R.id.btnEnableLocationServicesOrbit:
                checkSettingsForLocationServices(true);
                break;
            case R.id.btnCompass:
                showCompass = !showCompass;
                btnCompass.setSelected(showCompass);
                imgCompass.setAlpha(showCompass ? 1.0f : 0);
                layCompass.setVisibility(showCompass ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.btnFlash:
                // Without a flash the toast is shown and the method returns without touching the
                // camera.
                if (!hasFlash) {
                    Toast.makeText(Application.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isFlashOn) {
                    turnOnFlash();
                } else {
                    turnOffFlash();
                }
                break;

            case R.id.btnCapture:
                capture();
                break;

            case R.id.btnRecord:
            case R.id.imgAnim:
                toggleRecording();
                break;

            case R.id.imgGallery:
                // Opens the gallery and, when at least one file exists, the viewer at position 0
                // on top of it.
                Intent galleryIntent = new Intent(this, GeoCameraGalleryActivity.class);
                startActivity(galleryIntent);
                if (GeoCameraFileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, GeoCameraPhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
            case R.id.btnSwitchCamera:
                // Flash is turned off before switching so isFlashOn does not stay set across
                // cameras; zoom and exposure are reapplied after the switch.
                if (getCamera() != null) {
                    if (isFlashOn) {
                        turnOffFlash();
                    }
                    cameraLoader.switchCamera();
                    updateZoom();
                    exposureTo(currentExp);
                }
                break;
            case R.id.btnDiscard:
                // Resets to the defaults, 1x zoom and exposure 0.
                currentZoom = 1;
                currentScale = 1;
                exposureTo(0);
                updateZoom();
                break;
        }
    }

    /**
     * Sets torch mode through the camera parameters; isFlashOn and the button change only if that
     * succeeds, and any exception is just logged.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as turnOnFlash with flash mode off; does nothing when the flash is already off.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the current flash state on the flash button.
     */
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Swaps the record button for the blinking indicator and schedules a new per-second task,
     * cancelling any previous one. Each tick increments duration under the activity lock and posts
     * the text update to the UI thread.
     */
    void startVideoTimer() {
        btnRecord.setVisibility(View.INVISIBLE);
        imgAnim.setVisibility(View.VISIBLE);
        if (tTask != null) {
            tTask.cancel();
        }
        tTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (GeoCameraMainActivity.this) {
                    // A task that was cancelled or replaced while already running finds tTask
                    // changed and stops without counting.
                    if (tTask != this) {
                        return;
                    }
                    duration++;
                }
                runOnUiThread(() -> {
                    // Splits the seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5,
                    // shown as "01:02:05" with a space before the 1.
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + 60 * minutes);
                    String minutesString = minutes < 10 ?
                            String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                    String secondsString = seconds < 10 ?
                            String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                    if (hours == 0) {
                        txtDuration.setText(String.format("00:%s:%s", minutesString, secondsString).replace("1", " 1"));
                    } else {
                        // Hours are padded to two digits. As elsewhere, each digit 1 gets a
                        // space in front of it.
                        txtDuration.setText(String.format(Locale.US, "%02d:%s:%s", hours, minutesString, secondsString).replace("1", " 1"));
                    }
                    // Toggling the selected state each second makes the indicator blink.
                    imgAnim.setSelected(!imgAnim.isSelected());
                });
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Returns if no task is running. Otherwise it resets the counter and text, restores the record
     * button and cancels the task under the same lock the ticks use.
     */
    void stopVideoTimer() {
        if (tTask == null) {
            return;
        }

        synchronized (this) {
            duration = 0;
            txtDuration.setText("00:00:00");
            btnRecord.setVisibility(View.VISIBLE);
            imgAnim.setVisibility(View.GONE);
            tTask.cancel();
            tTask = null;
        }
    }

    /**
     * Needs storage permission first; when the request has to be raised, the photo is taken from
     * onRequestPermissionsResult after a grant.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;
        if (getCamera() == null) {
            return;
        }
        takePicture();
    }

    /**
     * Requires storage and audio permission, no recording in progress and an open camera. The
     * camera is switched to video mode before the file is chosen, and back to photo mode if no
     * file can be made.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) return;
        if (isRecording) {
            return;
        }
        if (getCamera() == null) {
            return;
        }

        cameraLoader.changeToVideo();

        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (recordFile == null) {
            Toast.makeText(this,
                    "Unable to start recording. Could not create a file.",
                    Toast.LENGTH_LONG).show();
            cameraLoader.changeToPhoto();
            return;
        }

        isRecording = true;
        // Records at the preview size with the current rounded rotation.
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
        // Gallery and camera switch stay disabled until stopRecording re-enables them.
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);
        startVideoTimer();
    }

    /**
     * Returns at once when not recording, so onPause can call it every time. Otherwise it stops
     * the writer, returns the camera to photo mode and registers the file. It then resets the
     * clock and buttons and asks the media scanner to index the video.
     */
    private void stopRecording() {
        if (!isRecording) {
            return;
        }

        isRecording = false;
        mMovieWriter.stopRecording();

        cameraLoader.changeToPhoto();

        GeoCameraFileManager.getInstance().addVideo(recordFile);

        // The thumbnail is refreshed now with the flash animation and again one second later
        // without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);
        displayImage(true);
        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        addToGallery(recordFile, null);
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Saves the filtered frame in the app's picture folder as yyyyMMdd_HHmmss.jpg, rotated by
     * screenDegree. The callback registers the file, refreshes the thumbnail, inserts a MediaStore
     * row and runs a media scan; errors in the MediaStore step are only logged.
     */
    private void takePicture() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        mGPUImageView.saveToPictures(getString(R.string.geo_camera_folder_name), imageFileName,
                screenDegree, new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(File file) {
                        GeoCameraFileManager.getInstance().addPhoto(file);
                        displayImage(true);

                        try {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE,
                                    getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DESCRIPTION,
                                    getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DATE_TAKEN,
                                    System.currentTimeMillis());
                            // The bucket id is the hash of the lower-cased full path.
                            values.put(
                                    MediaStore.Images.Media.BUCKET_ID,
                                    file.toString().toLowerCase(
                                            Locale.US).hashCode());
                            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                    file.getName().toLowerCase(Locale.US));
                            values.put("_data", file.getAbsolutePath());
                            getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values);
                            addToGallery(file, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void addToGallery(File pictureFile, ContentValues contentValues) {
        try {
            ContentResolver cr = getContentResolver();
            // contentValues may be null, and then only the media scan adds the file. Any failure
            // here is swallowed.
            if (contentValues != null) {
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            // Scans the single path with no MIME type; the completion callback does nothing.
            MediaScannerConnection.scanFile(this,
                    new String[]{pictureFile.getAbsolutePath()}, null,
                    (path, uri) -> {

                    });
        } catch (Exception e) {
        }
    }

    /**
     * Builds a path in the app folder under the public Pictures directory, creating the folder if
     * needed. It returns null if the folder can't be created or the type is neither constant. Only
     * the folder is created; the media file itself is not. A video started at 14:05:09 gets a name
     * like yyyyMMdd_140509.mp4.
     */
    private File getOutputMediaFile(final int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.geo_camera_folder_name));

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
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    /**
     * Routes by sensor type: pressure and magnetic field update their texts. Every other event,
     * which with the registrations in onResume means the accelerometer, feeds motion-triggered
     * focus.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            String mmOfMercury;
            String unitStr;
            // Metric shows the sensor value as given, in mbar with three decimals; otherwise it is
            // converted by UnitConverter and labelled " in". The unit suffix is drawn at 76.4 %
            // size.
            if (GeoCameraAppManager.getInstance().isMetric) {
                mmOfMercury = String.format(Locale.US, "%.3f", event.values[0]);
                unitStr = " mbar";
            } else {
                mmOfMercury = String.format(Locale.US, "%.3f", UnitConverter.millibarsToPoundsPerInch(event.values[0]));
                unitStr = " in";
            }
            SpannableString str = new SpannableString(mmOfMercury + unitStr);
            str.setSpan(new RelativeSizeSpan(0.764f), mmOfMercury.length(),
                    mmOfMercury.length() + unitStr.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtBarPres.setText(str);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Field strength is the vector length in μT: (30, 0, 40) gives 50, shown as "50 μT"
            // with the number bold.
            double magnetismVal = Math.sqrt(
                    event.values[0] * event.values[0]
                            + event.values[1] * event.values[1]
                            + event.values[2] * event.values[2]
            );
            txtMagneticField.setText(getFirstBoldSpannableString(
                    String.format(Locale.US, "%.0f", magnetismVal), "\u03BCT"));
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
                    || event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                onAccuracyChanged(event.sensor, event.accuracy);
            }
        } else {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The first reading seeds the previous values, so it never counts as motion.
            if (!mInitialized) {
                mLastX = x;
                mLastY = y;
                mLastZ = z;
                mInitialized = true;
            }
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            // A change above 0.5 on any axis between consecutive readings counts as motion while
            // autofocus is on; x going from 0.2 to 0.8 triggers it.
            if (autoFocusEnabled &&
                    (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
                needFocus();
            }
            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }
    }

    /**
     * Creates the focus timer once per resume. Every 500 ms on the UI thread, it starts autofocus
     * if focus is needed and more than 1000 ms have passed since the last trigger, so continued
     * motion keeps postponing it.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        long currentTime = new Date().getTime();
                        if (needFocus && currentTime - lastNeedFocus > 1000) {
                            autoFocus();
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Cancels the timer and hides the focus progress; when no timer exists nothing happens,
     * progress included.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;

            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
        }
    }

    /**
     * Marks focus as needed, shows the progress overlay and stamps the time the focus timer waits
     * from.
     */
    private void needFocus() {
        needFocus = true;
        processingLayout.setVisibility(View.VISIBLE);
        myProgressBar.start();
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Only AUTO and MACRO focus modes get an autofocus call, and only that path clears needFocus.
     * In any other mode the progress is hidden but needFocus stays set, so the timer tries again
     * every 500 ms. The callback hides the progress, shows the success or failure icon and hides
     * it after a second.
     */
    private void autoFocus() {
        if (getCamera() != null) {
            try {
                String focusMode = getCamera().getParameters().getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus((b, camera) -> {
                        processingLayout.setVisibility(View.INVISIBLE);
                        myProgressBar.stop();

                        imgFocus.setImageResource(
                                b ? R.drawable.geo_camera_focus_succeed :
                                        R.drawable.geo_camera_focus_failed);
                        focusHandler.postDelayed(focusRunnable, 1000);
                    });
                    needFocus = false;
                } else {
                    processingLayout.setVisibility(View.INVISIBLE);
                    myProgressBar.stop();
                }
            } catch (Exception e) {
                processingLayout.setVisibility(View.INVISIBLE);
                myProgressBar.stop();
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the touch rectangle into the camera's focus-area space, switches to AUTO focus with
     * that single area at full weight and moves the indicator to the touch point. When the camera
     * allows no focus areas, only the indicator image is reset. It ends with needFocus(), so the
     * timer later runs autoFocus.
     */
    private void touchFocus(Rect touchRect, Point touchPoint) {
        if (getCamera() != null) {
            try {
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.geo_camera_focus);
                Camera.Parameters cameraParameters = getCamera().getParameters();

                if (cameraParameters.getMaxNumFocusAreas() != 0) {
                    // Map view coordinates to the camera's -1000..1000 focus area space
                    Rect targetFocusRect = new Rect();
                    // With integer math and a 1080-px-wide view, left 500 gives 500 * 2000 / 1080
                    // - 1000 = 925 - 1000 = -75; a view of zero size throws and lands in the
                    // catch.
                    targetFocusRect.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                            touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                            touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);
                    // Clamped so rectangles reaching past the view edges stay within -1000..1000.
                    targetFocusRect.set(Math.max(-1000, Math.min(1000, targetFocusRect.left)),
                            Math.max(-1000, Math.min(1000, targetFocusRect.top)),
                            Math.max(-1000, Math.min(1000, targetFocusRect.right)),
                            Math.max(-1000, Math.min(1000, targetFocusRect.bottom)));

                    List<Camera.Area> focusList = new ArrayList<>();
                    Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
                    focusList.add(focusArea);

                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    cameraParameters.setFocusAreas(focusList);

                    getCamera().setParameters(cameraParameters);

                    // The margins center the icon on the raw touch point.
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imgFocus.getLayoutParams();
                    params.setMargins(touchPoint.x - imgFocus.getWidth() / 2,
                            touchPoint.y - imgFocus.getHeight() / 2, 0, 0);
                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(params);
                }

            } catch (Exception e) {
                // On failure the failure icon is shown and hidden again after a second.
                e.printStackTrace();
                imgFocus.setImageResource(R.drawable.geo_camera_focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }
            needFocus();
        }
    }

    /**
     * Width is the display width, but height is forced to a 16:9 portrait ratio whatever the real
     * display height: 1080 px wide gives 1920 px.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = screenWidth * 16 / 9;
    }

    /**
     * Capture needs only external storage write permission; a missing grant starts the request and
     * returns false.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CAMERA_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Recording needs storage and audio; both are requested together if either is missing.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO},
                    MICROPHONE_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * An empty result array, as when the request is interrupted, shows the matching explanation
     * panel. Otherwise every permission must be granted, and the blocked action is retried.
     * Capture and recording retry after one second and only if the preview exists; sun and moon
     * and info retry at once. A refusal shows the explanation instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                    break;
                case MICROPHONE_REQUEST_CODE:
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                    break;
                case LOCATION_REQUEST_CODE:
                case INFO_LOCATION_REQUEST_CODE:
                    txtInfo.setText(getString(R.string.geo_camera_location_permission));
                    layInfo.setVisibility(View.VISIBLE);
                    break;
            }
            return;
        }
        boolean permissionAllowed = true;
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                permissionAllowed = false;
                break;
            }
        }
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                if (permissionAllowed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                return;
            case MICROPHONE_REQUEST_CODE:
                if (permissionAllowed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                return;
            case LOCATION_REQUEST_CODE:
                if (permissionAllowed) {
                    onSunMoonButtonClicked();
                } else {
                    txtInfo.setText(getString(R.string.geo_camera_location_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                return;
            case INFO_LOCATION_REQUEST_CODE:
                if (permissionAllowed) {
                    infoButtonClicked();
                } else {
                    txtInfo.setText(getString(R.string.geo_camera_location_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }

                return;
        }
    }

    /**
     * Hides the explanation panel and opens this app's page in system settings, where denied
     * permissions can be granted.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(i);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi is 30 px.
     */
    public float dpToPixel(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                  final boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }

    /**
     * Splits currentZoom between the camera's native zoom and the scale filter.
     * getCurrentZoomIndex picks the ratio bracket: below the top bracket the camera alone is used
     * and scale is 1, and at the top the remainder is scaled. With ratios 100, 150, 200, 400, zoom
     * 1.7 selects index 1 and scale 1, while 10 selects index 3 and scale 10 / 4 = 2.5.
     */
    private void updateZoom() {
        try {
            Camera.Parameters params = cameraLoader.getCamera().getParameters();
            if (params.isZoomSupported()) {
                List<Integer> ratios = params.getZoomRatios();
                // A missing or empty list is treated as a single 1x ratio, which leaves the whole
                // zoom to the scale filter.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }
                int index = getCurrentZoomIndex(ratios);
                // Parameters are pushed only when the index changes.
                if (params.getZoom() != index) {
                    params.setZoom(index);
                    cameraLoader.getCamera().setParameters(params);
                }
                // Beyond the camera's own maximum zoom, the rest is done by scaling the image
                if (index < ratios.size() - 1) {
                    currentScale = 1;
                } else {
                    float phoneZoom = ratios.get(index) * 1.0f / 100;
                    currentScale = currentZoom / phoneZoom;
                }
            }
        } catch (Exception e) {
            // If the camera is missing or rejects the parameters, the scale set earlier by zoomTo
            // or the last call is kept.
            e.printStackTrace();
        }
        // A uniform scale matrix for the transform filter.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, currentScale, currentScale, currentScale);
        if (scaleFilter == null) {
            finish();
            return;
        }
        scaleFilter.setTransform3D(matrix);
        // Below 10 a leading zero keeps two integer digits, so 2.50 shows as "02.50 X ZOOM"; each
        // 1 then gets a space, turning 12.00 into " 12.00 X ZOOM".
        if (currentZoom < 10) {
            txtZoom.setText(String.format(Locale.US, "0%.2f X ZOOM", currentZoom).replace("1", " 1"));
        } else {
            txtZoom.setText(String.format(Locale.US, "%.2f X ZOOM", currentZoom).replace("1", " 1"));
        }
    }

    /**
     * Returns the first index i with ratio[i] ≤ zoom ≤ ratio[i+1], the ratios being hundredths.
     * When none matches, including zoom above the largest ratio, it returns the last index. A zoom
     * on a boundary takes the lower bracket: with 100, 150, 200, a zoom of 1.5 gives index 0.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        for (int i = 0; i < ratios.size() - 1; i++) {
            double v1 = ratios.get(i) / 100.0;
            double v2 = ratios.get(i + 1) / 100.0;
            if (v1 <= currentZoom && currentZoom <= v2) {
                return i;
            }
        }
        return ratios.size() - 1;
    }

    /**
     * Joins the parts with one space when the second is non-empty and applies the bold font to the
     * first part only: ("50", "μT") gives "50 μT" with "50" bold.
     */
    private SpannableString getFirstBoldSpannableString(String firstString, String secondString) {
        if (secondString.length() > 0) {
            secondString = " " + secondString;
        }
        SpannableString str = new SpannableString(firstString + secondString);
        Typeface typeface = Typefaces.get(this, getString(R.string.font_arial_bold));
        str.setSpan(new CustomTypefaceSpan("", typeface), 0,
                firstString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Asks for location permission first and retries from the permission result. Once granted, it
     * toggles the settings panel and close button; opening the panel starts the location settings
     * check with the dialog allowed.
     */
    private void infoButtonClicked() {
        final String[] permission = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, permission, INFO_LOCATION_REQUEST_CODE);
            return;
        }
        btnInfo.setSelected(!btnInfo.isSelected());
        laySettings.setVisibility(btnInfo.isSelected() ? View.VISIBLE : View.GONE);
        btnCloseSettings.setVisibility(btnInfo.isSelected() ? View.VISIBLE : View.GONE);
        if (btnInfo.isSelected()) {
            checkSettingsForLocationServices(true);
        }
    }

    /**
     * Uses the same permission gate as the info button with its own request code, then toggles the
     * sun and moon layer and markers, starting the location check when they are turned on.
     */
    private void onSunMoonButtonClicked() {
        final String[] permission = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, permission, LOCATION_REQUEST_CODE);
            return;
        }
        showSunMoon = !showSunMoon;
        btnSunMoon.setSelected(showSunMoon);
        laySunMoon.setVisibility(showSunMoon ? View.VISIBLE : View.GONE);
        divSun.setAlpha(showSunMoon ? 1.0f : 0);
        divMoon.setAlpha(showSunMoon ? 1.0f : 0);
        if (showSunMoon) {
            checkSettingsForLocationServices(true);
        }
    }

    /**
     * With a known fix it only makes sure updates run and hides the enable buttons. Otherwise it
     * asks the settings client whether a high-accuracy request can be served; on success the
     * buttons say waiting and updates are requested. On failure, intentDialog decides between
     * showing the enable buttons and launching the system resolution dialog, whose answer reaches
     * onActivityResult.
     */
    private void checkSettingsForLocationServices(boolean intentDialog) {
        if (lastKnownLocation != null) {
            requestLocation();
            btnEnableLocationServices.setVisibility(View.GONE);
            btnEnableLocationServicesOrbit.setVisibility(View.GONE);
        } else {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener(this, locationSettingsResponse -> {
                btnEnableLocationServices.setText(getString(R.string.geo_camera_waiting_location));
                btnEnableLocationServicesOrbit.setText(getString(R.string.geo_camera_waiting_location));
                requestLocation();
            });
            task.addOnFailureListener(this, e -> {
                if (!intentDialog) {
                    btnEnableLocationServices.setText(getString(R.string.geo_camera_location_service_enable));
                    btnEnableLocationServicesOrbit.setText(getString(R.string.geo_camera_location_service_enable));
                    btnEnableLocationServices.setVisibility(View.VISIBLE);
                    btnEnableLocationServicesOrbit.setVisibility(View.VISIBLE);
                    return;
                }
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(GeoCameraMainActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            });
        }
    }

    /**
     * Handles the resolution dialog: acceptance leads to the waiting text and a location request,
     * and refusal shows the enable buttons again only while no fix is known.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        btnEnableLocationServices.setText(getString(R.string.geo_camera_waiting_location));
                        btnEnableLocationServicesOrbit.setText(getString(R.string.geo_camera_waiting_location));
                        requestLocation();
                        break;
                    case RESULT_CANCELED:
                        if (lastKnownLocation == null) {
                            btnEnableLocationServices.setText(getString(R.string.geo_camera_location_service_enable));
                            btnEnableLocationServicesOrbit.setText(getString(R.string.geo_camera_location_service_enable));
                            btnEnableLocationServices.setVisibility(View.VISIBLE);
                            btnEnableLocationServicesOrbit.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Needs both location permissions not denied and a connected client; startLocationUpdates
     * itself skips the call when updates are already active.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return;
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    private void rotateViews(int degree) {
    }

    /**
     * A null location leaves the previous texts. Otherwise it writes the coordinates in the chosen
     * format, then accuracy and altitude in meters or converted to feet, with altitude truncated
     * to an integer. Last comes an air-density label taken from the altitude in meters.
     */
    private void updateLocationInfo(Location location) {
        if (location == null) return;
        txtLat.setVisibility(View.VISIBLE);
        txtLng.setVisibility(View.VISIBLE);
        if (GeoCameraAppManager.getInstance().cordType == 0) {
            txtLat.setText(String.format("LAT  %s", UnitConverter.convertLatitudeToDMS(location.getLatitude())));
            txtLng.setText(String.format("LON  %s", UnitConverter.convertLongitudeToDMS(location.getLongitude())));
        } else if (GeoCameraAppManager.getInstance().cordType == 1) {
            txtLat.setText(String.format(Locale.US, "LAT  %f\u00b0", location.getLatitude()));
            txtLng.setText(String.format(Locale.US, "LON  %f\u00b0", location.getLongitude()));
        } else {
            txtLat.setText(String.format("LAT  %s", UnitConverter.convertCoordinateToDMM(location.getLatitude())));
            txtLng.setText(String.format("LON  %s", UnitConverter.convertCoordinateToDMM(location.getLongitude())));
        }

        // getAltitude gives 0 when the fix has no altitude, so density then reads IN NORM.
        double accuracy = location.getAccuracy();
        double altitude = location.getAltitude();

        if (GeoCameraAppManager.getInstance().isMetric) {
            if (location.hasAccuracy()) {
                txtAccuracy.setText(
                        getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", accuracy), "M"));
            }
            if (location.hasAltitude()) {
                txtAlt.setText(getFirstBoldSpannableString(String.valueOf((int) altitude), "METER"));
            }
        } else {
            if (location.hasAccuracy()) {
                txtAccuracy.setText(
                        getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", UnitConverter.meterToFeet(accuracy)), "FEET"));
            }
            if (location.hasAltitude()) {
                txtAlt.setText(getFirstBoldSpannableString(String.valueOf((int) UnitConverter.meterToFeet(altitude)), "FEET"));
            }
        }
        // Thresholds use meters regardless of units: 4000 m reads LOW, 6000 m VERY LOW and 1000 m
        // IN NORM.
        String density = "IN NORM";
        if (altitude >= 5500d) {
            density = "VERY LOW";
        } else if (altitude >= 3300d) {
            density = "LOW";
        }
        txtDensity.setText(density);
    }

    /**
     * Set by the first back press and cleared 2 s later by runnableBackClick; a second press
     * inside that window exits.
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
        // An open explanation panel is closed first; with at most one fragment on the back stack,
        // a second press within 2 s is needed to finish.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
                return;
            }
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    /**
     * Computes today's sun and moon rise, transit and set for the last fix and writes each as
     * local and GMT time. With ignoreTime false it also returns when the compass says to skip this
     * location; unit changes pass true so the times redraw at once. Any exception is swallowed,
     * leaving the earlier texts.
     */
    private void updateInfoLayout(boolean ignoreTime) {
        if (!ignoreTime) {
            if (lastKnownLocation == null || compass.needSkipLocation()) return;
        }
        if (lastKnownLocation == null) return;
        // The calculator is fed the current UTC date and time.
        DateTime gmtTime = DateTime.now(DateTimeZone.UTC);
        int year = gmtTime.getYear();
        int month = gmtTime.getMonthOfYear();
        int day = gmtTime.getDayOfMonth();
        int hours = gmtTime.getHourOfDay();

        int minutes = gmtTime.getMinuteOfHour();
        int secs = gmtTime.getSecondOfMinute();
        // Degrees to radians
        double longitude = lastKnownLocation.getLongitude() * 0.017453292519943295;
        double latitude = lastKnownLocation.getLatitude() * 0.017453292519943295;
        try {
            // Each getDate array is read by getDateTimeGmt as year, month, day, hour, minute and
            // second.
            SunMoonCalculator smCalc = new SunMoonCalculator(year, month, day, hours, minutes, secs, longitude, latitude);
            smCalc.calcSunAndMoon();
            int[] sunRiseDate = SunMoonCalculator.getDate(smCalc.sun.rise);
            int[] sunTransitDate = SunMoonCalculator.getDate(smCalc.sun.transit);
            int[] sunSetDate = SunMoonCalculator.getDate(smCalc.sun.set);

            int[] moonRiseDate = SunMoonCalculator.getDate(smCalc.moon.rise);
            int[] moonTransitDate = SunMoonCalculator.getDate(smCalc.moon.transit);
            int[] moonSetDate = SunMoonCalculator.getDate(smCalc.moon.set);
            TextView txtSunRise = findViewById(R.id.txtSunRise);
            TextView txtSunTop = findViewById(R.id.txtSunTop);
            TextView txtSunSet = findViewById(R.id.txtSunSet);

            TextView txtMoonRise = findViewById(R.id.txtMoonRise);
            TextView txtMoonTop = findViewById(R.id.txtMoonTop);
            TextView txtMoonSet = findViewById(R.id.txtMoonSet);
            // 24-hour in metric mode, 12-hour otherwise.
            DateTimeFormatter formatter = GeoCameraAppManager.getInstance().isMetric ?
                    TIME_FORMATTER_24 : TIME_FORMATTER_12;

            DateTime sunRiseGmt = getDateTimeGmt(sunRiseDate);
            txtSunRise.setText(String.format(
                    "LOC %s\nGMT %s",
                    getDateTimeLocal(sunRiseGmt).toString(formatter),
                    sunRiseGmt.toString(formatter)));
            DateTime sunSetGmt = getDateTimeGmt(sunSetDate);
            txtSunSet.setText(String.format(
                    "LOC %s\nGMT %s",
                    getDateTimeLocal(sunSetGmt).toString(formatter),
                    sunSetGmt.toString(formatter)));
            DateTime sunTopGmt = getDateTimeGmt(sunTransitDate);
            txtSunTop.setText(String.format(
                    "LOC %s\nGMT %s",
                    getDateTimeLocal(sunTopGmt).toString(formatter),
                    sunTopGmt.toString(formatter)));

            DateTime moonRiseGmt = getDateTimeGmt(moonRiseDate);
            txtMoonRise.setText(String.format(
                    "LOC %s\nGMT %s",
                    getDateTimeLocal(moonRiseGmt).toString(formatter),
                    moonRiseGmt.toString(formatter)));
            DateTime moonSetGmt = getDateTimeGmt(moonSetDate);
            txtMoonSet.setText(String.format(
                    "LOC %s\nGMT %s",
                    getDateTimeLocal(moonSetGmt).toString(formatter),
                    moonSetGmt.toString(formatter)));
            DateTime moonTopGmt = getDateTimeGmt(moonTransitDate);
            txtMoonTop.setText(String.format(
                    "LOC %s\nGMT %s",
                    getDateTimeLocal(moonTopGmt).toString(formatter),
                    moonTopGmt.toString(formatter)));
        } catch (Exception e) {

        }
    }

    /**
     * Builds a UTC DateTime from the six components; a component out of range throws, and the
     * caller's catch absorbs it.
     */
    private DateTime getDateTimeGmt(int[] dateComponents) {
        return new DateTime(dateComponents[0], dateComponents[1], dateComponents[2],
                dateComponents[3], dateComponents[4], dateComponents[5], 0, DateTimeZone.UTC);
    }

    /**
     * The same instant in the default time zone.
     */
    private DateTime getDateTimeLocal(DateTime gmtTime) {
        return new DateTime(gmtTime.getMillis());
    }

    /**
     * Hands the fix to the compass and hides the enable buttons, unless there is no fix or the
     * compass asks to skip it.
     */
    private void updateSunAndMoon() {
        if (lastKnownLocation != null && !compass.needSkipLocation()) {
            btnEnableLocationServices.setVisibility(View.GONE);
            btnEnableLocationServicesOrbit.setVisibility(View.GONE);
            compass.setLocation(lastKnownLocation);
        }
    }

    /**
     * Starts updates. On a connection with no fix yet, it seeds lastKnownLocation from the last
     * known location, which may be null, then runs the settings check without the dialog, so a
     * failure only shows the enable buttons.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();

        if (lastKnownLocation == null) {
            // If the initial location was never previously requested, we use
            // FusedLocationApi.getLastLocation() to get it.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            checkSettingsForLocationServices(false);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Stores a GeomagneticField for the fix on the shared manager, then refreshes the position
     * text, the sun and moon times (subject to the compass skip check) and the compass location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        GeoCameraAppManager.getInstance().geomagneticField =
                new GeomagneticField((float) location.getLatitude(),
                        (float) location.getLongitude(),
                        (float) location.getAltitude(),
                        System.currentTimeMillis());
        lastKnownLocation = location;
        updateLocationInfo(lastKnownLocation);
        updateInfoLayout(false);
        updateSunAndMoon();
    }

    /**
     * Registers this activity for connection and failure callbacks with the location API; connect
     * and disconnect follow onStart and onStop.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        // A smallest displacement of zero means updates are not held back by distance moved.
        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setSmallestDisplacement(0);

        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Proceeds if either fine or coarse location is granted, and returns while updates are
        // already active.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mRequestingLocationUpdates) {
            return;
        }
        try {
            // The flag becomes true when the result arrives, whatever its status; exceptions from
            // the call are only logged.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this).setResultCallback(
                    status -> {
                        mRequestingLocationUpdates = true;
                        Log.d("GeoCameraLocation", "startLocationUpdates onResult");
                    });
        } catch (Exception e) {
            Log.d("GeoCameraLocation", "exeption =  " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // The flag is cleared once removal is acknowledged.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A successful connection calls onConnected, which starts updates.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is reset right away, so the next onConnected requests updates again.
        mGoogleApiClient.disconnect();
        mRequestingLocationUpdates = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the recording clock timer along with any task still scheduled on it.
        timerVideo.cancel();
    }
}
