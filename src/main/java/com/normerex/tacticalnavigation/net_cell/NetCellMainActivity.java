package com.normerex.tacticalnavigation.net_cell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.common.WeatherRequest;
import com.normerex.tacticalnavigation.gps_test_data.interfaces.IStringCallback;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;
import com.normerex.tacticalnavigation.gps_test_data.observer.TaskScheduler;
import com.normerex.tacticalnavigation.gps_test_data.preferences.ConfigSettings;
import com.normerex.tacticalnavigation.net_cell.gps.common.CommonUtility;
import com.normerex.tacticalnavigation.net_cell.gps.common.Methods;
import com.normerex.tacticalnavigation.net_cell.gps.map.MapFrg;
import com.normerex.tacticalnavigation.net_cell.ui.cellidmap.CellIdMapFragment;
import com.normerex.tacticalnavigation.net_cell.ui.gpstest.GPSTestFragment;
import com.normerex.tacticalnavigation.net_cell.ui.siminfo.SimInfoFragment;
import com.normerex.tacticalnavigation.net_cell.ui.towerloc.TowerLocFragment;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The net_cell main screen: a bottom navigation between the tower locator, the cell-ID map, the
 * SIM info and the GPS test screen, from which the GPS map (with its Coordinates and GPS Info pages)
 * and the settings and satellites dialogs open. Owns the helpers, settings and task scheduler of
 * the GPS screens and answers their tasks.
 */
public class NetCellMainActivity extends AppCompatActivity {

    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;

    public boolean gpsEnabled = true, sbasEnabled = true, glonasEnabled = true, qzssEnabled = true,
            beidouEnabled = true, galileoEnabled = true, irnssEnabled = true, unknownEnabled = true;

    // PRN (NMEA numbering) of each constellation the old GpsStatus reports without a type.
    public final HashSet<Integer> gpsSatelPrn = GpsTestDataPrepareActivity.prnRange(1, 32);
    public final HashSet<Integer> sbasSatelPrn = GpsTestDataPrepareActivity.prnRange(33, 64);
    public final HashSet<Integer> glonasSatelPrn = GpsTestDataPrepareActivity.prnRange(65, 96);
    public final HashSet<Integer> qzsSatelPrn = GpsTestDataPrepareActivity.prnRange(193, 200);

    private TowerLocFragment towerLocFragment;
    private CellIdMapFragment cellIdMapFragment;
    private SimInfoFragment simInfoFragment;
    private GPSTestFragment gpsTestFragment;
    private MapFrg mapFrg;

    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;

    // What the satellites dialog shows, kept from the latest fix, NMEA GSA sentence and GNSS status.
    private LocationManager locationManager;
    private String declinationStr = "-";
    private float horizontalAccuracy = 0, verticalAccuracy = 0;
    private String hdop = "-", vdop = "-", pdop = "-";

