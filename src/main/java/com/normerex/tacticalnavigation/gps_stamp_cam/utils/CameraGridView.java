package com.normerex.tacticalnavigation.gps_stamp_cam.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.normerex.tacticalnavigation.direction_compass.utils.GridView;

/**
 * The camera's grid overlay: direction_compass's GridView (target in the middle, grid lines unless
 * setShowOnlyTarget(true)).
 */
public class CameraGridView extends GridView {
    public CameraGridView(Context context) {
        super(context);
    }

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
