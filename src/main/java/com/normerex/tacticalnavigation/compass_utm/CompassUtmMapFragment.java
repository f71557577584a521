/*
 * Shows a map screen that reports the map centre's coordinates in several formats, along with a
 * scale distance, a reverse-geocoded address, a compass heading and a ticking local and UTC clock.
 * onCreateView binds the views and buttons and asks for the map asynchronously; onMapReady stores
 * the map and registers the camera-idle callback. Each camera idle copies the camera target into
 * targetLocation, starts an address lookup, refreshes the coordinate labels and recomputes the
 * scale. onResume starts the compass, the one-second clock and location updates, and onPause stops
 * all three. Location fixes are stored and may move the camera, which then drives the idle
 * pipeline.
 */
package com.normerex.tacticalnavigation.compass_utm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Map callbacks are delivered on the main thread, so the fields below are read and written there.
 * The only exception is GetAddressTask.doInBackground, which reads geocoder and calls isOnline
 * from a pool thread.
 */
public class CompassUtmMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener {

    /**
     * Log tag used by the camera movement callbacks.
     */
    private final String TAG = "CompassMap";

    /**
     * Ties the place-search activity result back to clickSearch in onActivityResult; any other
     * request code is ignored there.
     */
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 666;

    /**
     * Local time uses the device's default time zone, while gmtFormat forces UTC, so the two clock
     * labels differ by the zone offset.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");
    /**
     * The day-of-week abbreviation follows the default locale and is upper-cased before display.
     */
    private final DateTimeFormatter dayOfWeekFormat = DateTimeFormat.forPattern("EEE");

    /**
     * Null until onMapReady runs, which is why button handlers and centerMap guard against it or
     * catch the failure.
     */
    private GoogleMap mMap;

    private Compass compass;
    /**
     * Camera centre captured at the last idle; every label updater shows the empty-text string
     * while this is null.
     */
    private LatLng targetLocation;
    /**
     * Latest fix from either provider, seeded from the last known GPS fix; centerMap falls back to
     * the map's own location when it is null.
     */
    private Location currentLocation;

    /**
     * Recreated on each resume by startTimer and used by stopTimer to cancel the pending tick.
     */
    private Handler handler;

    private LocationManager locationManager;

    private TextView azimuthTextView;
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;
    private TextView txtDayOfWeek;
    private TextView latDmsTextView;
    private TextView lonDmsTextView;
    private TextView utmLocTextView;
    private TextView latDTextView;
    private TextView lonDTextView;
    private TextView latDmTextView;
    private TextView lonDmTextView;
    private TextView txtDistance;
    private RelativeLayout layAddress;
    private TextView lblAddress;
    private ImageButton btnArrow;
    private View trackingBtn;
    private GridView gridView;

    private Geocoder geocoder;

    /**
     * Cleared when the permission request is denied; the next requestLocationUpdates call then
     * only resets it to true and returns, so one resume passes without asking again and the
     * following one asks.
     */
    private boolean locationPermisiionAllowed = true;
    /**
     * Becomes true after the first fix recentres the map; later fixes recentre only while tracking
     * is on.
     */
    private boolean isMapCentered = false;
    /**
     * Set when a searched place moves the camera, so the idle that follows skips reverse geocoding
     * and keeps the place's own address on screen.
     */
    private boolean fromPlace = false;

    /**
     * Collapsed x position of the address panel, computed once after the first layout and used as
     * the target when sliding it closed.
     */
    float addressX = 0f;

