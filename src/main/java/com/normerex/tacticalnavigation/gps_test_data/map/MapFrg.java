/*
 * Shows a map centred on the device's latest fix above a compass dial on which each visible
 * satellite is drawn by azimuth and elevation, coloured by signal strength and labelled by
 * constellation. The host activity supplies the per-constellation enable flags and PRN lists, and
 * receives location updates and copy or share requests through scheduleTask. Fixes flow from
 * last-known locations and GPS updates into locationListener, which stores curLocation and
 * re-centres the map through onMapReady. Satellite status arrives through GnssStatus.Callback on
 * API 24 and later, or through GpsStatus.Listener before that, and both paths end in addViews.
 * Compass readings rotate the dial through adjustArrow; onResume starts the compass and listeners
 * that onPause and onStop release, and all of these rely on fields built in onCreateView.
 */
package com.normerex.tacticalnavigation.gps_test_data.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.map.view_pager.FragmentAdapter;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;
import com.normerex.tacticalnavigation.waypoint.Compass;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

public class MapFrg extends Fragment implements View.OnClickListener, GpsStatus.Listener, OnMapReadyCallback {
    /**
     * Cached after the first inflation, so onCreateView builds the layout, listeners, compass and
     * GNSS callback only once per fragment instance.
     */
    private View rootView;
    private MapView mapFragment;
    private GoogleMap googleMap;
    /**
     * Starting camera target; onMapReady replaces it from curLocation before it is ever used, so
     * these coordinates are never shown on their own.
     */
    private LatLng mapLocation = new LatLng(-33.87365, 151.20689);
    private LinearLayout shareLyt;
    private LinearLayout copyLyt;
    private LayoutInflater layoutInflater;
    private RelativeLayout compassLyt;
    /**
     * Side length in pixels of the square compass layout, set by setHeight and used by addViews to
     * scale satellite distances from the centre.
     */
    private int compassSize;
    private ViewPager viewPager;
    private FragmentAdapter adapter;
    private ImageView mapIcon;
    /**
     * Most recent non-null fix; stays null until the first one, and while it is null onMapReady
     * leaves the camera where it is.
     */
    private Location curLocation = null;
    /**
     * Host activity, set in onAttach; every other method reads its flags, PRN lists and
     * scheduleTask through this field.
     */
    private GpsTestDataPrepareActivity context;
    private RelativeLayout insertSatelsLyt;
    /**
     * Heading at which the last rotation ended, so the next animation starts from where the
     * previous one stopped instead of jumping.
     */
    private float currentAzimuth;
    private Compass compass;
    private LocationManager locationManager;
    private TextView mapTitle;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ImageView leftCycle;
    private ImageView rightCycle;
    Picasso picasso = Picasso.get();
    /**
     * Stays null below API 24, where the GpsStatus.Listener implemented by this class is used
     * instead.
     */
    private GnssStatus.Callback gnssCallback;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; both
     * the runnable below and retries from the listener are posted to it.
     */
    private Handler locationHandler = new Handler();
    /**
     * Retry for when no usable fix exists yet: it repeats the last-known lookup, and a null result
     * makes the listener post this runnable again, so it loops once a second until a fix appears
     * or onPause or onStop removes it.
     */
    private Runnable locationRunnable = new Runnable() {
        public void run() {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                Location networkLocation;
                Location gpsLocation;

                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                long gpsTime = gpsLocation==null?0:gpsLocation.getTime();
                long networkTime = networkLocation==null?0:networkLocation.getTime();

                // The newer fix wins. For example, GPS at 1000 ms and network at 2000 ms gives a
                // negative difference, so the network fix is used; a tie, or both missing (0 - 0),
                // also takes the network branch.
                if(gpsTime - networkTime >0) {
                    locationListener.onLocationChanged(gpsLocation);
                } else {
                    locationListener.onLocationChanged(networkLocation);
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    /**
     * Receives both real GPS updates and the hand-picked last-known fixes passed in by the
     * runnable and by initLocationListener.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                // A null fix schedules a retry one second later instead of clearing curLocation,
                // so the last good position is kept.
                if (location == null) {
                    locationHandler.postDelayed(locationRunnable, 1000);
                    return;
                } else {
                    curLocation = location;
                    // The activity is told about every fix, so its location info stays in step
                    // with what the map shows.
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationInfo, location);
                    if(googleMap != null) {
                        // Reusing onMapReady re-centres the camera on each new fix; the check
                        // skips this until the asynchronous map has arrived.
                        onMapReady(googleMap);
                    }
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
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

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // The cast ties the fragment to its host type; any other host throws here, the
            // exception is only recorded, and context stays null for every later method.
            this.context = (GpsTestDataPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Null until onViewCreated has found the MapView, so the forward is skipped before
            // that.
            if (mapFragment != null) {
                mapFragment.onResume();
            }
            // compass and locationManager are created in onCreateView, which runs before onResume,
            // so both exist here.
            compass.start();
            initLocationListener();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mapFragment != null) {
                mapFragment.onPause();
            }
            compass.stop();
            // Released in both onPause and onStop, so updates and retries stop whichever of the
            // two callbacks runs.
            locationManager.removeUpdates(locationListener);
            locationHandler.removeCallbacks(locationRunnable);
            // Unregisters whichever status source initLocationListener registered for this API
            // level.
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Same cleanup as onPause; MapView is forwarded only onPause and onResume, not onStop.
            compass.stop();
            locationManager.removeUpdates(locationListener);
            locationHandler.removeCallbacks(locationRunnable);
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // rootView is reused when the view is recreated, so the MapView is set up only until
            // the map arrives. MapView needs its lifecycle forwarded; onCreate is called here, and
            // onResume and onPause are forwarded from the fragment's callbacks. The host reuses this
            // fragment with its view, so the MapView is not destroyed with the fragment.
            if (googleMap == null) {
                mapFragment = (MapView) view.findViewById(R.id.mapFragment);
                mapFragment.onCreate(savedInstanceState);
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A later call with rootView already set returns the same view tree untouched.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.gps_test_data_fragment_map, container, false);
                // Kept for addViews, which inflates one view per satellite on every status update.
                layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                compassLyt = rootView.findViewById(R.id.mapCompassLyt);
                insertSatelsLyt = rootView.findViewById(R.id.mapInsertSatelsLyt);
                mapTitle = rootView.findViewById(R.id.mapTitle);
                leftArrow = rootView.findViewById(R.id.mapLeftArrow);
                rightArrow = rootView.findViewById(R.id.mapRightArrow);
                leftCycle = rootView.findViewById(R.id.mapLeftCycle);
                rightCycle = rootView.findViewById(R.id.mapRightCycle);

                mapIcon = rootView.findViewById(R.id.mapIcon);
                copyLyt = rootView.findViewById(R.id.mapCopyLyt);
                shareLyt = rootView.findViewById(R.id.mapShareLyt);
                mapIcon.setOnClickListener(this);
                copyLyt.setOnClickListener(this);
                shareLyt.setOnClickListener(this);

                viewPager = rootView.findViewById(R.id.mapViewPager);
                // The adapter uses the activity's fragment manager, so its pages belong to the
                // activity rather than to this fragment.
                adapter = new FragmentAdapter(context.getSupportFragmentManager());
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) { }
                    @Override
                    public void onPageSelected(int i) {
                        String title = adapter.getPageTitle(i).toString();
                        mapTitle.setText(title);

                        switch (i) {
                            case 0:
                                leftArrow.setVisibility(View.INVISIBLE);
                                rightArrow.setVisibility(View.VISIBLE);

                                picasso.load(R.drawable.gps_test_data_current_frg_icon).into(leftCycle);
                                picasso.load(R.drawable.gps_test_data_next_frg_icon).into(rightCycle);
                                break;

                            case 1:
                                leftArrow.setVisibility(View.VISIBLE);
                                rightArrow.setVisibility(View.INVISIBLE);

                                picasso.load(R.drawable.gps_test_data_next_frg_icon).into(leftCycle);
                                picasso.load(R.drawable.gps_test_data_current_frg_icon).into(rightCycle);
                                break;
                        }
                    }
                    @Override
                    public void onPageScrollStateChanged(int i) { }
                });
                // The listener is attached before the adapter so the page-change callbacks are in
                // place before the first page is set.
                viewPager.setAdapter(adapter);

                // Runs before any satellites are drawn, because addViews scales positions by
                // compassSize.
                setHeight();

                compass = new Compass(context);
                Compass.CompassListener cl = getCompassListener();
                compass.setListener(cl);

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                if (Build.VERSION.SDK_INT >= 24) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            ArrayList<SatelliteInfo> satellitesInfo = new ArrayList<>();
                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                SatelliteInfo satellite = new SatelliteInfo();
                                satellite.type = status.getConstellationType(i);

                                // A satellite is skipped if its constellation is turned off on the
                                // host; any type not matched here falls under the unknown flag.
                                if (satellite.type == GnssStatus.CONSTELLATION_GPS) {
                                    if(context.gpsEnabled == false) continue;
                                } else if (satellite.type == GnssStatus.CONSTELLATION_SBAS) {
                                    if(context.sbasEnabled == false) continue;
                                } else if (satellite.type == GnssStatus.CONSTELLATION_GLONASS) {
                                    if(context.glonasEnabled == false) continue;
                                } else if (satellite.type == GnssStatus.CONSTELLATION_QZSS) {
                                    if(context.qzssEnabled == false) continue;
                                } else if (satellite.type == GnssStatus.CONSTELLATION_BEIDOU) {
                                    if(context.beidouEnabled == false) continue;
                                } else if (satellite.type == GnssStatus.CONSTELLATION_GALILEO) {
                                    if(context.galileoEnabled == false) continue;
                                } else if (satellite.type == GnssStatus.CONSTELLATION_IRNSS) {
                                    if(context.irnssEnabled == false) continue;
                                } else {
                                    if(context.unknownEnabled == false) continue;
                                }

                                satellite.snr = status.getCn0DbHz(i);
                                satellite.isFixed = status.usedInFix(i);
                                satellite.number = status.getSvid(i);
                                satellite.azimuth = status.getAzimuthDegrees(i);
                                satellite.elevationDegrees = status.getElevationDegrees(i);

                                // Satellites with no measured signal are dropped after the
                                // constellation filter, so a zero reading is never drawn even if
                                // its constellation is on.
                                if (satellite.snr <= 0) continue;
                                satellitesInfo.add(satellite);
                            }

                            addViews(satellitesInfo);
                        }
                    };
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private void setHeight() {
        try {
            // Percentage of screen width given to the compass. For example, a 1080 px wide display
            // gives 1080*80/100 = 864 px.
            int libSize = 80;
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            compassSize = (size.x*libSize)/100;
            RelativeLayout.LayoutParams compassParams = (RelativeLayout.LayoutParams)compassLyt.getLayoutParams();
            // The layout params object is changed in place without a new setLayoutParams call, so
            // the size applies at the next layout pass.
            compassParams.height = compassSize;
            compassParams.width = compassSize;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void adjustArrow(float azimuth) {
        try {
            // The dial turns by the negative heading so it counter-rotates against the device;
            // pivots at 0.5 of its own size keep it spinning about its centre.
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            an.setDuration(200);
            an.setRepeatCount(0);
            // fillAfter keeps the final angle after the 200 ms animation, otherwise the view would
            // snap back to unrotated.
            an.setFillAfter(true);

            compassLyt.startAnimation(an);

            int compassChildCount = insertSatelsLyt.getChildCount();
            for (int i=0; i<compassChildCount; i++) {
                View satelite = insertSatelsLyt.getChildAt(i);
                LinearLayout satelCompassViewInfo = satelite.findViewById(R.id.satelLiteCompassViewInfo);

                // Each satellite's info view turns the opposite way to the dial, from the previous
                // heading to the new one.
                Animation anInfo = new RotateAnimation(currentAzimuth, azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anInfo.setDuration(200);
                anInfo.setRepeatCount(0);
                anInfo.setFillAfter(true);

                satelCompassViewInfo.startAnimation(anInfo);
            }
            // Saved only after every animation has started, so all of them share the same start
            // angle.
            currentAzimuth = azimuth;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                adjustArrow(azimuth);
            }
        };
    }

    private void initLocationListener() {
        try {
            // Without fine-location permission nothing is registered, so the map, location info
            // and satellites stay empty until a later resume finds the permission granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Location networkLocation;
            Location gpsLocation;

            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            long gpsTime = gpsLocation==null?0:gpsLocation.getTime();
            long networkTime = networkLocation==null?0:networkLocation.getTime();

            // Seeds the display at once with the newer last-known fix; if neither provider has
            // one, the listener starts the one-second retry loop.
            if(gpsTime - networkTime >0) {
                locationListener.onLocationChanged(gpsLocation);
            } else {
                locationListener.onLocationChanged(networkLocation);
            }

            // Asks for GPS updates at most every 1000 ms with no minimum distance; network fixes
            // are only read as last-known values.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);

            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.registerGnssStatusCallback(gnssCallback);
            } else {
                locationManager.addGpsStatusListener(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Disabled during handling and re-enabled 200 ms later in finally, even after an
            // exception, so a quick double tap cannot fire the same action twice.
            view.setEnabled(false);

            switch (view.getId()) {
                case R.id.mapIcon:
                    context.onBackPressed();
                    break;

                case R.id.mapCopyLyt:
                    // Copy and share both pass the current page index, so the activity acts on the
                    // page the user is viewing.
                    context.scheduleTask(Enums.LiveDataMsg.Copy, viewPager.getCurrentItem());
                    break;

                case R.id.mapShareLyt:
                    context.scheduleTask(Enums.LiveDataMsg.PrepareShare, viewPager.getCurrentItem());
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;

            if(curLocation != null && googleMap != null) {
                mapLocation = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 16.0f));
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Only satellite-status events are handled; start, stop and first-fix events are
            // ignored.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                // Passing null makes getGpsStatus allocate a fresh status object on each event.
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);

                if (gpsStatus != null) {
                    Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> sat = satellites.iterator();
                    ArrayList<SatelliteInfo> satellitesInfo = new ArrayList<>();
                    while (sat.hasNext()) {
                        SatelliteInfo satellite = new SatelliteInfo();
                        GpsSatellite gpsSatellite = sat.next();
                        satellite.isFixed = gpsSatellite.usedInFix();
                        satellite.snr = gpsSatellite.getSnr();
                        satellite.number = gpsSatellite.getPrn();
                        satellite.azimuth = gpsSatellite.getAzimuth();
                        satellite.elevationDegrees = gpsSatellite.getElevation();

                        // The legacy path drops zero-signal satellites before classifying them,
                        // the reverse of the order in the GNSS callback.
                        if (satellite.snr <= 0) continue;

                        // The type comes from the host's PRN lists, and the first list containing
                        // the number wins, in the order GPS, GLONASS, QZSS, SBAS. BeiDou, Galileo
                        // and IRNSS are never assigned on this path.
                        if(context.gpsSatelPrn.contains(satellite.number)) {
                            satellite.type = GnssStatus.CONSTELLATION_GPS;
                        } else if(context.glonasSatelPrn.contains(satellite.number)){
                            satellite.type = GnssStatus.CONSTELLATION_GLONASS;
                        } else if(context.qzsSatelPrn.contains(satellite.number)){
                            satellite.type = GnssStatus.CONSTELLATION_QZSS;
                        } else if(context.sbasSatelPrn.contains(satellite.number)){
                            satellite.type = GnssStatus.CONSTELLATION_SBAS;
                        } else{
                            // 0 matches none of the constellation constants below, so such
                            // satellites fall under the unknown flag.
                            satellite.type = 0;
                        }

                        if (satellite.type == GnssStatus.CONSTELLATION_GPS) {
                            if(context.gpsEnabled == false) continue;
                        } else if (satellite.type == GnssStatus.CONSTELLATION_SBAS) {
                            if(context.sbasEnabled == false) continue;
                        } else if (satellite.type == GnssStatus.CONSTELLATION_GLONASS) {
                            if(context.glonasEnabled == false) continue;
                        } else if (satellite.type == GnssStatus.CONSTELLATION_QZSS) {
                            if(context.qzssEnabled == false) continue;
                        } else if (satellite.type == GnssStatus.CONSTELLATION_BEIDOU) {
                            if(context.beidouEnabled == false) continue;
                        } else if (satellite.type == GnssStatus.CONSTELLATION_GALILEO) {
                            if(context.galileoEnabled == false) continue;
                        } else if (satellite.type == GnssStatus.CONSTELLATION_IRNSS) {
                            if(context.irnssEnabled == false) continue;
                        } else {
                            if(context.unknownEnabled == false) continue;
                        }

                        satellitesInfo.add(satellite);
                    }

                    addViews(satellitesInfo);
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void addViews(ArrayList<SatelliteInfo> satellitesInfo) {
        try {
            // Views are cleared before the empty check, so an empty list also wipes the previous
            // satellites from the dial.
            insertSatelsLyt.removeAllViews();

            if(satellitesInfo.size() == 0)
                return;

            for (int i=0; i<satellitesInfo.size(); i++) {
                SatelliteInfo satellitesInfo1 = satellitesInfo.get(i);
                float azimuth = satellitesInfo1.azimuth;
                // Zenith at elevation 90 maps to 0, the centre, and the horizon at 0 maps to 1,
                // the rim. For example, 45 degrees gives (90-45)/90 = 0.5.
                float distance = (90 - satellitesInfo1.elevationDegrees)/90;

                // The rim radius is 88% of the compass size. The integer product is divided before
                // it becomes a float, so 864 px gives 76032/100 = 760, and with distance 0.5 the
                // radius is 380.
                float ln = (88*compassSize)/100;
                float radius = distance*ln;

                View satelite = layoutInflater.inflate(R.layout.gps_test_data_satel_lite_compass_view, null);
                TextView satelCompassViewNumber = satelite.findViewById(R.id.satelLiteCompassViewNumber);
                TextView satelCompassViewName = satelite.findViewById(R.id.satelLiteCompassViewName);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Every satellite view starts centred in the layout; uneven padding then grows one
                // side, pushing its content away from that side.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                satelite.setLayoutParams(params);

                // Place the satellite off-centre by padding, per azimuth quadrant
                if (azimuth >= 0 && azimuth < 90) {
                    double angleRadX = (azimuth * Math.PI / 180);
                    double angleRadY = (azimuth * Math.PI / 180);
                    double radX = Math.sin(angleRadX);
                    double radY = Math.cos(angleRadY);

                    satelite.setPadding((int)(radX*radius), 0, 0, (int)(radY*radius));
                } else if (azimuth >= 90 && azimuth < 180) {
                    // Folded into a 0-90 angle measured from south: 135 becomes 45, and left plus
                    // top padding moves the marker right and down.
                    azimuth = 180 - azimuth;
                    double angleRadX = (azimuth * Math.PI / 180);
                    double angleRadY = (azimuth * Math.PI / 180);
                    double radX = Math.sin(angleRadX);
                    double radY = Math.cos(angleRadY);

                    satelite.setPadding((int)(radX*radius), (int)(radY*radius), 0, 0);
                } else if (azimuth >= 180 && azimuth < 270) {
                    // Folded into a 0-90 angle measured from west: 225 becomes 45, and top plus
                    // right padding moves the marker down and left.
                    azimuth = 270 - azimuth;
                    double angleRadX = (azimuth * Math.PI / 180);
                    double angleRadY = (azimuth * Math.PI / 180);
                    double radX = Math.sin(angleRadX);
                    double radY = Math.cos(angleRadY);

                    satelite.setPadding(0, (int)(radX*radius), (int)(radY*radius), 0);
                } else {
                    // Folded into a 0-90 angle measured from north going anticlockwise: 270
                    // becomes 90, so right padding is the full radius and the marker sits due
                    // west.
                    azimuth = 360 - azimuth;
                    double angleRadX = (azimuth * Math.PI / 180);
                    double angleRadY = (azimuth * Math.PI / 180);
                    double radX = Math.sin(angleRadX);
                    double radY = Math.cos(angleRadY);

                    satelite.setPadding(0, 0, (int)(radX*radius), (int)(radY*radius));
                }

                // Signal bands: below 10 red, below 20 orange, below 30 yellow, below 50 light
                // green, otherwise green. For example, 25 gives yellow. Satellites used in the fix
                // get the in-use badge with black text.
                if (satellitesInfo1.snr < 10) {
                    if (satellitesInfo1.isFixed == true) {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_red_cycle_in_use));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_red_cycle_in_view));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else if (satellitesInfo1.snr < 20) {
                    if (satellitesInfo1.isFixed == true) {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_orange_cycle_in_use));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_orange_cycle_in_view));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else if (satellitesInfo1.snr < 30) {
                    if (satellitesInfo1.isFixed == true) {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_yellow_cycle_in_use));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_yellow_cycle_in_view));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else if (satellitesInfo1.snr < 50) {
                    if (satellitesInfo1.isFixed == true) {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_light_green_in_use));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_light_green_in_view));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                } else {
                    if (satellitesInfo1.isFixed == true) {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_green_in_use));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        satelCompassViewNumber.setBackground(context.getResources().getDrawable(R.drawable.gps_test_data_satellite_green_in_view));
                        satelCompassViewNumber.setTextColor(context.getResources().getColor(R.color.gps_test_data_in_view_stroke_clr));
                    }
                }

                // These numbers match the GnssStatus constellation constants, from 0 (unknown) to
                // 7 (IRNSS); any other value keeps the layout's default name text.
                if (satellitesInfo1.type == 0) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_unk));
                } else if (satellitesInfo1.type == 1) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_gps));
                } else if (satellitesInfo1.type == 2) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_sba));
                } else if (satellitesInfo1.type == 3) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_glo));
                } else if (satellitesInfo1.type == 4) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_qzs));
                } else if (satellitesInfo1.type == 5) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_bei));
                } else if (satellitesInfo1.type == 6) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_gal));
                } else if (satellitesInfo1.type == 7) {
                    satelCompassViewName.setText(context.getResources().getString(R.string.gps_test_data_sat_irn));
                }

                satelCompassViewNumber.setText(String.valueOf(satellitesInfo1.number));
                // Inserting at the loop index keeps the dial's child order the same as the list
                // order.
                insertSatelsLyt.addView(satelite, i);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
