/*
 * Runs a split screen with a Google map and a Street View panorama in two halves, separated by a
 * divider the user drags to resize them. The map camera drives the rest. Each move records the
 * visible centre in centerLatLang and turns a direction arrow. When the camera settles, an address
 * lookup is scheduled through the host activity and the panorama is moved to that centre. Lookup
 * results and other requests come back through the activity's LiveData and are handled by
 * taskInfoObserver. A LocationProvider keeps myLocationLat/Lon and savedLocation current. Pins
 * dropped at the centre pile up in droppedPinsInfo until a RemovePinsFromMap or Navigate message
 * replaces it. onCreateView must bind the views before the first onResume sizes them.
 */
package com.normerex.tacticalnavigation.street_view.dualMap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.common.CoordinateConverter;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassMagnetic;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.droppedPinInfo.DroppedPinInfoFrg;
import com.normerex.tacticalnavigation.street_view.library.LibraryFrg;
import com.normerex.tacticalnavigation.street_view.locationInfo.LocationInfoFrg;
import com.normerex.tacticalnavigation.street_view.model.PinInfo;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.settings.SettingsDualMapFrg;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers itself as the listener for map, panorama, click and touch events. Most callbacks wrap
 * their body in a try block that records any Exception with Crashlytics instead of letting it
 * propagate, so a failing step silently leaves the screen in its previous state.
 */
public class DualMapFrg extends Fragment implements OnMapReadyCallback, View.OnClickListener, View.OnTouchListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnCameraMoveListener, OnStreetViewPanoramaReadyCallback, GoogleMap.OnCameraIdleListener, StreetViewPanorama.OnStreetViewPanoramaChangeListener, GoogleMap.OnMarkerClickListener, StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener {

    private View rootView;
    /**
     * Host activity, cast in onAttach. The fragment reads configSettings, methods and
     * commonUtility from it and sends work through scheduleTask. With a different host the cast
     * fails, the failure is recorded, and this stays null.
     */
    private StreetViewPrepareActivity context;
    private GoogleMap googleMap;
    private StreetViewPanorama streetViewPanorama;
    private MapView mapView;
    private StreetViewPanoramaView streetView;
    private ImageView divider;
    private LinearLayout layerLyt, netLyt, zoomInLyt, zoomOutLyt, moveLocationLyt, setPinLyt, smsLyt, settingsLyt, horLineLyt, verLineLyt,
            locationInfoLyt, libraryLyt,
            navigatedPinLyt, navigatedBackLyt, navigatedPinInfoLyt;
    private RelativeLayout topHalfLyt, bottomHalfLyt;
    private ImageView settingsImg;
    private LinearLayout horLine;
    private LinearLayout verLineOne, verLineTwo, verLineThree, verLineFour, verLineFive, verLineSix, verLineSeven, verLineEight,
            verLineNine, verLineTen, verLineEleven,verLineTwelve, verLineThirteen, verLineFourteen;
    private TextView streetViewVersion, radiusTxt, locationInfo, noImageTxt, navigatedPinName;
    private ImageView radiusImg, compassImg;
    private ProgressBar progressBar;
    private LinearLayout directionImg;
    /**
     * Screen height in pixels, set by setPositionAndSizes on the first resume. onTouch uses it to
     * bound the divider; until then it is 0.
     */
    private int deviceHeight;
    /**
     * Last camera passed to onCameraChange. It is replayed when the units setting changes so the
     * scale label can be rebuilt.
     */
    private CameraPosition savedCameraPosition;
    /**
     * Device position truncated to six decimals by the location listener. Both are 0 until the
     * first fix, so a map or panorama that becomes ready earlier is aimed at latitude 0, longitude
     * 0.
     */
    private double myLocationLat, myLocationLon;
    /**
     * Centre of the map's visible bounds, refreshed on every camera move and null before the first
     * one. Pin drops, the share text, address lookups and the info dialogs all read it.
     */
    private LatLng centerLatLang;
    /**
     * Untruncated last fix. Its altitude goes into the share text, and the location info dialog
     * refuses to open while it is null.
     */
    private Location savedLocation;
    private Marker marker;
    /**
     * Besides holding the subscription, a null value marks the first resume, when the observer is
     * attached and the layout is sized.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * True while a saved pin set from the library is shown. It decides which pin set and which
     * dialog onMarkerClick uses.
     */
    private boolean isDroppedPinInfoLytVisible = false;
    private LocationProvider locationProvider;
    private Geocoder geocoder;
    private CompassMagnetic compassMagnetic;
    /**
     * The arrow angle is the sum of these two. The map term is stored already negated.
     */
    private float currentBearingStreetView, currentBearingGoogleMap;
    private DroppedPinInfoFrg droppedPinInfoFrg;
    private LocationInfoFrg locationInfoFrg;
    private SettingsDualMapFrg settingsDualMapFrg;
    private ImageView libraryBookImg, libraryArrowImg;
    /**
     * droppedPinsInfo collects pins dropped in this session. navigatePinsInfo holds the set
     * currently being navigated and stays null until the first Navigate message.
     */
    private PinsInfo droppedPinsInfo = new PinsInfo(), navigatePinsInfo;
    /**
     * Request code that onActivityResult matches before reading a Places Autocomplete result.
     */
    private int AUTOCOMPLETE_REQUEST_CODE = 777;
    private LibraryFrg libraryFrg;

