package com.normerex.tacticalnavigation.direction_compass;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.tactical_nav.TacticalNavSplashActivity;

/**
 * Shows the splash layout for 1.5 s, then hands over to the main compass screen.
 */
public class DirectionCompassSplashActivity extends TacticalNavSplashActivity {

    @Override
    protected int layoutId() {
        return R.layout.direction_compass_activity_splash;
    }

    @Override
    protected Class<?> mainActivityClass() {
        return DirectionCompassMainActivity.class;
    }
}
