/*
 * Splash of the GPS test tool; the handover runs once, through a Handler made on the main thread
 * in onCreate.
 */
package com.normerex.tacticalnavigation.gps_test_data;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

/**
 * Shows the splash layout for 2000 ms, then hands over to GpsTestDataPrepareActivity.
 */
public class GpsTestDataSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_test_data_activity_splash);

        // setNavigationBarColor exists only from API 21, so older devices keep their default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GpsTestDataSplashActivity.this, GpsTestDataPrepareActivity.class);
                // Skips the system transition, so the prepare screen appears straight over the
                // splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Removes the splash from the back stack, so back from the prepare screen does not
                // return here.
                finish();
            }
        }, 2000);
    }

    /**
     * Back is ignored, so the splash cannot be left before the delayed handover runs.
     */
    @Override
    public void onBackPressed() {
    }
}
