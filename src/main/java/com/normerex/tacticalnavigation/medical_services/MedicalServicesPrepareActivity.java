package com.normerex.tacticalnavigation.medical_services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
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
public class MedicalServicesPrepareActivity extends AppCompatActivity {

    public CustomProgressBar customProgressBar;
    public CommonUtility commonUtility;
    public RequestHealthCareList requestHealthCareList;
    public RequestHealthCareInfo requestHealthCareInfo;
    public Location savedLocation;

    private TaskScheduler taskScheduler;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            savedLocation = locationResult.getLastLocation();
        }
    };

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
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                locationRequest = LocationRequest.create()
                        .setInterval(Const.UPDATE_INTERVAL_IN_MILLISECONDS)
                        .setFastestInterval(Const.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkLocationPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            else
                checkLocationSettings();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationSettings();
                startLocationUpdates();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * With location off, asks once to open the location settings; updates requested on the next
     * resume then include the provider turned on.
     */
    private void checkLocationSettings() {
        try {
            LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
            LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest)
                    .addOnFailureListener(this, e -> {
                        try {
                            if (e instanceof ResolvableApiException)
                                ((ResolvableApiException) e).startResolutionForResult(this, Const.REQUEST_CHECK_SETTINGS);
                        } catch (Exception ex) {
                            Application.firebaseCrashlytics.recordException(ex);
                        }
                    });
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
     * Fused location updates keep savedLocation current. Without the permission it does nothing.
     */
    private void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void stopLocationUpdates() {
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