    public void scheduleTask(Enums.LiveDataMsg msgType, Object msgObj) {
        try {
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new TaskInfo(msgType, msgObj));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return taskScheduler.getAppTask();
        }
        return null;
    }

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo info) {
            try {
                switch (info.liveDataMsg) {
                    case ShowToastMsg:
                        if (info.data instanceof String) {
                            commonUtility.showToast((String) info.data);
                        }
                        break;

                    case Share:
                        if (info.data instanceof String) {
                            share((String) info.data);
                        }
                        break;

                    case GetWhether:
                        // {Double lat, Double lon}; the GPS info page takes the pressure in inches
                        // of mercury, -1 when there is none.
                        if (info.data instanceof Object[]) {
                            Object[] data = (Object[]) info.data;
                            WeatherRequest.getWhether((double) data[0], (double) data[1], new IStringCallback() {
                                @Override
                                public void execute(String message) {
                                    double pressure = WeatherRequest.getPressure(message);
                                    scheduleTask(Enums.LiveDataMsg.GetWhetherDone, pressure < 0 ? -1.0 : pressure / 33.864);
                                }
                            });
                        }
                        break;

                    case Save:
                        updateSatelsVisibility();
                        updateScreenTimeOut();
                        break;

                    case LocationService:
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;

                    case GPSDisabled:
                        registerGpsListeners();
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.net_cell_activity_main);

            taskScheduler = new TaskScheduler();
            getLifecycle().addObserver(taskScheduler);
            taskInfoChanged = taskScheduler.getAppTask();
            taskInfoChanged.observe(this, taskInfoObserver);
            SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.net_cell_preference_file_key), Context.MODE_PRIVATE);
            configSettings = new ConfigSettings(sharedPrefs, getString(R.string.net_cell_metric), getString(R.string.net_cell_trueNorth));
            methods = new Methods(this);
            commonUtility = new CommonUtility(this);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            updateSatelsVisibility();
            updateScreenTimeOut();

            BottomNavigationView navigation = findViewById(R.id.netCellBottomNav);
            navigation.setOnItemSelectedListener(item -> {
                showTab(item.getItemId());
                return true;
            });
            if (savedInstanceState == null) {
                showTab(R.id.netCellNavTowerLoc);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerGpsListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            locationManager.removeUpdates(locationListener);
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            locationManager.removeNmeaListener(nmeaListener);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showTab(int itemId) {
        Fragment fragment;
        if (itemId == R.id.netCellNavCellIdMap) {
            if (cellIdMapFragment == null) cellIdMapFragment = new CellIdMapFragment();
            fragment = cellIdMapFragment;
        } else if (itemId == R.id.netCellNavSimInfo) {
            if (simInfoFragment == null) simInfoFragment = new SimInfoFragment();
            fragment = simInfoFragment;
        } else if (itemId == R.id.netCellNavGpsTest) {
            if (gpsTestFragment == null) gpsTestFragment = new GPSTestFragment();
            fragment = gpsTestFragment;
        } else {
            if (towerLocFragment == null) towerLocFragment = new TowerLocFragment();
            fragment = towerLocFragment;
        }
        // A tab leaves the GPS map, if it is open, before it shows.
        getSupportFragmentManager().popBackStackImmediate();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.netCellFragmentContainer, fragment)
                .commitNow();
        if (fragment == gpsTestFragment) {
            if (configSettings.getCalibration()) {
                commonUtility.showCalibrationDlg();
            }
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                commonUtility.showGPSEnableDialog();
            }
        }
    }

    /**
     * The GPS test screen's buttons (android:onClick).
     */
    public void showGpsMap(View view) {
        if (mapFrg == null) mapFrg = new MapFrg();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.netCellFragmentContainer, mapFrg)
                .addToBackStack("mapFrg")
                .commitAllowingStateLoss();
    }

    public void showSatellitesDialog(View view) {
        commonUtility.showSatellitesDialog(declinationStr, horizontalAccuracy, verticalAccuracy, hdop, vdop, pdop, 0);
    }

    public void showSettingsDialog(View view) {
        commonUtility.showSettingsDialog(0);
    }

    /**
     * The fragments ask through the activity (Helper and ActivityCompat), so their results are
     * passed on to them here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        registerGpsListeners();
    }

    private void updateSatelsVisibility() {
        gpsEnabled = configSettings.getGPS();
        glonasEnabled = configSettings.getGLONAS();
        galileoEnabled = configSettings.getGALILEO();
        beidouEnabled = configSettings.getBEIDOU();
        qzssEnabled = configSettings.getQZSS();
        sbasEnabled = configSettings.getSBAS();
        irnssEnabled = configSettings.getIRNSS();
        unknownEnabled = configSettings.getUNKNOWN();
    }

    private void updateScreenTimeOut() {
        if (configSettings.getKEEPSCREENON()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void registerGpsListeners() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locationManager.registerGnssStatusCallback(gnssCallback);
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private boolean isSatellitesDialogShowing() {
        return commonUtility.satelLiteDialog != null && commonUtility.satelLiteDialog.isShowing();
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            float declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), location.getTime()).getDeclination();
            // Two decimals, cut rather than rounded.
            String declinationTemp = String.valueOf(declination);
            if (declinationTemp.contains(".")) {
                declinationTemp = declinationTemp.substring(0, Math.min(declinationTemp.indexOf(".") + 3, declinationTemp.length()));
            }
            declinationStr = declinationTemp;
            horizontalAccuracy = location.getAccuracy();
            verticalAccuracy = location.getVerticalAccuracyMeters();
            if (isSatellitesDialogShowing()) {
                scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDeclinAccurInfo, new Object[]{horizontalAccuracy, verticalAccuracy, declinationStr});
            }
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
    };

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
            ArrayList<SatelliteInfo> satellitesInfo = new ArrayList<>();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                SatelliteInfo satellite = new SatelliteInfo();
                satellite.type = status.getConstellationType(i);
                satellite.snr = status.getCn0DbHz(i);
                satellite.isFixed = status.usedInFix(i);
                satellite.number = status.getSvid(i);
                satellite.azimuth = status.getAzimuthDegrees(i);
                satellite.elevationDegrees = status.getElevationDegrees(i);
                if (satellite.snr > 0 && isTypeEnabled(satellite.type)) {
                    satellitesInfo.add(satellite);
                }
            }
            if (isSatellitesDialogShowing()) {
                scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogSatelInfo, satellitesInfo);
            }
        }
    };

    private boolean isTypeEnabled(int type) {
        switch (type) {
            case GnssStatus.CONSTELLATION_GPS: return gpsEnabled;
            case GnssStatus.CONSTELLATION_SBAS: return sbasEnabled;
            case GnssStatus.CONSTELLATION_GLONASS: return glonasEnabled;
            case GnssStatus.CONSTELLATION_QZSS: return qzssEnabled;
            case GnssStatus.CONSTELLATION_BEIDOU: return beidouEnabled;
            case GnssStatus.CONSTELLATION_GALILEO: return galileoEnabled;
            case GnssStatus.CONSTELLATION_IRNSS: return irnssEnabled;
            default: return unknownEnabled;
        }
    }

    /**
     * $GPGSA: fields 15, 16 and 17 are PDOP, HDOP and VDOP (the last before the checksum) while the
     * fix mode (field 2) is 2D or 3D; otherwise they show "-".
     */
    private final OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            String[] nmeaData = message.split(",");
            if (!nmeaData[0].equalsIgnoreCase("$GPGSA") || nmeaData.length < 18) {
                return;
            }
            if (nmeaData[2].equals("2") || nmeaData[2].equals("3")) {
                pdop = nmeaData[15];
                hdop = nmeaData[16];
                vdop = nmeaData[17].split("\\*")[0];
            } else {
                pdop = hdop = vdop = "-";
            }
            if (isSatellitesDialogShowing()) {
                scheduleTask(Enums.LiveDataMsg.UpdateSatelDialogDopInfo, new Object[]{hdop, vdop, pdop});
            }
        }
    };

    public void share(String message) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