    @Override
    public void onAttach(Context context) {
        try {

            super.onAttach(context);
            // Throws ClassCastException for any other host. The catch records it, so later use of
            // context fails instead.
            this.context = (StreetViewPrepareActivity) context;

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onResume() {
        try {

            super.onResume();

            // The observer's lifecycle owner is the activity, not this fragment's view, so it
            // stays subscribed for as long as the activity lives. Sizing has to wait until here
            // because it needs the views bound in onCreateView and the activity's display metrics.
            if (taskInfoChanged == null) {

                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);

                setPositionAndSizes();
                setVersion();

            }

            // The provider, compass and geocoder are built once and reused across pause and resume
            // cycles. Only their start and stop calls repeat.
            if (this.locationProvider == null) {

                this.locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                this.locationProvider.setListener(locationProviderListener);

            }

            if (this.compassMagnetic == null) {

                this.compassMagnetic = new CompassMagnetic(context);
                this.compassMagnetic.setArrowImageView(compassImg);

            }

            if (this.geocoder == null) {

                this.geocoder = new Geocoder(context, Locale.getDefault());

            }

            // Sensors and location updates run only between onResume and onPause or onStop, which
            // both stop them.
            this.compassMagnetic.start();
            this.locationProvider.start();

            // MapView and StreetViewPanoramaView must receive the host's lifecycle calls forwarded
            // by hand. The null checks cover a view that onViewCreated did not bind.
            if (mapView != null) {

                mapView.onResume();

            }

            if (streetView != null) {

                streetView.onResume();

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onPause() {
        try {

            super.onPause();

            if (mapView != null) {

                mapView.onPause();

            }

            if (streetView != null) {

                streetView.onPause();

            }

            this.compassMagnetic.stop();
            this.locationProvider.stop();

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onStop() {
        try {

            super.onStop();
            this.compassMagnetic.stop();
            this.locationProvider.stop();

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onDestroy() {
        try {

            if (mapView != null) {

                mapView.onDestroy();

            }

            if (streetView != null) {

                streetView.onDestroy();

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }

        // Called outside the try block so the fragment's own teardown runs even if destroying a
        // map view throws.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {

            mapView.onLowMemory();

        }

        if (streetView != null) {

            streetView.onLowMemory();

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {

            super.onViewCreated(view, savedInstanceState);

            // Setup runs only until the async callbacks have delivered the map and panorama.
            // onResume is called at once, so both views start working before the fragment's own
            // onResume runs.
            if (null == googleMap) {

                mapView = (MapView) view.findViewById(R.id.dualMapMap);
                mapView.onCreate(savedInstanceState);
                mapView.onResume();
                mapView.getMapAsync(this);

            }

            if (null == streetViewPanorama) {

                streetView = (StreetViewPanoramaView) view.findViewById(R.id.dualMapStreetView);
                streetView.onCreate(savedInstanceState);
                streetView.onResume();
                streetView.getStreetViewPanoramaAsync(this);

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated tree is cached. If the fragment's view is recreated, the same views and
        // listeners are returned instead of a new layout.
        if (rootView == null) {

            try {

                // Inflate the layout for this fragment
                rootView = inflater.inflate(R.layout.street_view_fragment_dual_map, container, false);

                // initialize
                divider = (ImageView) rootView.findViewById(R.id.dualMapDivider);
                // Dragging the divider is handled in onTouch, which resizes the top half.
                divider.setOnTouchListener(this);

                topHalfLyt = (RelativeLayout) rootView.findViewById(R.id.dualMapTopHalfLyt);
                bottomHalfLyt = (RelativeLayout) rootView.findViewById(R.id.dualMapBottomHalfLyt);

                zoomInLyt = (LinearLayout) rootView.findViewById(R.id.dualMapZoomInLyt);
                zoomOutLyt = (LinearLayout) rootView.findViewById(R.id.dualMapZoomOutLyt);
                layerLyt = (LinearLayout) rootView.findViewById(R.id.dualMapLayerLyt);
                netLyt = (LinearLayout) rootView.findViewById(R.id.dualMapNetLyt);
                moveLocationLyt = (LinearLayout) rootView.findViewById(R.id.dualMapMyLocationLyt);
                smsLyt = (LinearLayout) rootView.findViewById(R.id.dualMapSMSLyt);
                setPinLyt = (LinearLayout) rootView.findViewById(R.id.dualMapSetPinLyt);
                directionImg = (LinearLayout) rootView.findViewById(R.id.dualMapDirectionImg);

                // Every control sends its clicks to onClick, which dispatches on the view id.
                zoomInLyt.setOnClickListener(this);
                zoomOutLyt.setOnClickListener(this);
                layerLyt.setOnClickListener(this);
                netLyt.setOnClickListener(this);
                moveLocationLyt.setOnClickListener(this);
                smsLyt.setOnClickListener(this);
                setPinLyt.setOnClickListener(this);

                horLineLyt = (LinearLayout) rootView.findViewById(R.id.dualMapHorLineLyt);
                horLine = (LinearLayout) rootView.findViewById(R.id.dualMapHorLine);
                verLineLyt = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineLyt);
                verLineOne = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineOne);
                verLineTwo = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineTwo);
                verLineThree = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineThree);
                verLineFour = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineFour);
                verLineFive = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineFive);
                verLineSix = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineSix);
                verLineSeven = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineSeven);
                verLineEight = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineEight);
                verLineNine = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineNine);
                verLineTen = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineTen);
                verLineEleven = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineEleven);
                verLineTwelve = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineTwelve);
                verLineThirteen = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineThirteen);
                verLineFourteen = (LinearLayout) rootView.findViewById(R.id.dualMapVerLineFourteen);

