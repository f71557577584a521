package com.normerex.tacticalnavigation.altimeter_pro_tools;

import android.Manifest;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_stamp_cam.GpsStampCamPermissionsActivity;

/**
 * Asks for location access, which the main screen needs before it opens; then opens it.
 */
public class AltimeterProToolsPermissionsActivity extends GpsStampCamPermissionsActivity {

    @Override
    protected int layoutId() {
        return R.layout.altimeter_pro_tools_activity_permissions;
    }

    @Override
    protected String[] permissions() {
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    protected Class<?> mainActivityClass() {
        return AltimeterProToolsMainActivity.class;
    }
}
