package com.normerex.tacticalnavigation.binoculars_15x;

import com.normerex.tacticalnavigation.geo_camera.GeoCameraPermissionsActivity;

/**
 * The camera access screen, opening this tool's camera screen once access is granted.
 */
public class Binoculars15xPermissionsActivity extends GeoCameraPermissionsActivity {

    @Override
    protected Class<?> mainActivityClass() {
        return Binoculars15xMainActivity.class;
    }
}
