package com.normerex.tacticalnavigation.gps_stamp_cam;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.CompassUtmSplashActivity;

/**
 * Shows the splash for 1500 ms, then opens the camera screen and finishes, so back cannot return
 * here.
 */
public class GpsStampCamSplashActivity extends CompassUtmSplashActivity {

    @Override
    protected int layoutId() {
        return R.layout.not_cam_pro_activity_splash;
    }

    @Override
    protected Class<?> mainActivityClass() {
        return GpsStampCamMainActivity.class;
    }
}
