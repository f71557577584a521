/*
 * Shows a splash layout without a title bar for 1 500 ms, then opens the main GPS screen and
 * finishes itself. The navigation bar is painted black from API 21, and the back button does
 * nothing while the splash is showing.
 */
package com.normerex.tacticalnavigation.altimeter_gps;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

public class AltimeterGpsSplashActivity extends AppCompatActivity{

    private CountDownTimer timer;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.altimeter_gps_activity_splash);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        // Runs on the main thread's handler. onDestroy removes it, so a destroyed splash does not
        // open the main screen.
        handler.postDelayed(this::openMainActivity,1500);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Finishing here removes the splash from the back stack, so pressing back on the main screen
     * does not return to it.
     */
    private void openMainActivity(){
        if(timer!=null) timer.cancel();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(new Intent(this, AltimeterGpsMainActivity.class));
        finish();
    }


    // disable back press
    @Override
    public void onBackPressed() {
    }
}
