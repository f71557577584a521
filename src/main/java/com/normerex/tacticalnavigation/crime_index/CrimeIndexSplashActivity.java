package com.normerex.tacticalnavigation.crime_index;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesSplashActivity;

/**
 * Entry of the crime index tool: shows a splash for 1500 ms, then opens
 * CrimeIndexPrepareActivity.
 */
public class CrimeIndexSplashActivity extends MedicalServicesSplashActivity {
    @Override
    protected int layoutId() {
        return R.layout.crime_index_activity_splash;
    }

    @Override
    protected Class<?> prepareActivityClass() {
        return CrimeIndexPrepareActivity.class;
    }
}
