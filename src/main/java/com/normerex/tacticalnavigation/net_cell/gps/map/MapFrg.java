/*
 * Shows a Google map centred on the latest device location, next to a compass dial that plots the
 * visible satellites, and a two-page pager whose current page the copy and share buttons refer to.
 * onCreateView builds the views, the compass and, on API 24 and later, a GNSS status callback.
 * onResume starts the compass and registers the location and satellite listeners, and onPause and
 * onStop remove them. Location fixes flow through locationListener to the host activity and the
 * map camera; when a null fix arrives, it falls back to a one-second poll of the last known fixes.
 * Satellite reports from either the GNSS callback or the legacy GpsStatus listener are filtered by
 * the host's per-constellation flags and drawn by addViews, while compass headings rotate the dial
 * and counter-rotate each satellite info box.
 */
package com.normerex.tacticalnavigation.net_cell.gps.map;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.net_cell.NetCellMainActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.net_cell.gps.map.view_pager.FragmentAdapter;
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

/**
 * The fragment is its own click handler, legacy GpsStatus listener and map-ready callback, so the
 * same instance is passed to the view listeners, to addGpsStatusListener and to getMapAsync.
 */
public class MapFrg extends Fragment implements View.OnClickListener,
        GpsStatus.Listener, OnMapReadyCallback {
    private RelativeLayout compassLyt, insertSatelsLyt;
    private ImageView mapIcon, leftArrow, rightArrow, leftCycle, rightCycle;
    private TextView mapTitle;
    private LinearLayout copyLyt, shareLyt;
    private LayoutInflater layoutInflater;
    private View rootView;
    private ViewPager viewPager;
    private FragmentAdapter adapter;
    /**
     * Host activity, cast in onAttach. The satellite filters read its enabled flags and PRN lists,
     * and clicks and fixes are forwarded through its scheduleTask.
     */
    private NetCellMainActivity context;
    private Compass compass;
    /**
     * Latest non-null fix, set by locationListener and read by onMapReady to move the camera.
     */
    private Location curLocation = null;
    /**
     * Heading the dial was last rotated to. Each animation starts from here so that consecutive
     * rotations join up.
     */
    private float currentAzimuth;
    /**
     * Side of the square compass dial in pixels. setHeight sets it to 80% of the display width,
     * and addViews reuses it as the base of the plotting radius.
     */
    private int compassSize;
    private MapView mapFragment;
    /**
     * Default camera target, replaced with the fix coordinates when onMapReady runs with a known
     * location.
     */
    private LatLng mapLocation = new LatLng(-33.87365, 151.20689);
    private GoogleMap googleMap;
    private LocationManager locationManager;
    /**
     * Built only on API 24 and later; older releases use this fragment as a GpsStatus.Listener
     * instead.
     */
    private GnssStatus.Callback gnssCallback;
    /**
     * Loads the page indicator drawables in the pager listener.
     */
    Picasso picasso = Picasso.get();
    /**
     * Runs locationRunnable one second after locationListener receives a null fix.
     */
    private Handler locationHandler = new Handler();
    /**
     * Retries the last known fixes when no fix was available. It makes the same provider choice as
     * initLocationListener but registers no updates.
     */
    private Runnable locationRunnable = () -> {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                long gpsLocationTime = 0;
                if (gpsLocation != null) {
                    gpsLocationTime = gpsLocation.getTime();
                }
                long newNetworkLocationTime = 0;
                if (networkLocation != null) {
                    newNetworkLocationTime = networkLocation.getTime();
                }
                // Picks the GPS fix only when it is strictly newer. For example, GPS time 5000 and
                // network time 4000 give 1000 > 0, so GPS wins. Equal times or a missing GPS fix
                // (time 0) pick the network fix, which may be null and then restarts this retry.
                if (0 < gpsLocationTime - newNetworkLocationTime) {
                    MapFrg.this.locationListener.onLocationChanged(gpsLocation);
                } else {
                    MapFrg.this.locationListener.onLocationChanged(networkLocation);
                }
            }
        } catch (Exception ignored) {
        }
    };

    /**
     * Keeps the host as NetCellMainActivity; if the cast fails, the exception is swallowed and
     * context stays null.
     */
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (NetCellMainActivity) context;
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts heading updates and location listening each time the fragment becomes visible. The
     * MapView needs its own lifecycle calls forwarded to it.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            compass.start();
            initLocationListener();
            mapFragment.onResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Undoes everything onResume started, including any pending retry posted by locationListener,
     * so no location or satellite callback reaches the views while paused.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            mapFragment.onPause();
            compass.stop();
            locationManager.removeUpdates(locationListener);
            locationHandler.removeCallbacks(locationRunnable);
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Performs the same teardown as onPause.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            mapFragment.onPause();
            compass.stop();
            locationManager.removeUpdates(locationListener);
            locationHandler.removeCallbacks(locationRunnable);
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the MapView and requests the map asynchronously; once googleMap has been delivered,
     * this setup is skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            if (googleMap == null) {
                mapFragment = view.findViewById(R.id.mapFragment);
                mapFragment.onCreate(savedInstanceState);
                mapFragment.onResume();
                mapFragment.getMapAsync(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Inflates and wires the layout only on the first call. Later calls return the cached
     * rootView, so the listeners, compass and GNSS callback are created once per fragment
     * instance.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.net_cell_fragment_map, container, false);
                // Kept for addViews, which inflates one marker view per satellite.
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                // Pages are managed by the activity's fragment manager rather than by this
                // fragment's child manager.
                adapter = new FragmentAdapter(context.getSupportFragmentManager());
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        String title = adapter.getPageTitle(i).toString();
                        mapTitle.setText(title);
                        switch (i) {
                            case 0:
                                leftArrow.setVisibility(View.INVISIBLE);
                                rightArrow.setVisibility(View.VISIBLE);
                                picasso.load(R.drawable.net_cell_current_frg_icon).into(leftCycle);
                                picasso.load(R.drawable.net_cell_next_frg_icon).into(rightCycle);
                                break;
                            case 1:
                                leftArrow.setVisibility(View.VISIBLE);
                                rightArrow.setVisibility(View.INVISIBLE);
                                picasso.load(R.drawable.net_cell_next_frg_icon).into(leftCycle);
                                picasso.load(R.drawable.net_cell_current_frg_icon).into(rightCycle);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
                viewPager.setAdapter(adapter);
                // Sizes the dial before any satellites are plotted, since addViews reads
                // compassSize.
                setHeight();

                // Each heading reported by the compass goes to adjustArrow.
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
                                SatelliteInfo satellitesInfoObj = new SatelliteInfo();
                                satellitesInfoObj.type = status.getConstellationType(i);
                                boolean canAdd = false;
                                // Types 1 to 7 are the GnssStatus constellation constants (GPS,
                                // SBAS, GLONASS, QZSS, BeiDou, Galileo, IRNSS); any other value
                                // uses the unknown flag.
                                if (satellitesInfoObj.type == 1) {
                                    canAdd = context.gpsEnabled;
                                } else if (satellitesInfoObj.type == 2) {
                                    canAdd = context.sbasEnabled;
                                } else if (satellitesInfoObj.type == 3) {
                                    canAdd = context.glonasEnabled;
                                } else if (satellitesInfoObj.type == 4) {
                                    canAdd = context.qzssEnabled;
                                } else if (satellitesInfoObj.type == 5) {
                                    canAdd = context.beidouEnabled;
                                } else if (satellitesInfoObj.type == 6) {
                                    canAdd = context.galileoEnabled;
                                } else if (satellitesInfoObj.type == 7) {
                                    canAdd = context.irnssEnabled;
                                } else {
                                    canAdd = context.unknownEnabled;
                                }
                                if (canAdd) {
                                    // The carrier-to-noise density in dB-Hz is stored as snr, so
                                    // the colour thresholds in addViews apply to it.
                                    satellitesInfoObj.snr = status.getCn0DbHz(i);
                                    satellitesInfoObj.isFixed = status.usedInFix(i);
                                    satellitesInfoObj.number = status.getSvid(i);
                                    satellitesInfoObj.azimuth = status.getAzimuthDegrees(i);
                                    satellitesInfoObj.elevationDegrees = status.getElevationDegrees(i);
                                    // A zero or negative reading means no usable signal, so that
                                    // satellite is dropped.
                                    if (!(satellitesInfoObj.snr <= 0)) {
                                        satellitesInfo.add(satellitesInfoObj);
                                    }
                                }
                            }
                            // Called even with an empty list so that the dial is cleared.
                            addViews(satellitesInfo);
                        }
                    };
                }
            } catch (Exception ignored) {
            }
        }
        return rootView;
    }

    /**
     * Makes the dial a square 80% as wide as the display. For a screen 1080 pixels wide,
     * compassSize = 1080 * 80 / 100 = 864.
     */
    private void setHeight() {
        try {
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            compassSize = (size.x * 80) / 100;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) compassLyt.getLayoutParams();
            lp.height = compassSize;
            lp.width = compassSize;
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the dial by the negative heading and turns each satellite info box by the positive
     * heading, so the two rotate in opposite directions. Both animations run from currentAzimuth
     * to the new value over 200 ms and hold their end state. For example, moving from 10 to 30
     * degrees turns the dial from -10 to -30 and the info boxes from 10 to 30.
     */
    private void adjustArrow(float azimuth) {
        try {
            Animation an = new RotateAnimation(-currentAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            an.setDuration(200);
            an.setRepeatCount(0);
            an.setFillAfter(true);
            compassLyt.startAnimation(an);
            // Every marker currently in the layout is turned, so markers added by addViews since
            // the last heading take the rotation on the next compass update.
            int count = insertSatelsLyt.getChildCount();
            for (int i = 0; i < count; i++) {
                LinearLayout child = insertSatelsLyt.getChildAt(i).findViewById(R.id.satelLiteCompassViewInfo);
                Animation an1 = new RotateAnimation(currentAzimuth, azimuth,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                an1.setDuration(200);
                an1.setRepeatCount(0);
                an1.setFillAfter(true);
                child.startAnimation(an1);
            }
            // Stored after both animations start so that the next call begins where these end.
            currentAzimuth = azimuth;
        } catch (Exception ignored) {
        }
    }

    /**
     * Adapts compass headings to adjustArrow.
     */
    private Compass.CompassListener getCompassListener() {
        return azimuth -> adjustArrow(azimuth);
    }

    /**
     * Requires fine location permission; without it nothing is registered and no retry is
     * scheduled. It first pushes the newer of the two last known fixes through locationListener,
     * so the map and host update before the first live fix arrives.
     */
    private void initLocationListener() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                long gpsLocationTime = 0;
                if (gpsLocation != null) {
                    gpsLocationTime = gpsLocation.getTime();
                }
                long newNetworkLocationTime = 0;
                if (networkLocation != null) {
                    newNetworkLocationTime = networkLocation.getTime();
                }
                // A null result here starts the one-second retry in locationListener.
                if (0 < gpsLocationTime - newNetworkLocationTime) {
                    locationListener.onLocationChanged(gpsLocation);
                } else {
                    locationListener.onLocationChanged(networkLocation);
                }
                // Live GPS fixes arrive at most every 1000 ms, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                // The satellite source must match the one onPause removes: the GnssStatus callback
                // on API 24 and later, and this fragment's GpsStatus listener below that.
                if (Build.VERSION.SDK_INT >= 24) {
                    locationManager.registerGnssStatusCallback(gnssCallback);
                } else {
                    locationManager.addGpsStatusListener(this);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Disables the tapped view to block repeated taps. The finally block re-enables it after 200
     * ms, even if the action throws.
     */
    @Override
    public void onClick(final View view) {
        try {
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.mapIcon:
                    context.onBackPressed();
                    break;
                case R.id.mapCopyLyt:
                    // Copy and share act on the page currently shown, passed to the host by pager
                    // index.
                    context.scheduleTask(Enums.LiveDataMsg.Copy, viewPager.getCurrentItem());
                    break;
                case R.id.mapShareLyt:
                    context.scheduleTask(Enums.LiveDataMsg.PrepareShare, viewPager.getCurrentItem());
                    break;
            }
        } catch (Exception ignored) {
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
            if (curLocation != null && googleMap != null) {
                mapLocation = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 16));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null fix schedules locationRunnable after one second, which feeds the next last known fix
     * back here, so the loop repeats until a fix exists or onPause removes the callback. A real
     * fix is stored, sent to the host as UpdateLocationInfo and used to recentre the map.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                if (location == null) {
                    locationHandler.postDelayed(locationRunnable, 1000);
                    return;
                }
                curLocation = location;
                context.scheduleTask(Enums.LiveDataMsg.UpdateLocationInfo, location);
                if (googleMap != null) {
                    onMapReady(googleMap);
                }
            } catch (Exception ignored) {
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

    /**
     * Legacy path below API 24. GpsSatellite reports no constellation, so the type is derived from
     * which host PRN list holds the number, checked in the order GPS, GLONASS, QZSS, SBAS. A
     * number in several lists takes the first match, and a number in none becomes 0 (unknown).
     */
    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    // Passing null makes the manager allocate a new GpsStatus.
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    if (gpsStatus != null) {
                        Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
                        ArrayList<SatelliteInfo> satellitesInfo = new ArrayList<>();
                        while (it.hasNext()) {
                            SatelliteInfo satellitesInfoObj = new SatelliteInfo();
                            GpsSatellite mSatellite = it.next();
                            satellitesInfoObj.isFixed = mSatellite.usedInFix();
                            satellitesInfoObj.snr = mSatellite.getSnr();
                            satellitesInfoObj.number = mSatellite.getPrn();
                            satellitesInfoObj.azimuth = mSatellite.getAzimuth();
                            satellitesInfoObj.elevationDegrees = mSatellite.getElevation();
                            // Unlike the GNSS path, weak satellites are dropped here before
                            // classification rather than after; the resulting list is the same.
                            if (satellitesInfoObj.snr <= 0) {
                                continue;
                            }
                            if (context.gpsSatelPrn.contains(satellitesInfoObj.number)) {
                                satellitesInfoObj.type = 1;
                            } else if (context.glonasSatelPrn.contains(satellitesInfoObj.number)) {
                                satellitesInfoObj.type = 3;
                            } else if (context.qzsSatelPrn.contains(satellitesInfoObj.number)) {
                                satellitesInfoObj.type = 4;
                            } else if (context.sbasSatelPrn.contains(satellitesInfoObj.number)) {
                                satellitesInfoObj.type = 2;
                            } else {
                                satellitesInfoObj.type = 0;
                            }
                            boolean canAdd = false;
                            if (satellitesInfoObj.type == 1) {
                                canAdd = context.gpsEnabled;
                            } else if (satellitesInfoObj.type == 2) {
                                canAdd = context.sbasEnabled;
                            } else if (satellitesInfoObj.type == 3) {
                                canAdd = context.glonasEnabled;
                            } else if (satellitesInfoObj.type == 4) {
                                canAdd = context.qzssEnabled;
                            } else if (satellitesInfoObj.type == 5) {
                                canAdd = context.beidouEnabled;
                            } else if (satellitesInfoObj.type == 6) {
                                canAdd = context.galileoEnabled;
                            } else if (satellitesInfoObj.type == 7) {
                                canAdd = context.irnssEnabled;
                            } else {
                                canAdd = context.unknownEnabled;
                            }
                            if (canAdd) {
                                satellitesInfo.add(satellitesInfoObj);
                            }
                        }
                        addViews(satellitesInfo);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces every satellite marker on the dial with one marker per list entry. Each marker is
     * centred in the layout and then pushed outward by padding. The distance grows from 0 at 90°
     * elevation to 88% of compassSize at the horizon, and the sine and cosine of the angle within
     * the azimuth quadrant split it between horizontal and vertical padding.
     */
    private void addViews(ArrayList<SatelliteInfo> satellitesInfo) {
        try {
            // Cleared first, so an empty list leaves the dial empty.
            insertSatelsLyt.removeAllViews();
            if (satellitesInfo.size() == 0) {
                return;
            }
            for (int i = 0; i < satellitesInfo.size(); i++) {
                SatelliteInfo satellitesInfoObj = satellitesInfo.get(i);
                float azimuth = satellitesInfoObj.azimuth;
                float elevation = satellitesInfoObj.elevationDegrees;
                // For example, elevation 30 and compassSize 864 give (90 - 30) / 90 ≈ 0.667 and
                // 864 * 88 / 100 = 760 in integer arithmetic, so the total padding is about 507
                // pixels.
                float elevationPerNinty = (((float) 90 - elevation) / 90.0f);
                float elevationPerStart = elevationPerNinty * (compassSize * 88 / 100);
                @SuppressLint("InflateParams") Object item = layoutInflater.inflate(R.layout.net_cell_satel_lite_compass_view, null);
                LinearLayout view = (LinearLayout) item;
                TextView number = view.findViewById(R.id.satelLiteCompassViewNumber);
                TextView name = view.findViewById(R.id.satelLiteCompassViewName);
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(rlParams);
                // Padding one side of a centred view moves its content away from that side, by
                // half the padding, since the padded view stays centred. Azimuths 0–90 pad left
                // and bottom (content moves up and right), 90–180 pad left and top, and 180–270
                // pad top and right. Anything else, including values below 0 or from 360 up, pads
                // right and bottom. Azimuth 45 with the 507 above gives about 358 pixels each of
                // left and bottom padding.
                if (0.0f <= azimuth && azimuth < 90.0f) {
                    double pie = (double) azimuth * Math.PI / 180;
                    view.setPadding((int) (Math.sin(pie) * elevationPerStart), 0, 0, (int) (Math.cos(pie) * elevationPerStart));
                } else if (90.0f <= azimuth && azimuth < 180.0f) {
                    double pie = (double) (180 - azimuth) * Math.PI / 180;
                    view.setPadding((int) (Math.sin(pie) * elevationPerStart), (int) (Math.cos(pie) * elevationPerStart), 0, 0);
                } else if (180.0f <= azimuth && azimuth < 270.0f) {
                    double pie = (double) (270 - azimuth) * Math.PI / 180;
                    view.setPadding(0, (int) (Math.sin(pie) * elevationPerStart), (int) (Math.cos(pie) * elevationPerStart), 0);
                } else {
                    double pie = (double) (360 - azimuth) * Math.PI / 180;
                    view.setPadding(0, 0, (int) (Math.sin(pie) * elevationPerStart), (int) (Math.cos(pie) * elevationPerStart));
                }
                // Bands by snr: below 10 red, below 20 orange, below 30 yellow, below 50 light
                // green, otherwise green. A satellite used in the fix gets the in-use background
                // with black text; the others get the in-view background and stroke colour.
                if (satellitesInfoObj.snr < 10) {
                    if (satellitesInfoObj.isFixed) {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_red_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_red_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.net_cell_in_view_stroke_clr));
                    }
                } else if (satellitesInfoObj.snr < 20) {
                    if (satellitesInfoObj.isFixed) {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_orange_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_orange_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.net_cell_in_view_stroke_clr));
                    }
                } else if (satellitesInfoObj.snr < 30) {
                    if (satellitesInfoObj.isFixed) {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_yellow_cycle_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_yellow_cycle_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.net_cell_in_view_stroke_clr));
                    }
                } else if (satellitesInfoObj.snr < 50) {
                    if (satellitesInfoObj.isFixed) {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_light_green_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_light_green_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.net_cell_in_view_stroke_clr));
                    }
                } else {
                    if (satellitesInfoObj.isFixed) {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_green_in_use));
                        number.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        number.setBackground(context.getResources()
                                .getDrawable(R.drawable.net_cell_satellite_green_in_view));
                        number.setTextColor(context.getResources().getColor(R.color.net_cell_in_view_stroke_clr));
                    }
                }
                // Types outside 0 to 7 keep whatever name text the inflated layout provides.
                if (satellitesInfoObj.type == 0) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_unk));
                } else if (satellitesInfoObj.type == 1) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_gps));
                } else if (satellitesInfoObj.type == 2) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_sba));
                } else if (satellitesInfoObj.type == 3) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_glo));
                } else if (satellitesInfoObj.type == 4) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_qzs));
                } else if (satellitesInfoObj.type == 5) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_bei));
                } else if (satellitesInfoObj.type == 6) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_gal));
                } else if (satellitesInfoObj.type == 7) {
                    name.setText(context.getResources().getString(R.string.net_cell_sat_irn));
                }
                number.setText(String.valueOf(satellitesInfoObj.number));
                // Inserted at index i so that child order matches list order; adjustArrow walks
                // the children in this order when rotating.
                insertSatelsLyt.addView(view, i);
            }
        } catch (Exception ignored) {
        }
    }
}
