/*
 * Keeps the stamp camera's settings as public fields of one instance that is created on first use.
 * load() fills the fields from a private preferences file, and save() writes them back to the same
 * file under the same keys. Callers change fields and then call save(). Until load() has run, the
 * ints read 0 and the booleans read false, not the defaults that load() applies.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.normerex.tacticalnavigation.Application;

/**
 * Process-wide settings of the stamp camera, kept in SharedPreferences by load() and save().
 */
public class GpsStampCamAppManager {

    /**
     * Created on the first getInstance() call; the same object is returned after that.
     */
    private static GpsStampCamAppManager instance = null;

    public int dateFormatType;
    public int timeFormatType;
    public int cordType;

    public boolean isTrueNorth;
    public boolean isKeepScreenOn;
    public boolean isSunsetSunRiseVisible;
    public boolean isCoordinatesVisible;
    public boolean isAddressVisible;
    public boolean isDateVisible;
    public boolean isTimeVisible;
    public boolean isGmtTimeVisible;

    private GpsStampCamAppManager() {

    }

    /**
     * Returns the one shared instance without loading it, so the caller decides when load() runs.
     */
    public static GpsStampCamAppManager getInstance() {
        if (instance == null) {
            instance = new GpsStampCamAppManager();
        }
        return instance;
    }

    /**
     * Both load() and save() use this file name, so renaming it leaves the values already stored
     * out of reach.
     */
    private static String sharedPrefName = "GPS Stamp Cam";

    /**
     * Defaults when nothing is stored: every overlay line shown, true north, formats 0.
     */
    public void load() {
        SharedPreferences sharedPref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // Each key must be spelled exactly as in save(). A mismatched key never fails: it just
        // gives back the default every time.
        dateFormatType = sharedPref.getInt("dateFormatType", 0);
        timeFormatType = sharedPref.getInt("timeFormatType", 0);
        cordType = sharedPref.getInt("cordType", 0);
        isTrueNorth = sharedPref.getBoolean("isTrueNorth", true);
        isKeepScreenOn = sharedPref.getBoolean("isKeepScreenOn", false);
        isSunsetSunRiseVisible = sharedPref.getBoolean("isSunsetSunRiseVisible", true);
        isCoordinatesVisible = sharedPref.getBoolean("isCoordinatesVisible", true);
        isAddressVisible = sharedPref.getBoolean("isAddressVisible", true);
        isDateVisible = sharedPref.getBoolean("isDateVisible", true);
        isTimeVisible = sharedPref.getBoolean("isTimeVisible", true);
        isGmtTimeVisible = sharedPref.getBoolean("isGmtTimeVisible", true);
    }

    public void save() {
        // Opens the same file that load() reads, so saved values come back on the next load().
        SharedPreferences.Editor editor = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putInt("cordType", cordType);
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putBoolean("isKeepScreenOn", isKeepScreenOn);
        editor.putBoolean("isSunsetSunRiseVisible", isSunsetSunRiseVisible);
        editor.putBoolean("isCoordinatesVisible", isCoordinatesVisible);
        editor.putBoolean("isAddressVisible", isAddressVisible);
        editor.putBoolean("isDateVisible", isDateVisible);
        editor.putBoolean("isTimeVisible", isTimeVisible);
        editor.putBoolean("isGmtTimeVisible", isGmtTimeVisible);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A load() right after therefore sees the new values, but no success or failure is
        // reported.
        editor.apply();
    }
}
