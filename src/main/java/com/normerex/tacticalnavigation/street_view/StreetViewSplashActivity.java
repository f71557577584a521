/*
 * Waits on a main-thread Handler, then starts StreetViewPrepareActivity and closes itself.
 * onDestroy cancels the pending start if the splash goes away first.
 */
package com.normerex.tacticalnavigation.street_view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

/**
 * Shows a splash for 1500 ms, then opens StreetViewPrepareActivity.
 */
public class StreetViewSplashActivity extends AppCompatActivity {
    /**
     * Bound to the Looper of the thread that builds the activity, the main thread, so the delayed
     * start runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.street_view_activity_splash);
            // Navigation bar colors can only be set from API 21 (Lollipop) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }
            handler.postDelayed(() -> {
                startActivity(new Intent(StreetViewSplashActivity.this, StreetViewPrepareActivity.class));
                // Finishing here keeps the splash out of the back stack.
                finish();
            }, 1500);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every pending post stops a splash that is already destroyed from still opening
        // the next screen after the delay.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Back is ignored while the splash shows.
     */
    @Override
    public void onBackPressed() {

    }
}
