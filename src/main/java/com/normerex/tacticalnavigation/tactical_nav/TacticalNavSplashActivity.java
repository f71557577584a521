/*
 * Shows the splash layout for 1.5 seconds, then starts the main activity with a fade and finishes
 * itself. layoutId and mainActivityClass are protected hooks for subclasses. Clearing the handler
 * in onDestroy means a splash that is destroyed early never starts the main activity.
 */
package com.normerex.tacticalnavigation.tactical_nav;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

public class TacticalNavSplashActivity extends AppCompatActivity {
    private boolean isMainActivityOpened = false;
    private android.os.Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId());

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        }

        handler = new android.os.Handler();
        handler.postDelayed(
                () -> openMainActivity(),
                1500);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // delayed openMainActivity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, mainActivityClass()));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing the splash removes it from the task, so back from the main activity does not
        // return here.
        finish();
    }

    protected int layoutId() {
        return R.layout.tactical_nav_activity_splash;
    }

    protected Class<?> mainActivityClass() {
        return TacticalNavMainActivity.class;
    }

    // Back is ignored while the splash screen is shown
    @Override
    public void onBackPressed() {

    }
}
