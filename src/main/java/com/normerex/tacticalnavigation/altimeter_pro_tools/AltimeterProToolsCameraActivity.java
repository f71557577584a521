/*
 * Runs a full-screen camera screen that shows a live GPU-filtered preview and overlays the current
 * time, coordinates, GPS course, altitude, accuracy, compass azimuth and a reverse-geocoded
 * address. Location arrives through a fused location client that is connected in onStart and
 * disconnected in onStop, while the camera, the GPU view and the clock are created in onResume and
 * torn down in onPause. Zoom and exposure seek bars drive both the hardware zoom and a
 * transform/exposure filter group on the preview. On capture, the preview frame is saved and the
 * live overlay text is copied into hidden portrait or landscape layouts. When watermarking is on,
 * the photo is rendered together with that overlay, rotated to the device orientation, written as
 * a JPEG and registered with the media store.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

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
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CameraHelper;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.geo_camera.utils.GPUImageFilterTools;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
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
 * The activity is its own listener for seek bars, clicks, location client callbacks, location
 * updates and the location-settings check, so each callback branches on the view id or the request
 * code.
 */
public class AltimeterProToolsCameraActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Together with dateFormat, this formats the on-screen clock as time, three spaces, then date;
     * both use Locale.US so digits and separators do not depend on the device locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy", Locale.US);
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Gates tap-to-focus in the touch listener, which resets it to true on every finger lift.
     */
    private boolean canFocus = true;
    protected static final String TAG = "NarKira";
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Set right after updates are requested and cleared when they are removed, so
     * startLocationUpdates can skip a second registration on the same client.
     */
    protected Boolean mRequestingLocationUpdates = false;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000L;
    protected Location mCurrentLocation;
    /**
     * Upper clamp for currentZoom in zoomTo; the lower clamp is 1.
     */
    private static final float TOTAL_ZOOM = 30.0f;
    /**
     * User-selected zoom factor, from 1.0 to 30.0, shown in txtZoom as for example "2.0X".
     */
    private float currentZoom = 1.0f;
    /**
     * Extra scale applied by the GPU transform filter on top of any hardware zoom; updateZoom sets
     * it to 1 while hardware zoom covers the request.
     */
    private float currentScale = 1.0f;
    private int screenWidth, screenHeight;
    /**
     * Latest orientation bucket (0, 90 or 270) from the orientation listener; it is read live and
     * only snapshotted when a picture is taken.
     */
    private int screenDegree = 0;
    /**
     * Orientation frozen at the moment takePicture starts, so saveImage rotates and lays out the
     * photo consistently even if the device turns while the asynchronous save is running.
     */
    private int capturedScreenDegree = 0;
    private RelativeLayout layRoot;
    private Compass compass;
    private CameraHelper mCameraHelper;
    private GPUImageView mGPUImageView;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageTransformFilter scaleFilter;
    private ImageView imgFocus;
    private OrientationEventListener myOrientationEventListener;
    private ImageView btnFlash, btnSwitchCamera;
    private boolean isFlashOn;
    private boolean hasFlash;
    private View layExp;
    private SeekBar seekBarExposure;
    private CameraLoader mCamera;
    private View viewAnim;
    private ImageView btnCapture, imgGallery;
    private View layInfo;
    /**
     * The unsuffixed views are the live overlay; the "1" set belongs to the portrait watermark
     * layout and the "2" set to the landscape one, and takePicture copies the live text into both
     * sets.
     */
    private TextView txtGPSCourse, txtCourse, lblAlt, lblAccur;
    private TextView txtGPSCourse1, txtCourse1, lblAlt1, lblAccur1;
    private TextView txtGPSCourse2, txtCourse2, lblAlt2, lblAccur2;

    private TextView txtLat, txtDateTime, txtAddress;
    private View layPort;
    private ImageView imgPort;
    private TextView txtLat1, txtDateTime1, txtAddress1;
    private View layLand;
    private View layLandInfo;
    private ImageView imgLand;
    private TextView txtLat2, txtDateTime2, txtAddress2;

    private SeekBar seekBarZoom;
    private TextView txtZoom;
    private Geocoder geocoder;

    /**
     * Caches the display size in pixels; saveImage and the layout code use it to place the
     * off-screen watermark layouts and the exposure bar.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Converts dp to px using the display's physical horizontal dpi over the 160 dpi baseline, for
     * example 32 dp at an xdpi of 320 gives 64 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, so these flags are applied
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.altimeter_pro_tools_activity_camera);

        initScreenSize();

        layInfo = findViewById(R.id.layPermissionInfo);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);

        imgFocus = findViewById(R.id.imgFocus);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        imgGallery = findViewById(R.id.imgGallery);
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
        layLand = findViewById(R.id.layLand);
        layLandInfo = findViewById(R.id.layLandInfo);
        imgLand = findViewById(R.id.imgLand);
        txtLat2 = findViewById(R.id.txtLat2);
        txtDateTime2 = findViewById(R.id.txtDateTime2);
        txtAddress2 = findViewById(R.id.txtAddress2);

        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        layExp = findViewById(R.id.layExp);
        seekBarExposure = findViewById(R.id.seekBarExposure);
        seekBarExposure.setOnSeekBarChangeListener(this);

        txtZoom = findViewById(R.id.txtZoom);
        seekBarZoom = findViewById(R.id.seekBarZoom);
        seekBarZoom.setOnSeekBarChangeListener(this);

        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // The switch button is only useful when both a front and a back camera exist; otherwise it
        // stays in the layout but is hidden.
        if (!(mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera())) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // Buckets the raw sensor angle into the screen degree used for saving: 45 to 134 becomes
        // 90, 225 to 314 becomes 270, and both the upright and the upside-down ranges become 0.
        myOrientationEventListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // OrientationEventListener reports -1 when the device is flat and no angle can be
                // computed; the previous screenDegree is kept in that case.
                if (orientation == -1) {
                    return;
                }

                int newScreenDegree;
                if (orientation >= 315 || orientation < 45) {
                    newScreenDegree = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    newScreenDegree = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    newScreenDegree = 0;
                } else if (orientation >= 225 && orientation < 315) {
                    newScreenDegree = 270;
                } else {
                    newScreenDegree = 0;
                }
                screenDegree = newScreenDegree;
            }
        };

        // The flash button later checks this flag and shows a toast instead of touching camera
        // parameters on devices without a flash.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // No filter exists yet at this point, so mFilterAdjuster is null and onProgressChanged
        // skips the exposure adjustment.
        seekBarExposure.setProgress(0);

        // The compass writes its azimuth into txtCourse by itself; takePicture later copies that
        // text into the watermark layouts.
        compass = new Compass(this);
        compass.setAzimuthTextView(txtCourse, true);

        geocoder = new Geocoder(this, Locale.getDefault());

        // The client, the request and the settings request are built in this order because the
        // settings request wraps mLocationRequest; connecting happens in onStart.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // The landscape info panel is as wide as the screen is tall, so that when saveImage
        // rotates it by 90 or 270 degrees it spans the full screen height.
        layLandInfo.getLayoutParams().width = screenHeight;
        // Both watermark layouts sit just past the right screen edge: they are laid out with real
        // sizes, which captureView needs, but they stay out of sight.
        layPort.setX(screenWidth);
        layLand.setX(screenWidth);

        // Positioning needs the measured sizes of layExp, the bottom bar and the date row, which
        // only exist after the first layout pass.
        layExp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that the positioning runs once; the method
                // name differs before Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layExp.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layExp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                View bottomBar = findViewById(R.id.bottomBar);
                View layDateTime = findViewById(R.id.layDateTime);
                // Puts the exposure bar near the right edge, with its horizontal center 32 dp in
                // from the screen edge.
                layExp.setX(screenWidth - layExp.getWidth() / 2 - dpToPx(32));
                // Centers the bar vertically in the band between the bottom of the date row and
                // the top of the bottom bar, then lifts it by 25 dp; for a 1920 px screen, 200 px
                // bar, 150 px bottom bar and date row ending at 100 px, the top is
                // (1920-200-150+100)/2 = 835 px minus 25 dp.
                layExp.setY((screenHeight - layExp.getHeight() - bottomBar.getHeight() + layDateTime.getY() + layDateTime.getHeight()) / 2.0f - AltimeterProToolsAppManager.getInstance().pxFromDp(25.0f));
            }
        });

        // In each of the three overlay sets, the coordinate line uses the regular font and every
        // other field uses the bold one.
        txtLat.setTypeface(ResourcesCompat.getFont(this, R.font.arial));
        txtGPSCourse.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        txtAddress.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        txtDateTime.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        lblAccur.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        lblAlt.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));

        txtLat1.setTypeface(ResourcesCompat.getFont(this, R.font.arial));
        txtGPSCourse1.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        txtAddress1.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        txtDateTime1.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        lblAccur1.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        lblAlt1.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));

        txtLat2.setTypeface(ResourcesCompat.getFont(this, R.font.arial));
        txtGPSCourse2.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        txtAddress2.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        txtDateTime2.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        lblAccur2.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
        lblAlt2.setTypeface(ResourcesCompat.getFont(this, R.font.arialbd));
    }

    /**
     * Creates a fresh GPUImageView on each resume and inserts it at index 0 of the root layout,
     * behind all overlay views; onPause removes it again.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        // The view fills the root layout, so touch coordinates on it match the coordinates used to
        // place imgFocus.
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;
            // Maximum movement in pixels on either axis between press and lift for the gesture to
            // count as a tap, for example a drift of 150 px still focuses and 250 px does not.
            private int CLICK_ACTION_THRESHHOLD = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored while no camera is open, for example between onPause and a
                // successful reopen.
                if (mCamera == null || mCamera.mCameraInstance == null) {
                    return false;
                }
                // Only single-finger gestures are considered; the press position is stored on
                // ACTION_DOWN and compared with the lift position on ACTION_UP.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                    }
                }
                // Returning true below consumes the whole gesture, so this view keeps receiving
                // the MOVE and UP events for it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    canFocus = true;
                }
                return true;
            }

            // Returns true when the finger moved no more than the threshold on both axes.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                    return false;
                }
                return true;
            }

        });
    }

    /**
     * Shows a focus marker centered on the tap point, switches the camera to single autofocus and
     * swaps the marker image to success or failure when focusing completes; the marker is hidden
     * one second later.
     */
    void autoFocus(final MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null) {
            return;
        }

        // Cancels a pending hide from an earlier tap so that it cannot hide this new marker early.
        focusHandler.removeCallbacks(focusRunnable);
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.altimeter_pro_tools_focus);
        imgFocus.setVisibility(View.VISIBLE);

        Camera camera;
        try {
            camera = mCamera.mCameraInstance;
            // Any running focus cycle is cancelled before the mode changes, because the continuous
            // mode set in setUpCamera may still be active.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.cancelAutoFocus();

            camera.setParameters(parameters);

            // The preview is restarted before autoFocus is called, since the camera only focuses
            // while a preview is running.
            camera.startPreview();

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    imgFocus.setImageResource(success ? R.drawable.altimeter_pro_tools_focus_succeed : R.drawable.altimeter_pro_tools_focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000L);
                }
            });
        } catch (Exception e) {
            // Any camera error still shows the failed marker and schedules its removal, so the
            // marker is never left on screen.
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.altimeter_pro_tools_focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000L);
        }
    }

    /**
     * Rebuilds the filter chain as a transform (zoom scale) filter followed by an exposure filter;
     * scaleFilter and mFilterAdjuster are replaced, so later zoom and exposure changes act on this
     * new chain.
     */
    private void setFilter(boolean updateProgress) {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(mFilter);

        // With updateProgress, the current seek bar positions are replayed into the new filters;
        // onResume uses this so zoom and exposure survive a pause.
        if (updateProgress) {
            onProgressChanged(seekBarZoom, seekBarZoom.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            // Setting progress to 0 only fires onProgressChanged if the value actually changes.
            seekBarExposure.setProgress(0);
            seekBarZoom.setProgress(0);
        }
    }

    /**
     * Tears down in a set order: the clock, location updates, then the flash (turnOffFlash needs
     * the camera to still be open), the compass and the orientation listener, and finally the
     * camera, the GPU view and its removal from the layout.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        turnOffFlash();
        compass.stop();
        myOrientationEventListener.disable();

        // Camera and GL teardown are wrapped together, so a failure in one of them does not stop
        // onPause from finishing.
        try {
            mCamera.onPause();
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clock and compass start before the permission check, so they also run for the moment
     * before finish() takes effect.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startTimer();
        compass.start();

        imgFocus.setVisibility(View.GONE);
        // A value of -1 is PackageManager.PERMISSION_DENIED; missing camera or either location
        // permission closes the screen instead of opening the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == -1 ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == -1 ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == -1) {
            finish();
        } else {
            // On the first resume the client is usually not connected yet, and onConnected starts
            // the updates instead; this branch covers resuming while still connected.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
            // The GPU view must exist before mCamera.onResume, because setUpCamera hands the
            // camera to it, and before setFilter, which installs filters on it.
            initGpuImageView();
            mCamera.onResume();
            setFilter(true);
            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }
            // Refreshes the gallery thumbnail without the flash animation, then reloads the photo
            // paths from storage.
            displayImage(false);
            AltimeterProToolsFileManager.getInstance().initPhotosPaths();
        }
    }

    /**
     * Loads the newest saved photo into the gallery button when one exists; with animTransition,
     * the full-screen viewAnim fades to opaque over 200 ms and snaps back to transparent, giving a
     * shutter flash.
     */
    private void displayImage(boolean animTransition) {
        String lastPhotoUri = AltimeterProToolsFileManager.getInstance().getNewPhotoUri();
        if (lastPhotoUri != null) {
            ImageLoader.getInstance().displayImage(lastPhotoUri, imgGallery);
        }

        if (animTransition) {
            viewAnim.animate().alpha(1.0f).setDuration(200L).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resetting alpha here leaves the view transparent for the next capture's
                    // animation.
                    viewAnim.setAlpha(0.0f);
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

    /**
     * Dispatches the four toolbar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSwitchCamera:
                // The torch is turned off before switching, because switchCamera releases the
                // instance whose parameters turnOffFlash would need.
                if (isFlashOn) {
                    turnOffFlash();
                }
                mCamera.switchCamera();
                break;
            case R.id.imgGallery:
                // Starts the gallery and, when at least one photo exists, immediately starts the
                // photo viewer at position 0 on top of it.
                startActivity(new Intent(this, AltimeterProToolsGalleryActivity.class));
                if (AltimeterProToolsFileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, AltimeterProToolsPhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
            case R.id.btnFlash:
                // A device without a flash gets a toast and no change to the camera parameters.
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
            case R.id.btnCapture:
                capture();
                break;
        }
    }

    /**
     * Sets the camera to torch mode, marks the flash on and updates the button; it does nothing
     * when the flash is already on or no camera is open.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                // isFlashOn is only set after the parameters are applied, so a failed call leaves
                // the button state unchanged.
                if (mCamera.mCameraInstance == null) return;

                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);

                isFlashOn = true;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mirror of turnOnFlash: it only acts when the flash is marked on and a camera is open.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (mCamera.mCameraInstance == null) return;

            try {
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(parameters);

                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The selected state drives the button's on/off drawable.
     */
    private void toggleButtonImage() {
        if (isFlashOn) {
            btnFlash.setSelected(true);
        } else {
            btnFlash.setSelected(false);
        }
    }

    /**
     * Shared by autoFocus and its callback so that a new tap can cancel the pending hide of the
     * focus marker.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Copies the live overlay into both watermark layouts, freezes the orientation and asks the
     * GPU view to save the current filtered frame; once the frame file is written, it is decoded
     * and passed to saveImage for watermarking and final storage.
     */
    private void takePicture() {
        // The portrait copy also mirrors the address visibility, so a hidden address row stays
        // hidden in the watermark.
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

        final String folderName = getString(R.string.altimeter_pro_tools_folder_name);
        // The name is the current epoch milliseconds plus ".jpg"; saveImage writes its final file
        // under the same folder and name.
        final String fileName = System.currentTimeMillis() + ".jpg";
        // Snapshot taken before the asynchronous save; saveImage only reads this copy.
        capturedScreenDegree = screenDegree;
        mGPUImageView.saveToPictures(folderName, fileName, capturedScreenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File image) {
                Bitmap photo = BitmapFactory.decodeFile(image.getAbsolutePath());
                saveImage(folderName, fileName, photo);
            }
        });
    }

    /**
     * Builds the final bitmap: with watermark on, the photo is placed into the portrait or
     * landscape overlay layout and that layout is rendered; otherwise the raw photo is used. For
     * 90 and 270 degrees the result is rotated by that angle. It then writes a quality-100 JPEG,
     * records it in the file manager, refreshes the thumbnail and adds a media store row.
     */
    private void saveImage(String folderName, String fileName, Bitmap photo) {
        Bitmap src;
        if (AltimeterProToolsAppManager.getInstance().includeWatermark) {
            // Case 180 never comes from the orientation listener, which maps upside-down to 0, but
            // it is handled like portrait.
            if (capturedScreenDegree == 0 || capturedScreenDegree == 180) {
                imgPort.setImageBitmap(photo);
                src = captureView(layPort);
            } else {
                // For 270 the info panel is turned 90 degrees and centered on a strip down the
                // left edge; with a 1920 px high screen and a 200 px panel, x = (-1920+200)/2 =
                // -860, so its center is at -860 + 960 = 100 px, half the panel height.
                if (capturedScreenDegree == 270) {
                    layLandInfo.setRotation(90);
                    layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2);
                    layLandInfo.setX((-screenHeight + layLandInfo.getHeight()) / 2);
                } else {
                    layLandInfo.setRotation(270);
                    layLandInfo.setY((screenHeight - layLandInfo.getHeight()) / 2);
                    // For 90 the panel is turned 270 degrees and moved to the right edge; on a
                    // 1080 px wide screen with the same sizes, x = -860 + 1080 - 200 = 20, putting
                    // its center at 1080 - 100 = 980 px.
                    layLandInfo.setX(-(screenHeight - layLandInfo.getHeight()) / 2 + screenWidth - layLandInfo.getHeight());
                }
                imgLand.setImageBitmap(photo);
                Bitmap b = captureView(layLand);
                Matrix matrix = new Matrix();
                // Rotating the rendered layout by the captured degree turns the sideways landscape
                // composition into an upright landscape image.
                matrix.postRotate(capturedScreenDegree);
                src = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }
        } else {
            if (capturedScreenDegree == 0 || capturedScreenDegree == 180) {
                src = photo;
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(capturedScreenDegree);
                src = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            }
        }

        // The file is placed in the public Pictures directory under the app's folder name, and
        // parent folders are created when missing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, folderName + "/" + fileName);
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 100; the stream is closed in finally even when compress fails.
                src.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // On a write error the photo is not registered, the thumbnail is not refreshed and no
            // media store row is added.
            return;
        }
        // Registered before displayImage so that the thumbnail lookup sees this new photo.
        AltimeterProToolsFileManager.getInstance().addPhoto(file);
        displayImage(true);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lower-cased full file path, and the bucket name is
            // the lower-cased file name.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap of its current size; the view must already be laid
     * out, because a zero width or height makes Bitmap.createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Returns a timestamped IMG_*.jpg or VID_*.mp4 path in the app's Pictures folder; it returns
     * null when the folder cannot be created or the type is neither constant.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.altimeter_pro_tools_folder_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        // Second-level timestamp, so two calls within the same second produce the same name.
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

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Exposure passes the raw progress to the filter adjuster; zoom maps progress p to (p+1)/10,
     * for example 0 gives 0.1 (clamped to 1.0 in zoomTo), 19 gives 2.0 and 299 gives 30.0.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        } else if (seekBar.getId() == R.id.seekBarZoom) {
            float newZoom = (progress + 1) / 10.0f;
            zoomTo(newZoom);
        }
    }

    /**
     * Clamps the requested factor to the range 1 to TOTAL_ZOOM, starts with the whole factor as
     * filter scale and lets updateZoom split it between hardware zoom and scale.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        // If the camera has no zoom support, updateZoom leaves this value unchanged, so the whole
        // zoom is done by the filter.
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Picks the hardware zoom step for currentZoom, applies it only when it differs from the
     * current one, sets the remaining digital scale on the transform filter and updates the zoom
     * label.
     */
    private void updateZoom() {
        try {
            Camera cam = mCamera.mCameraInstance;
            Camera.Parameters parameters = cam.getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();

                // fall back to a single 1x ratio when the camera reports none
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<Integer>();
                    zoomRatios.add(100);
                }

                // The ratios are percentages, so 150 means 1.5x; the returned index is a step in
                // this list.
                int zoom = getCurrentZoomIndex(zoomRatios);
                if (parameters.getZoom() != zoom) {
                    parameters.setZoom(zoom);
                    cam.setParameters(parameters);
                }

                // While the zoom falls inside the hardware range, no extra scale is applied; the
                // hardware step chosen is the lower end of the bracket, so with [100,150,200] a
                // request of 1.8 uses 1.5x.
                if (zoom < zoomRatios.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    // Beyond the last ratio the filter makes up the rest, for example 5.0x with a
                    // maximum of 300 gives a scale of 5.0/3.0, about 1.67.
                    currentScale = currentZoom / (zoomRatios.get(zoom) / 100f);
                }
            }
            // Builds a uniform scale matrix for the transform filter, which enlarges the preview
            // around its center.
            final float[] mat = new float[16];
            android.opengl.Matrix.setIdentityM(mat, 0);
            android.opengl.Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(mat);

            // The label shows the requested factor, not the hardware ratio.
            txtZoom.setText(String.format(Locale.US, "%.1fX", currentZoom));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first index i with ratio[i] <= currentZoom <= ratio[i+1], or the last index when
     * no pair brackets the value; for [100,150,200], 1.5 returns 0 because the first pair already
     * contains it, and 2.5 returns 2.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        int index = -1;
        // The loop stops one before the end because each step reads the next ratio; a single-entry
        // list skips the loop and returns 0.
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double start = zoomRatios.get(i) / 100d;
            double end = zoomRatios.get(i + 1) / 100d;
            if (start <= currentZoom && currentZoom <= end) {
                index = i;
                break;
            }
        }
        return index == -1 ? zoomRatios.size() - 1 : index;
    }

    /**
     * Owns the open camera and its id; the activity's lifecycle, flash, focus, zoom and capture
     * code all read mCameraInstance from here, and everything except capture goes through
     * setUpCamera and releaseCamera to change it.
     */
    private class CameraLoader {

        /**
         * The index passed to the helper's openCamera; it starts at 0 and is kept across pause and
         * resume.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;
        private boolean isCameraResumed = false;

        /**
         * Marks the loader resumed before opening, because the retry in getCameraInstance only
         * runs while this flag is set.
         */
        void onResume() {
            isCameraResumed = true;
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Clearing the flag first stops any pending retry from reopening the camera after pause.
         */
        void onPause() {
            isCameraResumed = false;
            releaseCamera();
        }

        /**
         * Cycles through the available cameras, for example with two cameras 0 becomes 1 and 1
         * becomes 0.
         */
        void switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Used by the delayed retry to release any instance and open the current id again.
         */
        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, prefers continuous-picture focus when supported and binds it to the
         * GPU view with the display orientation, mirroring the front camera horizontally; if
         * opening fails, it returns early and the instance stays null.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) {
                return;
            }
            try {
                Camera.Parameters parameters = mCameraInstance.getParameters();

                // Parameter errors are only logged, so the camera is still bound to the preview
                // with its default focus mode.
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int orientation = mCameraHelper.getCameraDisplayOrientation(AltimeterProToolsCameraActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front-facing frames are flipped so the preview behaves like a mirror.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * Returns null when opening fails, and in that case schedules another attempt in 3 seconds
         * while the loader is resumed; the check is repeated when the retry fires, in case the
         * screen was paused in between.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
                if (isCameraResumed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isCameraResumed) {
                                refreshCamera();
                            }
                        }
                    }, 3000L);
                }
            }
            return c;
        }

        /**
         * The preview callback is cleared before release, and the field is nulled so that every
         * null check elsewhere sees the camera as closed.
         */
        void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Switches to continuous video focus when supported and clears any focus areas if the
         * camera accepts them; it expects an open camera.
         */
        void changeToVideo() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }
            mCameraInstance.setParameters(parameters);
        }

        /**
         * Same as changeToVideo, but with continuous picture focus.
         */
        void changeToPhoto() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }
            mCameraInstance.setParameters(parameters);
        }
    }

    /**
     * Registers this activity for connection callbacks and failures with the location services
     * API; connect() is called in onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Requests high-accuracy fixes every 10 seconds, accepting them as often as every 5 seconds
     * when other apps trigger fixes.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Wraps mLocationRequest, so it must be built after createLocationRequest.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Asks the settings API whether the device settings satisfy the request; the answer arrives in
     * onResult.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(this);
    }

    /**
     * On success it starts updates; when resolvable, it shows the system dialog whose answer
     * returns in onActivityResult with REQUEST_CHECK_SETTINGS; when not resolvable, it only logs.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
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
     * A RESULT_OK from the settings dialog starts updates; a cancel only logs, and location then
     * stays at the last known fix.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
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
     * Either fine or coarse permission is enough. mRequestingLocationUpdates is set as soon as the
     * request is made.
     */
    protected void startLocationUpdates() {
        // Returns when neither location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mRequestingLocationUpdates) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                }
            });
            // The flag is set when the request is sent, not when its result arrives; the result
            // callback above does nothing.
            mRequestingLocationUpdates = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the live overlay from mCurrentLocation: DMS latitude and longitude, the bearing
     * rounded to whole degrees, the address lookup, and accuracy and altitude in meters or feet;
     * it does nothing while no fix exists.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(mCurrentLocation.getLatitude()) + " " + UnitConverter.convertLongitudeToDMS(mCurrentLocation.getLongitude()));
            // For a bearing of 87.6 this shows "COURSE 88° GPS".
            txtGPSCourse.setText(getSpannableString(String.format(Locale.US, " %.0f° ", mCurrentLocation.getBearing())));

            getAddress();

            double accuracy = mCurrentLocation.getAccuracy();
            double altitude = mCurrentLocation.getAltitude();
            // Accuracy keeps one decimal and altitude none, for example "4.5 M" and "132 M", or
            // the same values converted to feet with the "FT" suffix.
            if (AltimeterProToolsAppManager.getInstance().isMetric) {
                lblAccur.setText(String.format(Locale.US, "%.1f M", accuracy));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", altitude, "M"));
            } else {
                lblAccur.setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(accuracy)));
                lblAlt.setText(String.format(Locale.US, "%.0f %s", UnitConverter.meterToFeet(altitude), "FT"));
            }
        }
    }

    /**
     * Wraps the text as "COURSE" + s + "GPS"; indices 0 to 6 cover "COURSE" and the last 3
     * characters cover "GPS", so both labels become smaller and regular weight while the middle
     * keeps the view's bold font.
     */
    private SpannableString getSpannableString(String s) {
        SpannableString ss = new SpannableString(String.format("%s%s%s", "COURSE", s, "GPS"));
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.arial)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.9f), ss.length() - 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.arial)), ss.length() - 3, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Clears the flag right away so a later startLocationUpdates can register again; the removal
     * result is ignored.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
            @Override
            public void onResult(com.google.android.gms.common.api.Status status) {
            }
        });
        mRequestingLocationUpdates = false;
    }

    /**
     * The client connection is tied to onStart/onStop, while updates are started and stopped in
     * onConnected, onResume and onPause.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Starts updates and, when no fix exists yet, seeds the overlay with the last known location
     * and checks the device location settings; later reconnects with a fix skip both steps.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();
        if (mCurrentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // getLastLocation may return null, which updateLocationUI ignores.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            updateLocationUI();
            checkLocationSettings();
        }
    }

    /**
     * Each fix replaces the stored location and refreshes the overlay, which may also start an
     * address lookup.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        updateLocationUI();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Created again on each resume by startTimer and shared with timerRunnable for its reposts.
     */
    private Handler handler;

    /**
     * Posts the tick at once so the clock is filled without waiting one second.
     */
    private void startTimer() {
        handler = new Handler();
        handler.post(timerRunnable);
    }

    /**
     * Removing the callbacks ends the one-second self-posting loop.
     */
    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    private void updateTimes() {
        Date date = new Date();
        txtDateTime.setText(String.format("%s   %s", timeFormat.format(date), dateFormat.format(date)));
    }

    /**
     * Updates the clock and posts itself again after 1000 ms, so it keeps running until stopTimer
     * removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * True while no address lookup is running; getAddress clears it and onPostExecute sets it
     * again, so at most one lookup is in flight and fixes arriving meanwhile do not start another.
     */
    private boolean loadAddress = true;

    /**
     * Starts a background reverse geocode for the current fix on the thread-pool executor when no
     * lookup is running.
     */
    private void getAddress() {
        if (loadAddress) {
            loadAddress = false;
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
    }

    /**
     * Reverse-geocodes one coordinate pair into a single line of text; an empty string means that
     * no address is available.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... coord) {
            // Without an active network, no geocoder call is made and the result is empty.
            if (!isOnline()) {
                return "";
            }

            String addressText = "";
            try {
                List<Address> addresses = geocoder.getFromLocation(coord[0],
                        coord[1], 1);

                // Only the first match is used.
                if (addresses == null || addresses.size() == 0) return "";
                Address address = addresses.get(0);

                String addressLine = address.getAddressLine(0);
                String addressAdminArea = address.getAdminArea();
                String addressLocality = address.getLocality();
                String addressCountryName = address.getCountryName();
                String addressPostalCode = address.getPostalCode();

                // The full address line is preferred unless it is empty or exactly "Unnamed Road";
                // then the text is built from the admin area, locality, country and postal code,
                // each followed by ", ".
                if (addressLine != null && addressLine.length() > 0 && !addressLine.contentEquals("Unnamed Road")) {
                    addressText += addressLine;
                } else {
                    if (addressAdminArea != null && addressAdminArea.length() > 0) {
                        addressText += addressAdminArea;
                        addressText += ", ";
                    }
                    if (addressLocality != null && addressLocality.length() > 0) {
                        addressText += addressLocality;
                        addressText += ", ";
                    }
                    if (addressCountryName != null && addressCountryName.length() > 0) {
                        addressText += addressCountryName;
                        addressText += ", ";
                    }
                    if (addressPostalCode != null && addressPostalCode.length() > 0) {
                        addressText += addressPostalCode;
                        addressText += ", ";
                    }
                    // Drops the trailing ", ", so "Area, Town, " becomes "Area, Town".
                    if (addressText.length() > 0) {
                        addressText = addressText.substring(0, addressText.length() - 2);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return addressText;
        }

        /**
         * Runs on the main thread; it re-arms loadAddress first so that the next fix can start a
         * new lookup.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            loadAddress = true;

            if (txtAddress != null) {
                if (result.length() > 0) {
                    txtAddress.setText(result.toUpperCase());
                    txtAddress.setVisibility(View.VISIBLE);
                } else {
                    // An empty result keeps any earlier address on screen and only hides the row
                    // when nothing was ever shown.
                    if (txtAddress.getText().length() == 0) {
                        txtAddress.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * True when the active network is connected or connecting; null means that no network is
     * active.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Checks storage permission, reopens the camera if none is held, and takes the picture: at
     * once under continuous-picture focus, after one autofocus pass otherwise (whether it succeeds
     * or not), and also after any camera error.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) {
            return;
        }

        // If opening fails here, getCameraInstance schedules its own retry and nothing is
        // captured.
        if (mCamera.mCameraInstance == null) {
            mCamera.mCameraInstance = mCamera.getCameraInstance(mCamera.mCurrentCameraId);
        }
        if (mCamera.mCameraInstance != null) {
            try {
                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                String focusMode = parameters.getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    takePicture();
                } else {
                    List<String> supportedFocusModes = mCamera.mCameraInstance.getParameters().getSupportedFocusModes();
                    // The picture is taken in the autofocus callback whatever the success flag is,
                    // so capture does not depend on a sharp focus.
                    if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        try {
                            mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(final boolean success, final Camera camera) {
                                    takePicture();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            takePicture();
                        }
                    } else {
                        takePicture();
                    }
                }
            } catch (Exception e) {
                // Errors while reading parameters still take the picture with whatever focus the
                // camera has.
                e.printStackTrace();
                takePicture();
            }
        }
    }

    /**
     * Returns true when storage write permission is granted; otherwise it requests it with code
     * 100 and returns false, and onRequestPermissionsResult repeats the capture once it is
     * granted.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        // Any denied entry marks the whole request as denied; an empty result array leaves
        // allGranted true, so capture runs again and its permission check decides.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (allGranted) {
                    // The capture is retried after one second, and only if the GPU view exists,
                    // since takePicture saves through it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000L);
                } else {
                    // A denial shows the info panel, whose button leads to the app's system
                    // settings.
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the permission panel and opens the system details page for this package, where
     * permissions can be granted by hand.
     */
    public void btnTurnOn_Click(View v) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * While the permission panel is visible, back only closes the panel; otherwise it leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }
}
