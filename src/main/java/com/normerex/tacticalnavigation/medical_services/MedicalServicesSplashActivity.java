package com.normerex.tacticalnavigation.medical_services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;

/**
 * Entry of the medical services tool: shows a splash for 1500 ms, then opens
 * MedicalServicesPrepareActivity.
 */
public class MedicalServicesSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.medical_services_activity_splash);
            new Handler().postDelayed(() -> {
                startActivity(new Intent(MedicalServicesSplashActivity.this, MedicalServicesPrepareActivity.class));
                // Finishing keeps the splash out of the back stack.
                finish();
            }, 1500);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Back is ignored, so the splash cannot be dismissed before the delayed start.
     */
    @Override
    public void onBackPressed() {

    }
}