    /**
     * Updates the four date and time labels and reposts itself one second later, so the clock
     * keeps ticking until stopTimer removes the pending post.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            DateTime dateTime = new DateTime();

            localTimeTextView.setText(dateTime.toString(localFormat));
            gmtTimeTextView.setText(dateTime.toString(gmtFormat));
            dateTextView.setText(dateTime.toString(dateFormat));
            txtDayOfWeek.setText(dateTime.toString(dayOfWeekFormat).toUpperCase());

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Both providers registered in requestLocationUpdates feed this one listener, so the newest
     * fix from either wins.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;

            if (currentLocation != null) {
                // Recentres on the first usable fix, then on every fix only while the tracking
                // button is in its selected state.
                if (!isMapCentered || trackingBtn.isSelected()) {
                    isMapCentered = true;
                    centerMap();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public CompassUtmMapFragment() {
        // Required empty public constructor
    }

    /**
     * Binds every view, wires the buttons, creates the compass and geocoder, and requests the map;
     * onMapReady arrives later, so the map may still be null while these handlers run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.compass_utm_map_fragment, container, false);

        // Any initialisation failure is swallowed and the map fragment is still asked for its map
        // below.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
        }

        trackingBtn = rootView.findViewById(R.id.trackingBtn);
        localTimeTextView = (TextView) rootView.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = (TextView) rootView.findViewById(R.id.gmtTimeTextView);
        dateTextView = (TextView) rootView.findViewById(R.id.dateTextView);
        txtDayOfWeek = (TextView) rootView.findViewById(R.id.txtDayOfWeek);
        azimuthTextView = (TextView) rootView.findViewById(R.id.azimuthTextView);
        latDmsTextView = (TextView) rootView.findViewById(R.id.latDmsTextView);
        lonDmsTextView = (TextView) rootView.findViewById(R.id.lonDmsTextView);
        utmLocTextView = (TextView) rootView.findViewById(R.id.utmLocTextView);
        latDTextView = (TextView) rootView.findViewById(R.id.latDTextView);
        lonDTextView = (TextView) rootView.findViewById(R.id.lonDTextView);
        latDmTextView = (TextView) rootView.findViewById(R.id.latDmTextView);
        lonDmTextView = (TextView) rootView.findViewById(R.id.lonDmTextView);
        txtDistance = (TextView) rootView.findViewById(R.id.txtDistance);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        layAddress = (RelativeLayout) rootView.findViewById(R.id.layAddress);
        lblAddress = (TextView) rootView.findViewById(R.id.lblAddress);

        btnArrow = (ImageButton) rootView.findViewById(R.id.btnArrow);

        // Runs once after the first layout, when widths are known; the listener is removed first
        // so later layouts don't shift the panel again and again.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Once laid out, slide the address panel left so only the arrow button stays visible
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Devices older than API 16 only have the older method name for removing the
                    // listener.
                    btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // For example, with x 0, panel width 300 px and arrow width 48 px, addressX is 0 -
                // 300 + 48 + 10 = -242, leaving 58 px of the panel on screen.
                addressX = layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10f;
                layAddress.setX(addressX);
            }
        });

        // Toggles the panel: the selected state slides it right, and the unselected state returns
        // it to the stored addressX.
        btnArrow.setOnClickListener((v) -> {
            btnArrow.setSelected(!btnArrow.isSelected());

            if (btnArrow.isSelected()) {
                // The open target is computed from the panel's current x, so tapping while a slide
                // is still running yields a different end position than tapping at rest.
                layAddress.animate().x(layAddress.getX() + layAddress.getWidth() - btnArrow.getWidth() - CompassUtmAppManager.getInstance().pxFromDp(72f)).setDuration(500);
            } else {
                layAddress.animate().x(addressX).setDuration(500);
            }
        });

        // The selected state of this button is what onLocationChanged reads to decide whether to
        // follow each new fix.
        trackingBtn.setOnClickListener((v) -> v.setSelected(!v.isSelected()));

        // Sends a map link for the camera centre (not the device location) through an SMS app;
        // failure to find one shows a toast, and any other error is swallowed.
        rootView.findViewById(R.id.smsButton).setOnClickListener((v) -> {
            try {
                if (mMap != null) {
                    LatLng latLng = mMap.getCameraPosition().target;

                    String strLat = String.format(Locale.US, "%f", latLng.latitude).replace(",", ".");
                    String strLng = String.format(Locale.US, "%f", latLng.longitude).replace(",", ".");

                    String mapURL = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", strLat, strLng);

                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // This MIME type targets messaging apps, which read the text from the sms_body
                    // extra.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("sms_body", mapURL);

                    try {
                        startActivity(sendIntent);
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
            }
        });

        // Offers the same centre-point link through the system chooser as plain text.
        rootView.findViewById(R.id.shareButton).setOnClickListener((v) -> {
            try {
                if (mMap != null) {
                    LatLng latLng = mMap.getCameraPosition().target;

                    String strLat = String.format(Locale.US, "%f", latLng.latitude).replace(",", ".");
                    String strLng = String.format(Locale.US, "%f", latLng.longitude).replace(",", ".");

                    String mapURL = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", strLat, strLng);

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mapURL);

                    startActivity(Intent.createChooser(sendIntent, "Share Location"));
                }
            } catch (Exception e) {
            }
        });

        // Switches the grid overlay's display mode.
        rootView.findViewById(R.id.gridButton).setOnClickListener((v) -> gridView.toggleShowOnlyTarget());
        rootView.findViewById(R.id.btnZoomIn).setOnClickListener((v) -> {
            try {
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                }
            } catch (Exception e) {
            }
        });
        rootView.findViewById(R.id.btnZoomOut).setOnClickListener((v) -> {
            try {
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
                }
            } catch (Exception e) {
            }
        });
        rootView.findViewById(R.id.btnSearch).setOnClickListener((v) -> clickSearch());
        rootView.findViewById(R.id.mapModeButton).setOnClickListener((v) -> changeMapType());
        rootView.findViewById(R.id.myLocationButton).setOnClickListener((v) -> centerMap());

        // The compass drives its own arrow image and azimuth label; it only runs between start in
        // onResume and stop in onPause.
        compass = new Compass(getActivity());
        compass.setArrowImageView((ImageView) rootView.findViewById(R.id.compassImageView));
        compass.setAzimuthTextView(azimuthTextView);

        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // Requests the map asynchronously; onMapReady on this fragment receives it.
        SupportMapFragment fragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);

        return rootView;
    }

    /**
     * locationManager must be fetched before requestLocationUpdates runs, because that method and
     * cancelLocationUpdates both use it.
     */
    @Override
    public void onResume() {
        super.onResume();

        compass.start();

        startTimer();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        requestLocationUpdates();
    }

