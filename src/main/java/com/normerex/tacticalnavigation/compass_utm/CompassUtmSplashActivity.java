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
 * here.
 */
public class CompassUtmSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.compass_utm_activity_splash);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        new Handler().postDelayed(this::openMainActivity, 1500);
    }

    private void openMainActivity() {
        if (isFinishing()) return;
        startActivity(new Intent(this, CompassUtmMainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    // disable back press
    @Override
    public void onBackPressed() {
    }
}
