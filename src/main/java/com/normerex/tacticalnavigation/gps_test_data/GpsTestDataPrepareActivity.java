package com.normerex.tacticalnavigation.gps_test_data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.common.CommonUtility;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.common.Methods;
import com.normerex.tacticalnavigation.gps_test_data.common.WeatherRequest;
import com.normerex.tacticalnavigation.gps_test_data.interfaces.IStringCallback;
import com.normerex.tacticalnavigation.gps_test_data.map.MapFrg;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;
import com.normerex.tacticalnavigation.gps_test_data.observer.TaskScheduler;
import com.normerex.tacticalnavigation.gps_test_data.preferences.ConfigSettings;
import com.normerex.tacticalnavigation.gps_test_data.satellites.SatellitesFrg;

import java.util.HashSet;

/**
 * Hosts the satellites screen and the map screen, owns the helpers, settings and task scheduler
 * their fragments use, and answers the tasks meant for the activity: location settings, share,
 * toasts and the weather request.
 */
public class GpsTestDataPrepareActivity extends AppCompatActivity {

    public static final int LOCATION_REQUEST_CODE = 101;

    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;

    /**
     * Constellation filters, loaded from configSettings by the satellites screen.
     */
    public boolean gpsEnabled = true, sbasEnabled = true, glonasEnabled = true, qzssEnabled = true,
            beidouEnabled = true, galileoEnabled = true, irnssEnabled = true, unknownEnabled = true;

    /**
     * PRN (NMEA numbering) of each constellation the old GpsStatus reports without a type: GPS
     * 1-32, SBAS 33-64, GLONASS 65-96, QZSS 193-200.
     */
    public final HashSet<Integer> gpsSatelPrn = prnRange(1, 32);
    public final HashSet<Integer> sbasSatelPrn = prnRange(33, 64);
    public final HashSet<Integer> glonasSatelPrn = prnRange(65, 96);
    public final HashSet<Integer> qzsSatelPrn = prnRange(193, 200);

    private SatellitesFrg satellitesFrg;
    private MapFrg mapFrg;
    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;

    public static HashSet<Integer> prnRange(int first, int last) {
        HashSet<Integer> prn = new HashSet<>();
        for (int i = first; i <= last; i++) {
            prn.add(i);
        }
        return prn;
    }

    /**
     * Before initUtilities has run, the task is dropped silently.
     */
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
                    case LocationService:
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;

                    case Share:
                        if (info.data instanceof String) {
                            share((String) info.data);
                        }
                        break;

                    case ShowToastMsg:
                        if (info.data instanceof String) {
                            commonUtility.showToast((String) info.data);
                        }
                        break;

                    case GetWhether:
                        // {Double lat, Double lon}; the answer is the pressure in mbar, -1 when
                        // there is none.
                        if (info.data instanceof Object[]) {
                            Object[] data = (Object[]) info.data;
                            WeatherRequest.getWhether((double) data[0], (double) data[1], new IStringCallback() {
                                @Override
                                public void execute(String message) {
                                    scheduleTask(Enums.LiveDataMsg.GetWhetherDone, WeatherRequest.getPressure(message));
                                }
                            });
                        }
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
            setContentView(R.layout.gps_test_data_activity_prepare);

            initUtilities();
            if (savedInstanceState == null) {
                satellitesFrg = new SatellitesFrg();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gpsTestDataFragmentContainer, satellitesFrg, "satellitesFrg")
                        .commit();
            }
            checkLocationPermissions();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void initUtilities() {
        // The scheduler must exist before CommonUtility, whose constructor observes it.
        if (taskScheduler == null) {
            taskScheduler = new TaskScheduler();
            getLifecycle().addObserver(taskScheduler);
        }
        if (taskInfoChanged == null) {
            taskInfoChanged = taskScheduler.getAppTask();
            taskInfoChanged.observe(this, taskInfoObserver);
        }
        if (configSettings == null) {
            SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.gps_test_data_preference_file_key), Context.MODE_PRIVATE);
            configSettings = new ConfigSettings(sharedPrefs, getString(R.string.gps_test_data_metric),
                    getString(R.string.gps_test_data_trueNorth));
        }
        if (methods == null) {
            methods = new Methods(this);
        }
        if (commonUtility == null) {
            commonUtility = new CommonUtility(this);
        }
    }

    private void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scheduleTask(Enums.LiveDataMsg.PermissionGranted, null);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Opens the screen the tapped button stands for; back returns to the satellites screen.
     */
    public void showFragment(View view) {
        try {
            if (view.getId() == R.id.satelLitesMapBtn) {
                if (mapFrg == null) {
                    mapFrg = new MapFrg();
                }
                commitFragment(mapFrg, "mapFrg");
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void commitFragment(Fragment fragment, String fragmentTag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.gpsTestDataFragmentContainer, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commitAllowingStateLoss();
    }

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
