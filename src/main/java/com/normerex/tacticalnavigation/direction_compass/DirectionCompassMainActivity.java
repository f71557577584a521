/*
 * Runs the compass screen: onResume starts both magnetic compasses, GPS updates, the GNSS status
 * callback and a 50 ms roller loop, and onPause stops each of them and saves the shared settings.
 * Each position fix goes through onLocationChanged into the DirectionCompassAppManager singleton,
 * which holds the current location and geomagnetic field, and from there to the coordinate text
 * and the target readout. The map's camera idle listener writes the target and zoom back into the
 * same singleton. coordinateText is static and reads the singleton's cordType, so the pin detail
 * screen formats positions the same way. Saving a pin looks up the address on a worker thread and
 * writes the row on the UI thread.
 */
package com.normerex.tacticalnavigation.direction_compass;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;
import com.normerex.tacticalnavigation.direction_compass.utils.CompassMagnetic;
import com.normerex.tacticalnavigation.direction_compass.utils.CompassMagneticLocation;
import com.normerex.tacticalnavigation.direction_compass.utils.CoordinateConverter;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;
import com.normerex.tacticalnavigation.direction_compass.utils.GridViewLocation;
import com.normerex.tacticalnavigation.direction_compass.utils.RollerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The compass screen: a compass with a bubble level over the target grid, or the map with its
 * grid, a small heading arrow, the current position, the target at the map centre and the
 * satellites in use. It saves the current position as a pin and opens Settings and Library.
 */
public class DirectionCompassMainActivity extends AppCompatActivity implements OnMapReadyCallback, LocationListener {
    /**
     * Drives the compass arrow, azimuth text and bubble level, and is the azimuth source that the
     * roller loop polls.
     */
    private CompassMagnetic compassMagnetic;
    /**
     * Drives the small heading arrow and heading text shown with the map.
     */
    private CompassMagneticLocation compassMagneticLocation;
    private GridView gridView;
    private GridViewLocation gridViewLocation;
    private RollerView rollerView;
    private View layCompass, layMap, layLeveler;
    private ImageView imgLeveler;
    private TextView txtCoord, txtTarget, txtSatellites;
    private GoogleMap mMap;
    private LocationManager locationManager;
    /**
     * Rebuilt on each GNSS status callback; here only its size and the number used in the fix
     * reach the screen.
     */
    private final List<SatelliteInfo> arrSatellites = new ArrayList<>();
    /**
     * Held as Object and cast only behind SDK 24 checks, since GnssStatus.Callback is an API 24
     * type. It is created once and reused across resumes, so onPause unregisters the same instance
     * that was registered.
     */
    private Object gnssCallback;
    /**
     * Azimuth seen on the previous roller tick. It starts at 0 and is not reset on resume, so the
     * first tick after a pause moves the roller by the whole change made meanwhile.
     */
    private float lastAzimuth = 0;

