/*
 * Splash screen: sets its layout, paints the navigation bar black on API 21 and later, then posts
 * a delayed start of DirectionCamPrepareActivity with no transition animation.
 */
package com.normerex.tacticalnavigation.direction_cam;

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
 * Shows the splash layout for 2000 ms, then hands over to DirectionCamPrepareActivity.
 */
public class DirectionCamSplashActivity extends AppCompatActivity {

    /**
     * Holds the single delayed handover so that onDestroy can cancel it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.direction_cam_activity_splash);

            // setNavigationBarColor exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }

            handler.postDelayed(() -> {
                Intent intent = new Intent(DirectionCamSplashActivity.this, DirectionCamPrepareActivity.class);
                // Suppresses the window transition when the next screen opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Finishing here keeps the splash out of the back stack.
                finish();
            }, 2000);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending callback stops an activity that is destroyed before the delay ends
        // from still opening the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Back is swallowed while the splash shows.
     */
    @Override
    public void onBackPressed() {
    }
}
