/*
 * Shows a Google map whose camera centre is the point of interest. Each time the camera settles,
 * its target is shown in seven coordinate formats, looked up as an address on a background task,
 * and used to size a scale label. A compass, a once-a-second clock and device location fixes feed
 * the other views. onCreateView binds views and listeners and asks for the map asynchronously;
 * onMapReady stores it in mMap, and until then most actions call getMap and return. onResume
 * starts the compass, clock and location updates and onPause stops them, while unit choice, grid
 * visibility and map type live on the GpsLocationsAppManager singleton.
 */
package com.normerex.tacticalnavigation.gps_locations;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.direction_compass.utils.CoordinateConverter;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * onMapReady registers this fragment as the camera idle listener, which drives the coordinate
 * rows, the address lookup and the scale label.
 */
public class GpsLocationsMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    //------------------------- Constants ----------------------------------------------------------
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 777;

    /**
     * Joda formatters are immutable. localFormat uses the default time zone, gmtFormat forces UTC,
     * and dateFormat puts the weekday abbreviation straight before day.month.year with no
     * separator.
     */
    private final DateTimeFormatter localFormat = DateTimeFormat.forPattern("HH:mm:ss");
    private final DateTimeFormatter gmtFormat = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEEdd.MM.yyyy");
    //----------------------------------------------------------------------------------------------

    //------------------------- Layout elements ----------------------------------------------------
    private TextView localTimeTextView;
    private TextView gmtTimeTextView;
    private TextView dateTextView;
    private TextView azimuthTextView;
    private TextView lblAddress;

    /**
     * Seven rows showing the camera target in the formats filled by updateLocation, in the same
     * order that prepareText labels them.
     */
    private TextView txtCoord1;
    private TextView txtCoord2;
    private TextView txtCoord3;
    private TextView txtCoord4;
    private TextView txtCoord5;
    private TextView txtCoord6;
    private TextView txtCoord7;
    /**
     * Accuracy radius of the latest fix, shown in the unit chosen on the singleton.
     */
    private TextView txtGPSAccuracy;
    /**
     * Scale label holding a fifth of the visible map width, set by calcDistance.
     */
    private TextView txtDistance;

    /**
     * Page indicator dots for the two ViewPager pages.
     */
    private View dot1;
    private View dot2;

    private GridView gridView;

    private ImageView btnMetric;
    private ImageView btnImperial;

    /**
     * Address panel that starts slid mostly off-screen; btnArrow toggles it.
     */
    private RelativeLayout layAddress;

    private ImageButton btnArrow;
    //----------------------------------------------------------------------------------------------

    //------------------------- Other objects ------------------------------------------------------
    private boolean locationPermisiionAllowed = true;
    /**
     * Set by the first location fix so the camera is centred automatically only once per fragment
     * instance; onPause does not reset it.
     */
    private boolean isMapCentered = false;
    /**
     * Recreated in each startTimer on the thread running onResume. stopTimer removes timerRunnable
     * from it, so startTimer must have run first.
     */
    private Handler handler;
    private Compass compass;
    /**
     * Menu index of the active map type. setMapType writes it and changeMapType reads it to
     * highlight that item.
     */
    private int popUpPos = 0;
    /**
     * When true, the next camera-idle event skips its address lookup and clears the flag.
     */
    private boolean fromPlace = false;


    private LocationManager locationManager;

    /**
     * Latest fix from either listener, or the last known GPS fix. It is null until one exists and
     * is read by the SMS, centre and unit buttons.
     */
    private Location currentLocation;

    /**
     * Null until onMapReady. Methods that need it call getMap and return instead of waiting.
     */
    private GoogleMap mMap;

    private Geocoder geocoder;

    /**
     * Camera target from the last idle event; source for the coordinate rows and the address
     * lookup.
     */
    private LatLng targetLocation;

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gps_locations_map_fragment, container, false);

        try {
            // Initialisation failures are only printed; the map is still requested through
            // getMapAsync below.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViews(view);

        initListeners(view);

        // The grid shows only the target when the stored flag says the grid is hidden. The grid
        // button later flips both together, so they stay in step.
        gridView.setShowOnlyTarget(!GpsLocationsAppManager.getInstance().showGrid);

        // The compass draws into the arrow image and the azimuth label. It is started in onResume
        // and stopped in onPause.
        compass = new Compass(getActivity());

        ImageView arrowImageView = view.findViewById(R.id.compassImageView);
        compass.setArrowImageView(arrowImageView);
        compass.setAzimuthTextView(azimuthTextView);

        // Reverse geocoding follows the device locale; GetAddressTask calls this instance off the
        // main thread.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The map fragment comes from the inflated layout, so it is found by id in the child
        // fragment manager; onMapReady fires later.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);

        return view;
    }

    private void findViews(View view) {
        localTimeTextView = view.findViewById(R.id.localTimeTextView);
        gmtTimeTextView = view.findViewById(R.id.gmtTimeTextView);
        dateTextView = view.findViewById(R.id.dateTextView);
        azimuthTextView = view.findViewById(R.id.azimuthTextView);

        txtCoord1 = view.findViewById(R.id.txtCoord1);
        txtCoord2 = view.findViewById(R.id.txtCoord2);
        txtCoord3 = view.findViewById(R.id.txtCoord3);
        txtCoord4 = view.findViewById(R.id.txtCoord4);
        txtCoord5 = view.findViewById(R.id.txtCoord5);
        txtCoord6 = view.findViewById(R.id.txtCoord6);
        txtCoord7 = view.findViewById(R.id.txtCoord7);

        dot1 = view.findViewById(R.id.dot1);
        dot2 = view.findViewById(R.id.dot2);
        // Page 0 is shown first, so its dot starts selected to match.
        dot1.setSelected(true);

        txtDistance = view.findViewById(R.id.txtDistance);

        gridView = view.findViewById(R.id.gridView);

        btnMetric = view.findViewById(R.id.btnMetric);
        btnImperial = view.findViewById(R.id.btnImperial);
        layAddress = view.findViewById(R.id.layAddress);
        lblAddress = view.findViewById(R.id.lblAddress);
        btnArrow = view.findViewById(R.id.btnArrow);

        txtGPSAccuracy = view.findViewById(R.id.txtGPSAccuracy);

        // Restores the stored unit choice so exactly one unit button is selected.
        btnMetric.setSelected(GpsLocationsAppManager.getInstance().isMetric);
        btnImperial.setSelected(!GpsLocationsAppManager.getInstance().isMetric);
    }

    private void initListeners(View view) {

        WizardPagerAdapter pagerAdapter = new WizardPagerAdapter();
        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // With two pages, a limit of 2 keeps both instantiated while swiping.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is selected, matching the visible page.
                dot1.setSelected(position == 0);
                dot2.setSelected(position == 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs once, after the first layout, when the panel and button widths are known. Example:
        // panel 300 px, button 48 px gives x moved left by 300 - 48 - 10 = 242 px, so 58 px stays
        // on screen.
        btnArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before Jelly Bean only the older misspelled removal method exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    btnArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    btnArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Slide the address panel out so only the arrow button stays visible
                layAddress.setX(layAddress.getX() - layAddress.getWidth() + btnArrow.getWidth() + 10);


            }
        });

        btnArrow.setOnClickListener(view1 -> {
            // Selected means expanded. The panel animates to its layout position when expanded,
            // and back to the initial slide-out position, including the 10 px gap, when
            // collapsed. Both targets come from getLeft, so a tap during an animation cannot
            // shift them.
            btnArrow.setSelected(!btnArrow.isSelected());

            if (btnArrow.isSelected()) {
                layAddress.animate().x(layAddress.getLeft()).setDuration(500);
            } else {
                layAddress.animate().x(layAddress.getLeft() - layAddress.getWidth() + btnArrow.getWidth() + 10).setDuration(500);
            }
        });

        // Stores the unit on the singleton, then redraws the scale and accuracy labels. update
        // returns at once when no fix exists yet.
        btnMetric.setOnClickListener(view1 -> {
            GpsLocationsAppManager.getInstance().isMetric = true;
            btnMetric.setSelected(true);
            btnImperial.setSelected(false);

            calcDistance();
            update(currentLocation);
        });

        // Mirror of the metric button, with the flag cleared.
        btnImperial.setOnClickListener(view1 -> {
            GpsLocationsAppManager.getInstance().isMetric = false;
            btnMetric.setSelected(false);
            btnImperial.setSelected(true);

            calcDistance();
            update(currentLocation);
        });


        // Sends a maps link to the device position as the body of a new text message.
        view.findViewById(R.id.smsButton).setOnClickListener(view1 -> {
            try {
                // Without a fix from the listeners, falls back to the map's my-location point;
                // without a map it only requests one and stops.
                if (currentLocation == null) {
                    if (mMap == null) {
                        getMap();
                        return;
                    }
                    currentLocation = mMap.getMyLocation();
                }
                // "%f" with Locale.US gives six decimals and a dot separator, so 1.5 becomes
                // 1.500000 in the link.
                String lat = String.format(Locale.US, "%f", currentLocation.getLatitude());
                lat = lat.replace(",", ".");

                String longi = String.format(Locale.US, "%f", currentLocation.getLongitude());
                longi = longi.replace(",", ".");

                String url = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, longi);

                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // This MIME type targets a messaging app. If no app handles it, the inner catch
                // shows a toast; other failures, such as no location from either source, reach the
                // outer catch and are only printed.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("sms_body", url);
                try {
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "SMS application not found", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Shares the text from prepareText through the system chooser.
        view.findViewById(R.id.shareButton).setOnClickListener(view1 -> {
            String textToShare = prepareText();
            Intent share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(Intent.createChooser(share_intent, "Share Location"));
        });


        // Flips the stored flag and the grid view together; both start consistent from
        // onCreateView.
        view.findViewById(R.id.gridButton).setOnClickListener(view1 -> {
            GpsLocationsAppManager.getInstance().showGrid = !GpsLocationsAppManager.getInstance().showGrid;
            gridView.toggleShowOnlyTarget();
        });

        view.findViewById(R.id.mapModeButton).setOnClickListener(view1 -> {
            changeMapType(view1);
        });

        // Asks the activity to check location settings, then centres on the current fix.
        view.findViewById(R.id.myLocationButton).setOnClickListener(view1 -> {
            ((GpsLocationsMainActivity) getActivity()).checkSettingsForLocationServices();
            centerMap();
        });

        // Animates one zoom step in; without a map it only requests one.
        view.findViewById(R.id.btnZoomIn).setOnClickListener(view1 -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Animates one zoom step out; without a map it only requests one.
        view.findViewById(R.id.btnZoomOut).setOnClickListener(view1 -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();

        compass.start();
        startTimer();
        // The manager is fetched before requestLocationUpdates, which uses it;
        // cancelLocationUpdates in onPause relies on it too.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
    }

    /**
     * Builds the share text from what the labels currently show: the address, seven labelled
     * coordinate rows, then a maps link to the camera target, not the device. Exceptions are
     * swallowed, so the text built so far is returned.
     */
    private String prepareText() {
        String txt = lblAddress.getText() + "\n\n";

        try {
            txt += "Dec Degs\n";

            txt += txtCoord1.getText() + "\n";

            txt += "Dec Degs Micro\n";

            txt += txtCoord2.getText() + "\n";

            txt += "Dec Mins\n";

            txt += txtCoord3.getText() + "\n";

            txt += "Deg Min Secs\n";

            txt += txtCoord4.getText() + "\n";

            txt += "Dec Mins Secs\n";

            txt += txtCoord5.getText() + "\n";

            txt += "UTM\n";

            txt += txtCoord6.getText() + "\n";

            txt += "MGRS,USNG\n";

            txt += txtCoord7.getText() + "\n\n";


            if (mMap != null) {
                LatLng t = mMap.getCameraPosition().target;

                String lat = String.format(Locale.US, "%f", t.latitude);
                lat = lat.replace(",", ".");

                String longi = String.format(Locale.US, "%f", t.longitude);
                longi = longi.replace(",", ".");
                String url = String.format(Locale.US, "http://www.google.com/maps/place/%s,%s", lat, longi);
                txt += url;

            }
        } catch (Exception e) {

        }

        return txt;

    }

    @Override
    public void onPause() {

        // Stops everything onResume started, before the superclass call.
        stopTimer();
        compass.stop();
        cancelLocationUpdates();

        super.onPause();
    }

    /**
     * Joins the camera target at full double precision with the address label, leaving out the
     * address when it holds the not-found message. mMap must not be null here.
     */
    private String shareInfo() {
        String txt = "";

        LatLng t = mMap.getCameraPosition().target;
        txt = "LAT: " + t.latitude + " LNG: " + t.longitude + "\n";

        if (!lblAddress.getText().toString().contentEquals("Sorry no results found"))
            txt += lblAddress.getText();


        return txt;
    }

    /**
     * Zooms to level 16 on the current fix, falling back to the map's my-location point. If
     * neither yields a location, the exception is caught and printed.
     */
    private void centerMap() {
        if (mMap == null) {
            getMap();
            return;
        }

        try {
            if (currentLocation == null) {
                currentLocation = mMap.getMyLocation();
            }
            LatLng myPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPos, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores each network fix, centres the map on the first one, and refreshes the accuracy label.
     */
    private LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            // The flag is set before centerMap runs, so if the map is not ready the first fix only
            // requests it and later fixes do not centre.
            if (currentLocation != null && !isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
            update(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    /**
     * Same handling as the network listener, so whichever provider reported last owns
     * currentLocation.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (currentLocation != null && !isMapCentered) {
                isMapCentered = true;
                centerMap();
            }
            update(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Registers both listeners when a location permission is held; otherwise it asks for one. It
     * is called from onResume and again after a grant.
     */
    private void requestLocationUpdates() {
        if (!locationPermisiionAllowed) {
            locationPermisiionAllowed = true;
            return;
        }
        // Fine or coarse permission is enough. With neither, only fine location is requested, and
        // a grant calls back here through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            return;
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Callbacks come at most every 1000 ms and only after 1 m of movement; a provider
                // that is off gets no listener.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, networkLocationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsLocationListener);
            }
            // Seeds currentLocation with the last GPS fix, which may be null, before any callback
            // arrives.
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a map, enabling the my-location layer is left to onMapReady, which does it when
        // permission is held.
        if (mMap == null) {
            getMap();
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Without either permission, requestLocationUpdates registered no listener, so this returns
     * without calling removeUpdates.
     */
    private void cancelLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
    }

    /**
     * Posts the runnable at once so the clock shows without a one-second delay.
     */
    private void startTimer() {

        handler = new Handler();
        handler.post(timerRunnable);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Reposts itself every 1000 ms until stopTimer removes it.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * One DateTime instant feeds all three labels, so local and GMT times agree to the second.
     */
    private void updateTimes() {
        DateTime dt = new DateTime();
        localTimeTextView.setText(String.format("LOCAL %s", dt.toString(localFormat)));
        gmtTimeTextView.setText(String.format("GMT %s", dt.toString(gmtFormat)));
        dateTextView.setText(dt.toString(dateFormat).toUpperCase(Locale.US));
    }

    /**
     * Shows the fix's accuracy radius to one decimal. Example: 12.34 m in metric shows "+/-
     * 12.3METER"; in imperial it is converted to feet first. A null fix leaves the label
     * unchanged.
     */
    private void update(Location location) {
        if (location == null)
            return;

        double accuracy = location.getAccuracy();

        if (GpsLocationsAppManager.getInstance().isMetric) {
            txtGPSAccuracy.setText(String.format(Locale.US, "+/- %.1fMETER", accuracy));
        } else {
            txtGPSAccuracy.setText(String.format(Locale.US, "+/- %.1fFEET", UnitConverter.meterToFeet(accuracy)));
        }
    }

    /**
     * Fills the seven coordinate rows from the camera target; nothing happens before the first
     * idle event.
     */
    private void updateLocation() {
        if (targetLocation == null)
            return;

        double lat = targetLocation.latitude;
        double lng = targetLocation.longitude;

        // Latitude and longitude are formatted separately and joined with spaces. The converters
        // after decDegs take true for latitude and false for longitude.
        txtCoord1.setText(String.format("%s   %s", CoordinateConverter.decDegs(lat), CoordinateConverter.decDegs(lng)));
        txtCoord2.setText(String.format("%s   %s", CoordinateConverter.decDegsMicro(lat, true), CoordinateConverter.decDegsMicro(lng, false)));
        txtCoord3.setText(String.format("%s   %s", CoordinateConverter.decMins(lat, true), CoordinateConverter.decMins(lng, false)));
        txtCoord4.setText(String.format("%s  %s", CoordinateConverter.degMinSecs(lat, true), CoordinateConverter.degMinSecs(lng, false)));
        txtCoord5.setText(String.format("%s   %s", CoordinateConverter.decMinSecs(lat, true), CoordinateConverter.decMinSecs(lng, false)));
        // UTM and MGRS are computed from the pair as one string.
        txtCoord6.setText(CoordinateConverter.utmFromLatLon(lat, lng));
        txtCoord7.setText(CoordinateConverter.mgrsFromLatLon(lat, lng));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Camera-idle events drive the coordinate, address and scale updates.
        mMap.setOnCameraIdleListener(this);

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The built-in button is off; the fragment's own my-location button calls centerMap
        // instead.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Reapplies the stored map type, which also sets popUpPos for the menu highlight.
        setMapType(GpsLocationsAppManager.getInstance().mapTypeId);
        // Without a location permission the my-location layer stays off.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);

    }

    /**
     * Requests the map again; onMapReady replaces mMap when it arrives. With no activity, nothing
     * is requested.
     */
    private void getMap() {
        if (getActivity() != null) {
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            fragment.getMapAsync(this);
        }
    }

    /**
     * Only the first grant result is checked. A grant asks the activity to check location settings
     * and requests updates again; a denial makes the next requestLocationUpdates skip its request
     * once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermisiionAllowed = true;

            ((GpsLocationsMainActivity) getActivity()).checkSettingsForLocationServices();
            requestLocationUpdates();

        } else {
            locationPermisiionAllowed = false;
        }
    }

    /**
     * Logs only, telling apart gesture, API and app-started camera moves.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            Log.d("MapDebug", "The user gestured on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            Log.d("MapDebug", "The user tapped something on the map.");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            Log.d("MapDebug", "The app moved the camera.");
        }
    }

    @Override
    public void onCameraMove() {
        Log.d("MapDebug", "The camera is moving");
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.d("MapDebug", "Camera movement canceled.");
    }

    /**
     * targetLocation is set first because getAddress and updateLocation both read it; calcDistance
     * reads the new visible region.
     */
    @Override
    public void onCameraIdle() {
        if (mMap == null) {
            getMap();
            return;
        }
        targetLocation = mMap.getCameraPosition().target;
        getAddress();
        updateLocation();

        calcDistance();
    }


    /**
     * Measures the visible map's east-west width along its centre latitude and shows a fifth of
     * it. Example: a 6000 m width gives 1200 m, which is above 1000, so the metric label uses the
     * km branch.
     */
    private void calcDistance() {
        if (mMap == null) {
            getMap();
            return;
        }
        VisibleRegion vR = mMap.getProjection().getVisibleRegion();

        double left = vR.latLngBounds.southwest.longitude;
        double top = vR.latLngBounds.northeast.latitude;
        double right = vR.latLngBounds.northeast.longitude;
        double bottom = vR.latLngBounds.southwest.latitude;

        // Both points share the centre latitude, so distanceTo measures only the east-west span
        // between the left and right edges.
        Location leftLocation = new Location("left");
        leftLocation.setLatitude(vR.latLngBounds.getCenter().latitude);
        leftLocation.setLongitude(left);

        Location rightLocation = new Location("right");
        rightLocation.setLatitude(vR.latLngBounds.getCenter().latitude);
        rightLocation.setLongitude(right);

        // Scale label shows a fifth of the visible width
        float halfDistance = leftLocation.distanceTo(rightLocation) / 5f;

        // Imperial shows miles when the whole-mile part is at least 1; otherwise it shows
        // truncated feet. Metric shows whole metres up to 1000 m.
        if (!GpsLocationsAppManager.getInstance().isMetric) {
            double miles = UnitConverter.meterToMiles(halfDistance);
            if ((int) miles > 0)
                txtDistance.setText(String.format("%s miles", stringDistance(miles)));
            else
                txtDistance.setText(String.format("%d feet", (int) UnitConverter.meterToFeet(halfDistance)));
        } else if (halfDistance <= 1000) {
            txtDistance.setText(String.format("%d m", (int) halfDistance));
        } else {
            txtDistance.setText(String.format("%s km", stringDistance(UnitConverter.meterToKm(halfDistance))));

        }
    }

    /**
     * Formats with the default locale, at most two decimals rounded away from zero, and no
     * grouping. Example: 1.234 gives "1.24", 1.2 stays "1.2", and 1234.5 gives "1234.5".
     */
    private String stringDistance(double distance) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(distance);
    }

    /**
     * Shows the map type menu anchored to the tapped view, with the current type coloured; without
     * a map it only requests one.
     */
    private void changeMapType(View view) {
        if (mMap == null) {
            getMap();
            return;
        }
        // The wrapper applies the popup style to this menu only.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.GpsLocationsPopupMenuStyle);

        PopupMenu popup = new PopupMenu(wrapper, view);
        popup.inflate(R.menu.gps_locations_map_menu);

        // Highlight the currently selected map type
        SpannableString popupTitle = new SpannableString(popup.getMenu().getItem(popUpPos).getTitle());
        // popUpPos indexes the inflated menu, so the highlight is correct only while the menu
        // lists types in setMapType's 0 to 8 order. A fresh popup is inflated each time.
        popupTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, popupTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        popup.getMenu().getItem(popUpPos).setTitle(popupTitle);

        // Returning true marks the tap as handled.
        popup.setOnMenuItemClickListener(item -> {
            setMapType(item.getItemId());
            return true;
        });
        popup.show();
    }

    /**
     * Applies a map type by menu id. Styled variants load a raw JSON style and use the normal
     * type; the others only switch the type. Requires mMap to be set.
     */
    private void setMapType(int itemId) {
        // The id is stored before applying, so it is saved even if the style then fails to load.
        GpsLocationsAppManager.getInstance().mapTypeId = itemId;
        if (itemId == R.id.standard) {
            try {
                // If loading the style throws, popUpPos keeps its previous value.
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.gps_locations_standard_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 0;
            } catch (Exception e) {
                // style loading failures are ignored
            }
        } else if (itemId == R.id.satellite) {
            // Satellite, terrain and hybrid set only the map type.
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            popUpPos = 1;

        } else if (itemId == R.id.terrain) {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            popUpPos = 2;

        } else if (itemId == R.id.hybrid) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            popUpPos = 3;

        } else if (itemId == R.id.aubergine) {
            try {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.gps_locations_aubergine_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 4;
            } catch (Exception e) {
                // style loading failures are ignored
            }
        } else if (itemId == R.id.night) {
            try {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.gps_locations_night_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 5;
            } catch (Exception e) {
                // style loading failures are ignored
            }
        } else if (itemId == R.id.dark) {
            try {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.gps_locations_dark_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 6;
            } catch (Exception e) {
                // style loading failures are ignored
            }

        } else if (itemId == R.id.retro) {
            try {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.gps_locations_retro_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 7;
            } catch (Exception e) {
                // style loading failures are ignored
            }
        } else if (itemId == R.id.silver) {
            try {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.gps_locations_silver_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 8;
            } catch (Exception e) {
                // style loading failures are ignored
            }
        }
    }

    /**
     * Allows one lookup at a time. Idle events while a lookup runs start none, so the label can
     * show an earlier target until the camera settles again.
     */
    private boolean loadAddress = true;

    /**
     * Starts a background lookup for targetLocation unless fromPlace asks to skip this one or a
     * lookup is already running.
     */
    private void getAddress() {
        if (fromPlace) {
            fromPlace = false;
            return;
        }
        if (loadAddress) {
            loadAddress = false;
            // The thread pool executor lets this task run without waiting behind other serial
            // AsyncTasks; latitude and longitude travel as the varargs.
            new GetAddressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetLocation.latitude, targetLocation.longitude);
        }
    }

    /**
     * An inner task, so it reads geocoder and writes lblAddress and loadAddress of this fragment.
     */
    @SuppressLint("StaticFieldLeak")
    class GetAddressTask extends AsyncTask<Double, Void, String> {

        @Override
        protected String doInBackground(Double... object) {
            // Offline, the message string becomes the label text.
            if (!isOnline()) {
                return "No Internet Connection";
            }

            String result = "Sorry no results found";
            try {
                // Asks for at most one address.
                List<Address> addressList = geocoder.getFromLocation(object[0], object[1], 1);

                if (addressList.size() == 0) {
                    return result;
                }

                Address address = addressList.get(0);

                String streetName = address.getAddressLine(0);
                String city = address.getAdminArea();
                String district = address.getLocality();
                String country = address.getCountryName();
                String zipCode = address.getPostalCode();

                // A non-empty first address line wins unless it is exactly "Unnamed Road".
                if (streetName != null && streetName.length() > 0 && !streetName.contentEquals("Unnamed Road"))
                    return streetName;

                // Otherwise joins admin area, locality, country and postal code, skipping empty
                // parts. Example: admin area "A" and country "C" give "A, C, ", which is trimmed
                // to "A, C".
                result = "";
                if (city != null && city.length() > 0) {
                    result += city;
                    result += ", ";
                }
                if (district != null && district.length() > 0) {
                    result += district;
                    result += ", ";
                }
                if (country != null && country.length() > 0) {
                    result += country;
                    result += ", ";
                }
                if (zipCode != null && zipCode.length() > 0) {
                    result += zipCode;
                    result += ", ";
                }

                // Drop the trailing ", "
                if (result.length() > 0) {
                    // Removes the trailing ", " left by the last part.
                    result = result.substring(0, result.length() - 2);
                } else {
                    result = "Sorry no results found";
                }

            } catch (IOException e) {
                // A geocoder IOException shows the not-found message.
                result = "Sorry no results found";
                e.printStackTrace();
            }

            return result;

        }

        /**
         * Runs on the main thread: strips "Unnamed Road" entries, reopens lookups, and shows the
         * text.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The comma forms are removed first; removing the bare phrase first would leave a
            // stray ", ".
            s = s.replace("Unnamed Road, ", "");
            s = s.replace("Unnamed Road,", "");
            s = s.replace("Unnamed Road", "");
            // Re-enables getAddress even if the label view is gone.
            loadAddress = true;
            if (lblAddress != null)
                lblAddress.setText(s);
        }
    }

    /**
     * Returns false once the fragment has no context; otherwise true when the active network is
     * connected or connecting.
     */
    public boolean isOnline() {
        if (getContext() == null)
            return false;

        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Serves two pages that already exist in the fragment's layout instead of inflating new ones.
     */
    class WizardPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == o;
        }

        @SuppressLint("NonConstantResourceId")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            // Maps position 0 and 1 to the two page ids; any other position leaves 0.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.page1;
                    break;
                case 1:
                    resId = R.id.page2;
                    break;
            }
            // Throws if the fragment has no view yet.
            return Objects.requireNonNull(getView()).findViewById(resId);
        }

        /**
         * Left empty, so the page views stay in the layout when the pager releases them.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        }
    }

}
