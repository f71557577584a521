package com.normerex.tacticalnavigation.gps_locations;

import androidx.fragment.app.Fragment;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.tactical_nav.TacticalNavMainActivity;

/**
 * Hosts the map fragment and requires two back presses within 2 seconds to exit, as tactical_nav's
 * main screen does.
 */
public class GpsLocationsMainActivity extends TacticalNavMainActivity {

    @Override
    protected int layoutId() {
        return R.layout.gps_locations_activity_main;
    }

    @Override
    protected Fragment createMapFragment() {
        return new GpsLocationsMapFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The map type, units and grid chosen on the map are kept for the next start.
        GpsLocationsAppManager.getInstance().save();
    }
}
