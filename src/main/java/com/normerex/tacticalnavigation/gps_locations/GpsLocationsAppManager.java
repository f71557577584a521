/*
 * Holds the map screen's unit, grid and map type choices in one lazily created instance with
 * public fields that callers change directly. load() fills them from the preferences file,
 * defaulting to metric, grid shown and type 0. save() writes them back with apply(), which returns
 * before the disk write finishes.
 */
package com.normerex.tacticalnavigation.gps_locations;

import android.content.Context;
import android.content.SharedPreferences;

import com.normerex.tacticalnavigation.Application;

/**
 * Process-wide settings of the map screen, kept in SharedPreferences by load() and save().
 */
public class GpsLocationsAppManager {
    private static GpsLocationsAppManager instance;

    public boolean isMetric;
    public boolean showGrid;
    /**
     * The R.id of the chosen map type menu entry; 0 until one is chosen.
     */
    public int mapTypeId;

    public static GpsLocationsAppManager getInstance() {
        // Until load() runs, the fields keep Java defaults: false, false and 0.
        if (instance == null) instance = new GpsLocationsAppManager();
        return instance;
    }

    private GpsLocationsAppManager() {
    }

    /**
     * The file name load() and save() both open; the keys inside must also match in both methods.
     */
    static String sharedPrefName = "GPS Locations Map";

    public void load() {
        SharedPreferences pref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        isMetric = pref.getBoolean("isMetric", true);
        showGrid = pref.getBoolean("showGrid", true);
        mapTypeId = pref.getInt("mapTypeId", 0);
    }

    public void save() {
        SharedPreferences.Editor editor = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean("isMetric", isMetric);
        editor.putBoolean("showGrid", showGrid);
        editor.putInt("mapTypeId", mapTypeId);
        editor.apply();
    }
}
