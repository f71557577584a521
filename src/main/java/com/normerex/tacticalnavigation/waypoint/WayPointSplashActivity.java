/*
 * Shows the splash layout for 1500 ms, then starts WayPointPrepareActivity and finishes itself so
 * it is not left on the back stack.
 */
package com.normerex.tacticalnavigation.waypoint;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

public class WayPointSplashActivity extends AppCompatActivity {
    /**
     * Kept as a field so onDestroy can cancel the pending launch.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.waypoint_activity_splash);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }
            handler.postDelayed(() -> {
                startActivity(new Intent(WayPointSplashActivity.this, WayPointPrepareActivity.class));
                finish();
            }, 1500);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every callback stops the delayed launch if the splash is destroyed before 1500
        // ms have passed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Left empty so back is ignored until the timer opens the next screen.
     */
    @Override
    public void onBackPressed() {

    }
}
