package com.normerex.tacticalnavigation.compass_utm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

/**
 * Shows the splash for 1500 ms, then opens the compass and finishes, so back cannot return
 * here. gps_stamp_cam's and altimeter_pro_tools' splashes are this one with their own layout and
 * main screen.
 */
public class CompassUtmSplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId());

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        handler.postDelayed(this::openMainActivity, 1500);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openMainActivity() {
        if (isFinishing()) return;
        startActivity(new Intent(this, mainActivityClass()));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    protected int layoutId() {
        return R.layout.compass_utm_activity_splash;
    }

    protected Class<?> mainActivityClass() {
        return CompassUtmMainActivity.class;
    }

    // disable back press
    @Override
    public void onBackPressed() {
    }
}
