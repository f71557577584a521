package com.normerex.tacticalnavigation.altimeter_pro_tools.utils;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;

/**
 * The photo list of this tool's own Pictures folder; the list itself is kept as in GeoCameraFileManager.
 */
public class AltimeterProToolsFileManager extends GeoCameraFileManager {
    private static AltimeterProToolsFileManager instance;

    public static AltimeterProToolsFileManager getInstance() {
        if (instance == null) {
            instance = new AltimeterProToolsFileManager();
        }
        return instance;
    }

    @Override
    protected int folderNameId() {
        return R.string.altimeter_pro_tools_folder_name;
    }
}
