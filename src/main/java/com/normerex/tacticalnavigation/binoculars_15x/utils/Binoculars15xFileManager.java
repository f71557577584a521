package com.normerex.tacticalnavigation.binoculars_15x.utils;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;

/**
 * The photo list of this tool's own Pictures folder; the list itself is kept as in GeoCameraFileManager.
 */
public class Binoculars15xFileManager extends GeoCameraFileManager {
    private static Binoculars15xFileManager instance;

    public static Binoculars15xFileManager getInstance() {
        if (instance == null) {
            instance = new Binoculars15xFileManager();
        }
        return instance;
    }

    @Override
    protected int folderNameId() {
        return R.string.binoculars_15x_folder_name;
    }
}
