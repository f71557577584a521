/*
 * Runs a map navigation screen that shows the user's position on a Google map, places a single
 * pin, and reports the distance and bearing to that pin and to the map centre. LocationManager
 * fixes and the map's my-location callback store a position truncated to six decimals in
 * myLocationLat/myLocationLon, which every distance, bearing and connecting line reads. Messages
 * from the host activity's LiveData choose the pin actions, and setPin draws the marker and line
 * and records latLngPin and pinTitle for later callbacks. Compass azimuths rotate the compass
 * image and, once a pin is set, the arrow toward it. Pins placed here are also stored in the
 * activity's pinsHashMap, saved as JSON and added to pinsArray.
 */
package com.normerex.tacticalnavigation.waypoint.navigate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.Compass;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.common.Enums;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;
import com.normerex.tacticalnavigation.waypoint.model.WayPointInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A single fragment is the map's ready, click, long-click, marker-drag, camera and my-location
 * callback, and also the LocationManager listener, so all of these handlers share the fields
 * below.
 */
public class NavigateFrg extends Fragment implements
        OnMapReadyCallback,
        View.OnClickListener,
        LocationListener,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnCameraMoveListener {

    /**
     * Cached so that onCreateView inflates and binds the views only once; later calls return this
     * same view.
     */
    private View rootView;
    /**
     * Grid overlay shown and hidden by showHideNet and sized in setSizes.
     */
    private RelativeLayout mapNet;
    /**
     * Shows one fifth of the larger visible map span, written by onCameraChange.
     */
    private TextView radiusTxt;
    private ImageView radiusImg;
    private RelativeLayout compassLyt;
    private ImageView compassImg;
    private ImageView arrowImg;
    private TextView distanceTxt;
    private TextView angelTxt;
    /**
     * The pin marker, removed on long press and AddMark; setPin clears the whole map before it
     * adds a new one.
     */
    private Marker marker;
    /**
     * Vertical grid container whose measured width sets the size of every grid square in setSizes.
     */
    private LinearLayout netLineVerLyt;
    private LinearLayout horLineOne;
    private LinearLayout horLineTwo;
    private LinearLayout horLineThree;
    private LinearLayout horLineFour;
    private LinearLayout horLineFive;
    private TextView desNameTxt;
    private ImageView aimImg;
    private TextView aimLocationTxt;
    private TextView aimDistanceTxt;
    private TextView aimDegreeTxt;
    private LinearLayout layerLyt;
    private LinearLayout netLyt;
    private LinearLayout plusLyt;
    private LinearLayout minusLyt;
    private LinearLayout locationLyt;
    /**
     * Created in onCreateView, started in onResume and stopped in onPause and onStop.
     */
    private Compass compass;
    /**
     * The host activity cast in onAttach; the methods below read its configSettings, methods,
     * commonUtility, pinsHashMap and pinsArray through it.
     */
    private WayPointPrepareActivity context;
    /**
     * Armed by a PinUseMap message and cleared by the next onMapClick, so one tap places one pin.
     */
    private boolean setPinByClick = false;
    /**
     * Last azimuth drawn on the compass image; adjustArrow uses it as the start angle of the next
     * rotation.
     */
    private float currentAzimuth;
    /**
     * Last angle drawn on the arrow; it is the start angle of the next rotateArrowImg animation.
     */
    private float currentAzimuthArrow;
    /**
     * Bearing to the pin from setAngel.
     */
    private float pinAngle;
    /**
     * Last camera position from onCameraChange, passed back in when UpdateUnits redraws the scale
     * text.
     */
    private CameraPosition cameraPosition;
    /**
     * Position of the current pin, or null when none is set; onMarkerDragEnd uses it to build the
     * key of the stored entry before it moves.
     */
    private LatLng latLngPin;
    /**
     * True from drag start to drag end; while it is set, setPinConnectionLine returns early so
     * that no line follows the marker.
     */
    private boolean isPinDragging = false;
    private LocationManager locationManager;
    /**
     * Rebuilt on every onLocationChanged and null until the first fix; the compass listener reads
     * its declination when true north is configured.
     */
    public GeomagneticField geomagneticField;
    /**
     * False while setArrowImgAngle's animation runs and true once it ends; the compass listener
     * turns the arrow only while this is true.
     */
    private boolean isPinMarked = false;
    /**
     * Set by a GoToMyLocation message and consumed by the next initLocationListener, which centres
     * the map once.
     */
    private boolean isMoveToMyLocation = false;
    /**
     * Both start at 0.0 and keep that value until a fix arrives, so pins, lines and bearings made
     * before then use latitude 0, longitude 0.
     */
    private double myLocationLat;
    private double myLocationLon;
    /**
     * Name carried from the PinUseMap message to the tap that places the pin.
     */
    private String pinNameByClick;
    /**
     * Line from own position to the pin; each setPinConnectionLine call removes it and draws a new
     * one.
     */
    private Polyline polyline;
    /**
     * The MapView; its lifecycle calls are forwarded by hand from this fragment's own callbacks.
     */
    private MapView mapFragment;
    /**
     * Null until onMapReady; the map operations return early or fail while it is null, and
     * NavigatePin defers its pin instead.
     */
    private GoogleMap googleMap;
    /**
     * Obtained once; the null check keeps the observer from being registered again on later
     * resumes.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Name of the last pin set, used by UpdatePinColor to redraw the pin with the current colour.
     */
    private String pinTitle;
    /**
     * Holds a NavigatePin waypoint that arrived before the map was ready until
     * waitGoogleMapForPinRunnable applies it.
     */
    private WayPointInfo savedWayPointInfo;
    /**
     * Serialises pinsHashMap to the JSON text saved by prepareToSetPin.
     */
    private Gson gson;

    /**
     * If the host is not a WayPointPrepareActivity the cast throws, the exception is recorded and
     * context stays null.
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (WayPointPrepareActivity) context;
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // Check for changes during fragment is active
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        // Acts on taskInfo.liveDataMsg; messages not listed fall out of the switch with no effect,
        // and a null taskInfo throws into the catch below, which records the exception.
        @Override
        public void onChanged(@Nullable TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                    case PinUseMap:
                        // Each payload is checked with instanceof before the cast, so a payload of
                        // the wrong type is ignored.
                        if (taskInfo.data instanceof String) {
                            String name = (String) taskInfo.data;
                            pinNameByClick = name;
                            setPinByClick = true;
                        }
                        break;

                    case SetLongClickPin:
                        // The payload is read as a name at index 0 and a LatLng at index 1.
                        if (taskInfo.data instanceof Object[]) {
                            Object[] objects = (Object[]) taskInfo.data;
                            String name = (String) objects[0];
                            LatLng latLng = (LatLng) objects[1];
                            prepareToSetPin(latLng, name);
                        }
                        break;

                    case PinCurrentLocation:
                        if (taskInfo.data instanceof String) {
                            String name = (String) taskInfo.data;
                            // Uses the last stored own position, which is 0,0 before any fix.
                            LatLng latLng = new LatLng(myLocationLat, myLocationLon);
                            prepareToSetPin(latLng, name);
                        }
                        break;

                    case UpdateUnits:
                        // Redraws the scale and pin distance in the newly chosen unit; with no pin
                        // set, setPinDistance throws on the null position inside its own try and
                        // leaves its text as it was.
                        onCameraChange(cameraPosition);
                        setPinDistance(latLngPin);
                        break;

                    case UpdatePinColor:
                        // Redraws only when a pin name and position both exist; setPin picks up
                        // the current pointer type for the icon and the line colour.
                        if (pinTitle == null) {
                            break;
                        }
                        if (latLngPin == null) {
                            break;
                        }
                        setPin(latLngPin, pinTitle);
                        LatLng position = new LatLng(myLocationLat, myLocationLon);
                        setPinConnectionLine(position, latLngPin);
                        break;

                    case AddMark:
                        // Opens the add-waypoint dialog and clears the current pin, its line and
                        // its bearing and distance texts.
                        context.commonUtility.showAddWayPointFromDialog();
                        if (marker != null) {
                            marker.remove();
                        }
                        if (polyline != null) {
                            polyline.remove();
                            latLngPin = null;
                        }
                        angelTxt.setText("");
                        distanceTxt.setText("");

                        break;

                    case GoToMyLocation:
                        // Only sets the flag; the camera moves on the next initLocationListener
                        // run.
                        isMoveToMyLocation = true;
                        break;

                    case NavigatePin:
                        if (taskInfo.data instanceof WayPointInfo) {
                            // A pending retry is cancelled first, so only the newest NavigatePin
                            // waypoint is applied.
                            waitGoogleMapForPinHandler.removeCallbacks(waitGoogleMapForPinRunnable);
                            WayPointInfo wayPointInfo = (WayPointInfo) taskInfo.data;

                            if (googleMap == null) {
                                savedWayPointInfo = wayPointInfo;
                                // Waits 2000 ms for the map; the runnable then checks again every
                                // 1000 ms until the map is ready.
                                waitGoogleMapForPinHandler.postDelayed(waitGoogleMapForPinRunnable, 2000);
                            } else {
                                // The position is stored as "lat,lon" text, in the same form
                                // prepareToSetPin writes; for example "51.5,-0.12" parses to 51.5
                                // and -0.12.
                                String[] latLngArray = wayPointInfo.latLng.split(",");
                                double lat = Double.parseDouble(latLngArray[0]);
                                double lon = Double.parseDouble(latLngArray[1]);
                                LatLng pinPosition = new LatLng(lat, lon);

                                setPin(pinPosition, wayPointInfo.name);
                                // setPin does not write the distance text, so it is filled in
                                // here.
                                setPinDistance(pinPosition);
                                setAngel(myLocationLat, myLocationLon,
                                        pinPosition.latitude, pinPosition.longitude);
                            }
                        }

                        break;
                }
            } catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Forwards resume to the MapView, registers the observer on the first resume only, then starts
     * the compass and location updates.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (mapFragment != null) {
                mapFragment.onResume();
            }
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity is the lifecycle owner, so the observer stays registered while the
                // fragment is paused and handles messages then too.
                taskInfoChanged.observe(context, taskInfoObserver);
            }

            compass.start();
            initLocationListener();
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stops the compass and GPS updates while the fragment is not in the foreground; onStop
     * repeats the same two calls.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mapFragment != null) {
                mapFragment.onPause();
            }
            compass.stop();
            locationManager.removeUpdates(this);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Forwards destroy to the MapView, which needs each lifecycle call passed on to it.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (mapFragment != null) {
                mapFragment.onDestroy();
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Repeats the stop steps of onPause.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            compass.stop();
            locationManager.removeUpdates(this);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The MapView must get onCreate before getMapAsync; onMapReady later delivers the map.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);

            // Once a map exists, a view that is shown again keeps its MapView and is not set up a
            // second time.
            if (googleMap == null) {
                mapFragment = (MapView) view.findViewById(R.id.navigateMap);
                mapFragment.onCreate(savedInstanceState);
                mapFragment.onResume();
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Inflates and binds the layout on the first call only; later calls return the cached rootView
     * without binding again.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.waypoint_fragment_navigate, container, false);

                gson = new Gson();
                mapNet = (RelativeLayout) rootView.findViewById(R.id.navigateMapNet);
                radiusTxt = (TextView) rootView.findViewById(R.id.navigateRadiusTxt);
                radiusImg = (ImageView) rootView.findViewById(R.id.navigateRadiusImg);
                compassLyt = (RelativeLayout) rootView.findViewById(R.id.navigateCompassLyt);
                compassImg = (ImageView) rootView.findViewById(R.id.navigateCompassImg);
                arrowImg = (ImageView) rootView.findViewById(R.id.navigateArrowImg);
                distanceTxt = (TextView) rootView.findViewById(R.id.navigateDistanceTxt);
                angelTxt = (TextView) rootView.findViewById(R.id.navigateAngelTxt);
                desNameTxt = (TextView) rootView.findViewById(R.id.navigationDesNameTxt);
                aimImg = (ImageView) rootView.findViewById(R.id.navigateAimImg);
                aimLocationTxt = (TextView) rootView.findViewById(R.id.navigateAimLocationTxt);
                aimDistanceTxt = (TextView) rootView.findViewById(R.id.navigateAimDistanceTxt);
                aimDegreeTxt = (TextView) rootView.findViewById(R.id.navigateAimDegreeTxt);
                netLineVerLyt = (LinearLayout) rootView.findViewById(R.id.navigateNetLineVerLyt);
                horLineOne = (LinearLayout) rootView.findViewById(R.id.navigateHorLineOne);
                horLineTwo = (LinearLayout) rootView.findViewById(R.id.navigateHorLineTwo);
                horLineThree = (LinearLayout) rootView.findViewById(R.id.navigateHorLineThree);
                horLineFour = (LinearLayout) rootView.findViewById(R.id.navigateHorLineFour);
                horLineFive = (LinearLayout) rootView.findViewById(R.id.navigateHorLineFive);
                layerLyt = (LinearLayout) rootView.findViewById(R.id.navigateLayerLyt);
                layerLyt.setOnClickListener(this);
                netLyt = (LinearLayout) rootView.findViewById(R.id.navigateMapLyt);
                netLyt.setOnClickListener(this);
                plusLyt = (LinearLayout) rootView.findViewById(R.id.navigatePlusLyt);
                plusLyt.setOnClickListener(this);
                minusLyt = (LinearLayout) rootView.findViewById(R.id.navigateMinusLyt);
                minusLyt.setOnClickListener(this);
                locationLyt = (LinearLayout) rootView.findViewById(R.id.navigateLocationLyt);
                locationLyt.setOnClickListener(this);

                // The compass is built here, but it reports nothing until onResume calls
                // compass.start().
                compass = new Compass(context);
                Compass.CompassListener compassListener = getCompassListener();
                compass.setListener(compassListener);

                // Sizes cannot be computed yet because nothing is measured; setSizes defers the
                // work to the first pre-draw pass.
                setSizes();

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            } catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }

    /**
     * Sizes the compass, arrow and grid from measured dimensions during the first pre-draw pass;
     * each listener removes itself, so it runs once, and returns true so that the frame still
     * draws.
     */
    private void setSizes() {
        try {
            compassLyt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (compassLyt.getViewTreeObserver().isAlive()) {
                        compassLyt.getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // Integer arithmetic runs before Math.round; for a height of 405, the compass
                    // gets 405*90/100 = 364 and the arrow 405*65/100 = 263.
                    int sizeTotal = compassLyt.getHeight();
                    int compassImgSize = Math.round(sizeTotal * 90 / 100);
                    int arrowSize = Math.round(sizeTotal * 65 / 100);

                    RelativeLayout.LayoutParams compassParam = (RelativeLayout.LayoutParams) compassImg.getLayoutParams();
                    compassParam.height = compassImgSize;
                    compassParam.width = compassImgSize;
                    compassImg.setLayoutParams(compassParam);

                    RelativeLayout.LayoutParams arrowParam = (RelativeLayout.LayoutParams) arrowImg.getLayoutParams();
                    arrowParam.height = arrowSize;
                    arrowParam.width = arrowSize;
                    arrowImg.setLayoutParams(arrowParam);

                    return true;
                }
            });

            netLineVerLyt.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (netLineVerLyt.getViewTreeObserver().isAlive()) {
                        netLineVerLyt.getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // For a width W, the aim image and the first and last strips get W/2 and the
                    // three middle strips get W, giving a column four squares high; W = 300 gives
                    // 150, 300, 300, 300, 150.
                    int squareTotal = netLineVerLyt.getWidth();

                    RelativeLayout.LayoutParams aimParam = (RelativeLayout.LayoutParams) aimImg.getLayoutParams();
                    // Integer division truncates before Math.round, so a width of 301 gives 150.
                    int haltSquareSize = Math.round(squareTotal / 2);
                    aimParam.width = haltSquareSize;
                    aimParam.height = haltSquareSize;

                    LinearLayout.LayoutParams radiusParam = (LinearLayout.LayoutParams) radiusImg.getLayoutParams();
                    radiusParam.width = squareTotal;
                    radiusImg.setLayoutParams(radiusParam);

                    LinearLayout.LayoutParams horParamOne = (LinearLayout.LayoutParams) horLineOne.getLayoutParams();
                    horParamOne.height = haltSquareSize;
                    horLineOne.setLayoutParams(horParamOne);

                    LinearLayout.LayoutParams horParamTwo = (LinearLayout.LayoutParams) horLineTwo.getLayoutParams();
                    horParamTwo.height = squareTotal;
                    horLineTwo.setLayoutParams(horParamTwo);

                    LinearLayout.LayoutParams horParamThree = (LinearLayout.LayoutParams) horLineThree.getLayoutParams();
                    horParamThree.height = squareTotal;
                    horLineThree.setLayoutParams(horParamThree);

                    LinearLayout.LayoutParams horParamFour = (LinearLayout.LayoutParams) horLineFour.getLayoutParams();
                    horParamFour.height = squareTotal;
                    horLineFour.setLayoutParams(horParamFour);

                    LinearLayout.LayoutParams horParamFive = (LinearLayout.LayoutParams) horLineFive.getLayoutParams();
                    horParamFive.height = haltSquareSize;
                    horLineFive.setLayoutParams(horParamFive);

                    return true;
                }
            });

        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Does nothing without fine location permission. Otherwise it seeds the position from the
     * newer of the last GPS and network fixes, optionally centres the map, and then asks for GPS
     * updates.
     */
    private void initLocationListener() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // A missing fix counts as time 0; when both are missing, onLocationChanged
                // receives null and returns at once.
                long gpsTime = 0;
                long networkTime = 0;

                if (gpsLocation != null) {
                    gpsTime = gpsLocation.getTime();
                }

                if (networkLocation != null) {
                    networkTime = networkLocation.getTime();
                }

                // GPS wins only when it is strictly newer, so equal times choose network; for
                // example GPS 1000 and network 900 choose GPS.
                if (gpsTime - networkTime > 0) {
                    onLocationChanged(gpsLocation);

                } else {
                    onLocationChanged(networkLocation);
                }

                // Runs after the seeding, so the camera moves to the fresh fix rather than the
                // older one.
                if (isMoveToMyLocation) {
                    isMoveToMyLocation = false;
                    moveToMyLocation();
                }

                // Asks for GPS fixes at least 3000 ms apart, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Turns the compass image by the negative azimuth, animating from the previous drawn angle; an
     * azimuth of 30 draws the image at -30 degrees. fillAfter keeps the final angle.
     */
    private void adjustArrow(float azimuth) {
        try {
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            an.setDuration(200);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            compassImg.startAnimation(an);
            currentAzimuth = azimuth;
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * When the configured north matches the true-north string and a field exists, the declination
     * is added to the reading; a reading of 100 with a declination of 3 becomes 103.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(float newAzimuth) {
                if (context.configSettings.getNorth().equals(context.getResources().getString(R.string.waypoint_trueNorth))) {
                    if (geomagneticField != null) {
                        newAzimuth += context.navigateFrg.geomagneticField.getDeclination();
                    }
                }

                adjustArrow(newAzimuth);

                // The arrow follows the heading only after setArrowImgAngle's animation has
                // finished.
                if (!isPinMarked) {
                    return;
                }

                rotateArrowImg(newAzimuth);
            }
        };
    }

    /**
     * The view is disabled during the action and enabled again 200 ms later in finally, so
     * repeated taps in that time are ignored and an exception does not leave the button disabled.
     */
    @Override
    public void onClick(final View v) {
        try {
            v.setEnabled(false);
            switch (v.getId()) {
                case R.id.navigateMapLyt:
                    showHideNet();
                    break;
                case R.id.navigatePlusLyt:
                    mapZoomIn();
                    break;
                case R.id.navigateMinusLyt:
                    mapZoomOut();
                    break;
                case R.id.navigateLocationLyt:
                    moveToMyLocation();
                    break;
                case R.id.navigateLayerLyt:
                    changeLayer();
                    break;
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Cycles NORMAL, SATELLITE, TERRAIN, HYBRID and back to NORMAL; any other map type is left
     * unchanged.
     */
    private void changeLayer() {
        try {
            if (googleMap == null) {
                return;
            }

            int mapType = googleMap.getMapType();
            if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else if (mapType == GoogleMap.MAP_TYPE_TERRAIN) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showHideNet() {
        try {
            if (mapNet.getVisibility() == View.VISIBLE) {
                mapNet.setVisibility(View.GONE);
            } else {
                mapNet.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Zooms one level in from the current camera zoom.
     */
    private void mapZoomIn() {
        try {
            if (googleMap == null) {
                return;
            }

            float zoom = googleMap.getCameraPosition().zoom + 1;
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Zooms one level out from the current camera zoom.
     */
    private void mapZoomOut() {
        try {
            if (googleMap == null) {
                return;
            }

            float zoom = googleMap.getCameraPosition().zoom - 1;
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Centres the map on the stored own position at zoom 16; before the first fix this is 0,0.
     */
    private void moveToMyLocation() {
        try {
            if (googleMap == null) {
                return;
            }

            LatLng location = new LatLng(myLocationLat, myLocationLon);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * A null fix is ignored, as happens when initLocationListener finds no last known location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        try {
            myLocationLat = location.getLatitude();
            myLocationLon = location.getLongitude();

            // Floor truncates toward negative infinity at six decimals: 12.3456789 becomes
            // 12.345678 and -12.3456789 becomes -12.345679.
            myLocationLat = Math.floor(myLocationLat * 1000000) / 1000000;
            myLocationLon = Math.floor(myLocationLon * 1000000) / 1000000;

            // Uses the unrounded position, the altitude and the current time; the field supplies
            // the declination for true-north readings.
            geomagneticField = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis()
            );
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stores the map and registers this fragment for all map callbacks; setMyLocationEnabled comes
     * first, so if it throws the later registrations are skipped.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            googleMap = map;
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setOnCameraChangeListener(this);
            googleMap.setOnMyLocationChangeListener(this);
            googleMap.setOnMapLongClickListener(this);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerDragListener(this);
            googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
            googleMap.setOnCameraMoveListener(this);

            // Flies to the stored position, which is still 0,0 if no fix has arrived yet.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocationLat, myLocationLon), 16));
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        try {
            this.cameraPosition = cameraPosition;

            // Get the visible region of the map.
            VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
            // Corners of the visible area; the midpoints of opposite edges give its width and its
            // height in metres.
            LatLng farRight = visibleRegion.farRight;
            LatLng farLeft = visibleRegion.farLeft;
            LatLng nearRight = visibleRegion.nearRight;
            LatLng nearLeft = visibleRegion.nearLeft;

            // Calculate the distance across the map
            float[] distanceWidth = new float[2];
            Location.distanceBetween(
                    (farRight.latitude + nearRight.latitude) / 2,
                    (farRight.longitude + nearRight.longitude) / 2,
                    (farLeft.latitude + nearLeft.latitude) / 2,
                    (farLeft.longitude + nearLeft.longitude) / 2,
                    distanceWidth
            );
            float[] distanceHeight = new float[2];
            Location.distanceBetween(
                    (farRight.latitude + farLeft.latitude) / 2,
                    (farRight.longitude + farLeft.longitude) / 2,
                    (nearRight.latitude + nearLeft.latitude) / 2,
                    (nearRight.longitude + nearLeft.longitude) / 2,
                    distanceHeight
            );

            // Visible radius.
            float radius;

            // choose the larger
            if (distanceHeight[0] > distanceWidth[0]) {
                // Example: a width of 800 m and a height of 1200 m give 1200, and dividing by 5
                // gives 240 per grid square.
                radius = distanceHeight[0];
            } else {
                radius = distanceWidth[0];
            }

            // Divide to 5 part.
            radius = radius / 5;

            // Metric text drops the fraction of the float, so "240.0" becomes "240 M"; imperial
            // text converts to feet and casts to long, so 240 m becomes "787 FT".
            String text;
            String unit;
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.waypoint_metric))) {
                text = String.valueOf(radius);
                if (text.contains(".")) {
                    text = text.substring(0, text.indexOf("."));
                }
                unit = "M";
            } else {
                text = String.valueOf((long) (radius * 3.28084));
                if (text.contains(".")) {
                    text = text.substring(0, text.indexOf("."));
                }
                unit = "FT";
            }

            text = text + " " + unit;
            radiusTxt.setText(text);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Acts only after PinUseMap has armed setPinByClick; other taps are ignored.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        try {
            if (setPinByClick) {
                setPinByClick = false;
                prepareToSetPin(latLng, pinNameByClick);
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Clears the current pin, its line and its texts, then opens the title dialog and passes it
     * the pressed position.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        try {
            if (marker != null) {
                marker.remove();
            }

            if (polyline != null) {
                polyline.remove();
                latLngPin = null;
            }

            angelTxt.setText("");
            distanceTxt.setText("");
            String msg = context.getResources().getString(R.string.waypoint_setPinUseMap);
            context.commonUtility.showPinTitleDialog(msg, true, latLng);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Hides the info window and removes the line; isPinDragging stops setPinConnectionLine from
     * drawing until the drag ends.
     */
    @Override
    public void onMarkerDragStart(Marker mark) {
        try {
            isPinDragging = true;
            mark.hideInfoWindow();

            if (polyline != null) {
                polyline.remove();
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Updates the distance and bearing live on each drag step.
     */
    @Override
    public void onMarkerDrag(Marker mark) {
        try {
            LatLng markerLatLng = mark.getPosition();
            setPinDistance(markerLatLng);
            setAngel(myLocationLat, myLocationLon, markerLatLng.latitude, markerLatLng.longitude);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Updates the snippet, the distance and the bearing for the new position, moves any stored
     * entry to it, and draws the line again now that dragging has ended.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        try {
            isPinDragging = false;
            marker.showInfoWindow();

            LatLng markerLatLng = marker.getPosition();
            String locationText = context.methods.getCoordinateByFormat(markerLatLng.latitude, markerLatLng.longitude);
            marker.setSnippet(locationText);

            setPinDistance(markerLatLng);
            setAngel(myLocationLat, myLocationLon, markerLatLng.latitude, markerLatLng.longitude);

            // Built from latLngPin before it is replaced, in the "lat,lon" form prepareToSetPin
            // uses as the key, so the stored entry can be found.
            String oldLatLngName = latLngPin.latitude + "," + latLngPin.longitude;

            if (context.pinsHashMap.containsKey(oldLatLngName)) {
                context.methods.updateLocation(oldLatLngName, markerLatLng);
                context.scheduleTask(Enums.LiveDataMsg.UpdatePinLocation, null);
            }

            // Set only after the key above is built; setting it earlier would look up the new
            // position instead.
            latLngPin = markerLatLng;
            LatLng position = new LatLng(myLocationLat, myLocationLon);
            setPinConnectionLine(position, markerLatLng);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Replaces any stored entry at the same position, shows the save notice unless that setting is
     * on, draws the pin and stores it under the key "lat,lon"; LatLng(51.5, -0.12) gives
     * "51.5,-0.12".
     */
    private void prepareToSetPin(LatLng pinLatLng, String name) {
        try {
            boolean isExist = context.methods.checkIfLocationExists(pinLatLng);
            if (isExist) {
                context.methods.deleteLocation(pinLatLng);
            }

            if (!context.configSettings.getSaveInfoNotify()) {
                String msg = "The mark has been saved. You can find saved marks in 'Way Points' section.";
                context.commonUtility.showSavePinDialog(msg);
            }

            setPin(pinLatLng, name);

            long currentTime = context.methods.getCurrentTime();
            String latLngName = pinLatLng.latitude + "," + pinLatLng.longitude;


            // Maps the key to {name: time}; putAll replaces an existing entry with the same key.
            HashMap<String, HashMap<String, Long>> mapTemp = new HashMap<>();
            HashMap<String, Long> timeMap = new HashMap<>();
            timeMap.put(name, currentTime);
            mapTemp.put(latLngName, timeMap);

            context.pinsHashMap.putAll(mapTemp);
            // The whole map is serialised and saved again after each pin.
            String text = gson.toJson(context.pinsHashMap);
            context.configSettings.setLocalWayPoints(text);

            WayPointInfo wayPointInfo = new WayPointInfo();
            wayPointInfo.latLng = latLngName;
            wayPointInfo.name = name;
            wayPointInfo.time = currentTime;
            context.pinsArray.add(wayPointInfo);
            context.scheduleTask(Enums.LiveDataMsg.UpdateWayPoints, null);

            // Descending by time, so a pin with time 200 sorts before one with time 100.
            Collections.sort(context.pinsArray, new Comparator<WayPointInfo>() {
                @Override
                public int compare(WayPointInfo o1, WayPointInfo o2) {
                    return Long.valueOf(o2.time).compareTo(Long.valueOf(o1.time));
                }
            });

            setPinDistance(pinLatLng);

        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds a draggable marker with the name and the formatted coordinates, picks its icon by
     * pointer type (0 yellow, 1 green, 2 red, any other blue), and scales it to the pin
     * dimensions.
     */
    private void setPin(LatLng position, String name) {
        try {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(position);
            markerOptions.title(name);
            markerOptions.draggable(true);
            String locationText = context.methods.getCoordinateByFormat(position.latitude, position.longitude);
            markerOptions.snippet(locationText);

            BitmapDrawable bitmapdraw;
            if (context.configSettings.getPointerType() == 0) {
                bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.waypoint_pin_map_yellow_icon);
            } else if (context.configSettings.getPointerType() == 1) {
                bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.waypoint_pin_map_green_icon);
            } else if (context.configSettings.getPointerType() == 2) {
                bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.waypoint_pin_map_red_icon);
            } else {
                bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.waypoint_pin_map_blue_icon);
            }
            Bitmap b = bitmapdraw.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b,
                    context.getResources().getDimensionPixelSize(R.dimen.waypoint_pin_width),
                    context.getResources().getDimensionPixelSize(R.dimen.waypoint_pin_height),
                    false);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));

            // clear removes every marker and line from the map, so after this call the map holds
            // only the new pin and its line.
            googleMap.clear();
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
            marker = googleMap.addMarker(markerOptions);
            marker.showInfoWindow();

            LatLng myLocation = new LatLng(myLocationLat, myLocationLon);
            setPinConnectionLine(myLocation, position);

            // Recorded after the line is drawn; setPinConnectionLine gets the position as an
            // argument and does not read this field.
            latLngPin = position;
            pinTitle = name;

            // Writes the bearing text that the info window adds to the snippet.
            setAngel(myLocationLat, myLocationLon, position.latitude, position.longitude);
            desNameTxt.setText(name);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Writes the straight distance from own position to the given point, in metres or in feet
     * (distance × 3.28084).
     */
    private void setPinDistance(LatLng pinLatLng) {
        try {
            Location myLocation = new Location("");
            myLocation.setLatitude(myLocationLat);
            myLocation.setLongitude(myLocationLon);

            Location pinLocation = new Location("");
            pinLocation.setLatitude(pinLatLng.latitude);
            pinLocation.setLongitude(pinLatLng.longitude);

            float distance = pinLocation.distanceTo(myLocation);
            String text;
            String unit;
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.waypoint_metric))) {
                text = String.valueOf(distance);
                unit = "M";
            } else {
                text = String.valueOf(distance * 3.28084);
                unit = "F";
            }
            // toPlainString expands exponent forms such as "1.5E7" into plain digits before the
            // text is cut.
            text = new BigDecimal(text).toPlainString();
            if (text.contains(".")) {
                // Keeps one digit after the point by cutting, not rounding; 1234.567 becomes
                // "1234.5 M".
                text = text.substring(0, text.indexOf(".") + 2);
            }

            text = text + " " + unit;
            distanceTxt.setText(text);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Does nothing while dragging or when there is no pin; the colour follows the same
     * pointer-type choice as the pin icon.
     */
    private void setPinConnectionLine(LatLng myLocation, LatLng pinLatLng) {
        try {
            if (isPinDragging) {
                return;
            }

            if (pinLatLng == null) {
                return;
            }

            int color;
            if (context.configSettings.getPointerType() == 0) {
                color = context.getResources().getColor(R.color.waypoint_pin_yellow);
            } else if (context.configSettings.getPointerType() == 1) {
                color = context.getResources().getColor(R.color.waypoint_pin_green);
            } else if (context.configSettings.getPointerType() == 2) {
                color = context.getResources().getColor(R.color.waypoint_pin_red);
            } else {
                color = context.getResources().getColor(R.color.waypoint_pin_blue);
            }

            // The previous line is removed, so only one line is drawn from this field at a time.
            if (polyline != null) {
                polyline.remove();
            }
            polyline = googleMap.addPolyline(new PolylineOptions()
                    .add(myLocation, pinLatLng)
                    .geodesic(true)
                    .width(5)
                    .color(color));
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Computes the initial great-circle bearing from own position to the pin with atan2, which
     * yields -180..180, shifted to 0..360. A pin due east shows "90 deg". The int cast truncates
     * the fraction.
     */
    private void setAngel(double myLocationLat, double myLocationLon, double pinLocationLat, double pinLocationLon) {
        try {
            double fi = Math.toRadians(pinLocationLat);
            double gi = Math.toRadians(pinLocationLon);
            double fo = Math.toRadians(myLocationLat);
            double go = Math.toRadians(myLocationLon);
            // These are the north and east parts of the bearing; for a pin due north, y is 0 and x
            // is positive, so the result is 0.
            double x = (Math.cos(fo) * Math.sin(fi)) - (Math.sin(fo) * Math.cos(fi) * Math.cos(gi - go));
            double y = Math.sin(gi - go) * Math.cos(fi);
            double degree = Math.atan2(y, x);
            degree = Math.toDegrees(degree);
            // A pin due west gives atan2 = -90, and (-90 + 360) % 360 = 270.
            degree = (degree + 360) % 360;

            angelTxt.setText((int) degree + " deg");

            // Also stores the bearing for the arrow and resets its animation state.
            setArrowImgAngle((float) degree);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Uses the same six-decimal truncation as onLocationChanged, redraws the line and distance
     * when a pin exists, and refreshes the centre readout; the magnetic field is not rebuilt here.
     */
    @Override
    public void onMyLocationChange(Location location) {
        try {
            myLocationLat = location.getLatitude();
            myLocationLon = location.getLongitude();

            myLocationLat = Math.floor(myLocationLat * 1000000) / 1000000;
            myLocationLon = Math.floor(myLocationLon * 1000000) / 1000000;

            if (latLngPin != null) {
                LatLng myLocationLatLng = new LatLng(myLocationLat, myLocationLon);
                setPinConnectionLine(myLocationLatLng, latLngPin);
                setPinDistance(latLngPin);
            }

            setMapCenterLocation();
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Reads the centre of the visible bounds and shows its coordinates, its distance from own
     * position and its bearing; it runs on camera moves and on location changes.
     */
    private void setMapCenterLocation() {
        try {
            if (googleMap == null) {
                return;
            }

            // Get the center of the Map.
            VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
            LatLngBounds latLngBounds = visibleRegion.latLngBounds;
            LatLng centerLatLng = latLngBounds.getCenter();
            String location = context.methods.getCoordinateByFormat(centerLatLng.latitude, centerLatLng.longitude);
            aimLocationTxt.setText(location);
            setAimDistance(centerLatLng);
            setAimAngel(myLocationLat, myLocationLon, centerLatLng.latitude, centerLatLng.longitude);

        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows whole units only because of the long cast; 1234.9 m reads "FROM ME: 1234m", and 100 m
     * in imperial reads "FROM ME: 328ft".
     */
    private void setAimDistance(LatLng pinLatLng) {
        try {
            Location myLocation = new Location("");
            myLocation.setLatitude(myLocationLat);
            myLocation.setLongitude(myLocationLon);

            Location pinLocation = new Location("");
            pinLocation.setLatitude(pinLatLng.latitude);
            pinLocation.setLongitude(pinLatLng.longitude);

            float distance = pinLocation.distanceTo(myLocation);
            String text;
            String unit;
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.waypoint_metric))) {
                text = String.valueOf((long) distance);
                unit = "m";
            } else {
                text = String.valueOf((long) (distance * 3.28084));
                unit = "ft";
            }

            if (text.contains(".")) {
                text = text.substring(0, text.indexOf("."));
            }

            aimDistanceTxt.setText("FROM ME: " + text + unit);
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void setAimAngel(double myLat, double myLon, double pinLat, double pinLon) {
        try {
            double fi = Math.toRadians(pinLat);
            double gi = Math.toRadians(pinLon);
            double fo = Math.toRadians(myLat);
            double go = Math.toRadians(myLon);
            double x = (Math.cos(fo) * Math.sin(fi)) - (Math.sin(fo) * Math.cos(fi) * Math.cos(gi - go));
            double y = Math.sin(gi - go) * Math.cos(fi);
            double degree = Math.atan2(y, x);
            degree = Math.toDegrees(degree); // -180 ... 180
            // The formula matches setAngel, so the centre bearing and the pin bearing read alike;
            // change both together.
            degree = (degree + 360) % 360; // 0 ... 360
            // The int cast truncates, so 359.9 reads "359deg".
            aimDegreeTxt.setText((int) degree + "deg");
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Keeps the centre readout in step while the camera is moving.
     */
    @Override
    public void onCameraMove() {
        try {
            setMapCenterLocation();
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Runs a rotation from 0 to 0 only for its listener: isPinMarked is false for the 200 ms and
     * then true, so compass turns of the arrow wait until it ends. The arrow is drawn at 0 until
     * the next compass reading, which animates from the stored bearing.
     */
    private void setArrowImgAngle(float newAngle) {
        try {
            Animation animation = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isPinMarked = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isPinMarked = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            animation.setDuration(200);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);

            arrowImg.startAnimation(animation);
            // The next rotateArrowImg call uses pinAngle as the target bearing and
            // currentAzimuthArrow as its start.
            currentAzimuthArrow = newAngle;
            pinAngle = newAngle;
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Points the arrow at the pin relative to the heading, as bearing minus azimuth; a bearing of
     * 90 with a heading of 30 draws it at 60 degrees clockwise.
     */
    private void rotateArrowImg(float azimuth) {
        try {
            Animation animation = new RotateAnimation(currentAzimuthArrow, pinAngle - azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            animation.setDuration(200);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);

            arrowImg.startAnimation(animation);
            currentAzimuthArrow = pinAngle - azimuth;
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Required by LocationListener; provider status changes are ignored.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * One inflated view is reused for every marker. getInfoWindow supplies the whole window, so
     * getInfoContents is not used. The snippet is followed by the lower-cased bearing text, e.g.
     * "... 90 deg".
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once when the adapter is created in onMapReady.
         */
        private final View myContentsView = getLayoutInflater().inflate(R.layout.waypoint_custom_info_contents, null);

        @Override
        public View getInfoWindow(Marker marker) {
            // Uses the same pointer-type colour as the pin icon and the line.
            int color;
            if (context.configSettings.getPointerType() == 0) {
                color = context.getResources().getColor(R.color.waypoint_pin_yellow);
            } else if (context.configSettings.getPointerType() == 1) {
                color = context.getResources().getColor(R.color.waypoint_pin_green);
            } else if (context.configSettings.getPointerType() == 2) {
                color = context.getResources().getColor(R.color.waypoint_pin_red);
            } else {
                color = context.getResources().getColor(R.color.waypoint_pin_blue);
            }

            TextView title = ((TextView) myContentsView.findViewById(R.id.title));
            title.setText(marker.getTitle() + " ");
            TextView snippet = ((TextView) myContentsView.findViewById(R.id.snippet));
            // The bearing comes from angelTxt, so it shows the value from the last setAngel call.
            snippet.setText(marker.getSnippet() + " " + angelTxt.getText().toString().toLowerCase());

            title.setTextColor(color);
            snippet.setTextColor(color);

            return myContentsView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the deferred
     * NavigatePin work.
     */
    private Handler waitGoogleMapForPinHandler = new Handler();

    /**
     * Retries every 1000 ms until the map exists, then applies savedWayPointInfo in the same way
     * as the immediate NavigatePin path.
     */
    private Runnable waitGoogleMapForPinRunnable = new Runnable() {
        @Override
        public void run() {
            if (googleMap == null) {
                waitGoogleMapForPinHandler.postDelayed(this, 1000);
            } else {
                // savedWayPointInfo is read at run time, so a newer NavigatePin, which cancels
                // pending runs first, replaces the one applied.
                String[] latLngArray = savedWayPointInfo.latLng.split(",");
                double lat = Double.parseDouble(latLngArray[0]);
                double lon = Double.parseDouble(latLngArray[1]);
                LatLng pinPosition = new LatLng(lat, lon);

                setPin(pinPosition, savedWayPointInfo.name);
                setPinDistance(pinPosition);
                setAngel(myLocationLat, myLocationLon,
                        pinPosition.latitude, pinPosition.longitude);
            }
        }
    };
}