                radiusTxt = (TextView) rootView.findViewById(R.id.dualMapRadiusTxt);
                radiusImg = (ImageView) rootView.findViewById(R.id.dualMapRadiusImg);
                locationInfo = (TextView) rootView.findViewById(R.id.dualMapLocationInfo);
                streetViewVersion = (TextView) rootView.findViewById(R.id.dualMapStreetViewVersion);

                libraryLyt = (LinearLayout) rootView.findViewById(R.id.dualMapLibraryLyt);
                settingsLyt = (LinearLayout) rootView.findViewById(R.id.dualMapSettingsLyt);
                locationInfoLyt = (LinearLayout) rootView.findViewById(R.id.dualMapLocationInfoLyt);

                compassImg = (ImageView) rootView.findViewById(R.id.dualMapCompass);
                noImageTxt = (TextView) rootView.findViewById(R.id.dualMapNoImages);
                progressBar = (ProgressBar) rootView.findViewById(R.id.dualMapProgressBar);

                navigatedPinLyt = (LinearLayout) rootView.findViewById(R.id.dualMapNavigatedPinLyt);
                navigatedBackLyt = (LinearLayout) rootView.findViewById(R.id.dualMapNavigatedBackLyt);
                navigatedPinName = (TextView) rootView.findViewById(R.id.dualMapNavigatedPinName);
                navigatedPinInfoLyt = (LinearLayout) rootView.findViewById(R.id.dualMapNavigatedPinInfoLyt);

                libraryBookImg = (ImageView) rootView.findViewById(R.id.dualMapLibraryBookImg);
                libraryArrowImg = (ImageView) rootView.findViewById(R.id.dualMapLibraryArrowImg);

                settingsImg = (ImageView) rootView.findViewById(R.id.dualMapSettingsImg);

