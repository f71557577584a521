/*
 * Supplies the shared splash base class with this tool's splash layout and the map-hosting main
 * screen it opens next.
 */
package com.normerex.tacticalnavigation.gps_locations;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.tactical_nav.TacticalNavSplashActivity;

public class GpsLocationsSplashActivity extends TacticalNavSplashActivity {

    @Override
    protected int layoutId() {
        return R.layout.gps_locations_activity_splash;
    }

    @Override
    protected Class<?> mainActivityClass() {
        return GpsLocationsMainActivity.class;
    }
}
