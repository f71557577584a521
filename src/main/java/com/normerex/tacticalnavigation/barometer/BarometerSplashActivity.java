package com.normerex.tacticalnavigation.barometer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

/**
 * Shows a splash for 1500 ms, then opens BarometerPrepareActivity. The barometer screens read
 * the location (airport pressure, altimeter, map) but none of them asks for it, so the splash asks
 * first when it is not granted; the tool opens whatever the answer, as the pressure sensor needs
 * no permission.
 */
public class BarometerSplashActivity extends AppCompatActivity {
    private static final int LOCATION_REQUEST_CODE = 101;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.barometer_activity_splash);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }
            handler.postDelayed(() -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
                    openBarometer();
                else
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }, 1500);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE)
            openBarometer();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openBarometer() {
        startActivity(new Intent(this, BarometerPrepareActivity.class));
        // Finishing here keeps the splash out of the back stack.
        finish();
    }

    /**
     * Back is ignored while the splash shows.
     */
    @Override
    public void onBackPressed() {

    }
}
