/*
 * Shows a splash layout, then after 2000 ms opens NavigationCameraPrepareActivity without a
 * transition animation and finishes itself. The delay is posted in onStart and removed in onStop,
 * so leaving the screen cancels it, and coming back restarts the full two-second wait. The back
 * button is ignored while the splash is shown.
 */
package com.normerex.tacticalnavigation.navigation_camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

public class NavigationCameraSplashActivity extends AppCompatActivity {

    private final Handler splashHandler = new Handler();
    private Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_camera_activity_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        // On API 23 and up, content is laid out behind a transparent status bar with dark icons;
        // older versions hide the status bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
            // The translucent flag must be cleared, or it overrides the transparent color set on
            // the next line.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        splashRunnable = new Runnable() {
            @Override
            public void run() {
                Intent livePhotoIntent = new Intent(NavigationCameraSplashActivity.this,
                        NavigationCameraPrepareActivity.class);
                livePhotoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(livePhotoIntent);
                // Finishing the splash means back from the next screen does not return here.
                finish();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        splashHandler.postDelayed(splashRunnable, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        splashHandler.removeCallbacks(splashRunnable);
    }

    /**
     * Left empty so back cannot leave the splash before it hands over.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * True ORs the bits into the window flags and false clears them with AND NOT; for example,
     * flags 0b110 with bits 0b100 become 0b010 when cleared.
     */
    private void setWindowFlag(Activity activity, final int bits, Boolean requireDefaultUI) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (requireDefaultUI) {
                layoutParams.flags |= bits;
            } else {
                layoutParams.flags &= ~bits;
            }
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

}
