/*
 * Main screen, hosting a two-page pager (compass fragment at index 0, map fragment at index 1)
 * driven by four tab buttons and a camera button. Tabs 0 to 2 keep the compass page and forward
 * the tab index to it, while tab 3 switches to the map page. The activity also runs fused location
 * through a GoogleApiClient that connects in onStart and disconnects in onStop. Updates start on
 * connect or resume and stop on pause. Each fix is written to the CompassUtmAppManager singleton
 * with a GeomagneticField, broadcast locally as LOCATION_UPDATED and passed to the weather helper.
 * Camera permission, theme colors and double-back-to-exit are handled here as well.
 */
package com.normerex.tacticalnavigation.compass_utm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.compass_utm.widgets.ViewPagerFixed;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class CompassUtmMainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener,
        ResultCallback<LocationSettingsResult>
{
    protected final static String TAG = "NarKira";
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Built once in onCreate and reused for both the settings check and every update registration.
     */
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Becomes true when updates are requested and false when their removal is requested.
     * startLocationUpdates does nothing while it is true.
     */
    protected Boolean mRequestingLocationUpdates = false;
    /**
     * Requested update interval of 10 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10;
    /**
     * Integer division gives 10 / 2 = 5 ms as the fastest accepted rate.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    private ImageView bgMain, cameraTabBtn;
    private ViewPagerFixed tabPager;
    /**
     * List order defines the tab index passed to selectTab: 0 info, 1 time, 2 weather, 3 map.
     */
    private ArrayList<View> tabBtns = new ArrayList<>();

    private TabPagerAdapter tabPagerAdapter;

    private static final long AD_INTERVAL = 60000; // 60 seconds
    /**
     * True for 2 s after the first back press; a second press inside that window finishes the
     * activity.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.compass_utm_activity_main);

        // Navigation bar color is only settable from API 21; applyTheme later overrides it on
        // resume.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        // Obtain the Firebase Analytics instance.
        FirebaseAnalytics.getInstance(this);

        bgMain = (ImageView) findViewById(R.id.bgMain);
        tabPager = (ViewPagerFixed) findViewById(R.id.tabPager);
        cameraTabBtn = (ImageView) findViewById(R.id.cameraTabBtn);
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        tabPager.setAdapter(tabPagerAdapter);
        tabPager.disablePaging();

        tabBtns.add(findViewById(R.id.infoTabBtn));
        tabBtns.add(findViewById(R.id.timeTabBtn));
        tabBtns.add(findViewById(R.id.weatherTabBtn));
        tabBtns.add(findViewById(R.id.mapTabBtn));

        for (int i = 0; i < tabBtns.size(); i++) {
            // Copied into a final local so each lambda captures its own index.
            final int index = i;
            tabBtns.get(i).setOnClickListener(view -> selectTab(index));
        }
        tabBtns.get(0).setSelected(true);

        // Without camera permission this only asks for it, and onRequestPermissionsResult
        // re-clicks this button once it is granted. With permission it opens the camera and turns
        // off the compass fragment's flash.
        findViewById(R.id.cameraTabBtn).setOnClickListener(v -> {
            if ((ContextCompat.checkSelfPermission(CompassUtmMainActivity.this, Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED){
                requestCameraPermissions();
            }else{
                startActivity(new Intent(CompassUtmMainActivity.this, CompassUtmCameraActivity.class));
                tabPagerAdapter.getCompassFragment().turnOffFlash();
            }
        });

        buildGoogleApiClient();
        createLocationRequest();
        // Must come after createLocationRequest because it reads mLocationRequest.
        buildLocationSettingsRequest();
    }

    /**
     * Marks only button p as selected. Index 3 shows pager page 1 (map); any other index ensures
     * page 0 and hands the index to the compass fragment.
     */
    private void selectTab(int p) {
        for (int i = 0; i < tabBtns.size(); i++) {
            tabBtns.get(i).setSelected(i == p);
        }

        if (p == 3) {
            tabPager.setCurrentItem(1);
        } else {
            if (tabPager.getCurrentItem() != 0) {
                tabPager.setCurrentItem(0);
            }

            tabPagerAdapter.getCompassFragment().changeTab(p);
        }
    }

    @Override
    public void onBackPressed() {
        // If the compass fragment closes an open calibration dialog, that consumes the press.
        // Otherwise the default back runs only when the back stack has more than one entry, and at
        // the root two presses are needed to exit.
        if (!tabPagerAdapter.getCompassFragment().closeCalibrationDialog()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                if (!isBackClicked) {
                    isBackClicked = true;

                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    handlerBackClick.postDelayed(runnableBackClick, 2000);
                } else finish();
            }
        }
    }

    /**
     * Posted 2000 ms after the first back press to disarm the exit confirmation.
     */
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks background and navigation bar color from the app manager's themeType. Values other
     * than 0, 1 or 2 leave the current look unchanged. It runs on every resume, so a theme changed
     * elsewhere shows on return.
     */
    public void applyTheme() {
        switch (CompassUtmAppManager.getInstance().themeType) {
            case 0:
                bgMain.setImageResource(R.drawable.compass_utm_bg_main);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(Color.parseColor("#0B0B0B"));
                }
                break;
            case 1:
                bgMain.setImageResource(R.drawable.compass_utm_bg_main_1);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(Color.parseColor("#64261E"));
                }
                break;
            case 2:
                // Theme 2 drops the background image and uses a flat color instead.
                bgMain.setImageBitmap(null);
                bgMain.setBackgroundColor(Color.parseColor("#192F35"));
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setNavigationBarColor(Color.parseColor("#192F35"));
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed only while connected, since the removal call needs a connected
        // client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyTheme();

        // -1 is PackageManager.PERMISSION_DENIED. If either location permission is missing,
        // control passes to the permissions screen and this activity finishes.
        if ((ContextCompat.checkSelfPermission(CompassUtmMainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) == -1 || (ContextCompat.checkSelfPermission(CompassUtmMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) == -1){
            startActivity(new Intent(CompassUtmMainActivity.this, CompassUtmPermissionsActivity.class));
            finish();
        }else{
            // If the client is not connected yet, onConnected starts the updates instead.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Registers this activity for connection callbacks and failures; the actual connect happens in
     * onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // A displacement of 0 asks for updates even when the device has not moved.
        mLocationRequest.setSmallestDisplacement(0.0f);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Asynchronous; the outcome arrives in onResult(LocationSettingsResult).
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        mLocationSettingsRequest);
        result.setResultCallback(this);
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            // Settings already fine: start updates directly.
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
                    // Shows the system dialog; the user's answer comes back through
                    // onActivityResult with REQUEST_CHECK_SETTINGS.
                    status.startResolutionForResult(CompassUtmMainActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the settings dialog starts updates; a cancel is only logged.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    protected void startLocationUpdates() {
        // Returns only when both location permissions are missing; either one is enough to
        // continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Guards against registering the listener twice from onConnected, onResume and the
        // settings paths. The flag is reset on an exception so a later call can retry.
        if (mRequestingLocationUpdates) return;
        mRequestingLocationUpdates = true;
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates
                    (mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Log.d(TAG, "startLocationUpdates onResult");
                }
            });
        } catch(Exception e) {
            mRequestingLocationUpdates = false;
            Log.d(TAG, "exeption =  " + e.getLocalizedMessage());
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    protected void stopLocationUpdates() {
        // Cleared before the removal completes, so a resume right after a pause can register
        // again; the callback clears it a second time.
        mRequestingLocationUpdates = false;
        PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        pendingResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here triggers onConnected, which starts updates.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting in onStop pairs with the connect in onStart.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");

        // Updates start on every connection. The last known location and the settings check are
        // used only while the app manager holds no location yet.
        startLocationUpdates();

        if (CompassUtmAppManager.getInstance().currentLocation == null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
           ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // getLastLocation may return null, so listeners of LOCATION_UPDATED can receive a
            // broadcast while currentLocation is still null.
            CompassUtmAppManager.getInstance().currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Application.LOCATION_UPDATED));

            checkLocationSettings();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        CompassUtmAppManager.getInstance().currentLocation = location;
        // The field is computed from the fix's latitude, longitude and altitude at the current
        // time, and replaced on every fix.
        CompassUtmAppManager.getInstance().geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Application.LOCATION_UPDATED));
        YahooWeatherHelper.getInstance().updateWeather(location);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as from an interrupted request, is ignored.
        if (grantResults.length == 0) return;

        switch (requestCode) {
            case 100:
                // deny stays true only when every result is granted. In that case the camera
                // button is clicked again, which now passes its permission check; otherwise the
                // explanation dialog is shown.
                boolean deny = true;

                for(int r: grantResults)
                {
                    if (r != PackageManager.PERMISSION_GRANTED) deny = false;
                }

                if (deny) {
                    cameraTabBtn.performClick();
                } else {
                    showGotItDialog();
                }

                break;
        }
    }

    /**
     * Full-screen translucent dialog. "Got it" dismisses it and asks for camera permission again,
     * while the close button cancels it with no further action.
     */
    private void showGotItDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.compass_utm_dialog_got_it);
        dialog.findViewById(R.id.gotItBtn).setOnClickListener(v -> {
            dialog.dismiss();
            requestCameraPermissions();
        });
        dialog.findViewById(R.id.closeBtn).setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(dialog1 -> {});
        dialog.getWindow().setBackgroundDrawable(new  ColorDrawable(Color.parseColor("#AA000000")));
        dialog.show();
    }

    private void requestCameraPermissions() {
        // Request code 100 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                CompassUtmMainActivity.this, new String[] {
                        Manifest.permission.CAMERA
                },
                100);
    }

    /**
     * Both fragments are created up front, and instantiateItem replaces each with the fragment the
     * pager attaches, which after recreation is the restored one. getCompassFragment depends on
     * index 0 always holding the compass fragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        CompassUtmCompassFragment getCompassFragment() {
            // The cast holds only while fragments[0] is the compass fragment.
            return (CompassUtmCompassFragment) fragments[0];
        }

        Fragment[] fragments = new Fragment[2];

        TabPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments[0] = new CompassUtmCompassFragment();
            fragments[1] = new CompassUtmMapFragment();
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 returns the map fragment.
            if (position == 0) return fragments[0];

            return fragments[1];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Keeps the array pointing at the fragment the pager actually attached, so calls on
            // getCompassFragment reach the live instance.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at 2, matching the length of the fragments array.
            return 2;
        }
    }
}
