package com.normerex.tacticalnavigation.altimeter_pro_tools;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.CompassUtmSplashActivity;

/**
 * Shows the splash for 1500 ms, then opens the main screen (which sends the user on to the
 * permissions screen while location access is missing) and finishes, so back cannot return here.
 */
public class AltimeterProToolsSplashActivity extends CompassUtmSplashActivity {

    @Override
    protected int layoutId() {
        return R.layout.altimeter_pro_tools_activity_splash;
    }

    @Override
    protected Class<?> mainActivityClass() {
        return AltimeterProToolsMainActivity.class;
    }
}
