/*
 * Runs a live camera screen that renders the preview through a GPU filter chain (a scale stage for
 * digital zoom, then an exposure stage) and overlays compass heading, GPS position, course,
 * altitude, accuracy, time and a geocoded address. Saved photos carry that overlay baked in. The
 * lifecycle drives everything: onCreate wires views and builds the location client, onResume
 * recreates the GPU view, opens the camera and reapplies zoom and exposure, and onPause tears them
 * down again. Location callbacks and a one-second timer refresh the live text views. Capture
 * copies those texts into off-screen portrait and landscape layouts, draws the matching layout
 * over the saved frame and registers the result with the media store.
 */
package com.normerex.tacticalnavigation.compass_utm;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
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
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CameraHelper;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.geo_camera.utils.GPUImageFilterTools;
import com.normerex.tacticalnavigation.compass_utm.utils.Typefaces;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.compass_utm.widgets.CircleProgressBar;
import com.normerex.tacticalnavigation.compass_utm.widgets.CompassView;
import com.normerex.tacticalnavigation.compass_utm.widgets.RotateImageViewN;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as its own click handler for the toolbar buttons and as the Google Play services
 * connection, location and settings-check callback target, so all of those results arrive on this
 * one instance.
 */
public class CompassUtmCameraActivity extends AppCompatActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback<LocationSettingsResult> {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Upper bound for the requested zoom factor; it matches the zoom progress bar maximum of 30
     * set in onCreate.
     */
    private static final float TOTAL_ZOOM = 30;
    /**
     * Zoom changes by 1x per tap or per auto-repeat tick.
     */
    private static final float ZOOM_STEP = 1;
    /**
     * Exposure percentage change per tap or repeat tick; from 0 the values run 3, 6, ..., 99 and
     * the next step clamps at 100.
     */
    private static final float EXPOSURE_STEP = 3;

    /**
     * Both formats are used only by updateTimes on the main thread; Locale.US keeps digits and
     * separators fixed whatever the device locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);

    private ConstraintLayout layRoot;
    private ImageView imgFocus;
    private ImageView btnFlash;
    private RotateImageViewN imgGallery;
    private CircleProgressBar zoomProgress;
    private CircleProgressBar amplProgress;
    private TextView zoomProgressTxt;
    private TextView amplProgressTxt;
    /**
     * Permission explanation panel, shown when storage permission is refused and hidden by back or
     * by the settings button.
     */
    private View layInfo;
    /**
     * Overlay flashed to full opacity after each saved photo as a shutter effect.
     */
    private View viewAnim;
    /**
     * Off-screen portrait composite (frame image plus copied overlay texts) that is drawn into the
     * saved photo when the device is upright; layLand and its info strip layLandInfo serve
     * sideways captures.
     */
    private View layPort;
    private View layLand;
    private View layLandInfo;

    /**
     * Live overlay views, updated by location, compass and timer; the groups suffixed 1 and 2
     * below are copies for the portrait and landscape composites, filled at capture time.
     */
    private TextView txtGPSCourse;
    private TextView txtCourse;
    private TextView lblAlt;
    private TextView lblAccur;
    private TextView txtLat;
    private TextView txtDateTime;
    private TextView txtAddress;

    /**
     * Portrait composite copies, filled by takePicture and drawn through layPort.
     */
    private TextView txtGPSCourse1;
    private TextView txtCourse1;
    private TextView lblAlt1;
    private TextView lblAccur1;
    private TextView txtLat1;
    private TextView txtDateTime1;
    private TextView txtAddress1;
    private TextView txtDescPort;
    private ImageView imgPort;

    /**
     * Landscape composite copies, filled by takePicture and drawn through layLand after rotation.
     */
    private TextView txtGPSCourse2;
    private TextView txtCourse2;
    private TextView lblAlt2;
    private TextView lblAccur2;
    private TextView txtLat2;
    private TextView txtDateTime2;
    private TextView txtAddress2;
    private TextView txtDescLand;
    private ImageView imgLand;

    private Compass compass;
    private OrientationEventListener myOrientationEventListener;
    private GPUImageView mGPUImageView;
    private CameraHelper mCameraHelper;
    /**
     * Owns the open Camera; other methods read mCamera.mCameraInstance directly and must cope with
     * it being null.
     */
    private CameraLoader mCamera;
    /**
     * Replaced on each setFilter call; updateZoom writes the scale matrix into whichever instance
     * is current.
     */
    private GPUImageTransformFilter scaleFilter;
    /**
     * Bound to the exposure stage of the current filter group; updateExposure does nothing while
     * it is null.
     */
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private Geocoder geocoder;
    /**
     * Display size in pixels, read once in onCreate for the orientation at that moment; used to
     * park the composite layouts off-screen and to position the rotated landscape strip.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Torch state as last successfully applied to the camera; it also drives the flash button's
     * selected state.
     */
    private boolean isFlashOn;
    private boolean hasFlash;
    /**
     * Exposure in percent, 0..100, handed to the filter adjuster as an int.
     */
    private float exposureValue = 0.0f;
    /**
     * currentZoom is the requested total zoom, 1..30; currentScale is the part of it produced by
     * GPU scaling rather than by camera hardware zoom.
     */
    private float currentZoom = 1.0f;
    private float currentScale = 1.0f;

    /**
     * Routes increment and decrement to zoom when true and to exposure when false.
     */
    private boolean isZoomSelected;

    /**
     * Auto-repeat direction flags set by a long press and cleared when the finger lifts; the
     * long-press listener never sets both.
     */
    private boolean mAutoIncrement;
    private boolean mAutoDecrement;

