package com.normerex.tacticalnavigation.gps_locations;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

/**
 * Shows the splash layout for 1.5 s, then hands over to the main activity.
 */
public class GpsLocationsSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gps_locations_activity_splash);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        new android.os.Handler().postDelayed(
                () -> openMainActivity(),
                1500);
    }

    private void openMainActivity() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(new Intent(this, GpsLocationsMainActivity.class));
        // Finishing removes the splash, so back from the main screen does not return here.
        finish();
    }

    // Back is ignored while the splash screen is shown
    @Override
    public void onBackPressed() {

    }
}
