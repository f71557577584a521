/*
 * Shows a full-screen splash, locked to portrait unless the isTablet resource says otherwise, and
 * after a 2000 ms delay opens the main screen or the permissions screen depending on camera
 * access. The delayed step runs through one Handler that onDestroy clears, so leaving the splash
 * early does not start the next screen.
 */
package com.normerex.tacticalnavigation.binoculars_15x;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

public class Binoculars15xSplashActivity extends AppCompatActivity {

    /**
     * A Handler created without a looper argument binds to the creating thread, here the main
     * thread, so openMainActivity runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.binoculars_15x_activity_splash);
        handler.postDelayed(this::openMainActivity, 2000);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, including the delayed openMainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Opens MainActivity, or the permissions screen if camera access is not granted yet.
     */
    private void openMainActivity() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (ContextCompat.checkSelfPermission(Binoculars15xSplashActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Binoculars15xSplashActivity.this, Binoculars15xMainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(Binoculars15xSplashActivity.this, Binoculars15xPermissionsActivity.class);
            startActivity(intent);
        }
        // Finishing keeps the splash out of the back stack, and back returns to the hub.
        finish();
    }
}