    /**
     * Last orientation bucket from the listener (0 upright, 90 or 270 sideways);
     * capturedScreenDegree freezes it at shutter time.
     */
    private int screenDegree = 0;
    private int capturedScreenDegree = 0;
    /**
     * Gate that allows one geocoding task at a time; cleared when a task starts and set again when
     * it finishes.
     */
    private boolean loadAddress = true;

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
     * Constant used in the location settings dialog.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;

    /**
     * Represents a geographical location.
     */
    protected Location mCurrentLocation;

    /**
     * Built in createLocationRequest and must exist before buildLocationSettingsRequest reads it.
     */
    protected LocationRequest mLocationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Stores the current display size in pixels; onCreate calls it before the layout offsets that
     * depend on it.
     */
    public void initScreenSize() {
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView installs the content, hence
        // this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.compass_utm_activity_camera);

        initScreenSize();

        // Each of the four plus/minus buttons gets three cooperating listeners: a long press
        // starts auto-repeat, a tap makes one step, and the touch listener ends auto-repeat on
        // release.
        final View amplMinusBtn = findViewById(R.id.amplMinusBtn);
        final View amplPlusBtn = findViewById(R.id.amplPlusBtn);
        final View zoomMinusBtn = findViewById(R.id.zoomMinusBtn);
        final View zoomPlusBtn = findViewById(R.id.zoomPlusBtn);

        amplMinusBtn.setOnLongClickListener(onLongClickListener);
        amplPlusBtn.setOnLongClickListener(onLongClickListener);
        zoomMinusBtn.setOnLongClickListener(onLongClickListener);
        zoomPlusBtn.setOnLongClickListener(onLongClickListener);

        amplMinusBtn.setOnClickListener(onClickListener);
        amplPlusBtn.setOnClickListener(onClickListener);
        zoomMinusBtn.setOnClickListener(onClickListener);
        zoomPlusBtn.setOnClickListener(onClickListener);

        amplMinusBtn.setOnTouchListener(onTouchListener);
        amplPlusBtn.setOnTouchListener(onTouchListener);
        zoomMinusBtn.setOnTouchListener(onTouchListener);
        zoomPlusBtn.setOnTouchListener(onTouchListener);

        layInfo = findViewById(R.id.layPermissionInfo);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        imgGallery = findViewById(R.id.imgGallery);
        zoomProgress = findViewById(R.id.zoomProgress);
        amplProgress = findViewById(R.id.amplProgress);
        zoomProgressTxt = findViewById(R.id.zoomProgressTxt);
        amplProgressTxt = findViewById(R.id.amplProgressTxt);

        txtGPSCourse = findViewById(R.id.txtGPSCourse);
        txtCourse = findViewById(R.id.txtCourse);
        lblAlt = findViewById(R.id.lblAlt);
        lblAccur = findViewById(R.id.lblAccur);

        txtGPSCourse1 = findViewById(R.id.txtGPSCourse1);
        txtCourse1 = findViewById(R.id.txtCourse1);
        lblAlt1 = findViewById(R.id.lblAlt1);
        lblAccur1 = findViewById(R.id.lblAccur1);

        txtGPSCourse2 = findViewById(R.id.txtGPSCourse2);
        txtCourse2 = findViewById(R.id.txtCourse2);
        lblAlt2 = findViewById(R.id.lblAlt2);
        lblAccur2 = findViewById(R.id.lblAccur2);

        txtLat = findViewById(R.id.txtLat);
        txtDateTime = findViewById(R.id.txtDateTime);
        txtAddress = findViewById(R.id.txtAddress);

        layPort = findViewById(R.id.layPort);
        imgPort = findViewById(R.id.imgPort);
        txtLat1 = findViewById(R.id.txtLat1);
        txtDateTime1 = findViewById(R.id.txtDateTime1);
        txtAddress1 = findViewById(R.id.txtAddress1);
        txtDescPort = findViewById(R.id.txtDescPort);

        layLand = findViewById(R.id.layLand);
        layLandInfo = findViewById(R.id.layLandInfo);
        imgLand = findViewById(R.id.imgLand);
        txtLat2 = findViewById(R.id.txtLat2);
        txtDateTime2 = findViewById(R.id.txtDateTime2);
        txtAddress2 = findViewById(R.id.txtAddress2);
        txtDescLand = findViewById(R.id.txtDescLand);

        // These toolbar buttons are handled by this activity's onClick(View).
        findViewById(R.id.btnRefresh).setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        findViewById(R.id.btnCapture).setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        // Creating the loader opens nothing; the camera is opened in onResume.
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        final View switchCameraButton = findViewById(R.id.btnSwitchCamera);
        switchCameraButton.setOnClickListener(this);
        // Switching cycles through camera ids, so the button is hidden unless both a front and a
        // back camera are reported.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            switchCameraButton.setVisibility(View.INVISIBLE);
        }

        zoomProgress.setMin(1);
        zoomProgress.setMax(30);

        // Buckets the raw orientation (0..359 degrees) into screenDegree for saving: [45,135)
        // gives 90, [225,315) gives 270, and everything else, including [135,225), gives 0. For
        // example a reading of 100 gives 90 and a reading of 200 gives 0.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                // Near-flat readings arrive as ORIENTATION_UNKNOWN; the previous screenDegree is
                // kept.
                if (orientation == ORIENTATION_UNKNOWN)
                    return;