    /**
     * Returns true only when neither GPS nor network location is enabled. A provider whose check
     * throws counts as disabled, so two failed checks also return true.
     */
    public boolean checkLocationServiceAvailability(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the clock, the compass and location updates before handing off to the superclass,
     * which mirrors what onResume started.
     */
    @Override
    public void onPause() {
        stopTimer();
        compass.stop();
        cancelLocationUpdates();

        super.onPause();
    }

    private String shareInfo() {
        LatLng latLng = mMap.getCameraPosition().target;
        String strMessage = "LAT: " + latLng.latitude + " LNG: " + latLng.longitude + "\n";

        boolean noInfo = lblAddress.getText().toString().contentEquals("Sorry no results found");
        if (!noInfo) {
            strMessage += lblAddress.getText();
        }

        return strMessage;
    }

    /**
     * Moves to the stored fix, or to the map's own location if none is stored, at zoom 16. If the
     * map or both locations are missing, the resulting exception is caught and nothing moves.
     */
    private void centerMap() {
        try {
            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }

            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        } catch (Exception e) {

        }
    }

    /**
     * Called from onResume and again after permission is granted. It registers both providers when
     * enabled, seeds currentLocation and turns on the map's location layer if the map already
     * exists.
     */
    private void requestLocationUpdates() {
        if (!locationPermisiionAllowed) {
            locationPermisiionAllowed = true;
            return;
        }

        // check location permission
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // onRequestPermissionsResult does not check this request code; it reads only the first
            // grant result.
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    777);

