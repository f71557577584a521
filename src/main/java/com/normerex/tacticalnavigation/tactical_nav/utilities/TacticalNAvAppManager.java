/*
 * Keeps the tactical map's settings as public fields of one lazily made instance, which screens
 * read and change directly. load() fills each field from the "Tactical Navigation" preferences
 * file, and save() writes every field back. Changes made between the two exist only in memory.
 */
package com.normerex.tacticalnavigation.tactical_nav.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.normerex.tacticalnavigation.Application;

/**
 * Process-wide settings of the tactical map, kept in SharedPreferences by load() and save().
 */
public class TacticalNAvAppManager {
    private static TacticalNAvAppManager instance;

    public boolean isTrueNorth;
    public boolean isMetric;
    public boolean showGrid;
    public int dateFormatType;
    public int timeFormatType;
    /**
     * The R.id of the chosen map type menu entry; 0 until one is chosen.
     */
    public int mapTypeId;

    public static TacticalNAvAppManager getInstance() {
        // Made on first use. Its fields keep Java defaults (false and 0) until load() runs.
        if (instance == null) instance = new TacticalNAvAppManager();
        return instance;
    }

    private TacticalNAvAppManager() {
    }

    static String sharedPrefName = "Tactical Navigation";

    public void load() {
        SharedPreferences pref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // A missing key gives true for the three flags and 0 for the numbers, so a first start
        // shows the grid.
        isTrueNorth = pref.getBoolean("isTrueNorth", true);
        isMetric = pref.getBoolean("isMetric", true);
        showGrid = pref.getBoolean("showGrid", true);
        dateFormatType = pref.getInt("dateFormatType", 0);
        timeFormatType = pref.getInt("timeFormatType", 0);
        mapTypeId = pref.getInt("mapTypeId", 0);
    }

    public void save() {
        SharedPreferences.Editor editor = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putBoolean("isMetric", isMetric);
        editor.putBoolean("showGrid", showGrid);
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putInt("mapTypeId", mapTypeId);
        // apply() writes in the background and returns at once.
        editor.apply();
    }

    public float pxFromDp(final float dp) {
        // For example, 8 dp at density 2.0 gives 16 px.
        return dp * Application.getContext().getResources().getDisplayMetrics().density;
    }
}