                libraryLyt.setOnClickListener(this);
                settingsLyt.setOnClickListener(this);
                locationInfoLyt.setOnClickListener(this);
                navigatedBackLyt.setOnClickListener(this);
                navigatedPinInfoLyt.setOnClickListener(this);

            } catch (Exception ex) {

                Application.firebaseCrashlytics.recordException(ex);

            }
        }

        return rootView;
    }

    private void setPositionAndSizes() {
        try {

            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            deviceHeight = dm.heightPixels;

            // With a 2000-pixel screen, the top half gets 900 pixels and the divider 4000/170 = 23
            // pixels by integer division. The negative margins then pull the two halves 23 pixels
            // into each other.
            int topHalfHeight = (deviceHeight * 45) / 100;
            int dividerHeight = (deviceHeight * 2) / 170;

            RelativeLayout.LayoutParams topHalfParam = (RelativeLayout.LayoutParams) topHalfLyt.getLayoutParams();
            topHalfParam.height = topHalfHeight;
            topHalfParam.setMargins(0, 0, 0, -dividerHeight);

            RelativeLayout.LayoutParams bottomHalfParam = (RelativeLayout.LayoutParams) bottomHalfLyt.getLayoutParams();
            bottomHalfParam.setMargins(0, -dividerHeight, 0, 0);

            // size the radius image and the net's vertical lines to the measured horizontal line width
            ViewTreeObserver vto = horLine.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                    // The listener removes itself so the sizing runs on the first pre-draw only.
                    // The isAlive check is there because a dead ViewTreeObserver throws when
                    // modified.
                    if (horLine.getViewTreeObserver().isAlive()) {

                        horLine.getViewTreeObserver().removeOnPreDrawListener(this);

                    }

                    // The width is known only after layout, which is why this runs at pre-draw.
                    // The scale image is made as wide as the net's horizontal line, and each
                    // vertical line as tall as that line is wide.
                    int messuredWidth = horLine.getWidth();

                    LinearLayout.LayoutParams radiusImgParams = (LinearLayout.LayoutParams) radiusImg.getLayoutParams();
                    radiusImgParams.width = messuredWidth;
                    radiusImg.setLayoutParams(radiusImgParams);

                    LinearLayout.LayoutParams verLineOneParams = (LinearLayout.LayoutParams) verLineOne.getLayoutParams();
                    verLineOneParams.height = messuredWidth;
                    verLineOne.setLayoutParams(verLineOneParams);

                    LinearLayout.LayoutParams verLineTwoParams = (LinearLayout.LayoutParams) verLineTwo.getLayoutParams();
                    verLineTwoParams.height = messuredWidth;
                    verLineTwo.setLayoutParams(verLineTwoParams);

                    LinearLayout.LayoutParams verLineThreeParams = (LinearLayout.LayoutParams) verLineThree.getLayoutParams();
                    verLineThreeParams.height = messuredWidth;
                    verLineThree.setLayoutParams(verLineThreeParams);

                    LinearLayout.LayoutParams verLineFourParams = (LinearLayout.LayoutParams) verLineFour.getLayoutParams();
                    verLineFourParams.height = messuredWidth;
                    verLineFour.setLayoutParams(verLineFourParams);

                    LinearLayout.LayoutParams verLineFiveParams = (LinearLayout.LayoutParams) verLineFive.getLayoutParams();
                    verLineFiveParams.height = messuredWidth;
                    verLineFive.setLayoutParams(verLineFiveParams);

                    LinearLayout.LayoutParams verLineSixParams = (LinearLayout.LayoutParams) verLineSix.getLayoutParams();
                    verLineSixParams.height = messuredWidth;
                    verLineSix.setLayoutParams(verLineSixParams);

                    LinearLayout.LayoutParams verLineSevenParams = (LinearLayout.LayoutParams) verLineSeven.getLayoutParams();
                    verLineSevenParams.height = messuredWidth;
                    verLineSeven.setLayoutParams(verLineSevenParams);

                    LinearLayout.LayoutParams verLineEightParams = (LinearLayout.LayoutParams) verLineEight.getLayoutParams();
                    verLineEightParams.height = messuredWidth;
                    verLineEight.setLayoutParams(verLineEightParams);

                    LinearLayout.LayoutParams verLineNineParams = (LinearLayout.LayoutParams) verLineNine.getLayoutParams();
                    verLineNineParams.height = messuredWidth;
                    verLineNine.setLayoutParams(verLineNineParams);

                    LinearLayout.LayoutParams verLineTenParams = (LinearLayout.LayoutParams) verLineTen.getLayoutParams();
                    verLineTenParams.height = messuredWidth;
                    verLineTen.setLayoutParams(verLineTenParams);

                    LinearLayout.LayoutParams verLineElevenParams = (LinearLayout.LayoutParams) verLineEleven.getLayoutParams();
                    verLineElevenParams.height = messuredWidth;
                    verLineEleven.setLayoutParams(verLineElevenParams);

                    LinearLayout.LayoutParams verLineTwelveParams = (LinearLayout.LayoutParams) verLineTwelve.getLayoutParams();
                    verLineTwelveParams.height = messuredWidth;
                    verLineTwelve.setLayoutParams(verLineTwelveParams);

                    LinearLayout.LayoutParams verLineThirteenParams = (LinearLayout.LayoutParams) verLineThirteen.getLayoutParams();
                    verLineThirteenParams.height = messuredWidth;
                    verLineThirteen.setLayoutParams(verLineThirteenParams);

                    LinearLayout.LayoutParams verLineFourteenParams = (LinearLayout.LayoutParams) verLineFourteen.getLayoutParams();
                    verLineFourteenParams.height = messuredWidth;
                    verLineFourteen.setLayoutParams(verLineFourteenParams);

                    // Returning true lets the current frame draw. The new sizes take effect on the
                    // layout pass they request.
                    return true;

                }
            });

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void setVersion() {

        try {

            String _month = context.methods.getMonth();
            String _year = context.methods.getYear();

            // If either part is missing, the label is hidden. Otherwise it reads "Street View -
            // <month> <year>".
            if (_month.equals("") || _year.equals("")) {

                streetViewVersion.setVisibility(View.GONE);

            } else {

                String _version = "Street View - " + _month + " " + _year;
                streetViewVersion.setText(_version);

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private LocationProvider.LocationProviderListener getLocationProviderListener() {

        LocationProvider.LocationProviderListener locationProviderListener = new LocationProvider.LocationProviderListener() {

            public void onUpdateLocation(Location clearLocation) {

                try {

                    savedLocation = clearLocation;

                    double latitude = clearLocation.getLatitude();
                    double longitude = clearLocation.getLongitude();

                    // Truncates toward negative infinity at six decimals. 12.3456789 becomes
                    // 12.345678, and -12.3456789 becomes -12.345679.
                    latitude = Math.floor(latitude * 1000000) / 1000000;
                    longitude = Math.floor(longitude * 1000000) / 1000000;

                    myLocationLat = latitude;
                    myLocationLon = longitude;

                } catch (Exception ex) {

                    Application.firebaseCrashlytics.recordException(ex);

                }
            }
        };

        return locationProviderListener;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {

            this.googleMap = googleMap;

            // Needs the location permission already granted. Otherwise the SecurityException is
            // caught, and the listeners and first camera move below are skipped.
            this.googleMap.setMyLocationEnabled(true);
            // The built-in button is hidden because moveLocationLyt provides the same action
            // through moveToMyLocation.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            this.googleMap.setOnCameraChangeListener(this);
            this.googleMap.setOnCameraMoveListener(this);
            this.googleMap.setOnCameraIdleListener(this);
            this.googleMap.setOnMarkerClickListener(this);

            // Zoom 16 on the truncated device position, which is still (0, 0) if no fix has
            // arrived yet.
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocationLat, myLocationLon), 16));

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        try {

            savedCameraPosition = cameraPosition;

            // The midpoints of the right and left edges of the visible area give the on-the-ground
            // width across the middle of the screen. distanceBetween writes that width in metres
            // into results[0].
            VisibleRegion vr = this.googleMap.getProjection().getVisibleRegion();
            LatLng farRight = vr.farRight;
            LatLng farLeft = vr.farLeft;
            LatLng nearRight = vr.nearRight;
            LatLng nearLeft = vr.nearLeft;

            double midRightLat = (farRight.latitude + nearRight.latitude) / 2;
            double midRightLng = (farRight.longitude + nearRight.longitude) / 2;
            double midLeftLat = (farLeft.latitude + nearLeft.latitude) / 2;
            double midLeftLng = (farLeft.longitude + nearLeft.longitude) / 2;

            float[] results = new float[2];
            Location.distanceBetween(midRightLat,
                    midRightLng,
                    midLeftLat,
                    midLeftLng,
                    results);

            float lineLength, distanceByX, distanceByY;
            distanceByX = results[0];

            results = new float[2];
            Location.distanceBetween(midRightLat,
                    midRightLng,
                    midLeftLat,
                    midLeftLng,
                    results);

            distanceByY = results[0];

            // The larger of the two measured distances becomes the basis for the scale.
            if (distanceByX > distanceByY) {

                lineLength = distanceByX;

            } else {

                lineLength = distanceByY;

            }

            // one scale segment is a fifth of the visible width
            lineLength = lineLength / 5;

            String lineLengthWithUnit, lineLengthWithoutUnit, unit;
            double lineLengthAsDecimal;

            // Example with a 1000 m view: the segment is 200 m. Metric shows "200 M". Imperial
            // gives 200 × 3.28084 = 656.168, shown as "656 FT". Any other unit setting falls
            // through to yards: 200 × 1.09361 = 218.72, shown as "218 YD".
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {

                lineLengthWithoutUnit = String.valueOf(lineLength);
                unit = "M";

            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {

                lineLengthAsDecimal = lineLength * 3.28084;
                lineLengthWithoutUnit = String.valueOf(lineLengthAsDecimal);
                unit = "FT";

            } else {

                lineLengthAsDecimal = lineLength * 1.09361;
                lineLengthWithoutUnit = String.valueOf(lineLengthAsDecimal);
                unit = "YD";

            }

            // Cutting at the decimal point truncates rather than rounds, so 656.9 shows as 656.
            if (lineLengthWithoutUnit.contains(".")) {

                lineLengthWithoutUnit = lineLengthWithoutUnit.substring(0, lineLengthWithoutUnit.indexOf("."));

            }

            lineLengthWithUnit = lineLengthWithoutUnit + " " + unit;

            radiusTxt.setText(lineLengthWithUnit);

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onCameraMove() {
        try {

            // The centre is refreshed on every move so it is current when onCameraIdle fires. The
            // map bearing is negated so the arrow turns against the map's rotation.
            setMapCenterLocation();
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            rotateGoogleMapDirectionImg(-cameraPosition.bearing);

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        try {

            this.streetViewPanorama = streetViewPanorama;

            this.streetViewPanorama.setOnStreetViewPanoramaChangeListener(this);
            this.streetViewPanorama.setOnStreetViewPanoramaCameraChangeListener(this);

            // The panorama opens at the last known device position. After that, onCameraIdle moves
            // it to each new map centre.
            this.streetViewPanorama.setPosition(new LatLng(myLocationLat, myLocationLon));

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onClick(final View view) {

        try {

            // The tapped control is disabled while it is handled and re-enabled 200 ms later in
            // the finally block, so a double tap cannot fire an action twice. The Handler posts to
            // the thread running onClick.
            view.setEnabled(false);

            switch (view.getId()) {

                case R.id.dualMapLayerLyt:
                    changeLayer();
                    break;

                case R.id.dualMapMyLocationLyt:
                    moveToMyLocation();
                    break;

                case R.id.dualMapSMSLyt:
                    // An empty string means prepareText failed, for example before a map centre or
                    // location fix exists, so no SMS task is scheduled.
                    String _text = prepareText();
                    if (!_text.equals("")) {
                        context.scheduleTask(Enums.LiveDataMsg.SMS, _text);
                    }
                    break;

                case R.id.dualMapSetPinLyt:
                    dropPin();
                    break;

                case R.id.dualMapZoomInLyt:
                    mapZoomIn();
                    break;

                case R.id.dualMapZoomOutLyt:
                    mapZoomOut();
                    break;

                case R.id.dualMapNetLyt:
                    showOrHideNet();
                    break;

                case R.id.dualMapNavigatedBackLyt:
                    // Leaving navigation mode first makes marker taps use droppedPinsInfo again.
                    isDroppedPinInfoLytVisible = false;
                    goBackToLibrary();
                    break;

                case R.id.dualMapNavigatedPinInfoLyt:
                    if (droppedPinInfoFrg == null) {

                        droppedPinInfoFrg = new DroppedPinInfoFrg();

                    }

                    droppedPinInfoFrg.setInfo(centerLatLang, navigatedPinInfoLyt);
                    droppedPinInfoFrg.show(getFragmentManager(), "nav_dropped_pin_info");
                    break;

                case R.id.dualMapLibraryLyt:

                    libraryBookImg.setSelected(true);
                    libraryArrowImg.setSelected(true);

                    if (libraryFrg == null) {

                        libraryFrg = new LibraryFrg(libraryLyt, libraryBookImg, libraryArrowImg);

                    }

                    libraryFrg.show(getFragmentManager(), "nav_library");
                    break;

                case R.id.dualMapLocationInfoLyt:
                    // With no map centre, no location fix or no panorama yet, the tap does
                    // nothing. All three feed the dialog.
                    if (centerLatLang != null && savedLocation != null && streetViewPanorama != null) {

                        if (locationInfoFrg == null) {

                            locationInfoFrg = new LocationInfoFrg();

                        }

                        locationInfoFrg.setInfo(centerLatLang, savedLocation, topHalfLyt.getMeasuredHeight(), locationInfoLyt, droppedPinsInfo);
                        locationInfoFrg.show(getFragmentManager(), "nav_location_info");

                    }
                    break;

                case R.id.dualMapSettingsLyt:

                    // The icon stays in its selected state while the settings dialog is open. The
                    // dialog receives the layout and image it may reset.
                    settingsImg.setSelected(true);

                    if (settingsDualMapFrg == null) {

                        settingsDualMapFrg = new SettingsDualMapFrg(settingsLyt, settingsImg);

                    }

                    settingsDualMapFrg.show(getFragmentManager(), "nav_settings_dual_map");
                    break;

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        } finally {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    view.setEnabled(true);
                }

            }, 200);

        }
    }

    private void mapZoomIn() {
        try {

            if (googleMap != null) {

                CameraPosition currentCam = googleMap.getCameraPosition();
                // Animates one zoom level in from the current camera. mapZoomOut below mirrors
                // this with -1.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(currentCam.zoom + 1));

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void mapZoomOut() {
        try {

            if (googleMap != null) {

                CameraPosition currentCam = googleMap.getCameraPosition();
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(currentCam.zoom - 1));

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void changeLayer() {
        try {

            if (googleMap != null) {

                // Any other map type, such as none, is left unchanged.
                int currentType = googleMap.getMapType();

                // cycle normal -> satellite -> terrain -> hybrid -> normal
                if (currentType == GoogleMap.MAP_TYPE_NORMAL) {

                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                } else if (currentType == GoogleMap.MAP_TYPE_SATELLITE) {

                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                } else if (currentType == GoogleMap.MAP_TYPE_TERRAIN) {

                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                } else if (currentType == GoogleMap.MAP_TYPE_HYBRID) {

                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                }

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void showOrHideNet() {
        try {

            // Hides the net only when both parts are visible. If only one is showing, both are
            // made visible.
            if (verLineLyt.getVisibility() == View.VISIBLE && horLineLyt.getVisibility() == View.VISIBLE) {

                verLineLyt.setVisibility(View.GONE);
                horLineLyt.setVisibility(View.GONE);

            } else {

                verLineLyt.setVisibility(View.VISIBLE);
                horLineLyt.setVisibility(View.VISIBLE);

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void moveToMyLocation() {
        try {

            LatLng latLng = new LatLng(myLocationLat, myLocationLon);

            if (googleMap != null) {

                // Uses the same zoom 16 as the initial camera, at the truncated device position.
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);

            // Cancelled or failed autocomplete results and other request codes are ignored.
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

                Place place = Autocomplete.getPlaceFromIntent(data);
                moveToSelectedLocation(place.getLatLng());

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void moveToSelectedLocation(LatLng latLng) {
        try {

            if (googleMap != null) {

                // Moves only the map. The panorama follows once the camera goes idle.
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private String prepareText() {

        String _text = "";

        try {

            // If no map centre or location fix exists yet, the resulting NullPointerException is
            // recorded and the empty string is returned, which onClick treats as nothing to send.
            String _UTM = CoordinateConverter.utmFromLatLon(centerLatLang.latitude, centerLatLang.longitude);

            double _clearAltitude = savedLocation.getAltitude();
            String _lineLengthWithoutUnit, _unit;
            double _lineLengthAsDecimal;

            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {

                _lineLengthWithoutUnit = String.valueOf(_clearAltitude);
                _unit = "m";

            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {

                // Altitude from the raw fix, converted from metres. For example, 100 m is 328.084
                // ft or 109.362 yd.
                _lineLengthAsDecimal = _clearAltitude * 3.28084;
                _lineLengthWithoutUnit = String.valueOf(_lineLengthAsDecimal);
                _unit = "ft";

            } else {

                _lineLengthAsDecimal = _clearAltitude * 1.09362;
                _lineLengthWithoutUnit = String.valueOf(_lineLengthAsDecimal);
                _unit = "yd";

            }

            // Keeps exactly one digit after the point by truncation, so "328.084" becomes "328.0".
            if (_lineLengthWithoutUnit.contains(".")) {

                _lineLengthWithoutUnit = _lineLengthWithoutUnit.substring(0, _lineLengthWithoutUnit.indexOf(".") + 2);

            }

            String[] _timeArray = new String[2];
            String _date;

            // getDayInfoWithName returns two variants: index 0 for the month-day setting and index
            // 1 for any other setting.
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {

                _date = context.methods.getDayInfoWithName()[0];

            } else {

                _date = context.methods.getDayInfoWithName()[1];

            }

            // getTimeInfo is read as two pairs: indices 0 and 2 for the 24-hour setting, 1 and 3
            // otherwise. The first value of the pair follows "GMT" in the message and the second
            // follows "Local".
            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.street_view_hour24Time))) {

                _timeArray[0] = context.methods.getTimeInfo()[0];
                _timeArray[1] = context.methods.getTimeInfo()[2];

            } else {

                _timeArray[0] = context.methods.getTimeInfo()[1];
                _timeArray[1] = context.methods.getTimeInfo()[3];

            }

            // The message opens with the address shown for the map centre. The UTM line also uses
            // the map centre, but the maps link at the end uses the device's truncated position.
            _text = locationInfo.getText() + "\n";
            _text = _text + "\n";
            _text = _text + "Location: " + _UTM + " UTM" + "\n";
            _text = _text + "Time: " + "GMT " + _timeArray[0] + "  Local " + _timeArray[1] + "\n";
            _text = _text + "Date: " + _date + "\n";
            _text = _text + "Altitude: " + _lineLengthWithoutUnit + " " + _unit + "\n";
            _text = _text + "\n";
            _text = _text + "Google maps link:" + "\n";
            _text = _text + "https://google.com/maps/place/" + myLocationLat + "," + myLocationLon;

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }

        return _text;

    }

    private void dropPin() {
        try {

            if (googleMap == null){

                return;

            }

            // onCameraIdle clears the address until the lookup answers, so no pin can be dropped
            // while a lookup is pending or after one that returned nothing.
            if (locationInfo.getText().toString().equals("")) {

                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Your address is not determined.");

                return;

            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(centerLatLang);
            markerOptions.draggable(false);
            markerOptions.title(locationInfo.getText().toString());
            BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.street_view_pin_icon);
            Bitmap b = bitmapdraw.getBitmap();
            // The pin image is scaled to the width and height given in the dimension resources,
            // without filtering.
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, context.getResources().getDimensionPixelSize(R.dimen.street_view_pin_width), context.getResources().getDimensionPixelSize(R.dimen.street_view_pin_height), false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
            marker = googleMap.addMarker(markerOptions);
            // The address title is shown at once, without waiting for a tap.
            marker.showInfoWindow();

            ArrayList<PinInfo> _dropPins = new ArrayList<>();
            PinInfo _pinInfo = new PinInfo();
            _pinInfo.lat = centerLatLang.latitude;
            _pinInfo.lng = centerLatLang.longitude;
            _pinInfo.address = locationInfo.getText().toString();
            _dropPins.add(_pinInfo);

            // Pins are appended, so the list grows with each drop, while address always holds the
            // most recent drop's address.
            droppedPinsInfo.dropPins.addAll(_dropPins);
            droppedPinsInfo.address = locationInfo.getText().toString();

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void goBackToLibrary() {
        try {

            // Removes every marker, including the navigated pins, then reopens the library and
            // restores the normal controls.
            googleMap.clear();
            libraryFrg.show(getFragmentManager(), "nav_library");
            showViews();

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    /**
     * True when no divider animation is running. It stops a new resize from starting while one is
     * still applying.
     */
    private boolean start = true;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        try {

            // The raw screen Y becomes the new height of the top half, which is why limits are
            // expressed as fractions of the screen height.
            int Y = (int) motionEvent.getRawY();
            int action = motionEvent.getAction();
            int pId = action & MotionEvent.ACTION_MASK;

            // Only move events resize. Down, up and other events fall through to return true, and
            // consuming the down event is what lets the following moves reach this listener.
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

                switch (pId) {

                    case MotionEvent.ACTION_MOVE:

                        if (start) {

                            // On a 2000-pixel screen, positions above 560 or below 1440 are
                            // consumed without resizing, so the top half stays between 28% and 72%
                            // of the screen.
                            if (Y < ((deviceHeight * 28) / 100)) {

                                return true;

                            } else if (Y > ((deviceHeight * 72) / 100)) {

                                return true;

                            }

                            // Animates from the current measured height to the finger position.
                            // With zero duration, the height jumps to the target on the next
                            // animation frame.
                            ValueAnimator anim = ValueAnimator.ofInt(topHalfLyt.getMeasuredHeight(), Y);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int val = (Integer) animation.getAnimatedValue();
                                    ViewGroup.LayoutParams layoutParams = topHalfLyt.getLayoutParams();
                                    layoutParams.height = val;
                                    topHalfLyt.setLayoutParams(layoutParams);
                                }
                            });

                            anim.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    start = false;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    start = true;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                            });
                            anim.setDuration(0);
                            anim.start();

                        } else {

                            // While an earlier resize is still running, the move is reported as
                            // not handled and dropped.
                            return false;

                        }
                }
            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }

        return true;

    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {

        // Hides the spinner that onCameraIdle showed while the panorama was loading.
        if (progressBar.getVisibility() == View.VISIBLE) {

            progressBar.setVisibility(View.GONE);

        }

        // A location without navigation links, or no location at all, means no imagery was found,
        // so the "no images" text is shown.
        if (location != null && location.links != null) {

            noImageTxt.setVisibility(View.GONE);

        } else {

            noImageTxt.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera streetViewPanoramaCamera) {

        rotateStreetViewDirectionImg(streetViewPanoramaCamera.bearing);

    }

    @Override
    public void onCameraIdle() {
        try {

            // Clearing the address stops dropPin and the share text from using the previous
            // centre's address. The payload tells the activity which message type to reply with,
            // and that reply arrives in taskInfoObserver.
            locationInfo.setText("");
            Object[] _obj = new Object[2];
            _obj[0] = centerLatLang;
            _obj[1] = Enums.LiveDataMsg.GetAddressDualMapDone;
            context.scheduleTask(Enums.LiveDataMsg.GetAddress, _obj);

            if (streetViewPanorama != null) {

                if (noImageTxt.getVisibility() == View.VISIBLE) {

                    noImageTxt.setVisibility(View.GONE);

                }

                if (progressBar.getVisibility() == View.GONE) {

                    progressBar.setVisibility(View.VISIBLE);

                }

                // The panorama follows the map centre. The spinner stays up until
                // onStreetViewPanoramaChange reports the result.
                streetViewPanorama.setPosition(centerLatLang);

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public boolean onMarkerClick(Marker m) {

        if (!isDroppedPinInfoLytVisible) {
            // Outside navigation mode, taps show the dialog for this session's dropped pins.
            // Inside it, they show the dialog for the navigated pin set.
            context.commonUtility.showMarkerClickDialog(m, droppedPinsInfo);
        } else {

            context.commonUtility.showDroppedMarkerClickDialog(m, navigatePinsInfo);

        }

        // Returning false keeps the map's default marker behaviour of centring on the marker and
        // opening its info window.
        return false;

    }

    /**
     * Receives every TaskInfo the activity posts, on the main thread. Message types not listed
     * here are ignored.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {

        @Override
        public void onChanged(TaskInfo taskInfo) {

            try {

                switch (taskInfo.liveDataMsg) {

                    case UpdateUnits:

                        // Rebuilds the scale label in the new units. onCameraChange reads the live
                        // map, so the stored position only fills the parameter.
                        onCameraChange(savedCameraPosition);
                        break;

                    case GetAddressDualMapDone:

                        if (taskInfo.data instanceof String) {

                            String _address = (String) taskInfo.data;
                            locationInfo.setText(_address);

                        }

                        break;

                    case RemovePinsFromMap:

                        if (googleMap == null){

                            // With no map yet, the request is dropped without resetting the
                            // dropped pins.
                            return;

                        }

                        googleMap.clear();
                        // A fresh PinsInfo removes the cleared pins from what the marker and
                        // location info dialogs receive.
                        droppedPinsInfo = new PinsInfo();
                        break;

                    case Navigate:

                        if (taskInfo.data instanceof PinsInfo) {

                            PinsInfo _pinsInfo = (PinsInfo) taskInfo.data;
                            navigate(_pinsInfo);

                        }

                        break;

                }

            } catch (Exception ex) {

                Application.firebaseCrashlytics.recordException(ex);

            }
        }
    };

    private void setMapCenterLocation() {
        try {

            if (googleMap != null) {

                // The centre of the visible bounds, which becomes the point for pins, lookups and
                // the panorama.
                LatLngBounds currentMapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                centerLatLang = currentMapBounds.getCenter();

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void navigate(PinsInfo pinsInfo) {
        try {

            // This session's dropped pins are discarded before the readiness check, so they are
            // gone even when navigation cannot start.
            droppedPinsInfo = new PinsInfo();

            if (googleMap == null || streetViewPanorama == null){

                return;

            }

            navigatePinsInfo = pinsInfo;
            // Switches marker taps to the navigated set and replaces the normal controls with the
            // navigated-pin header.
            isDroppedPinInfoLytVisible = true;

            hideViews();
            googleMap.clear();

            ArrayList<PinInfo> _dropPins = pinsInfo.dropPins;

            for (int i = 0; i < _dropPins.size(); i++) {

                PinInfo _pinInfo = _dropPins.get(i);

                LatLng latLng = new LatLng(_pinInfo.lat, _pinInfo.lng);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.draggable(false);
                markerOptions.title(_pinInfo.address);
                BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.street_view_pin_icon);
                Bitmap b = bitmapdraw.getBitmap();
                Bitmap smallMarker = Bitmap.createScaledBitmap(b, context.getResources().getDimensionPixelSize(R.dimen.street_view_pin_width), context.getResources().getDimensionPixelSize(R.dimen.street_view_pin_height), false);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                marker = googleMap.addMarker(markerOptions);
                marker.showInfoWindow();

                // Only the last pin in the list gets a camera move, to zoom 16 on it. An empty
                // list adds no markers, moves nothing and leaves the header name unchanged.
                if (i == _dropPins.size() - 1) {

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

                }

                setNavigatedPinInfo(pinsInfo);

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void setNavigatedPinInfo(PinsInfo pinInfo) {
        try {

            // An unnamed set is labelled with its date, using index 0 for the month-day setting
            // and index 1 otherwise.
            if (pinInfo.name == null) {

                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {

                    navigatedPinName.setText(context.methods.convertLongToDate(pinInfo.date)[0]);

                } else {

                    navigatedPinName.setText(context.methods.convertLongToDate(pinInfo.date)[1]);

                }

            } else {

                navigatedPinName.setText(pinInfo.name);

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void hideViews() {
        try {

            // INVISIBLE keeps each hidden control's space, so the layout does not shift while the
            // navigated-pin header is shown. showViews reverses exactly these eight changes.
            libraryLyt.setVisibility(View.INVISIBLE);
            settingsLyt.setVisibility(View.INVISIBLE);
            locationInfoLyt.setVisibility(View.INVISIBLE);
            setPinLyt.setVisibility(View.INVISIBLE);
            smsLyt.setVisibility(View.INVISIBLE);
            streetViewVersion.setVisibility(View.INVISIBLE);
            locationInfo.setVisibility(View.INVISIBLE);
            navigatedPinLyt.setVisibility(View.VISIBLE);

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void showViews() {
        try {

            libraryLyt.setVisibility(View.VISIBLE);
            settingsLyt.setVisibility(View.VISIBLE);
            locationInfoLyt.setVisibility(View.VISIBLE);
            setPinLyt.setVisibility(View.VISIBLE);
            smsLyt.setVisibility(View.VISIBLE);
            streetViewVersion.setVisibility(View.VISIBLE);
            locationInfo.setVisibility(View.VISIBLE);
            navigatedPinLyt.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void rotateStreetViewDirectionImg(float currentBearingStreetView) {
        try {

            // The arrow angle is the panorama bearing plus the negated map bearing. With the
            // panorama at 90 and the map at 30, the arrow turns from the previous sum to 60 over
            // 200 ms. setFillAfter keeps it at the final angle.
            RotateAnimation rotateAnimation = new RotateAnimation(this.currentBearingStreetView + currentBearingGoogleMap, currentBearingStreetView + currentBearingGoogleMap, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setFillAfter(true);
            directionImg.startAnimation(rotateAnimation);
            // Stored after the animation starts so the next call animates from this angle.
            // rotateGoogleMapDirectionImg does the same for the map term.
            this.currentBearingStreetView = currentBearingStreetView;

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    private void rotateGoogleMapDirectionImg(float currentBearingGoogleMap) {
        try {

            RotateAnimation rotateAnimation = new RotateAnimation(currentBearingStreetView + this.currentBearingGoogleMap, currentBearingStreetView + currentBearingGoogleMap, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setFillAfter(true);
            directionImg.startAnimation(rotateAnimation);
            this.currentBearingGoogleMap = currentBearingGoogleMap;

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

}