            return;
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network fixes arrive at most every 1000 ms and after 10 m of movement; GPS below
                // uses a 50 m threshold.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000,
                        10, locationListener);
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000,
                        50, locationListener);
            }

            // May be null when GPS has no cached fix, in which case centerMap falls back to the
            // map's location.
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // The map may not be ready yet; onMapReady enables the same layer when it arrives, so
            // both call orders end with the layer on.
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Skips removal when neither permission is held, which matches the case where nothing was
     * registered.
     */
    private void cancelLocationUpdates() {
        // check location permission
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.removeUpdates(locationListener);
    }

    /**
     * A new Handler binds to the calling thread's looper, here the main thread, so timerRunnable
     * can update views directly.
     */
    private void startTimer() {
        // Start the initial runnable task by posting through the handler
        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Opens the full-screen place search; its result comes back through onActivityResult under
     * PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    public void clickSearch() {
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (Exception e) {

        }
    }

    /**
     * Sets fromPlace before moving the camera so the idle caused by this animation keeps the place
     * address instead of geocoding. The current zoom is kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);

                fromPlace = true;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), mMap.getCameraPosition().zoom));

                lblAddress.setText(place.getAddress());
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Each updater reads targetLocation, so it must already hold the new camera centre.
     */
    private void updateLocation() {
        updateDmsTextViews();
        updateDTextViews();
        updateDmTextViews();
        updateUtmTextViews();
    }

    private void updateDmsTextViews() {
        if (targetLocation == null) {
            latDmsTextView.setText(R.string.compass_utm_empty_txt);
            lonDmsTextView.setText(R.string.compass_utm_empty_txt);
        } else {
            latDmsTextView.setText(UnitConverter.convertLatitudeToDMS(targetLocation.latitude));
            lonDmsTextView.setText(UnitConverter.convertLongitudeToDMS(targetLocation.longitude));
        }
    }

    private void updateDTextViews() {
        if (targetLocation == null) {
            latDTextView.setText(R.string.compass_utm_empty_txt);
            lonDTextView.setText(R.string.compass_utm_empty_txt);
        } else {
            // Decimal degrees use the US locale, so the separator is always a dot with six
            // fraction digits, for example 12.5 shows as 12.500000°.
            latDTextView.setText(String.format(Locale.US, "%f°", targetLocation.latitude));
            lonDTextView.setText(String.format(Locale.US, "%f°", targetLocation.longitude));
        }
    }

    private void updateDmTextViews() {
        if (targetLocation == null) {
            latDmTextView.setText(R.string.compass_utm_empty_txt);
            lonDmTextView.setText(R.string.compass_utm_empty_txt);
        } else {
            latDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.latitude));
            lonDmTextView.setText(UnitConverter.convertCoordinateToDMM(targetLocation.longitude));
        }
    }

    private void updateUtmTextViews() {
        if (targetLocation == null) {
            utmLocTextView.setText(R.string.compass_utm_empty_txt);
        } else {
            utmLocTextView.setText(UnitConverter.getUtm(targetLocation.latitude, targetLocation.longitude));
        }
    }

    /**
     * Only the idle listener is registered, so every coordinate, address and scale refresh runs
     * from onCameraIdle. Rotate gestures are disabled and the built-in location button is hidden
     * in favour of myLocationButton.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // check location permission
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
    }

    /**
     * Only the first grant result is checked. On success updates start at once; on denial the flag
     * makes the next resume skip one request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermisiionAllowed = true;

            requestLocationUpdates();
        } else {
            locationPermisiionAllowed = false;
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d(TAG, "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d(TAG, "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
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
     * The target is stored first because getAddress and the label updaters read it. Errors are
     * swallowed, so a failed step leaves the previous values shown.
     */
    @Override
    public void onCameraIdle() {
        try {

            targetLocation = mMap.getCameraPosition().target;
            getAddress();
            updateLocation();
            calcDistance();
        } catch (Exception e) {
        }
    }

    /**
     * The label shows one fifth of the visible map width, measured along the visible bounds'
     * centre latitude between the west and east edges. For example, a 5000 m wide view gives 1000
     * m, which is shown as "1000 m" because values up to 1000 count as metres.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

            double leftLon = visibleRegion.latLngBounds.southwest.longitude;
            double topLat = visibleRegion.latLngBounds.northeast.latitude;
            double rightLon = visibleRegion.latLngBounds.northeast.longitude;
            double btmLat = visibleRegion.latLngBounds.southwest.latitude;

            Location topLeft = new Location("left");
            topLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            topLeft.setLongitude(leftLon);

            Location topRight = new Location("right");
            topRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            topRight.setLongitude(rightLon);

            float distanceMeters = topLeft.distanceTo(topRight) / 5;
            if (!CompassUtmAppManager.getInstance().isMetric) {
                double miles = UnitConverter.meterToMiles(distanceMeters);

                // In imperial mode whole miles are shown once at least one full mile is reached;
                // below that the value is truncated to whole feet.
                if ((int) miles > 0) {
                    txtDistance.setText(String.format("%s miles", stringDistance(miles)));
                } else {
                    int feet = (int) UnitConverter.meterToFeet(distanceMeters);
                    txtDistance.setText(String.format(Locale.US, "%d feet", feet));
                }
            } else {
                // Metres are truncated to an integer; above 1000 the value switches to kilometres
                // with up to two decimals.
                if (distanceMeters <= 1000) {
                    txtDistance.setText(String.format(Locale.US, "%d m", (int) distanceMeters));
                } else {
                    double km = UnitConverter.meterToKm(distanceMeters);
                    txtDistance.setText(String.format("%s km", stringDistance(km)));
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Rounds up to at most two fraction digits without grouping, so 1.234 becomes 1.24. The
     * default locale picks the decimal separator.
     */
    private String stringDistance(double number) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);

        return formatter.format(number);
    }

    /**
     * Cycles NORMAL → HYBRID → SATELLITE → TERRAIN → NORMAL; any other map type is left as it is.
     */
    private void changeMapType() {
        if (mMap == null) return;

        int mapType = mMap.getMapType();

        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    /**
     * True while no lookup is running; getAddress clears it and GetAddressTask.onPostExecute sets
     * it again, so idles during a lookup get no address of their own.
     */
    private boolean loadAddress = true;
    private void getAddress() {
        if (fromPlace) {
            fromPlace = false;
            return;
        }

        if (loadAddress) {
            loadAddress = false;
            // Runs on the shared thread pool, passing latitude then longitude, which
            // doInBackground reads as params[0] and params[1].
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }

    /**
     * Reports online when an active network exists and is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Reverse-geocodes one coordinate off the main thread and shows the text on the address label
     * when finished.
     */
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... params) {
            // A detached fragment yields an empty string; onPostExecute still runs and re-enables
            // lookups.
            if (!isAdded()) {
                return "";
            }

            if (!isOnline()) {
                return "No Internet Connection";
            }

            // Stays as the result if the geocoder throws an IOException, since that catch leaves
            // it unchanged.
            String resultAddress = "Sorry no results found";
            try {
                List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 1);
                if (addresses.isEmpty()) {
                    resultAddress = "Sorry no results found";
                } else {
                    Address address = addresses.get(0);

                    // Getting Address
                    String addressLine = address.getAddressLine(0);
                    String adminArea = address.getAdminArea();
                    String locality = address.getLocality();
                    String country = address.getCountryName();
                    String postalCode = address.getPostalCode();

                    // Joins the non-empty parts with ", " and drops an "Unnamed Road" line. For
                    // example, line "Main St 1" and country "X" with nothing else give "Main St 1,
                    // X, ", which is trimmed below to "Main St 1, X".
                    resultAddress = "";
                    if (addressLine != null && addressLine.length() > 0) {
                        if (!addressLine.contentEquals("Unnamed Road")) {
                            resultAddress += addressLine;
                            resultAddress += ", ";
                        }
                    }

                    if (adminArea != null && adminArea.length() > 0) {
                        resultAddress += adminArea;
                        resultAddress += ", ";
                    }

                    if (locality != null && locality.length() > 0) {
                        resultAddress += locality;
                        resultAddress += ", ";
                    }

                    if (country != null && country.length() > 0) {
                        resultAddress += country;
                        resultAddress += ", ";
                    }

                    if (postalCode != null && postalCode.length() > 0) {
                        resultAddress += postalCode;
                        resultAddress += ", ";
                    }

                    // Removing the last ", "
                    if (resultAddress.length() > 0) {
                        // Each appended part adds ", ", so cutting the last two characters removes
                        // the trailing separator.
                        resultAddress = resultAddress.substring(0, resultAddress.length() - 2);
                    } else {
                        resultAddress = "Sorry no results found";
                    }
                }
            } catch (IOException e) {
            }

            return resultAddress;
        }

        /**
         * Runs on the main thread, so it can reset loadAddress and update the label without extra
         * synchronisation.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            loadAddress = true;
            if (lblAddress != null) {
                // Show the address of the map center
                lblAddress.setText(result);
            }
        }
    }
}
