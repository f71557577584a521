package com.normerex.tacticalnavigation.compass_utm;

import android.Manifest;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_stamp_cam.GpsStampCamPermissionsActivity;

/**
 * Asks for location access, which the compass needs before it opens; then opens the compass.
 */
public class CompassUtmPermissionsActivity extends GpsStampCamPermissionsActivity {

    @Override
    protected int layoutId() {
        return R.layout.compass_utm_activity_permissions;
    }

    @Override
    protected String[] permissions() {
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    protected Class<?> mainActivityClass() {
        return CompassUtmMainActivity.class;
    }
}
