package com.normerex.tacticalnavigation.medical_services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.medical_services.common.CommonUtility;
import com.normerex.tacticalnavigation.medical_services.common.Const;
import com.normerex.tacticalnavigation.medical_services.common.CustomProgressBar;
import com.normerex.tacticalnavigation.medical_services.main.MainFrg;
import com.normerex.tacticalnavigation.medical_services.model.Enums;
import com.normerex.tacticalnavigation.medical_services.model.TaskInfo;
import com.normerex.tacticalnavigation.medical_services.observer.TaskScheduler;
import com.normerex.tacticalnavigation.medical_services.request.RequestHealthCareInfo;
import com.normerex.tacticalnavigation.medical_services.request.RequestHealthCareList;

/**
 * Hosts MainFrg and holds what it and the TaskScheduler share: the spinner, the dialogs, both
 * requests and the last known location, which location updates keep current while resumed.
 */
public class MedicalServicesPrepareActivity extends AppCompatActivity implements LocationListener {

    public CustomProgressBar customProgressBar;
    public CommonUtility commonUtility;
    public RequestHealthCareList requestHealthCareList;
    public RequestHealthCareInfo requestHealthCareInfo;
    public Location savedLocation;

    private TaskScheduler taskScheduler;
    private LocationManager locationManager;

    /**
     * Does nothing until initUtilities has created the scheduler.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, data));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Returns null before initUtilities has run.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null)
            return taskScheduler.getAppTask();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.medical_services_activity_prepare);
            initUtilities();

            // The map works without a location; the permission only adds my-location.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.medicalServicesFragmentContainer, new MainFrg())
                        .commit();

            checkLocationPermissions();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void initUtilities() {
        try {
            // The scheduler must exist before the fragment asks for its LiveData in onResume.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }
            if (customProgressBar == null)
                customProgressBar = new CustomProgressBar(this);
            if (commonUtility == null)
                commonUtility = new CommonUtility(this);
            if (requestHealthCareList == null)
                requestHealthCareList = new RequestHealthCareList(this);
            if (requestHealthCareInfo == null)
                requestHealthCareInfo = new RequestHealthCareInfo(this);
            if (locationManager == null)
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkLocationPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startLocationUpdates();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Takes fixes from every enabled provider, starting from the last known one. Without the
     * permission it does nothing.
     */
    private void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null && savedLocation == null)
                    savedLocation = lastKnown;
                locationManager.requestLocationUpdates(provider, Const.UPDATE_INTERVAL_IN_MILLISECONDS, 0, this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void stopLocationUpdates() {
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        savedLocation = location;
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
}
