/*
 * Runs the main camera screen of the navigation camera activity: a live GPU-rendered camera
 * preview with tap-to-focus and pinch or button zoom, a small map that can be resized, a compass
 * and two levelers, and text overlays for time, date, altitude, coordinates, visibility, address
 * and sun and moon times. Each location fix from LocationProvider fans out to the altitude,
 * coordinate, sun/moon, compass, weather and address updaters, while a one-second handler loop
 * refreshes the clock text. Settings changes and finished weather lookups arrive through the
 * activity's LiveData observer. Most overlay values are written both to an on-screen view and to a
 * twin inside captureMainLyt, which capture draws into the saved JPEG. Views are found once in
 * onCreateView, observers and sensors are created once in onResume, and onPause stops the sensors,
 * camera and clock that onResume starts.
 */
package com.normerex.tacticalnavigation.navigation_camera.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.CompassMagnetic;
import com.normerex.tacticalnavigation.navigation_camera.LocationProvider;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.navigation_camera.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;
import com.normerex.tacticalnavigation.compass_utm.utils.CameraHelper;
import com.normerex.tacticalnavigation.navigation_camera.utils.CameraLoader;
import com.normerex.tacticalnavigation.navigation_camera.utils.UnitConverter;
import com.normerex.tacticalnavigation.compass_utm.widgets.CompassView;
import com.normerex.tacticalnavigation.navigation_camera.widgets.RollerViewLeft;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MainFrg extends Fragment implements View.OnClickListener, OnMapReadyCallback, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Set by the cast in onAttach. The fragment reaches the activity's helpers (methods,
     * configSettings, fileManager, commonUtility) through it, so a host of any other type makes
     * the cast throw; the exception is recorded and the field stays null.
     */
    private NavigationCameraPrepareActivity context;
    /**
     * Built in onCreateView and enabled or disabled in onResume and onPause; it keeps screenDegree
     * current for takePicture.
     */
    private OrientationEventListener orientationEventListener;
    private CompassMagnetic compassMagnetic;
    /**
     * Rebuilt from every location fix in the location listener.
     */
    public GeomagneticField geomagneticField;
    private View rootView, viewAnim;
    private MapView mapView;
    /**
     * Null until onMapReady; the zoom, layer and location actions check it before use.
     */
    public GoogleMap googleMap;
    private RelativeLayout addressLyt, mapViewLyt, rollerViewRightLyt;
    public RelativeLayout blueLookingEyeLyt, captureBlueLookingEyeLyt;
    private LinearLayout cameraLyt, galleryLyt, photoZoomOutLyt, photoZoomInLyt, mapRightActionLyt, mapLeftActionLyt, mapCoordinateLyt, mapBottomActionLyt, captureMainLyt, sunMoonInfoLyt;
    private ConstraintLayout resizeMapLyt;
    private ImageButton addressArrow;
    private ImageView sunImg, settingsImg, gcerImg, zeroImg, decreaseMapImg, increaseMapImg,
            fullScreenMapImg, horizontalLineImg, verticalLineImg, focusImg, galleryImg, captureImg, mapMyLocationImg, blueLookingEyeImg,
            zoomInImg, zoomOutImg, myLocationImg, shareImg, smsImg, layerImg, rotateMapImg, mapCompassImg, squareImg, orbitImg, orbitSunImg,
            orbitMoonImg, cameraShotImg, captureMapViewImg, captureOrbitSunImg, captureOrbitMoonImg, captureCompassImg,
            captureRollerViewLeftImg, captureRollerViewRightImg, captureMapCompassImg;
    private TextView zoomTxt, localTxt, gmtTxt, dateTxt, visibilityTxt, altitudeTxt, coordinateTxt, mapCoordinateName, mapCoordinateValue,
            addressTxt, sunRiseTxt, sunTopTxt, sunSetTxt, moonRiseTxt, moonTopTxt, moonSetTxt, compassValue,
            localCaptureTxt, gmtCaptureTxt, dateCaptureTxt, visibilityCaptureTxt, altitudeCaptureTxt, coordinateCaptureTxt,
            captureAddressTxt, captureDescriptionTxt, captureSunRiseTxt, captureSunTopTxt, captureSunSetTxt,
            captureMoonRiseTxt, captureMoonTopTxt, captureMoonSetTxt, captureCompassValue, captureRollerViewYValue,
            captureRollerViewXValue;
    private CompassView compassView;
    private RollerViewLeft rollerViewLeft;
    private TextView rollerViewYValue, rollerViewXValue;
    private ImageView rollerViewRight;
    private Geocoder geocoder;

    private CameraHelper cameraHelper;
    /**
     * Gates tap-to-focus in the preview touch listener and is set back to true on every ACTION_UP.
     */
    private boolean canFocus = true;
    /**
     * Toggled by setMapRotation; while true the map's scroll gestures are turned off, and
     * onMapReady applies the same rule when the map arrives.
     */
    public boolean canRotateMap = false;
    /**
     * dist is the pinch spacing in pixels that zoom steps are measured from, set when a further
     * finger lands and at each accepted step. currentZoom runs from 1 to TOTAL_ZOOM in steps of
     * zoomStep, and currentScale is the GPU scale applied on top of hardware zoom.
     */
    private float dist = 0, TOTAL_ZOOM = 45, currentZoom = 1, zoomStep = 0.2f, currentScale = 1.0f;
    /**
     * The only filter in the group that setFilters installs. updateZoom writes its scale matrix
     * into it, so updateZoom relies on setFilters having run on the current GPUImageView.
     */
    private GPUImageTransformFilter scaleFilter;
    /**
     * Milliseconds between repeated zoom steps while a zoom button is held. With zoomStep 0.2 that
     * is 8x per second, so a hold from 1x to the 45x ceiling takes 220 steps, about 5.5 s.
     */
    private long REP_DELAY = 25;
    /**
     * One of 0, 90 or 270, written by the orientation listener and passed to saveToPictures as the
     * rotation of the saved frame.
     */
    private int screenDegree = 0;
    /**
     * Size of the small map, computed in setSizes; resizeMap animates the map layout back to these
     * values after full screen.
     */
    int mapExtendedWidth, mapExtendedHeight;
    /**
     * Map zoom level used when centering on a fix or rebuilding the camera position; the zoom
     * buttons refresh it from the live camera before stepping.
     */
    public float mapViewCurrentZoom = 16;
    private CameraLoader cameraLoader;
    private GPUImageView mGPUImageView;
    private LocationProvider locationProvider;
    /**
     * Last non-null fix. The observer, share, SMS and map-centering code read it.
     */
    public Location savedLocation;
    /**
     * Each flag allows one request in flight. It is cleared when a request starts and set back
     * only when its result arrives (onPostExecute for the address, a GetWhetherDone message
     * carrying an Integer for weather), so fixes that arrive in between start no new request.
     */
    private boolean loadAddress = true, loadWeather = true;
    // -999999999 marks a visibility that is not known yet
    private int savedVisibility = -999999999;
    private Picasso picasso = Picasso.get();
    /**
     * Besides holding the LiveData, a null value marks the first onResume, which is when the
     * observer and the one-time layout setup run.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * 24-hour hours and minutes, used for every sun and moon time.
     */
    private DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    /**
     * Reacts to messages from the activity. Unit or coordinate-format changes re-render from the
     * saved fix or visibility, so nothing is refetched. A finished weather lookup stores the
     * visibility and re-arms loadWeather.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            switch (info.liveDataMsg) {
                case CoordinateTypeChanged:
                    if (savedLocation != null) {
                        updateCoordinate(savedLocation);
                    }
                    break;
                case AltitudeUnitChanged:
                    if (savedLocation != null) {
                        updateAltitude(savedLocation);
                    }
                    break;
                case VisibilityUnitChanged:

                    // setWeather checks savedVisibility for the unknown marker, so before the
                    // first weather result this shows N/A in the newly chosen unit.
                    setWeather(savedVisibility);
                    break;
                case GetWhetherDone:

                    // Only an Integer payload is stored and re-arms loadWeather; any other payload
                    // leaves both the visibility and the flag as they were.
                    if (info.data instanceof Integer) {
                        loadWeather = true;
                        savedVisibility = (int) info.data;
                        setWeather(savedVisibility);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        // The cast ties this fragment to NavigationCameraPrepareActivity; every later use of
        // context depends on it.
        try {
            super.onAttach(context);
            this.context = (NavigationCameraPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (mapView != null) {
                mapView.onResume();
            }
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                // setSizes and initScreenSize touch views found in onCreateView, which runs before
                // the first onResume.
                setSizes();
                initScreenSize();
                setWeather(savedVisibility);
                checkIfLocationEnabled();
            }

            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }

            // The compass, levelers, sun, moon and azimuth texts are all handed over in pairs of
            // on-screen view and capture twin, so CompassMagnetic keeps both copies in step.
            if (compassMagnetic == null) {
                compassView.setDegrees(0F);
                compassView.setRangeDegrees(270);
                rollerViewLeft.setDegrees(0F);

                compassMagnetic = new CompassMagnetic(context);
                compassMagnetic.setHorizontalCompass(compassView);
                compassMagnetic.setArrowImageView(mapCompassImg, captureMapCompassImg);
                compassMagnetic.setSunView(orbitSunImg, captureOrbitSunImg);
                compassMagnetic.setMoonView(orbitMoonImg, captureOrbitMoonImg);
                compassMagnetic.setAzimuthTextView(compassValue, captureCompassValue, true);
                compassMagnetic.setLeveler(rollerViewLeft, rollerViewYValue, rollerViewRight, rollerViewXValue, captureRollerViewYValue, captureRollerViewXValue);
            }

            if (cameraHelper == null) {
                cameraHelper = new CameraHelper(context);
            }

            if (cameraLoader == null) {
                cameraLoader = new CameraLoader(context);
            }

            // Enabling is skipped on devices without a usable orientation sensor, so screenDegree
            // then stays at its last value.
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }

            initGpuImageView();
            cameraLoader.openCamera();
            setFilters();
            // Refreshes the gallery thumbnail without the flash, in case photos changed while
            // paused.
            displayImage(false);

            locationProvider.start();
            compassMagnetic.start();

            // Starts the clock loop; the runnable reposts itself each second until onPause removes
            // it.
            currentTimeHandler.post(currentTimeRunnable);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mapView != null) {
                mapView.onPause();
            }
            currentTimeHandler.removeCallbacks(currentTimeRunnable);

            orientationEventListener.disable();
            locationProvider.stop();
            compassMagnetic.stop();
            cameraLoader.releaseCamera();

            if (mGPUImageView != null) {
                mGPUImageView.onPause();
                cameraLyt.removeView(mGPUImageView);
            }
            // Hides the focus ring at once, whatever feedback was showing, so it is not seen on
            // return.
            focusImg.setVisibility(View.GONE);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Map setup runs only until the map is ready. MapView gets onCreate here; onResume,
            // onPause and onDestroy forward the other MapView lifecycle calls.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.mainMapView);
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        try {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.navigation_camera_fragment_main, container, false);

                cameraLyt = rootView.findViewById(R.id.mainCameraLyt);
                sunMoonInfoLyt = rootView.findViewById(R.id.sunMoonInfoLyt);
                addressLyt = rootView.findViewById(R.id.mainAddressLyt);
                mapViewLyt = rootView.findViewById(R.id.mainMapViewLyt);
                galleryLyt = rootView.findViewById(R.id.mainGalleryLyt);
                photoZoomOutLyt = rootView.findViewById(R.id.mainPhotoZoomOutLyt);
                photoZoomInLyt = rootView.findViewById(R.id.mainPhotoZoomInLyt);
                blueLookingEyeLyt = rootView.findViewById(R.id.mainBlueLookingEyeLyt);
                sunImg = rootView.findViewById(R.id.mainSunImg);
                settingsImg = rootView.findViewById(R.id.mainSettingsImg);
                gcerImg = rootView.findViewById(R.id.mainGcerImg);
                zeroImg = rootView.findViewById(R.id.mainZeroImg);
                localTxt = rootView.findViewById(R.id.mainLocalTxt);
                gmtTxt = rootView.findViewById(R.id.mainGmtTxt);
                dateTxt = rootView.findViewById(R.id.mainDateTxt);
                visibilityTxt = rootView.findViewById(R.id.mainVisibilityTxt);
                altitudeTxt = rootView.findViewById(R.id.mainAltitudeTxt);
                coordinateTxt = rootView.findViewById(R.id.mainCoordinateTxt);
                sunRiseTxt = rootView.findViewById(R.id.sunMoonInfoSunRiseTxt);
                sunTopTxt = rootView.findViewById(R.id.sunMoonInfoSunTopTxt);
                sunSetTxt = rootView.findViewById(R.id.sunMoonInfoSunSetTxt);
                moonRiseTxt = rootView.findViewById(R.id.sunMoonInfoMoonRiseTxt);
                moonTopTxt = rootView.findViewById(R.id.sunMoonInfoMoonTopTxt);
                moonSetTxt = rootView.findViewById(R.id.sunMoonInfoMoonSetTxt);
                compassValue = rootView.findViewById(R.id.mainCompassValue);
                compassView = rootView.findViewById(R.id.mainCompassView);
                addressArrow = rootView.findViewById(R.id.mainAddressArrow);
                addressTxt = rootView.findViewById(R.id.mainAddressTxt);
                decreaseMapImg = rootView.findViewById(R.id.mainDecreaseMapImg);
                increaseMapImg = rootView.findViewById(R.id.mainIncreaseMapImg);
                fullScreenMapImg = rootView.findViewById(R.id.mainFullScreenMapImg);
                horizontalLineImg = rootView.findViewById(R.id.mainHorizontalLineImg);
                verticalLineImg = rootView.findViewById(R.id.mainVerticalLineImg);
                focusImg = rootView.findViewById(R.id.mainFocusImg);
                resizeMapLyt = rootView.findViewById(R.id.mainResizeMapLyt);
                mapCoordinateName = rootView.findViewById(R.id.mainMapCoordinateName);
                mapCoordinateValue = rootView.findViewById(R.id.mainMapCoordinateValue);
                galleryImg = rootView.findViewById(R.id.mainGalleryImg);
                captureImg = rootView.findViewById(R.id.mainCaptureImg);
                zoomTxt = rootView.findViewById(R.id.mainZoomTxt);
                viewAnim = rootView.findViewById(R.id.mainViewAnim);
                mapMyLocationImg = rootView.findViewById(R.id.mainMapMyLocationImg);
                blueLookingEyeImg = rootView.findViewById(R.id.mainBlueLookingEyeImg);
                rollerViewLeft = rootView.findViewById(R.id.mainRollerViewLeft);
                rollerViewRight = rootView.findViewById(R.id.mainRollerViewRight);
                rollerViewYValue = rootView.findViewById(R.id.mainRollerViewYValue);
                rollerViewXValue = rootView.findViewById(R.id.mainRollerViewXValue);
                mapRightActionLyt = rootView.findViewById(R.id.mainMapRightActionLyt);
                mapLeftActionLyt = rootView.findViewById(R.id.mainMapLeftActionLyt);
                mapCoordinateLyt = rootView.findViewById(R.id.mainMapCoordinateLyt);
                mapBottomActionLyt = rootView.findViewById(R.id.mainMapBottomActionLyt);
                zoomInImg = rootView.findViewById(R.id.mainZoomInImg);
                zoomOutImg = rootView.findViewById(R.id.mainZoomOutImg);
                myLocationImg = rootView.findViewById(R.id.mainMyLocationImg);
                shareImg = rootView.findViewById(R.id.mainShareImg);
                smsImg = rootView.findViewById(R.id.mainSmsImg);
                layerImg = rootView.findViewById(R.id.mainLayerImg);
                rotateMapImg = rootView.findViewById(R.id.mainRotateMapImg);
                mapCompassImg = rootView.findViewById(R.id.mainMapCompassImg);
                squareImg = rootView.findViewById(R.id.mainSquareImg);
                orbitImg = rootView.findViewById(R.id.mainOrbitImg);
                orbitSunImg = rootView.findViewById(R.id.mainOrbitSunImg);
                orbitMoonImg = rootView.findViewById(R.id.mainOrbitMoonImg);
                captureMainLyt = rootView.findViewById(R.id.captureMainLyt);
                cameraShotImg = rootView.findViewById(R.id.mainCameraShotImg);
                localCaptureTxt = rootView.findViewById(R.id.captureLocalTxt);
                gmtCaptureTxt = rootView.findViewById(R.id.captureGmtTxt);
                dateCaptureTxt = rootView.findViewById(R.id.captureDateTxt);
                visibilityCaptureTxt = rootView.findViewById(R.id.captureVisibilityTxt);
                altitudeCaptureTxt = rootView.findViewById(R.id.captureAltitudeTxt);
                coordinateCaptureTxt = rootView.findViewById(R.id.captureCoordinateTxt);
                captureMapViewImg = rootView.findViewById(R.id.captureMapViewImg);
                captureCompassImg = rootView.findViewById(R.id.captureCompassImg);
                captureCompassValue = rootView.findViewById(R.id.captureCompassValue);
                captureAddressTxt = rootView.findViewById(R.id.captureAddressTxt);
                captureDescriptionTxt = rootView.findViewById(R.id.captureDescriptionTxt);
                captureOrbitSunImg = rootView.findViewById(R.id.captureOrbitSunImg);
                captureOrbitMoonImg = rootView.findViewById(R.id.captureOrbitMoonImg);
                captureSunRiseTxt = rootView.findViewById(R.id.captureSunRiseTxt);
                captureSunTopTxt = rootView.findViewById(R.id.captureSunTopTxt);
                captureSunSetTxt = rootView.findViewById(R.id.captureSunSetTxt);
                captureMoonRiseTxt = rootView.findViewById(R.id.captureMoonRiseTxt);
                captureMoonTopTxt = rootView.findViewById(R.id.captureMoonTopTxt);
                captureMoonSetTxt = rootView.findViewById(R.id.captureMoonSetTxt);
                captureRollerViewLeftImg = rootView.findViewById(R.id.captureRollerViewLeftImg);
                captureRollerViewRightImg = rootView.findViewById(R.id.captureRollerViewRightImg);
                captureRollerViewYValue = rootView.findViewById(R.id.captureRollerViewYValue);
                captureRollerViewXValue = rootView.findViewById(R.id.captureRollerViewXValue);
                captureMapCompassImg = rootView.findViewById(R.id.captureMapCompassImg);
                captureBlueLookingEyeLyt = rootView.findViewById(R.id.captureBlueLookingEyeLyt);
                rollerViewRightLyt = rootView.findViewById(R.id.mainRollerViewRightLyt);

                sunImg.setOnClickListener(this);
                settingsImg.setOnClickListener(this);
                gcerImg.setOnClickListener(this);
                zeroImg.setOnClickListener(this);
                addressArrow.setOnClickListener(this);
                decreaseMapImg.setOnClickListener(this);
                increaseMapImg.setOnClickListener(this);
                fullScreenMapImg.setOnClickListener(this);
                resizeMapLyt.setOnClickListener(this);
                zoomInImg.setOnClickListener(this);
                zoomOutImg.setOnClickListener(this);
                myLocationImg.setOnClickListener(this);
                shareImg.setOnClickListener(this);
                smsImg.setOnClickListener(this);
                layerImg.setOnClickListener(this);
                rotateMapImg.setOnClickListener(this);
                galleryLyt.setOnClickListener(this);
                captureImg.setOnClickListener(this);
                photoZoomOutLyt.setOnClickListener(this);
                photoZoomInLyt.setOnClickListener(this);

                // Zoom buttons use three listeners: a click takes one step, a long press starts a
                // repeating runnable, and the touch listener stops it on release.
                photoZoomInLyt.setOnLongClickListener(this);
                photoZoomOutLyt.setOnLongClickListener(this);

                photoZoomInLyt.setOnTouchListener(this);
                photoZoomOutLyt.setOnTouchListener(this);

                // Both start selected, so the first tap on each turns its overlay off.
                sunImg.setSelected(true);
                gcerImg.setSelected(true);

                // Sensor rate 3 is SENSOR_DELAY_NORMAL. The device angle becomes a save rotation:
                // 45 to 134 gives 90, 225 to 314 gives 270, and everything else, including 135 to
                // 224, gives 0. For example 100 gives 90, 200 gives 0 and 350 gives 0; unknown
                // readings leave the last value.
                orientationEventListener = new OrientationEventListener(context, 3) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation == ORIENTATION_UNKNOWN) {
                            return;
                        }
                        if (orientation < 315 && orientation >= 45) {
                            if (orientation >= 45 && orientation < 135) {
                                screenDegree = 90;
                            } else if (orientation >= 135 && orientation < 225) {
                                screenDegree = 0;
                            } else if (orientation >= 225 && orientation < 315) {
                                screenDegree = 270;
                            }
                        } else {
                            screenDegree = 0;
                        }
                    }
                };

                // Used by GetAddressTask on a background thread with the device's default locale.
                geocoder = new Geocoder(context, Locale.getDefault());

            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    /**
     * Sizes views from the screen size. For a 1080 x 2340 screen the small map and its capture
     * image are 360 x 748, the compass and its capture image are 345 wide, and the left leveler is
     * 795 high, with integer division dropping fractions. The layout params are changed in place,
     * ahead of the first layout pass.
     */
    private void setSizes() {
        try {
            int[] screens = context.methods.getScreenSize();
            int screenWidth = screens[0];
            int screenHeight = screens[1];

            mapExtendedWidth = screenWidth / 3;
            mapExtendedHeight = (screenHeight * 32) / 100;

            ConstraintLayout.LayoutParams compassParams = (ConstraintLayout.LayoutParams) compassView.getLayoutParams();
            compassParams.width = (screenWidth * 32) / 100;

            ConstraintLayout.LayoutParams mapViewParams = (ConstraintLayout.LayoutParams) mapViewLyt.getLayoutParams();
            mapViewParams.width = mapExtendedWidth;
            mapViewParams.height = mapExtendedHeight;

            ConstraintLayout.LayoutParams captureMapImgParams = (ConstraintLayout.LayoutParams) captureMapViewImg.getLayoutParams();
            captureMapImgParams.width = mapExtendedWidth;
            captureMapImgParams.height = mapExtendedHeight;

            ConstraintLayout.LayoutParams captureCompassImgParams = (ConstraintLayout.LayoutParams) captureCompassImg.getLayoutParams();
            captureCompassImgParams.width = (screenWidth * 32) / 100;

            ConstraintLayout.LayoutParams leftRollerViewParams = (ConstraintLayout.LayoutParams) rollerViewLeft.getLayoutParams();
            leftRollerViewParams.height = (screenHeight * 34) / 100;

            // Waits for the first layout so widths are known, then unregisters itself so it runs
            // once. It slides the address panel left by its width minus the arrow width minus 10
            // px, leaving only the arrow area showing; a 600 px panel with a 60 px arrow moves 530
            // px. animateAddressLyt applies the same offset.
            addressArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    addressArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    addressLyt.setX(addressLyt.getX() - addressLyt.getWidth() + addressArrow.getWidth() + 10);
                }
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Places the capture layout at x = screen width, just past the right edge, so it stays laid
     * out and drawable by captureView without being seen.
     */
    public void initScreenSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;

            captureMainLyt.setX(screenWidth);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Only prompts when both GPS and network providers are off; either one being on is enough.
     */
    private void checkIfLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps_enabled && !network_enabled) {
                // neither gps nor network location is enabled
                context.commonUtility.showGPSEnableDialog();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds the calculator from the current UTC date and time and the fix in radians. It converts
     * each rise, transit and set result to a GMT DateTime and then to local time, and shows it as
     * HH:mm with a LOC suffix in both the panel and its capture twin.
     */
    private void updateSunMoonInfo(Location location) {
        if (location == null) {
            return;
        }
        try {

            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            DateTime now = DateTime.now(DateTimeZone.UTC);
            int year = now.getYear();
            int month = now.getMonthOfYear();
            int day = now.getDayOfMonth();
            int hour = now.getHourOfDay();
            int minute = now.getMinuteOfHour();
            int second = now.getSecondOfMinute();

            // The calculator takes radians: 45 degrees becomes about 0.785.
            longitude *= (Math.PI / 180);
            latitude *= (Math.PI / 180);

            SunMoonCalculator SC = new SunMoonCalculator(year, month, day, hour, minute, second, longitude, latitude);
            SC.calcSunAndMoon();

            int[] sunRise = SunMoonCalculator.getDate(SC.sun.rise);
            int[] sunTransit = SunMoonCalculator.getDate(SC.sun.transit);
            int[] sunSet = SunMoonCalculator.getDate(SC.sun.set);

            int[] moonRise = SunMoonCalculator.getDate(SC.moon.rise);
            int[] moonTransit = SunMoonCalculator.getDate(SC.moon.transit);
            int[] moonSet = SunMoonCalculator.getDate(SC.moon.set);

            DateTime gmtSunRiseDateTime = context.methods.getDateTimeGmt(sunRise);
            DateTime sunRiseDateTime = context.methods.getDateTimeLocal(gmtSunRiseDateTime);

            sunRiseTxt.setText(String.format("%s LOC", sunRiseDateTime.toString(TIME_FORMATTER)));
            captureSunRiseTxt.setText(sunRiseTxt.getText());

            DateTime gmtSunSetDateTime = context.methods.getDateTimeGmt(sunSet);
            DateTime sunSetDateTime = context.methods.getDateTimeLocal(gmtSunSetDateTime);
            sunSetTxt.setText(String.format("%s LOC", sunSetDateTime.toString(TIME_FORMATTER)));
            captureSunSetTxt.setText(sunSetTxt.getText());

            DateTime gmtSunTransitDateTime = context.methods.getDateTimeGmt(sunTransit);
            DateTime sunTransitDateTime = context.methods.getDateTimeLocal(gmtSunTransitDateTime);
            sunTopTxt.setText(String.format("%s LOC", sunTransitDateTime.toString(TIME_FORMATTER)));
            captureSunTopTxt.setText(sunTopTxt.getText());

            DateTime gmtMoonRiseDateTime = context.methods.getDateTimeGmt(moonRise);
            DateTime moonRiseDateTime = context.methods.getDateTimeLocal(gmtMoonRiseDateTime);
            moonRiseTxt.setText(String.format("%s LOC", moonRiseDateTime.toString(TIME_FORMATTER)));
            captureMoonRiseTxt.setText(moonRiseTxt.getText());

            DateTime gmtMoonSetDateTime = context.methods.getDateTimeGmt(moonSet);
            DateTime moonSetDateTime = context.methods.getDateTimeLocal(gmtMoonSetDateTime);
            moonSetTxt.setText(String.format("%s LOC", moonSetDateTime.toString(TIME_FORMATTER)));
            captureMoonSetTxt.setText(moonSetTxt.getText());

            DateTime gmtMoonTransitDateTime = context.methods.getDateTimeGmt(moonTransit);
            DateTime moonTransitDateTime = context.methods.getDateTimeLocal(gmtMoonTransitDateTime);
            moonTopTxt.setText(String.format("%s LOC", moonTransitDateTime.toString(TIME_FORMATTER)));
            captureMoonTopTxt.setText(moonTopTxt.getText());

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Creates a new preview view on each resume and inserts it at index 0, beneath the rest of
     * cameraLyt. Its touch listener handles both tap-to-focus and pinch zoom and returns true,
     * consuming every event that arrives while a camera is open.
     */
    void initGpuImageView() {
        try {
            mGPUImageView = new GPUImageView(context);
            cameraLyt.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            cameraLoader.setGpuImageView(mGPUImageView);
            mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
                private int CLICK_ACTION_THRESHHOLD = 200;
                private float startX;
                private float startY;

                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Without an open camera the event is not consumed and neither focus nor zoom
                    // is attempted.
                    if (cameraLoader == null || cameraLoader.getCamera() == null)
                        return false;

                    if (canFocus) {
                        if (motionEvent.getPointerCount() == 1) {
                            // Action 0 is ACTION_DOWN and 1 is ACTION_UP; only single-finger
                            // down/up pairs are compared, so lifting from a pinch does not count
                            // as a tap.
                            switch (motionEvent.getAction()) {
                                case 0:
                                    startX = motionEvent.getX();
                                    startY = motionEvent.getY();
                                    break;
                                case 1:
                                    float endX = motionEvent.getX();
                                    float endY = motionEvent.getY();

                                    if (isAClick(startX, endX, startY, endY)) {
                                        autoFocus(motionEvent);
                                    }
                                    break;
                            }
                        }
                    }

                    int action = motionEvent.getAction();
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                        canFocus = true;

                    Camera.Parameters parameters = cameraLoader.getCamera().getParameters();
                    int fingers = motionEvent.getPointerCount();
                    // getActionMasked is needed here because a second finger's POINTER_DOWN
                    // carries the pointer index in the raw action. Recording dist now makes each
                    // pinch measure from its own starting spacing.
                    if (fingers > 1 && motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
                        dist = getFingerSpacing(motionEvent);
                    if (fingers > 1 && action == MotionEvent.ACTION_MOVE)
                        if (parameters.isZoomSupported())
                            handleZoom(motionEvent, parameters);

                    return true;
                }

                // Movement of up to 200 px on each axis still counts as a tap. Down at (100,100)
                // and up at (250,180) differ by 150 and 80, so it is a tap; an up at (350,100)
                // differs by 250 in x, so it is not.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                        return false;
                    }
                    return true;
                }

                // Pinch zoom moves the hardware zoom one step per MOVE event, once the finger
                // spacing has changed by more than 5 px since the last accepted event. It clamps
                // to 0..maxZoom. dist is set to the current spacing when a further finger lands,
                // so each pinch starts from its own spacing.
                private void handleZoom(MotionEvent motionEvent, Camera.Parameters parameters) {
                    try {
                        int maxZoom = parameters.getMaxZoom();
                        int zoom = parameters.getZoom();
                        float newDist = getFingerSpacing(motionEvent);
                        // With dist 300, a spacing of 306 raises the zoom one step and sets dist
                        // to 306. A spacing of 303 falls inside the 5 px dead band and changes
                        // nothing, so small jitter does not move the zoom.
                        if (newDist > dist + 5) {
                            if (zoom < maxZoom)
                                zoom++;
                            dist = newDist;
                            parameters.setZoom(zoom);
                            cameraLoader.getCamera().setParameters(parameters);
                        } else if (newDist < dist - 5) {
                            if (zoom > 0)
                                zoom--;
                            dist = newDist;
                            parameters.setZoom(zoom);
                            cameraLoader.getCamera().setParameters(parameters);
                        }
                    } catch (Exception e) {
                        Application.firebaseCrashlytics.recordException(e);
                    }
                }

                // Straight-line distance between the first two pointers; fingers at (0,0) and
                // (300,400) give 500.
                private float getFingerSpacing(MotionEvent motionEvent) {
                    float x = motionEvent.getX(0) - motionEvent.getX(1);
                    float y = motionEvent.getY(0) - motionEvent.getY(1);
                    return (float) Math.sqrt(x * x + y * y);
                }
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Centers the focus ring on the touch point, forces FOCUS_MODE_AUTO, restarts the preview and
     * runs one autofocus. The callback swaps in the succeeded or failed icon and hides the ring a
     * second later. A thrown exception shows the failed icon and schedules the same hide.
     */
    private void autoFocus(MotionEvent motionEvent) {
        try {
            if (cameraLoader == null || cameraLoader.getCamera() == null) {
                return;
            }

            // Cancels a hide still pending from an earlier tap, so it cannot remove this new ring
            // early.
            focusHandler.removeCallbacks(focusRunnable);

            focusImg.setX(motionEvent.getX() - focusImg.getWidth() / 2);
            focusImg.setY(motionEvent.getY() - focusImg.getHeight() / 2);
            focusImg.setImageResource(R.drawable.navigation_camera_focus);
            focusImg.setVisibility(View.VISIBLE);

            Camera camera = cameraLoader.getCamera();
            camera.cancelAutoFocus();

            Camera.Parameters parameters = camera.getParameters();
            // The mode is only changed when it differs, for example from continuous picture mode
            // after a capture.
            if (!parameters.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.startPreview();

            camera.autoFocus((success, camera1) -> {
                focusImg.setImageResource(success ? R.drawable.navigation_camera_focus_succeed : R.drawable.navigation_camera_focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);

            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
            focusImg.setImageResource(R.drawable.navigation_camera_focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * Builds a group holding only the transform filter, installs it on the current GPU view and
     * applies the current zoom to it straight away.
     */
    private void setFilters() {
        try {
            List<GPUImageFilter> filters = new LinkedList<>();
            scaleFilter = new GPUImageTransformFilter();
            filters.add(scaleFilter);
            GPUImageFilterGroup group = new GPUImageFilterGroup(filters);
            mGPUImageView.setFilter(group);
            updateZoom();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Splits the requested zoom between the hardware and a GPU scale. Hardware zoom is set to the
     * ratio index found by getCurrentZoomIndex (ratios are in hundredths, 100 meaning 1x). Below
     * the last index no GPU scale is used; at the last index the GPU scales by the remainder. With
     * a 400 maximum and a requested 10x, the hardware gives 4x and the GPU scale is 10 / 4 = 2.5.
     * Without zoom support the GPU scale set by zoomIn or zoomOut is used as it is.
     */
    private void updateZoom() {

        try {
            Camera.Parameters parameters = getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> ratios = parameters.getZoomRatios();
                // An empty or null list is treated as a single 1x ratio, so the index lookup below
                // still has one entry.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<Integer>();
                    ratios.add(100);
                }
                // This local is a ratio index, not a magnification; it shadows the field, which
                // the code reads as this.currentZoom.
                int currentZoom = getCurrentZoomIndex(ratios);
                // Parameters are only pushed when the index changes, so repeated steps inside one
                // ratio band do not reconfigure the camera.
                if (parameters.getZoom() != currentZoom) {
                    parameters.setZoom(currentZoom);
                    getCamera().setParameters(parameters);
                }
                if (currentZoom < ratios.size() - 1) {
                    currentScale = 1;
                } else {
                    float s = ratios.get(currentZoom) / 100f;
                    currentScale = this.currentZoom / s;
                }
            }
            float[] transformMatrix = new float[16];
            Matrix.setIdentityM(transformMatrix, 0);
            Matrix.scaleM(transformMatrix, 0, currentScale, currentScale, currentScale);
            scaleFilter.setTransform3D(transformMatrix);
            // Shows the requested magnification with one decimal, such as 2.4x, whatever the
            // hardware/GPU split.
            zoomTxt.setText(String.format(Locale.US, "%.1fx", this.currentZoom));

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Steps the requested zoom up by 0.2 and clamps it at TOTAL_ZOOM: 44.9 becomes 45.1 and is
     * clamped to 45. Setting currentScale first covers cameras without zoom support, where
     * updateZoom uses it as the GPU scale.
     */
    public void zoomIn() {
        try {
            currentZoom += zoomStep;
            if (currentZoom > TOTAL_ZOOM)
                currentZoom = TOTAL_ZOOM;
            currentScale = currentZoom;
            updateZoom();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same as zoomIn in the other direction, with a floor of 1x: 1.1 becomes 0.9 and is raised to
     * 1.
     */
    private void zoomOut() {
        try {
            currentZoom -= zoomStep;
            if (currentZoom < 1)
                currentZoom = 1;
            currentScale = currentZoom;
            updateZoom();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each run takes one step and reposts itself after REP_DELAY, so a held button keeps zooming
     * until onTouch removes the runnable on release or cancel.
     */
    private Handler zoomInHandler = new Handler();
    private Runnable zoomInRunnable = new Runnable() {
        public void run() {
            zoomIn();
            zoomInHandler.postDelayed(this, REP_DELAY);
        }
    };

    private Handler zoomOutHandler = new Handler();
    private Runnable zoomOutRunnable = new Runnable() {
        public void run() {
            zoomOut();
            zoomOutHandler.postDelayed(this, REP_DELAY);
        }
    };

    /**
     * Returns whatever the loader holds, which can be null after release; callers here either
     * check it or have the exception recorded.
     */
    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    /**
     * Returns the first index i where ratio i and ratio i+1 bracket the requested zoom, so the
     * hardware takes the lower ratio of the pair. Ratios [100,150,200] with 1.7x give index 1
     * (1.5x). A zoom above every ratio, or a one-entry list, gives the last index, which hands the
     * rest to the GPU scale.
     */
    private int getCurrentZoomIndex(List<Integer> ratios) {
        for (int i = 0; i < ratios.size() - 1; i++) {
            double current = ratios.get(i) / 100.0;
            double next = ratios.get(i + 1) / 100.0;
            if (current <= currentZoom && currentZoom <= next) {
                return i;
            }
        }
        return ratios.size() - 1;
    }

    /**
     * Shows the newest saved photo as the gallery thumbnail, or hides the gallery button with
     * INVISIBLE, which keeps its layout space, when there is none. With showAnim, viewAnim fades
     * up to full opacity over 200 ms and then snaps back to transparent, giving a shutter flash.
     */
    private void displayImage(boolean showAnim) {
        try {
            String uri = context.fileManager.getLastPhotoUri();
            if (uri != null) {
                if (galleryLyt.getVisibility() != View.VISIBLE)
                    galleryLyt.setVisibility(View.VISIBLE);
                picasso.load(uri).into(galleryImg);
            } else {
                if (galleryLyt.getVisibility() != View.INVISIBLE)
                    galleryLyt.setVisibility(View.INVISIBLE);
            }

            if (showAnim) {
                viewAnim.animate()
                        .alpha(1)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                viewAnim.setAlpha(0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        // Every non-null fix updates the overlays; fixes while a weather or address request is in
        // flight skip that request.
        return location -> {
            if (location == null) {
                return;
            }
            try {
                savedLocation = location;
                // GeomagneticField takes degrees, altitude in meters and a time in milliseconds,
                // matching what Location reports.
                geomagneticField = new GeomagneticField((float) savedLocation.getLatitude(), (float) savedLocation.getLongitude(), (float) savedLocation.getAltitude(), System.currentTimeMillis());
                geomagneticField = new GeomagneticField((float) savedLocation.getLatitude(), (float) savedLocation.getLongitude(), (float) savedLocation.getAltitude(), System.currentTimeMillis());

                // The text overlays are updated first, then the compass gets the fix for sun and
                // moon placement, and last the two network lookups, which are gated by their
                // flags.
                updateAltitude(savedLocation);
                updateCoordinate(savedLocation);
                updateSunMoonInfo(savedLocation);
                updateSunAndMoon(savedLocation);
                getWeather(savedLocation);
                getAddress(savedLocation);

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        };
    }

    /**
     * Picks meters or feet by comparing the configured unit with the meter string resource; any
     * other value means feet. The first three characters, ALT, are drawn at 80%, so 12.34 m shows
     * as ALT12.3 M. The spanned text is shared with the capture twin.
     */
    private void updateAltitude(Location location) {

        if (location == null) {
            return;
        }
        try {
            double altitude = location.getAltitude();

            if (context.configSettings.getAltitudeUnit().equals(context.getResources().getString(R.string.navigation_camera_meter))) {
                altitudeTxt.setText(String.format(Locale.US, "ALT%.1f M", altitude));
            } else {
                altitudeTxt.setText(String.format(Locale.US, "ALT%.1f FT", UnitConverter.meterToFeet(altitude)));
            }
            SpannableString spannable = new SpannableString(altitudeTxt.getText().toString());
            spannable.setSpan(new RelativeSizeSpan(0.8f), 0, 3, 0);
            altitudeTxt.setText(spannable);
            altitudeCaptureTxt.setText(spannable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The coordinate helper returns a label and a value for the chosen coordinate type. Only a
     * two-element result is shown, so any other length leaves the previous text in all four views.
     */
    private void updateCoordinate(Location location) {
        if (location == null)
            return;
        try {

            String[] coordinateArray = context.methods.getCorrectCoordinateType(location);
            if (coordinateArray.length == 2) {
                coordinateTxt.setText(coordinateArray[0] + " " + coordinateArray[1]);
                coordinateCaptureTxt.setText(coordinateArray[0] + " " + coordinateArray[1]);
                mapCoordinateName.setText(coordinateArray[0]);
                mapCoordinateValue.setText(coordinateArray[1]);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            this.googleMap = googleMap;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(false);
            }

            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            if (savedLocation != null) {
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()), mapViewCurrentZoom));
            } else {
                locationWaitHandler.postDelayed(locationWaitRunnable, 1000);
            }

            if (canRotateMap) {
                this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
            } else {
                this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Reposts itself every second until a fix exists, then centers once at zoom 16 and stops.
     */
    private Handler locationWaitHandler = new Handler();
    private Runnable locationWaitRunnable = new Runnable() {
        public void run() {
            try {
                if (savedLocation != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()), 16));
                } else {
                    locationWaitHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.mainPhotoZoomInLyt:
                zoomInHandler.post(zoomInRunnable);
                break;
            case R.id.mainPhotoZoomOutLyt:
                zoomOutHandler.post(zoomOutRunnable);
                break;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            switch (v.getId()) {
                case R.id.mainPhotoZoomInLyt:
                    zoomInHandler.removeCallbacks(zoomInRunnable);
                    break;
                case R.id.mainPhotoZoomOutLyt:
                    zoomOutHandler.removeCallbacks(zoomOutRunnable);
                    break;
            }

            v.performClick();
        }

        return false;
    }

    /**
     * Hides the focus ring; posted one second after an autofocus attempt finishes.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        public void run() {
            focusImg.setVisibility(View.GONE);
        }
    };
    /**
     * Once a second rebuilds the date and time text from the configured date and time formats. In
     * the time array index 0 is the GMT part and index 1 the local part. The leading labels (first
     * 3 characters of the date, LOCAL, GMT) are drawn at 80%. The repost sits at the end of the
     * try, so an exception ends the loop until the next onResume posts it again.
     */
    private Handler currentTimeHandler = new Handler();
    private Runnable currentTimeRunnable = new Runnable() {
        public void run() {
            try {
                String weekDay = context.methods.getWeekDay();
                String[] dayInfo = context.methods.getDayInfo();

                String monthDayDate = dayInfo[0];
                String dayMonthDate = dayInfo[1];


                String date = "";
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.navigation_camera_monthDayDate))) {
                    date = monthDayDate;
                } else {
                    date = dayMonthDate;
                }

                String[] timeInfo = null;
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.navigation_camera_hour24Time))) {
                    timeInfo = context.methods.get24TimeInfoWithGmt();
                } else {
                    timeInfo = context.methods.get12TimeInfoWithGmt();

                }
                localTxt.setText("LOCAL" + timeInfo[1]);
                gmtTxt.setText("GMT" + timeInfo[0]);
                dateTxt.setText(weekDay + date);

                SpannableString dateSpannable = new SpannableString(dateTxt.getText().toString());
                dateSpannable.setSpan(new RelativeSizeSpan(0.8f), 0, 3, 0);
                dateTxt.setText(dateSpannable);
                dateCaptureTxt.setText(dateSpannable);

                SpannableString localSpannable = new SpannableString(localTxt.getText().toString());
                localSpannable.setSpan(new RelativeSizeSpan(0.8f), 0, 5, 0);
                localTxt.setText(localSpannable);
                localCaptureTxt.setText(localSpannable);


                SpannableString gmtSpannable = new SpannableString(gmtTxt.getText().toString());
                gmtSpannable.setSpan(new RelativeSizeSpan(0.8f), 0, 3, 0);
                gmtTxt.setText(gmtSpannable);
                gmtCaptureTxt.setText(gmtSpannable);

                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onClick(final View v) {
        try {
            // Each tapped view is disabled at once and re-enabled 200 ms later in finally, even
            // after an exception, which swallows double taps.
            v.setEnabled(false);
            switch (v.getId()) {
                case R.id.mainSunImg:
                    sunImg.setSelected(sunImg.isSelected() ? false : true);
                    animateSunMoonInfoLyt();
                    break;
                case R.id.mainSettingsImg:
                    context.commitFragment("settingsFrg");
                    break;
                case R.id.mainGcerImg:
                    gcerImg.setSelected(gcerImg.isSelected() ? false : true);
                    updateOrbitState();
                    break;
                case R.id.mainZeroImg:
                    compassMagnetic.setZeroForAccelerometer();
                    break;
                case R.id.mainAddressArrow:
                    animateAddressLyt();
                    break;
                case R.id.mainDecreaseMapImg:
                    decreaseMap();
                    break;
                case R.id.mainIncreaseMapImg:
                    increaseMap();
                    break;
                case R.id.mainFullScreenMapImg:
                    fullScreenMap();
                    break;
                case R.id.mainResizeMapLyt:
                    resizeMap();
                    break;
                case R.id.mainZoomInImg:
                    mapZoomIn();
                    break;
                case R.id.mainZoomOutImg:
                    mapZoomOut();
                    break;
                case R.id.mainPhotoZoomOutLyt:
                    zoomOut();
                    break;
                case R.id.mainPhotoZoomInLyt:
                    zoomIn();
                    break;
                case R.id.mainMyLocationImg:
                    moveToMyLocation();
                    break;
                case R.id.mainShareImg:
                    String shareText = context.methods.prepareShareText(savedLocation);
                    context.share(shareText);
                    break;
                case R.id.mainSmsImg:
                    String smsText = context.methods.prepareShareText(savedLocation);
                    context.sms(smsText);
                    break;
                case R.id.mainLayerImg:
                    changeLayer();
                    break;
                case R.id.mainRotateMapImg:
                    setMapRotation();
                    break;
                case R.id.mainGalleryLyt:
                    // With saved photos the gallery opens with a photo view on top of it, given
                    // -1; with none only the gallery opens.
                    if (context.fileManager.getFilesCount() > 0) {
                        context.commitFragment("galleryFrg");
                        context.commitFragment("photoViewFrg", -1);
                    } else {
                        context.commitFragment("galleryFrg");
                    }
                    break;
                case R.id.mainCaptureImg:
                    capturePhoto();
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(() -> {
                v.setEnabled(true);
            }, 200);


        }
    }

    /**
     * Fades the sun/moon panel to full or zero opacity over 200 ms, starting from its current
     * alpha. Visibility stays VISIBLE in both branches, so the hidden state is a transparent
     * panel.
     */
    private void animateSunMoonInfoLyt() {
        try {
            if (sunImg.isSelected()) {
                sunMoonInfoLyt.setAlpha(sunMoonInfoLyt.getAlpha());
                sunMoonInfoLyt.setVisibility(View.VISIBLE);
                sunMoonInfoLyt.animate()
                        .alpha(1f)
                        .setDuration(200);
            } else {
                sunMoonInfoLyt.setAlpha(sunMoonInfoLyt.getAlpha());
                sunMoonInfoLyt.setVisibility(View.VISIBLE);
                sunMoonInfoLyt.animate()
                        .alpha(0f)
                        .setDuration(200);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Toggles the arrow's selected state. Selected slides the panel right by its width minus the
     * arrow width minus 10 px, reversing the offset setSizes applied; unselected slides it back,
     * each over 500 ms.
     */
    private void animateAddressLyt() {

        try {
            addressArrow.setSelected(!addressArrow.isSelected());
            if (addressArrow.isSelected()) {
                addressLyt.animate().x(addressLyt.getX() + addressLyt.getWidth() - addressArrow.getWidth() - 10).setDuration(500);
            } else {
                addressLyt.animate().x(addressLyt.getX() - addressLyt.getWidth() + addressArrow.getWidth() + 10).setDuration(500);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows or hides the orbit, square and crosshair overlays together. INVISIBLE keeps their
     * layout space, so the surrounding views do not move.
     */
    private void updateOrbitState() {
        try {
            if (gcerImg.isSelected()) {
                squareImg.setVisibility(View.VISIBLE);
                orbitImg.setVisibility(View.VISIBLE);
                orbitSunImg.setVisibility(View.VISIBLE);
                orbitMoonImg.setVisibility(View.VISIBLE);
                horizontalLineImg.setVisibility(View.VISIBLE);
                verticalLineImg.setVisibility(View.VISIBLE);
            } else {
                squareImg.setVisibility(View.INVISIBLE);
                orbitImg.setVisibility(View.INVISIBLE);
                orbitSunImg.setVisibility(View.INVISIBLE);
                orbitMoonImg.setVisibility(View.INVISIBLE);
                horizontalLineImg.setVisibility(View.INVISIBLE);
                verticalLineImg.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Hands the fix to CompassMagnetic, which places the sun and moon views wired in onResume.
     */
    private void updateSunAndMoon(Location location) {
        if (location == null) {
            return;
        }
        try {
            compassMagnetic.setLocation(location);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Slides the small map left until only a strip the width of the increase button remains, over
     * 500 ms. A 360 px map with a 48 px button moves 312 px. The full-screen button hides and the
     * increase button appears at the start; the decrease button hides at the end.
     */
    private void decreaseMap() {
        try {
            mapViewLyt.animate().x(mapViewLyt.getX() - mapViewLyt.getWidth() + increaseMapImg.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fullScreenMapImg.setVisibility(View.INVISIBLE);
                    increaseMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    decreaseMapImg.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Reverses decreaseMap, sliding right by the map width minus the full-screen button width.
     * Both buttons swap back at the end, and the decrease button appears at the start.
     */
    private void increaseMap() {
        try {
            mapViewLyt.animate().x(mapViewLyt.getX() + mapViewLyt.getWidth() - fullScreenMapImg.getWidth()).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    decreaseMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    increaseMapImg.setVisibility(View.INVISIBLE);
                    fullScreenMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Grows the map layout to the screen size with two 500 ms ValueAnimators, one for height and
     * one for width, each writing its value into the layout params on every frame. Only the height
     * animator has a listener, so the large icons are loaded at its start and the full-screen
     * controls are shown at its end; both animators share the same duration.
     */
    private void fullScreenMap() {
        try {
            int[] screens = context.methods.getScreenSize();
            int screenWidth = screens[0];
            int screenHeight = screens[1];

            ValueAnimator heightAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredHeight(), screenHeight);
            heightAnimator.addUpdateListener(animation -> {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.height = val;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    decreaseMapImg.setVisibility(View.INVISIBLE);
                    picasso.load(R.drawable.navigation_camera_my_location_big_icon).into(mapMyLocationImg);
                    picasso.load(R.drawable.navigation_camera_looking_blue_big_icon).into(blueLookingEyeImg);
                    picasso.load(R.drawable.navigation_camera_compass_big_icon).into(mapCompassImg);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    fullScreenMapImg.setVisibility(View.INVISIBLE);
                    resizeMapLyt.setVisibility(View.VISIBLE);
                    mapRightActionLyt.setVisibility(View.VISIBLE);
                    mapLeftActionLyt.setVisibility(View.VISIBLE);
                    mapCoordinateLyt.setVisibility(View.VISIBLE);
                    mapBottomActionLyt.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            ValueAnimator widthAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredWidth(), screenWidth);
            widthAnimator.addUpdateListener(animation -> {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.width = val;
                mapViewLyt.setLayoutParams(layoutParams);
            });

            heightAnimator.setDuration(500);
            widthAnimator.setDuration(500);
            heightAnimator.start();
            widthAnimator.start();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Reverses fullScreenMap, animating back to the small size from setSizes. The full-screen
     * controls are hidden and the small icons loaded as the height animation starts, and the
     * resize control is swapped for the small-map buttons when it ends.
     */
    private void resizeMap() {
        try {
            ValueAnimator heightAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredHeight(), mapExtendedHeight);
            heightAnimator.addUpdateListener(animation -> {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.height = val;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mapRightActionLyt.setVisibility(View.INVISIBLE);
                    mapLeftActionLyt.setVisibility(View.INVISIBLE);
                    mapCoordinateLyt.setVisibility(View.INVISIBLE);
                    mapBottomActionLyt.setVisibility(View.INVISIBLE);
                    picasso.load(R.drawable.navigation_camera_my_location_small_icon).into(mapMyLocationImg);
                    picasso.load(R.drawable.navigation_camera_looking_blue_small_icon).into(blueLookingEyeImg);
                    picasso.load(R.drawable.navigation_camera_compass_small_icon).into(mapCompassImg);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    resizeMapLyt.setVisibility(View.INVISIBLE);
                    fullScreenMapImg.setVisibility(View.VISIBLE);
                    decreaseMapImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            ValueAnimator widthAnimator = ValueAnimator.ofInt(mapViewLyt.getMeasuredWidth(), mapExtendedWidth);
            widthAnimator.addUpdateListener(animation -> {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mapViewLyt.getLayoutParams();
                layoutParams.width = val;
                mapViewLyt.setLayoutParams(layoutParams);
            });
            heightAnimator.setDuration(500);
            widthAnimator.setDuration(500);
            heightAnimator.start();
            widthAnimator.start();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Starts from the live camera zoom so changes made by gestures on the map are kept, then adds
     * one level: 15.3 becomes 16.3.
     */
    private void mapZoomIn() {
        try {
            if (googleMap != null) {
                mapViewCurrentZoom = googleMap.getCameraPosition().zoom;
                mapViewCurrentZoom = mapViewCurrentZoom + 1;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapViewCurrentZoom));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same as mapZoomIn but one level out, again starting from the live camera zoom.
     */
    private void mapZoomOut() {
        try {
            if (googleMap != null) {
                mapViewCurrentZoom = googleMap.getCameraPosition().zoom;
                mapViewCurrentZoom = mapViewCurrentZoom - 1;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapViewCurrentZoom));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Centers on the saved fix at zoom 16 without changing mapViewCurrentZoom; nothing happens
     * before the map or a fix exists.
     */
    private void moveToMyLocation() {
        try {
            if (googleMap != null && savedLocation != null) {
                LatLng latLng = new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude());
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Cycles normal, satellite, terrain, hybrid, then normal again. A map in any other type is
     * left unchanged.
     */
    private void changeLayer() {
        try {
            if (googleMap != null) {
                int currentVal = googleMap.getMapType();

                if (currentVal == GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (currentVal == GoogleMap.MAP_TYPE_SATELLITE) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else if (currentVal == GoogleMap.MAP_TYPE_TERRAIN) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if (currentVal == GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Flips canRotateMap. Turning it on stops the map scrolling. Turning it off restores scrolling
     * and snaps back to north-up (a bearing of 360 equals 0) centered on the saved fix at
     * mapViewCurrentZoom.
     */
    private void setMapRotation() {
        try {
            canRotateMap = (canRotateMap) ? false : true;
            if (canRotateMap) {
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
            } else {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()))
                        .bearing(360)
                        .zoom(mapViewCurrentZoom)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Asks the activity to run the weather task for this fix. The result comes back through the
     * observer as GetWhetherDone, which re-arms loadWeather.
     */
    private void getWeather(Location l) {
        if (l == null) {
            return;
        }
        try {
            if (loadWeather) {
                loadWeather = false;
                context.scheduleTask(Enums.LiveDataMsg.GetWeather, l);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The unknown check reads savedVisibility while the shown number comes from the parameter;
     * every caller passes savedVisibility. In feet the value is multiplied by 3.28084 and cut at
     * the decimal point, so 1000 m shows as 3280 ft. The first 10 characters, VISIBILITY, are
     * drawn at 80% and copied to the capture twin.
     */
    private void setWeather(int visibilityVal) {
        try {
            if (savedVisibility == -999999999) {
                visibilityTxt.setText("VISIBILITY N/A");
            } else {
                if (context.configSettings.getVisibilityUnit().equals(context.getResources().getString(R.string.navigation_camera_meter))) {
                    visibilityTxt.setText("VISIBILITY " + visibilityVal + " m");
                } else {
                    String visibility = String.valueOf(visibilityVal * 3.28084);
                    if (visibility.contains(".")) {
                        int index = visibility.indexOf(".");
                        visibility = visibility.substring(0, index);
                    }
                    visibilityTxt.setText("VISIBILITY " + visibility + " ft");
                }
            }
            SpannableString spannable = new SpannableString(visibilityTxt.getText().toString());
            spannable.setSpan(new RelativeSizeSpan(0.8f), 0, 10, 0);
            visibilityTxt.setText(spannable);
            visibilityCaptureTxt.setText(spannable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Missing storage permission requests it and ends this tap, so the user taps again after
     * granting. In continuous-picture focus mode the shot is taken at once; otherwise one
     * autofocus runs first and the shot is taken whatever its result.
     */
    private void capturePhoto() {
        try {
            if (!checkPermissionsForCapture())
                return;
            if (getCamera() == null)
                return;
            if (getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(final boolean success, final Camera camera) {
                        takePicture();
                    }
                });
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Request code 100 is used for the storage permission request.
     */
    private boolean checkPermissionsForCapture() {
        boolean granted = true;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                String[] PERMISSIONS_WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(context, PERMISSIONS_WRITE, 100);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return granted;
    }

    /**
     * The file name is the current epoch milliseconds plus .jpg. The current screenDegree rotates
     * the saved frame, and the callback passes the saved file to makeSnap with the same folder and
     * name.
     */
    private void takePicture() {
        try {
            String folder = getString(R.string.navigation_camera_folder_name);
            String name = System.currentTimeMillis() + ".jpg";
            mGPUImageView.saveToPictures(folder, name, screenDegree, 1, file -> makeSnap(folder, name, file));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds the final picture in stages. It shows the saved frame, copies the compass and leveler
     * views into their capture images and takes a map snapshot asynchronously. Then it asks for a
     * description, and on OK draws captureMainLyt to a bitmap and writes it to
     * Pictures/folder/name. Last it registers the file with the file manager, the media store and
     * the media scanner, flashes the shutter and tells the gallery. Cancelling the dialog skips
     * everything after it.
     */
    private void makeSnap(String folder, String name, File file) {

        try {
            // Held in a one-element array so the nested lambdas can replace the bitmap while the
            // variable itself stays effectively final.
            final Bitmap[] bitmap = {BitmapFactory.decodeFile(file.getAbsolutePath())};
            cameraShotImg.setVisibility(View.VISIBLE);
            cameraShotImg.setImageBitmap(bitmap[0]);

            Bitmap compass = context.methods.loadBitmapFromView(compassView);
            // A null view bitmap keeps whatever image the capture view already had.
            if (compass != null)
                captureCompassImg.setImageBitmap(compass);

            Bitmap rollerViewLeft = context.methods.loadBitmapFromView(this.rollerViewLeft);
            if (rollerViewLeft != null)
                captureRollerViewLeftImg.setImageBitmap(rollerViewLeft);

            Bitmap rollerViewRight = context.methods.loadBitmapFromView(this.rollerViewRight);
            if (rollerViewRight != null)
                captureRollerViewRightImg.setImageBitmap(rollerViewRight);

            googleMap.snapshot(snapshot -> {
                captureMapViewImg.setImageBitmap(snapshot);
                context.commonUtility.showDescriptionDialog((isOk, desc) -> {
                    if (isOk) {
                        // An empty or null description hides the text view, so the picture has no
                        // blank caption line.
                        if (desc == null || desc.equals("")) {
                            captureDescriptionTxt.setVisibility(View.GONE);
                        } else {
                            captureDescriptionTxt.setVisibility(View.VISIBLE);
                            captureDescriptionTxt.setText(desc);
                        }

                        bitmap[0] = captureView(captureMainLyt);
                        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File myDir = new File(root, folder + "/" + name);
                        try {
                            // The Pictures subfolder is created if missing; try-with-resources
                            // closes the stream even when compression fails.
                            myDir.getParentFile().mkdirs();
                            try (FileOutputStream out = new FileOutputStream(myDir)) {
                                bitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }
                        } catch (Exception e) {
                            Application.firebaseCrashlytics.recordException(e);
                            // A failed write stops here, so no gallery entry, flash or media
                            // registration is made for a file that was not written.
                            return;
                        }

                        context.fileManager.addPhoto(myDir);
                        displayImage(true);

                        ContentValues image = new ContentValues();
                        image.put(MediaStore.Images.Media.TITLE, "GPSGeoCamera");
                        image.put(MediaStore.Images.Media.DESCRIPTION, "GPSGeoCamera");
                        image.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                        // The bucket id is the hash of the lowercased full file path.
                        image.put(MediaStore.Images.ImageColumns.BUCKET_ID, myDir.toString().toLowerCase(Locale.US).hashCode());
                        image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, myDir.getName().toLowerCase(Locale.US));
                        image.put("_data", myDir.getAbsolutePath());
                        try {
                            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                        } catch (Exception e) {
                            // From API 30 the media store refuses a "_data" path; the photo is
                            // kept, scanned and listed all the same.
                            Application.firebaseCrashlytics.recordException(e);
                        }

                        // Scanning the file path lets other apps see the new picture; the
                        // completion callback does nothing.
                        MediaScannerConnection.scanFile(context, new String[]{myDir.getAbsolutePath()}, null, (path, uri) -> {
                        });
                        // Tells listeners on the activity's LiveData that the gallery contents
                        // changed.
                        context.scheduleTask(Enums.LiveDataMsg.GalleryUpdated, null);
                    }
                });
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds and returns null when the stream
     * cannot be decoded (width or height -1). The second decodes the pixels with a sample size
     * from getPowerOfTwoForSampleRatio; the ratio is the literal 1.0, giving size 1, full
     * resolution. On exception it returns null.
     */
    public Bitmap getThumbnail(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;
            double ratio = 1.0;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return bitmap;
    }

    /**
     * Largest power of two not above the floored ratio, with a minimum of 1: 5.7 floors to 5 and
     * gives 4, and 0.5 floors to 0 and gives 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    /**
     * Draws the view into a bitmap of its current size. A view not yet laid out has width or
     * height 0, createBitmap throws, and null is returned.
     */
    public Bitmap captureView(View v) {
        Bitmap screenshot = null;
        try {
            screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshot);
            v.draw(canvas);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return screenshot;
    }

    /**
     * Runs the geocoder lookup on the thread-pool executor so it never blocks the UI thread;
     * loadAddress keeps it to one lookup at a time.
     */
    private void getAddress(Location location) {
        if (location == null) {
            return;
        }
        if (loadAddress) {
            loadAddress = false;
            GetAddressTask getAddressTask = new GetAddressTask();
            getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Turns a fix into one line of address text off the UI thread and writes it to the address
     * view and its capture twin. Offline it returns a no-connection message and skips the
     * geocoder.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {
            String strAdd = "Sorry no results found";

            if (!context.methods.isOnline()) {
                return "No Internet Connection";
            } else {
                try {
                    // Asks for a single result, so only the best match is used.
                    List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);

                    if (addresses == null || addresses.size() == 0)
                        return strAdd;
                    Address returnedAddress = addresses.get(0);

                    String thoroughfare = returnedAddress.getAddressLine(0);
                    String adminArea = returnedAddress.getAdminArea();
                    String locality = returnedAddress.getLocality();
                    String country_name = returnedAddress.getCountryName();
                    String zip_code = returnedAddress.getPostalCode();


                    // The first address line wins unless it is empty or exactly Unnamed Road;
                    // otherwise the line is pieced together from admin area, locality, country and
                    // postal code, skipping missing parts.
                    if (thoroughfare != null && thoroughfare.length() > 0 && !thoroughfare.contentEquals("Unnamed Road"))
                        return thoroughfare;
                    else {

                        String strReturnedAddress = "";
                        if (adminArea != null && adminArea.length() > 0) {
                            strReturnedAddress += adminArea;
                            strReturnedAddress += ", ";
                        }
                        if (locality != null && locality.length() > 0) {
                            strReturnedAddress += locality;
                            strReturnedAddress += ", ";
                        }
                        if (country_name != null && country_name.length() > 0) {
                            strReturnedAddress += country_name;
                            strReturnedAddress += ", ";
                        }
                        if (zip_code != null && zip_code.length() > 0) {
                            strReturnedAddress += zip_code;
                            strReturnedAddress += ", ";
                        }

                        // Drops the trailing separator: admin area Region, locality Town, no
                        // country and postal code 12345 give Region, Town, 12345.
                        if (strReturnedAddress.length() > 0)
                            return strReturnedAddress.substring(0, strReturnedAddress.length() - 2);
                        else
                            return strAdd;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    strAdd = "Sorry no results found";
                }
                return strAdd;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String address = result.replace("Unnamed Road, ", "").replace("Unnamed Road,", "").replace("Unnamed Road", "");
            loadAddress = true;
            if (addressTxt != null)
                addressTxt.setText(address);
            if (captureAddressTxt != null)
                captureAddressTxt.setText(address);
        }
    }
}
