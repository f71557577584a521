package com.normerex.tacticalnavigation.direction_compass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

/**
 * Shows the splash layout for 1.5 s, then hands over to the main compass screen.
 */
public class DirectionCompassSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.direction_compass_activity_splash);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        new android.os.Handler().postDelayed(
                () -> openMainActivity(),
                1500);
    }

    private void openMainActivity() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(new Intent(this, DirectionCompassMainActivity.class));
        // Finishing removes the splash, so back from the main screen does not return here.
        finish();
    }

    // Back is ignored while the splash screen is shown
    @Override
    public void onBackPressed() {

    }
}