                if (orientation < 315 && orientation >= 45) {
                    if (orientation < 135) {
                        // Device is turned left side (by 90 degree)
                        screenDegree = 90;
                    } else if (orientation < 225) {
                        // Device is turned upside down (by 180 degree)
                        screenDegree = 0;
                    } else {
                        // Device is turned right side (by 90 degree)
                        screenDegree = 270;
                    }
                } else {
                    screenDegree = 0;
                }
            }
        };

        // Check if the device has a flash
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // The compass strip shows white lines and text over a 270 degree span with no marker; the
        // Compass object drives it together with the azimuth text.
        CompassView compassView = findViewById(R.id.compass);
        compassView.setDegrees(0);
        compassView.setLineColor(Color.WHITE);
        compassView.setTextColor(Color.WHITE);
        compassView.setShowMarker(false);
        compassView.setRangeDegrees(270);
        compass = new Compass(this);
        compass.setHorizontalCompass(compassView);
        compass.setAzimuthTextView(txtCourse, true);

        // Uses the device locale, so address text follows it; it is queried only from
        // GetAddressTask off the main thread.
        geocoder = new Geocoder(this, Locale.getDefault());

        // Kick off the process of building a GoogleApiClient and requesting the LocationServices
        // API.
        buildGoogleApiClient();
        // createLocationRequest has to precede buildLocationSettingsRequest, which adds
        // mLocationRequest to the settings request; the client itself connects in onStart.
        createLocationRequest();
        buildLocationSettingsRequest();

        // The landscape info strip is made as wide as the screen height because saveImage rotates
        // it a quarter turn to run along the long edge.
        layLandInfo.getLayoutParams().width = screenHeight;
        // Both composite layouts are shifted one screen width to the right, so they stay laid out
        // and drawable by captureView without being visible.
        layPort.setX(screenWidth);
        layLand.setX(screenWidth);

        txtLat.setTypeface(Typefaces.get(this, getString(R.string.font_arial)));
        txtGPSCourse.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtAddress.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtDateTime.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAccur.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAlt.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));

        txtLat1.setTypeface(Typefaces.get(this, getString(R.string.font_arial)));
        txtGPSCourse1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtAddress1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtDateTime1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAccur1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAlt1.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));

        txtLat2.setTypeface(Typefaces.get(this, getString(R.string.font_arial)));
        txtGPSCourse2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtAddress2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        txtDateTime2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAccur2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
        lblAlt2.setTypeface(Typefaces.get(this, getString(R.string.font_arial_bold)));
    }

    /**
     * Tap-to-focus is considered only while this is true; every finger lift sets it back to true.
     */
    private boolean canFocus = true;
    /**
     * Hides the focus indicator when run; autoFocus removes any pending run first, so an earlier
     * timer cannot hide a newer indicator early.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };


    /**
     * Creates a fresh GPUImageView on each resume and inserts it at child index 0 so it draws
     * beneath every other control; -1 is MATCH_PARENT for both dimensions.
     */
    void initGpuImageView() {

        mGPUImageView = new GPUImageView(this);

        layRoot.addView(mGPUImageView, 0, new ConstraintLayout.LayoutParams(-1, -1));

        // Tap-to-focus: a single-finger down followed by an up within the threshold on both axes
        // counts as a tap and focuses at the up position.
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            // For example, down at (300,400) and up at (350,420) differ by 50 and 20, which is a
            // tap; an up at (600,400) differs by 300 and is treated as a drag.
            private static final int CLICK_ACTION_THRESHOLD = 200;
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With no open camera the listener returns false and does not consume the gesture.
                if (mCamera == null || mCamera.mCameraInstance == null)
                    return false;

                if (event.getPointerCount() == 1 && canFocus) {

                    switch (event.getAction()) {
                        //when the user first touches the screen we get x and y coordinate
                        case MotionEvent.ACTION_DOWN: {
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                        }
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    canFocus = true;
                }

                // Consuming the gesture keeps ACTION_UP coming to this listener after ACTION_DOWN.
                return true;
            }

            // A difference of exactly 200 still counts as a tap; only a larger one on either axis
            // rejects it.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                    return false;
                }
                return true;
            }
        });

    }

    /**
     * Moves the focus indicator to the touch point, switches the camera to auto focus and runs one
     * focus cycle, then shows a success or failure icon and hides it one second later.
     */
    void autoFocus(MotionEvent event) {

        if (mCamera == null || mCamera.mCameraInstance == null)
            return;

        focusHandler.removeCallbacks(focusRunnable);
        // Centres the indicator on the touch; a 100 px wide indicator touched at x = 500 gets x =
        // 450.
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2.0f);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2.0f);
        imgFocus.setImageResource(R.drawable.compass_utm_focus);
        imgFocus.setVisibility(View.VISIBLE);

        try {
            Camera cameraInstance = mCamera.mCameraInstance;
            cameraInstance.cancelAutoFocus();
            Camera.Parameters p = cameraInstance.getParameters();

            // After this the camera stays in FOCUS_MODE_AUTO until setUpCamera runs again, so
            // capture() then takes its autofocus path instead of shooting at once.
            boolean focusModeAuto = p.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO);
            if (!focusModeAuto) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Any running focus cycle is cancelled before the new parameters are applied, and the
            // preview is restarted before autoFocus is called.
            cameraInstance.cancelAutoFocus();
            cameraInstance.setParameters(p);
            cameraInstance.startPreview();
            cameraInstance.autoFocus((boolean success, Camera camera) -> {
                imgFocus.setImageResource(success ? R.drawable.compass_utm_focus_succeed : R.drawable.compass_utm_focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            });
        } catch (Exception e) {
            // Failures from getParameters, setParameters or autoFocus show the failed icon and
            // still schedule the hide.
            Log.e(TAG, e.getLocalizedMessage());
            imgFocus.setImageResource(R.drawable.compass_utm_focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * Builds a new two-stage group, scale transform first and exposure second, installs it on the
     * GPU view and repoints scaleFilter and mFilterAdjuster at the new stages. With updateProgress
     * the stored zoom and exposure are reapplied, as needed on resume; the refresh button passes
     * false because it resets those values first and applies them itself.
     */
    private void setFilter(boolean updateProgress) {

        final List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        // Exposure starts neutral at 0 until updateExposure adjusts it.
        final GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter(0);

        filters.add(scaleFilter);
        filters.add(exposureFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        final GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(filterGroup);


        if (updateProgress) {
            updateExposure();
            updateZoom();
        }
    }

    /**
     * Order matters: the flash is turned off while the camera is still open, because turnOffFlash
     * needs the instance and returns early without one. The camera is then released and the GPU
     * view paused and removed; onResume builds a new view, so none is reused across pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the once-a-second clock updates.
        stopTimer();
        // Location updates are removed only while connected; onStop disconnects the client
        // afterwards.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        turnOffFlash();

        compass.stop();
        myOrientationEventListener.disable();

        try {
            mCamera.onPause();
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Closes the activity when camera permission or either location permission is denied; nothing
     * is requested here. Otherwise it rebuilds the preview and restarts the sensors stopped in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
        compass.start();
        imgFocus.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {

            finish();
            return;
        }

        // When the client is not connected yet, onConnected starts the updates instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }

        // The GPU view must exist before mCamera.onResume, because setUpCamera hands the camera to
        // this view's GPUImage; setFilter(true) comes after, since updateZoom reads the newly
        // opened camera's parameters.
        initGpuImageView();

        mCamera.onResume();
        setFilter(true);

        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        // Shows the newest saved photo on the gallery button without the shutter flash.
        displayImage(false);

        CompassUtmFileManager.getInstance().initPhotosPaths();
    }

    /**
     * Loads the newest saved photo into the gallery button when there is one; with animate it also
     * fades viewAnim to full opacity over 200 ms and snaps it back to transparent when the
     * animation ends.
     */
    private void displayImage(final boolean animate) {
        String imageUri = CompassUtmFileManager.getInstance().getLastPhotoUri();
        if (imageUri != null)
            ImageLoader.getInstance().displayImage(imageUri, imgGallery);

        if (animate) {
            viewAnim.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            viewAnim.setAlpha(0.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Opens the gallery and, when photos exist, also opens the viewer on top at the last
            // index, e.g. 5 files give pos 4; backing out of the viewer then lands in the gallery.
            case R.id.imgGallery:
                startActivity(new Intent(this, CompassUtmGalleryActivity.class));
                if (CompassUtmFileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, CompassUtmPhotoViewActivity.class);
                    intent.putExtra("pos", CompassUtmFileManager.getInstance().getFilesCount() - 1);
                    startActivity(intent);
                }
                break;
            // Refresh reopens the current camera and resets zoom to 1x and exposure to 0. The
            // flash is turned off first while the old instance still exists; after release
            // turnOffFlash would return early and leave isFlashOn and the button set.
            case R.id.btnRefresh:
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.refreshCamera();

                // A new filter group replaces the old one; updateZoom and updateExposure then push
                // the reset values to it and to the reopened camera.
                setFilter(false);

                exposureValue = 0.0f;
                currentZoom = 1.0f;
                currentScale = 1.0f;

                updateZoom();
                updateExposure();
                break;

            case R.id.btnFlash:
                // Without a flash feature a toast is shown and no state changes.
                if (!hasFlash) {
                    // Device doesn't support flash
                    Toast.makeText(Application.getContext(),
                            "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }

                break;

            case R.id.btnSwitchCamera:
                // As with refresh, the torch is switched off while the old camera is still held,
                // before switchCamera releases it.
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.switchCamera();
                break;

            case R.id.btnCapture:
                capture();
                break;

            case R.id.btnBack:
                finish();
                break;
        }
    }

    /**
     * Sets torch mode on the open camera; isFlashOn and the button change only after setParameters
     * succeeds, and nothing happens when the torch is already on or no camera is open.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }

                final Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);

                isFlashOn = true;

                // changing button/switch image
                toggleButtonImage();
            }
        } catch (Exception e) {

            Log.e(TAG, e.getLocalizedMessage());
        }
    }


    // Turning Off flash
    private void turnOffFlash() {
        // Mirror of turnOnFlash: with no open camera the state is left untouched, and a failed
        // setParameters leaves isFlashOn true.
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null) {
                return;
            }
            try {
                final Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = false;

                // changing button/switch image
                toggleButtonImage();
            } catch (Exception e) {

                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /*
     * Toggle switch button images changing image states to on / off.
     * */
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Snapshots the live overlay texts into both composite layouts, saves the current filtered
     * frame, then asks for an optional description before composing and saving the final photo. Of
     * the two address copies, only the portrait one also takes the live visibility.
     */
    private void takePicture() {

        txtLat1.setText(txtLat.getText());
        txtDateTime1.setText(txtDateTime.getText());
        txtAddress1.setText(txtAddress.getText());
        txtAddress1.setVisibility(txtAddress.getVisibility());
        txtGPSCourse1.setText(txtGPSCourse.getText());
        txtCourse1.setText(txtCourse.getText());
        lblAlt1.setText(lblAlt.getText());
        lblAccur1.setText(lblAccur.getText());

        txtLat2.setText(txtLat.getText());
        txtDateTime2.setText(txtDateTime.getText());
        txtAddress2.setText(txtAddress.getText());
        txtGPSCourse2.setText(txtGPSCourse.getText());
        txtCourse2.setText(txtCourse.getText());
        lblAlt2.setText(lblAlt.getText());
        lblAccur2.setText(lblAccur.getText());

        final String folderName = getString(R.string.compass_utm_folder_name);
        // Current time in milliseconds plus .jpg; the same folder and file names are passed on to
        // saveImage.
        final String fileName = System.currentTimeMillis() + ".jpg";

        // Frozen here so that turning the device while the description dialog is open does not
        // change which composite saveImage uses.
        capturedScreenDegree = screenDegree;

        mGPUImageView.saveToPictures(folderName,
                fileName,
                screenDegree,
                file -> {

                    // The dialog cannot be dismissed any other way, so the user must press OK or
                    // Cancel, and each button decodes the saved frame and calls saveImage exactly
                    // once; OK shows the entered text on both layouts, Cancel hides it with
                    // INVISIBLE.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    EditText editText = new EditText(this);
                    builder.setMessage("Enter Description");
                    builder.setView(editText);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        txtDescPort.setText(editText.getText().toString());
                        txtDescLand.setText(editText.getText().toString());

                        txtDescPort.setVisibility(View.VISIBLE);
                        txtDescLand.setVisibility(View.VISIBLE);

                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

                        saveImage(folderName, fileName, bitmap);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        txtDescPort.setVisibility(View.INVISIBLE);
                        txtDescLand.setVisibility(View.INVISIBLE);
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        saveImage(folderName, fileName, bitmap);
                    });
                    builder.setCancelable(false);
                    builder.show();

                    // Simulate a tap on the text field so the keyboard opens
                    new Handler().postDelayed(() -> {
                        // A synthetic tap at (0,0), 300 ms after the dialog shows, focuses the
                        // field so the soft keyboard opens.
                        editText.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0));
                        editText.dispatchTouchEvent(MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0));
                    }, 300);
                });

    }

    /**
     * Draws the captured frame and overlay copies through the matching off-screen layout into one
     * bitmap, writes it as a quality-100 JPEG, adds it to the photo list, flashes the shutter
     * effect and registers the file with the media store. Upright captures (0 or 180) use layPort
     * as drawn; sideways captures rotate the strip and description, draw layLand and rotate the
     * result.
     */
    private void saveImage(String folderName, String fileName, Bitmap bitmap) {

        Bitmap viewBitmap;

        if (capturedScreenDegree == 0 || capturedScreenDegree == 180) {
            imgPort.setImageBitmap(bitmap);

            viewBitmap = captureView(layPort);
        } else {
            // For 270 the strip turns 90 degrees about its centre. With screenHeight 1920 and
            // strip height 200: Y = 860 and X = (-1920 + 200) / 2 = -860; the unrotated strip is
            // 1920 wide, so its centre is at -860 + 960 = 100 and the rotated strip covers x 0 to
            // 200 along the left edge.
            if (capturedScreenDegree == 270) {
                txtDescLand.setRotation(90);
                txtDescLand.setY((screenHeight - txtDescLand.getHeight()) / 2f);
                txtDescLand.setX(txtDescLand.getWidth() / 2f - txtDescLand.getHeight() / 2f);

                layLandInfo.setRotation(90);
                layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2f);
                layLandInfo.setX((-screenHeight + layLandInfo.getHeight()) / 2f);

            } else {
                // For 90 both views turn 270 degrees and the strip goes to the right edge: with
                // screenWidth 1080, screenHeight 1920 and height 200, X = -860 + 1080 - 200 = 20,
                // so its centre lands at 20 + 960 = 980, half its height in from the right.
                txtDescLand.setRotation(270);
                txtDescLand.setY((screenHeight - txtDescLand.getHeight()) / 2f);
                txtDescLand.setX(-(txtDescLand.getWidth() / 2f - txtDescLand.getHeight() / 2f));

                layLandInfo.setRotation(270);
                layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2f);
                layLandInfo.setX(-(screenHeight - layLandInfo.getHeight()) / 2f + screenWidth - layLandInfo.getHeight());
            }

            imgLand.setImageBitmap(bitmap);
            viewBitmap = captureView(layLand);

            Matrix matrix = new Matrix();

            // A quarter-turn matrix makes createBitmap swap the dimensions, e.g. a 1080 x 1920
            // drawing becomes 1920 x 1080, with filtering enabled.
            matrix.postRotate(capturedScreenDegree);

            viewBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, viewBitmap.getWidth(), viewBitmap.getHeight(), matrix, true);
        }


        File dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dst, String.format("%s/%s", folderName, fileName));

        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        CompassUtmFileManager.getInstance().addPhoto(file);
        displayImage(true);

        // The media row uses the app name as title and description, the save time as date taken, a
        // bucket id from the hash of the lower-cased path and the raw path in _data; the scan
        // afterwards lets the media scanner complete the entry, and failures are only logged.
        final String ALBUM_NAME = getString(R.string.app_name);
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, ALBUM_NAME);
            values.put(MediaStore.Images.Media.DESCRIPTION, ALBUM_NAME);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
            values.put("_data", file.getAbsolutePath());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {
            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of its current laid-out size; Bitmap.createBitmap
     * rejects zero dimensions, so the view must already have been laid out. view.draw does not
     * depend on screen position, which is why the off-screen layouts can be captured.
     */
    public Bitmap captureView(View view) {

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    private File getOutputMediaFile(final int type) {
        final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.compass_utm_folder_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    //region Exposure
    private Handler repeatUpdateHandler = new Handler();

    /**
     * Minus buttons start auto-decrement and plus buttons auto-increment, the button pair decides
     * zoom or exposure, and the first RptUpdater is posted to run at once. Returning true consumes
     * the long press, so no ordinary click follows on release.
     */
    private View.OnLongClickListener onLongClickListener = view -> {
        if (view.getId() == R.id.zoomMinusBtn || view.getId() == R.id.amplMinusBtn) {
            mAutoIncrement = false;
            mAutoDecrement = true;
        } else {
            mAutoIncrement = true;
            mAutoDecrement = false;
        }
        isZoomSelected = view.getId() == R.id.zoomMinusBtn || view.getId() == R.id.zoomPlusBtn;

        repeatUpdateHandler.post(new RptUpdater());
        return true;
    };

    /**
     * One step for the tapped button; isZoomSelected is set for that step and cleared afterwards.
     */
    private View.OnClickListener onClickListener = view -> {
        switch (view.getId()) {
            case R.id.zoomMinusBtn:
                isZoomSelected = true;
                decrement();
                break;
            case R.id.zoomPlusBtn:
                isZoomSelected = true;
                increment();
                break;
            case R.id.amplMinusBtn:
                isZoomSelected = false;
                decrement();
                break;
            case R.id.amplPlusBtn:
                isZoomSelected = false;
                increment();
                break;
        }
        isZoomSelected = false;
    };

    /**
     * On release or cancel after an auto-repeat both flags are cleared, which ends the RptUpdater
     * chain, and performClick adds one final single step through onClickListener. Returning false
     * lets the button still run its own click and long-click handling.
     */
    private View.OnTouchListener onTouchListener = (View v, MotionEvent event) -> {
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && (mAutoIncrement || mAutoDecrement)) {
            mAutoIncrement = false;
            mAutoDecrement = false;
            v.performClick();
        }

        return false;
    };

    /**
     * Each run makes one step in the active direction and schedules a fresh runner REP_DELAY ms
     * later; once both flags are false the chain ends. From 1x, 29 ticks reach 30x in about 0.7 s;
     * exposure from 0 needs 34 ticks to reach 100.
     */
    private class RptUpdater implements Runnable {
        public void run() {
            if (mAutoIncrement) {
                increment();
                repeatUpdateHandler.postDelayed(new CompassUtmCameraActivity.RptUpdater(), REP_DELAY);
            } else if (mAutoDecrement) {
                decrement();
                repeatUpdateHandler.postDelayed(new CompassUtmCameraActivity.RptUpdater(), REP_DELAY);
            }
        }
    }

    /**
     * Interval between auto-repeat steps in milliseconds, about 40 steps per second.
     */
    private static final long REP_DELAY = 25;

    /**
     * Adds one step to zoom or exposure depending on isZoomSelected, clamps at 30x or 100 percent,
     * and applies it; currentScale is set to the full zoom here and updateZoom reduces it when
     * hardware zoom covers part of it.
     */
    private void increment() {

        if (isZoomSelected) {
            currentZoom += ZOOM_STEP;
            if (currentZoom > TOTAL_ZOOM) {
                currentZoom = TOTAL_ZOOM;
            }
            currentScale = currentZoom;

            updateZoom();
        } else {
            exposureValue += EXPOSURE_STEP;

            if (exposureValue > 100) {
                exposureValue = 100;
            }

            updateExposure();
        }
    }

    /**
     * Before setFilter has created an adjuster nothing is applied or displayed; the label shows
     * the truncated integer, e.g. 99 shows 99%.
     */
    private void updateExposure() {
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust((int) exposureValue);
            amplProgress.setProgress(exposureValue);
            amplProgressTxt.setText(String.format(Locale.US, "%d%%", (int) exposureValue));
        }
    }

    /**
     * Mirror of increment, clamping at 1x and at 0 percent.
     */
    private void decrement() {

        if (isZoomSelected) {
            currentZoom -= ZOOM_STEP;
            if (currentZoom < 1) {
                currentZoom = 1;
            }
            currentScale = currentZoom;

            updateZoom();
        } else {
            exposureValue -= EXPOSURE_STEP;

            if (exposureValue < 0) {
                exposureValue = 0;
            }

            updateExposure();
        }
    }

    /**
     * Splits the requested zoom between camera hardware zoom and GPU scaling. Camera zoom ratios
     * are in hundredths (100 means 1x); getCurrentZoomIndex picks the hardware step, and only at
     * the last ratio is the remainder done by scaling. With ratios 100, 150, 200, 400 a request of
     * 3 picks index 2 (2x) with scale 1, while a request of 8 picks index 3 (4x) and scales by 8 /
     * 4 = 2.
     */
    private void updateZoom() {
        try {

            Camera.Parameters p = mCamera.mCameraInstance.getParameters();

            // Without hardware zoom support the scale keeps the value set by increment or
            // decrement, so the whole zoom is done by scaling.
            if (p.isZoomSupported()) {
                List<Integer> zoomRatios = p.getZoomRatios();

                // A missing or empty ratio list is treated as a single 1x ratio, so index 0 is the
                // last one and the full zoom becomes scaling.
                if (zoomRatios == null || zoomRatios.isEmpty()) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                int index = getCurrentZoomIndex(zoomRatios);

                // Camera parameters are written only when the hardware step changes.
                if (p.getZoom() != index) {
                    p.setZoom(index);

                    mCamera.mCameraInstance.setParameters(p);
                }

                // define scale: beyond the camera's max ratio the rest is done by scaling the image
                if (index < zoomRatios.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    float max = zoomRatios.get(index) / 100.0f;
                    currentScale = currentZoom / max;
                }
            }

            // An identity matrix scaled equally on all three axes by currentScale is handed to the
            // transform stage.
            float[] mMvpMatrix = new float[16];

            // set scale
            android.opengl.Matrix.setIdentityM(mMvpMatrix, 0);

            android.opengl.Matrix.scaleM(mMvpMatrix, 0, currentScale, currentScale, currentScale);

            scaleFilter.setTransform3D(mMvpMatrix);

        } catch (Exception e) {

            // Any exception here, including having no open camera, closes the activity.
            finish();
        }

        // The progress ring and label always follow currentZoom, whatever split between hardware
        // and scaling was chosen.
        zoomProgress.setProgress(currentZoom);
        zoomProgressTxt.setText(String.format(Locale.US, "%dx", (int) currentZoom));
    }

    /**
     * Returns the first index whose ratio and the next one bracket currentZoom, inclusive at both
     * ends, or the last index when no pair does, which covers zooms beyond the largest ratio; with
     * a single ratio the loop does not run and 0 is returned.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int index = 0; index < zoomRatios.size() - 1; index++) {
            double currentRatio, nextRatio;
            currentRatio = (zoomRatios.get(index)) / 100.0;
            nextRatio = (zoomRatios.get(index + 1)) / 100.0;

            if (currentRatio <= currentZoom && currentZoom <= nextRatio) {
                return index;
            }

        }
        return zoomRatios.size() - 1;
    }

    //endregion

    /**
     * Tag for logging
     */
    protected static final String TAG = "NarKira";

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        // The client reports to this activity's callbacks; connect and disconnect follow onStart
        // and onStop.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request with the update intervals and high accuracy priority.
     */
    protected void createLocationRequest() {
        // Asks for fixes about every 10 s, at most every 5 s, at high accuracy.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        // The outcome arrives in onResult on this activity.
        result.setResultCallback(this);
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        // SUCCESS starts updates; RESOLUTION_REQUIRED shows the system dialog, whose answer
        // returns through onActivityResult with REQUEST_CHECK_SETTINGS;
        // SETTINGS_CHANGE_UNAVAILABLE is only logged.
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
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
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

    /**
     * Handles the result of the location settings dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // Only RESULT_OK starts updates; a cancel leaves location updates as they were.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    /**
     * Updates the coordinates, course, address, accuracy and altitude in the UI.
     */
    private void updateLocationUI() {
        // Nothing changes until a location is known; for example a bearing of 47.6 is shown as "
        // 48° " inside the course text built by getSpannableString.
        if (mCurrentLocation != null) {

            txtLat.setText(String.format("%s %s", UnitConverter.convertLatitudeToDMS(mCurrentLocation.getLatitude()),
                    UnitConverter.convertLongitudeToDMS(mCurrentLocation.getLongitude())));
            txtGPSCourse.setText(getSpannableString(String.format(Locale.US, " %.0f° ", mCurrentLocation.getBearing())));

            // Geocoding starts only when no earlier task is still running.
            getAddress();

            double accuracy = mCurrentLocation.getAccuracy();
            double altitude = mCurrentLocation.getAltitude();

            // Metric mode shows accuracy to 0.1 m and altitude in whole metres; otherwise both go
            // through UnitConverter.meterToFeet and are labelled FT.
            if (CompassUtmAppManager.getInstance().isMetric) {
                lblAccur.setText(String.format(Locale.US, "%.1f M", accuracy));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", altitude, "M"));
            } else {

                lblAccur.setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(accuracy)));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", UnitConverter.meterToFeet(altitude), "FT"));
            }
        }
    }

    /**
     * Wraps the course as "COURSE" + course + "GPS", shrinking the first six characters to 80% and
     * the last three to 90% in the regular font. For " 48° " the text is "COURSE 48° GPS", 14
     * characters long, so the spans cover 0 to 6 and 11 to 14.
     */
    private SpannableString getSpannableString(String course) {
        SpannableString sb = new SpannableString("COURSE" + course + "GPS");

        sb.setSpan(new RelativeSizeSpan(0.8f),
                0, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new CustomTypefaceSpan("",
                        Typefaces.get(this, getString(R.string.font_arial))),
                0, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new RelativeSizeSpan(0.9f),
                sb.length() - 3, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new CustomTypefaceSpan("",
                        Typefaces.get(this, getString(R.string.font_arial))),
                sb.length() - 3, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        mRequestingLocationUpdates = false;
        // Clearing mRequestingLocationUpdates before removal lets a later startLocationUpdates
        // request again.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient,
                this
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connection is asynchronous; onConnected starts location updates once connected, and
        // onResume only restarts them when the client is already connected.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {

        Log.i(TAG, "Connected to GoogleApiClient");

        // Called on every connection; the flag inside startLocationUpdates prevents a duplicate
        // request.
        startLocationUpdates();

        // Without a known location yet, show the last known one and check the location settings.
        if (mCurrentLocation == null) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The last known location may be null, in which case updateLocationUI does nothing;
            // the settings check runs only while no location is known.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            updateLocationUI();

            checkLocationSettings();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces the stored location and refreshes all live texts.
        mCurrentLocation = location;
        updateLocationUI();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough. The flag is set when the request is made,
        // so it blocks repeated requests until the updates are removed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mRequestingLocationUpdates) {
            return;
        }
        mRequestingLocationUpdates = true;

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            // Resetting the flag on failure lets a later call try again.
            mRequestingLocationUpdates = false;
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Whether location updates have been requested and not yet removed.
     */
    protected Boolean mRequestingLocationUpdates = false;

    /**
     * Makes a new Handler on each resume and posts timerRunnable at once, so the time shows
     * immediately; stopTimer removes pending runs from that same handler.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private void updateTimes() {
        final Date now = new Date();
        // Time, three spaces, then month.day.year.
        txtDateTime.setText(String.format("%s   %s", timeFormat.format(now), dateFormat.format(now)));
    }

    private Handler handler;
    /**
     * Reposts itself every 1000 ms, so the clock text changes once a second while the activity is
     * resumed.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Starts one GetAddressTask with the current latitude and longitude on the thread pool when
     * the gate is open; the gate stays closed until onPostExecute.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;

            GetAddressTask getAddressTask = new GetAddressTask();
            getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mCurrentLocation.getLatitude(),
                    mCurrentLocation.getLongitude());
        }

    }

    /**
     * Reverse-geocodes one coordinate pair into a display line off the main thread; every failure
     * path (no network, no results, any exception) yields an empty string, so onPostExecute always
     * runs and reopens the gate.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {

            if (!isOnline())
                return "";

            try {
                final List<Address> addresses = geocoder.getFromLocation(
                        params[0],
                        params[1],
                        1);

                if (addresses.isEmpty())
                    return "";

                final Address address = addresses.get(0);
                final String street = address.getAddressLine(0);
                final String city = address.getAdminArea();
                final String province = address.getLocality();
                final String country = address.getCountryName();
                final String postalCode = address.getPostalCode();

                String result = "";

                // The first address line is used unless it is missing, empty or "Unnamed Road";
                // otherwise admin area, locality, country and postal code are joined with ", ",
                // skipping missing parts. Values "Region", null, "Country", "" build "Region,
                // Country, " and cutting the last two characters gives "Region, Country".
                if (street != null && street.length() > 0 && !street.contentEquals("Unnamed Road")) {
                    result += street;
                } else {

                    if (city != null && city.length() > 0) {
                        result += city;
                        result += ", ";
                    }
                    if (province != null && province.length() > 0) {
                        result += province;
                        result += ", ";
                    }
                    if (country != null && country.length() > 0) {
                        result += country;
                        result += ", ";
                    }
                    if (postalCode != null && postalCode.length() > 0) {
                        result += postalCode;
                        result += ", ";
                    }
                    if (result.length() > 0)
                        result = result.substring(0, result.length() - 2);
                }

                return result;
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // An empty result keeps any address already shown and hides the view only when nothing
            // has been shown yet; a non-empty result is shown in upper case.
            loadAddress = true;

            if (txtAddress != null) {
                if (result.length() > 0) {
                    txtAddress.setText(result.toUpperCase());
                    txtAddress.setVisibility(View.VISIBLE);
                } else if (txtAddress.getText().length() == 0) {
                    txtAddress.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * True when the active network is connected or connecting; no active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Holds the current camera id and the open Camera; opening goes through setUpCamera, which
     * also hands the camera to the current GPU view, and closing goes through releaseCamera.
     * isCameraResumed is true between onResume and onPause and gates the delayed retry after a
     * failed open.
     */
    private class CameraLoader {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;
        private boolean isCameraResumed = false;

        void onResume() {
            isCameraResumed = true;
            setUpCamera(mCurrentCameraId);
        }

        void onPause() {
            isCameraResumed = false;
            releaseCamera();
        }

        void switchCamera() {
            releaseCamera();
            // Cycles through ids, e.g. with 2 cameras id 1 becomes 0 and id 0 becomes 1.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, prefers continuous picture focus when supported, then passes it to
         * GPUImage with the display orientation and a horizontal flip for a front-facing camera;
         * when opening fails it returns early and leaves mCameraInstance null.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) {
                return;
            }

            Camera.Parameters parameters;
            try {
                parameters = mCameraInstance.getParameters();

                if (parameters.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // Parameter errors are only logged; the camera is still attached to the preview
                // below.
                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }

            final int orientation = mCameraHelper.getCameraDisplayOrientation(
                    CompassUtmCameraActivity.this, mCurrentCameraId);
            final CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            final boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage()
                    .setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * A safe way to get an instance of the Camera object.
         */
        private Camera getCameraInstance(final int id) {
            // Returns null when opening throws and, while resumed, schedules refreshCamera 3 s
            // later; the flag is checked again when the retry fires because the activity may have
            // paused meanwhile.
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                if (isCameraResumed)
                    new Handler().postDelayed(() -> {
                        if (isCameraResumed)
                            refreshCamera();
                    }, 3000);
            }
            return c; // returns null if camera is unavailable
        }

        /**
         * Clears the preview callback before release and nulls the field so other methods see no
         * open camera; a second call does nothing.
         */
        void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        void changeToVideo() {
            Camera.Parameters param = mCameraInstance.getParameters();
            if (param.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (param.getMaxNumFocusAreas() > 0) {
                param.setFocusAreas(null);
            }
            mCameraInstance.setParameters(param);

        }

        void changeToPhoto() {
            Camera.Parameters param = mCameraInstance.getParameters();

            if (param.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (param.getMaxNumFocusAreas() > 0) {
                param.setFocusAreas(null);
            }
            mCameraInstance.setParameters(param);
        }
    }

    /**
     * Needs storage permission first; if it is missing the request is sent and capture() runs
     * again from onRequestPermissionsResult. With continuous picture focus the frame is taken at
     * once; otherwise auto focus runs first when supported, and takePicture is called whatever the
     * focus result. Any exception also falls through to takePicture.
     */
    private void capture() {

        if (!checkPermissionsForCapture())
            return;

        // With no open camera it tries to open the current id before deciding how to shoot.
        if (mCamera.mCameraInstance == null) {
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }
        if (mCamera.mCameraInstance != null) {
            try {
                if (mCamera.mCameraInstance.getParameters().getFocusMode()
                        .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    takePicture();
                } else {
                    final List<String> focusModesList = mCamera.mCameraInstance.getParameters()
                            .getSupportedFocusModes();

                    final boolean isFocusingPossible = focusModesList != null
                            && focusModesList.contains(Camera.Parameters.FOCUS_MODE_AUTO);

                    if (isFocusingPossible) {
                        mCamera.mCameraInstance.autoFocus((b, camera) -> takePicture());
                    } else {
                        takePicture();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                takePicture();
            }
        }
    }

    /**
     * Returns true when write storage permission is granted; otherwise requests it with request
     * code 100 and returns false.
     */
    private boolean checkPermissionsForCapture() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // True only when every result is granted; an empty array leaves it true, and the retried
        // capture() checks the permission again anyway.
        boolean hasAll = true;

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                hasAll = false;
                break;
            }
        }

        if (requestCode == 100) {
            if (hasAll) {
                // The retry waits one second and is skipped when no GPU view exists; a refusal
                // shows the permission panel instead.
                new Handler().postDelayed(() -> {
                    if (mGPUImageView != null) {
                        capture();
                    }
                }, 1000);
            } else {
                layInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the panel and opens the system details page for this package, where the user can grant
     * the permissions.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the permission panel; only when it is hidden does back leave
        // the activity.
        if (layInfo.getVisibility() == View.VISIBLE)
            layInfo.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }
}
