package com.normerex.tacticalnavigation.geo_camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.normerex.tacticalnavigation.R;

/**
 * Shows the splash for 2000 ms, then opens the camera screen and finishes, so back returns to the
 * hub. The camera screen itself sends the user to the permissions screen when camera access is
 * missing.
 */
public class GeoCameraSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geo_camera_activity_splash);
        new Handler().postDelayed(this::openMainActivity, 2000);
    }

    private void openMainActivity() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(new Intent(this, GeoCameraMainActivity.class));
        finish();
    }

    // back is ignored while the splash shows
    @Override
    public void onBackPressed() {
    }
}
