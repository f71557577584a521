/*
 * Keeps one shared compass state, made on the first getInstance call: the three settings plus the
 * latest location and geomagnetic field. load fills the settings from the "Compass UTM"
 * preferences, defaulting to metric, true north and theme 0, and save writes them back. Before
 * load runs, isMetric and isTrueNorth are false.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.location.Location;

import com.normerex.tacticalnavigation.Application;

/**
 * Process-wide settings and last location of the compass, settings kept in SharedPreferences by
 * load() and save().
 */
public class CompassUtmAppManager {
    private static CompassUtmAppManager instance;

    public Location currentLocation;
    /**
     * Stays null until a location is known; the compass adds declination only when it is set.
     */
    public GeomagneticField geomagneticField;
    public boolean isMetric;
    public boolean isTrueNorth;
    public int themeType;

    public static CompassUtmAppManager getInstance() {
        if (instance == null) instance = new CompassUtmAppManager();
        return instance;
    }

    private CompassUtmAppManager() {
    }

    /**
     * load and save both use this name, so changing it loses the stored settings.
     */
    static String sharedPrefName = "Compass UTM";

    public void load() {
        SharedPreferences pref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        isMetric = pref.getBoolean("isMetric", true);
        isTrueNorth = pref.getBoolean("isTrueNorth", true);
        themeType = pref.getInt("themeType", 0);
    }

    public void save() {
        SharedPreferences.Editor editor = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean("isMetric", isMetric);
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putInt("themeType", themeType);
        // apply writes to disk in the background; the in-memory values change at once.
        editor.apply();
    }

    public float pxFromDp(final float dp) {
        // With a density of 2, 8 dp gives 16 px.
        return dp * Application.getContext().getResources().getDisplayMetrics().density;
    }
}
