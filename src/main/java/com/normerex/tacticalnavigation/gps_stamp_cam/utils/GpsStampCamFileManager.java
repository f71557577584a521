package com.normerex.tacticalnavigation.gps_stamp_cam.utils;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmFileManager;

/**
 * The photo list of this tool's own Pictures folder; the list itself is kept as in CompassUtmFileManager.
 */
public class GpsStampCamFileManager extends CompassUtmFileManager {
    private static GpsStampCamFileManager instance;

    public static GpsStampCamFileManager getInstance() {
        if (instance == null) {
            instance = new GpsStampCamFileManager();
        }
        return instance;
    }

    @Override
    protected int folderNameId() {
        return R.string.not_cam_pro_folder_name;
    }
}