    /**
     * Moves the roller by the heading change since the last tick, a quarter of its width per 90°.
     */
    private final Handler rollerHandler = new Handler();
    private final Runnable rollerRunnable = new Runnable() {
        @Override
        public void run() {
            float azimuth = compassMagnetic.getAzimuth();
            // The change is wrapped to -180..180, so 350° to 10° counts as 20°.
            float delta = ((azimuth - lastAzimuth + 540) % 360) - 180;
            lastAzimuth = azimuth;
            // With a 400 px roller, a 9° clockwise turn gives a delta of 9 and a step of -40 px,
            // so the roller slides against the turn.
            rollerView.setStep(-delta * rollerView.getWidth() / 90f);
            rollerView.invalidate();
            // Reschedules itself until onPause removes it from the handler.
            rollerHandler.postDelayed(this, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direction_compass_activity_main);

        layCompass = findViewById(R.id.layCompass);
        layMap = findViewById(R.id.layMap);
        layLeveler = findViewById(R.id.layLeveler);
        imgLeveler = findViewById(R.id.imgLeveler);
        gridView = findViewById(R.id.gridView);
        gridViewLocation = findViewById(R.id.gridViewLocation);
        rollerView = findViewById(R.id.rollerView);
        txtCoord = findViewById(R.id.txtCoord);
        txtTarget = findViewById(R.id.txtTarget);
        txtSatellites = findViewById(R.id.txtSatellites);

        compassMagnetic = new CompassMagnetic(this);
        compassMagnetic.setAzimuthTextView(findViewById(R.id.txtAzimuth));
        compassMagnetic.setArrowImageView(findViewById(R.id.imgArrow), findViewById(R.id.layArrow));
        // The leveler needs its measured size: the bubble rests in the middle of a square cord.
        layLeveler.post(() -> compassMagnetic.setLeveler(imgLeveler, findViewById(R.id.viewInfo),
                findViewById(R.id.txtXY), layLeveler.getWidth(),
                (layLeveler.getWidth() - imgLeveler.getWidth()) / 2f,
                (layLeveler.getHeight() - imgLeveler.getHeight()) / 2f));

        compassMagneticLocation = new CompassMagneticLocation(this);
        compassMagneticLocation.setArrowImageView(findViewById(R.id.imgArrowLocation));
        compassMagneticLocation.setHeadingTextView(findViewById(R.id.txtHeading));

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // showModes needs the views found above and applies the flags kept in the singleton.
        initListeners();
        showModes();

        // mMap stays null until onMapReady runs, which is why the zoom, map type and centering
        // handlers check for null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);
        mapFragment.getMapAsync(this);

        // Only asks here. If permission is granted later, onRequestPermissionsResult starts the
        // updates; if it was already granted, onResume starts them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        }
    }

    private void initListeners() {
        // Coming back from these screens runs onResume, which redraws the coordinates in whatever
        // format was chosen.
        findViewById(R.id.btnSettings).setOnClickListener(view -> startActivity(new Intent(this, DirectionCompassSettingsActivity.class)));
        findViewById(R.id.btnLibrary).setOnClickListener(view -> startActivity(new Intent(this, DirectionCompassLibraryActivity.class)));
        findViewById(R.id.btnCompass).setOnClickListener(view -> {
            // The toggled flag lives in the singleton and is persisted by the save in onPause.
            DirectionCompassAppManager.getInstance().showCompass = !DirectionCompassAppManager.getInstance().showCompass;
            showModes();
        });
        findViewById(R.id.btnGrid).setOnClickListener(view -> {
            DirectionCompassAppManager.getInstance().showGrid = !DirectionCompassAppManager.getInstance().showGrid;
            showModes();
        });
        // A tap takes the present tilt as level; a long press goes back to the device's level.
        findViewById(R.id.btnZero).setOnClickListener(view -> compassMagnetic.setZeroForAccelerometer());
        // Returning true consumes the long press, so the tap handler does not also run and set a
        // new zero.
        findViewById(R.id.btnZero).setOnLongClickListener(view -> {
            compassMagnetic.resetZeroForAccelerometer();
            return true;
        });
        findViewById(R.id.btnSavePin).setOnClickListener(view -> savePin());
        findViewById(R.id.btnMyLocation).setOnClickListener(view -> {
            // Turning following back on makes each later fix recentre the map in
            // onLocationChanged.
            DirectionCompassAppManager.getInstance().isMapCentered = true;
            centerMap();
        });
        findViewById(R.id.btnZoomIn).setOnClickListener(view -> zoomBy(1));
        findViewById(R.id.btnZoomOut).setOnClickListener(view -> zoomBy(-1));
        findViewById(R.id.btnMapType).setOnClickListener(view -> {
            // Cycles normal, satellite, terrain, hybrid and back to normal.
            DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
            // Any other stored value, hybrid included, falls to the last branch and resets to
            // normal.
            if (manager.mapType == GoogleMap.MAP_TYPE_NORMAL) manager.mapType = GoogleMap.MAP_TYPE_SATELLITE;
            else if (manager.mapType == GoogleMap.MAP_TYPE_SATELLITE) manager.mapType = GoogleMap.MAP_TYPE_TERRAIN;
            else if (manager.mapType == GoogleMap.MAP_TYPE_TERRAIN) manager.mapType = GoogleMap.MAP_TYPE_HYBRID;
            else manager.mapType = GoogleMap.MAP_TYPE_NORMAL;
            // Before the map is ready only the stored type changes; onMapReady applies it.
            if (mMap != null) mMap.setMapType(manager.mapType);
        });
    }

    /**
     * The compass and its target grid, or the map and its grid; the grid flag applies to both.
     */
    private void showModes() {
        DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
        // Exactly one of the two layouts is visible at a time.
        layCompass.setVisibility(manager.showCompass ? View.VISIBLE : View.GONE);
        layMap.setVisibility(manager.showCompass ? View.GONE : View.VISIBLE);
        // With the grid off, the compass grid still draws the target.
        gridView.setShowOnlyTarget(!manager.showGrid);
        gridViewLocation.showGrid(manager.showGrid);
        findViewById(R.id.btnCompass).setSelected(manager.showCompass);
        findViewById(R.id.btnGrid).setSelected(manager.showGrid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DirectionCompassAppManager.getInstance().updateScreenTimeOut(this);
        compassMagnetic.start();
        compassMagneticLocation.start();
        startLocationUpdates();
        // The coordinate format may have changed in Settings.
        showLocation();
        // The first run is immediate; later runs follow every 50 ms.
        rollerHandler.post(rollerRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        compassMagnetic.stop();
        compassMagneticLocation.stop();
        locationManager.removeUpdates(this);
        // Same SDK guard as the registration, and the null check covers resumes where the callback
        // was never created.
        if (Build.VERSION.SDK_INT >= 24 && gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
        }
        rollerHandler.removeCallbacks(rollerRunnable);
        // Persists the flags, zoom, map type and target changed on this screen.
        DirectionCompassAppManager.getInstance().save();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used in onCreate; only the first result is read because only one
        // permission is requested.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // Without the permission this returns quietly, and no fixes arrive until it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Shows the last known GPS fix at once instead of waiting for the first update.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) onLocationChanged(last);
            // At most one update per 1000 ms, with a 0 m minimum distance, so every fix is
            // delivered.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            if (Build.VERSION.SDK_INT >= 24) {
                if (gnssCallback == null) gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
                        showSatellites(status);
                    }
                };
                // rollerHandler is created on the UI thread, so satellite callbacks arrive there
                // and may update txtSatellites directly.
                locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback, rollerHandler);
            }
        } catch (Exception e) {
            // Any failure is only recorded, and the screen keeps whatever location it already had.
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showSatellites(GnssStatus status) {
        if (Build.VERSION.SDK_INT < 24) return;
        // Cleared first, so the list reflects only the latest status report.
        arrSatellites.clear();
        int fixed = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            SatelliteInfo info = new SatelliteInfo();
            info.number = status.getSvid(i);
            info.type = status.getConstellationType(i);
            info.snr = status.getCn0DbHz(i);
            info.isFixed = status.usedInFix(i);
            info.azimuth = status.getAzimuthDegrees(i);
            info.elevationDegrees = status.getElevationDegrees(i);
            arrSatellites.add(info);
            if (info.isFixed) fixed++;
        }
        // For example, 12 satellites seen with 7 used in the fix shows "SAT 7/12".
        txtSatellites.setText(String.format(Locale.US, "SAT %d/%d", fixed, arrSatellites.size()));
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
        // Stored in the singleton so the target readout, the map and the pin saver all read the
        // same fix.
        manager.currentLocation = location;
        // Gives both compasses the declination for true north at this place.
        manager.geomagneticField = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
        showLocation();
        if (manager.isMapCentered) centerMap();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    private void showLocation() {
        DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
        Location location = manager.currentLocation;
        // Before the first fix the coordinate and target texts keep their previous content.
        if (location == null) return;
        txtCoord.setText(coordinateText(location.getLatitude(), location.getLongitude()));
        showTarget();
    }

    /**
     * Distance and bearing from the current position to the target under the map's crosshair.
     */
    private void showTarget() {
        DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
        // The target exists only after the camera has gone idle once, so both ends are needed
        // before anything is shown.
        if (manager.currentLocation == null || manager.targetLocation == null) return;
        // results[0] receives the distance in metres and results[1] the initial bearing in degrees
        // from -180 to 180.
        float[] results = new float[2];
        Location.distanceBetween(manager.currentLocation.getLatitude(), manager.currentLocation.getLongitude(),
                manager.targetLocation.latitude, manager.targetLocation.longitude, results);
        String distance = manager.isMetric
                ? String.format(Locale.US, "%d m", Math.round(results[0]))
                : String.format(Locale.US, "%d ft", Math.round(results[0] * 3.28084));
        // Adding 360 before the modulo turns a bearing of -90 into 270, keeping the display
        // between 0 and 359.
        txtTarget.setText(String.format(Locale.US, "TARGET %s  %d°", distance, Math.round((results[1] + 360) % 360)));
    }

    /**
     * The position in the format chosen on the coordinates screen (cordType 0 to 6).
     */
    static String coordinateText(double lat, double lng) {
        // Any value outside 1 to 6, including 0, falls to the default of plain decimal degrees.
        switch (DirectionCompassAppManager.getInstance().cordType) {
            case 1:
                return CoordinateConverter.decDegsMicro(lat, true) + "  " + CoordinateConverter.decDegsMicro(lng, false);
            case 2:
                return CoordinateConverter.decMins(lat, true) + "  " + CoordinateConverter.decMins(lng, false);
            case 3:
                return CoordinateConverter.degMinSecs(lat, true) + "  " + CoordinateConverter.degMinSecs(lng, false);
            case 4:
                return CoordinateConverter.decMinSecs(lat, true) + "  " + CoordinateConverter.decMinSecs(lng, false);
            case 5:
                // UTM and MGRS are built from the pair together, so they return one string rather
                // than two joined halves.
                return CoordinateConverter.utmFromLatLon(lat, lng);
            case 6:
                return CoordinateConverter.mgrsFromLatLon(lat, lng);
            default:
                return CoordinateConverter.decDegs(lat) + "  " + CoordinateConverter.decDegs(lng);
        }
    }

    /**
     * Stores the current position with its street address, or its coordinates when the geocoder
     * finds none.
     */
    private void savePin() {
        Location location = DirectionCompassAppManager.getInstance().currentLocation;
        // Without a fix nothing is saved and no thread is started.
        if (location == null) {
            Toast.makeText(this, "Waiting for location", Toast.LENGTH_SHORT).show();
            return;
        }
        PinInfo pinInfo = new PinInfo();
        pinInfo.lat = location.getLatitude();
        pinInfo.lng = location.getLongitude();
        pinInfo.date = System.currentTimeMillis();
        // The address starts as the formatted coordinates and is replaced only when the geocoder
        // returns a first address line.
        pinInfo.address = coordinateText(pinInfo.lat, pinInfo.lng);
        // The address lookup is a network call, so it runs on its own thread; the pin is named and
        // saved on the UI thread.
        new Thread(() -> {
            try {
                // Asks for at most one result, in US locale.
                List<Address> addresses = new Geocoder(this, Locale.US).getFromLocation(pinInfo.lat, pinInfo.lng, 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                    pinInfo.address = addresses.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                // A failed lookup is recorded, and the pin keeps its coordinate address and is
                // still saved.
                Application.firebaseCrashlytics.recordException(e);
            }
            runOnUiThread(() -> {
                // The name is the count of all saved pins plus one, so three saved pins give "Pin
                // 4". It is counted on the UI thread just before saving, so pins saved in the
                // meantime are included.
                pinInfo.name = "Pin " + (new Select().from(PinInfo.class).execute().size() + 1);
                pinInfo.save();
                Toast.makeText(this, pinInfo.name + " saved", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        DirectionCompassAppManager manager = DirectionCompassAppManager.getInstance();
        mMap.setMapType(manager.mapType);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The map centre is the target; the zoom is kept for the next start.
        mMap.setOnCameraIdleListener(() -> {
            // Fires after every camera move, whether from a pan, a tap, centerMap or a zoom, so
            // the stored target and zoom always follow the map.
            manager.currentZoom = mMap.getCameraPosition().zoom;
            manager.targetLocation = mMap.getCameraPosition().target;
            showTarget();
        });
        // A tap moves the target there, and the map stops following the position.
        mMap.setOnMapClickListener(latLng -> {
            // Clearing the flag stops onLocationChanged from pulling the camera back to the
            // position.
            manager.isMapCentered = false;
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        });
        // The saved target is used unless there is none or the map is following the position; with
        // a fix and following on, the camera starts at the fix.
        LatLng start = manager.targetLocation;
        if (manager.currentLocation != null && (start == null || manager.isMapCentered)) {
            start = new LatLng(manager.currentLocation.getLatitude(), manager.currentLocation.getLongitude());
        }
        // With neither a target nor a fix, the camera stays where the map library puts it.
        if (start != null) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, manager.currentZoom));
    }

    private void centerMap() {
        Location location = DirectionCompassAppManager.getInstance().currentLocation;
        // Does nothing before the map is ready or before the first fix.
        if (mMap == null || location == null) return;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                DirectionCompassAppManager.getInstance().currentZoom));
    }

    private void zoomBy(int step) {
        // No clamp here; the stored value is applied when the map becomes ready, and once the
        // camera goes idle the listener overwrites it with the zoom the map actually reached.
        DirectionCompassAppManager.getInstance().currentZoom += step;
        if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomTo(DirectionCompassAppManager.getInstance().currentZoom));
    }
}
