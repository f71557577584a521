package com.normerex.tacticalnavigation.gps_locations;

import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.normerex.tacticalnavigation.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Hosts the map fragment and requires two back presses within 2 seconds to exit.
 */
public class GpsLocationsMainActivity extends FragmentActivity {
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    /**
     * Clears the flag when the 2-second window after the first back press closes.
     */
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gps_locations_activity_main);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        // The fragment is not added to the back stack. onBackPressed therefore treats the activity
        // as top level.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new GpsLocationsMapFragment()).commit();
    }

    /**
     * Requests high-accuracy location with a 10 s interval and a 5 s fastest interval. If the
     * settings fall short and the error is resolvable, the system dialog opens with request code
     * 105. Success and an IntentSender failure both do nothing.
     */
    public void checkSettingsForLocationServices(){
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        locationSettingsResponseTask.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

            }
        });

        locationSettingsResponseTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(e instanceof ResolvableApiException){
                    ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                    try {
                        resolvableApiException.startResolutionForResult(GpsLocationsMainActivity.this, 105);
                    } catch (IntentSender.SendIntentException sendIntentException) {

                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The map type, units and grid chosen on the map are kept for the next start.
        GpsLocationsAppManager.getInstance().save();
    }

    @Override
    public void onBackPressed() {
        // With at most one back-stack entry, back means exit. Anything deeper is popped normally.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (!isBackClicked) {
                isBackClicked = true;

                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                // A second press before this runs finishes the activity. Otherwise the flag
                // resets.
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }
}
