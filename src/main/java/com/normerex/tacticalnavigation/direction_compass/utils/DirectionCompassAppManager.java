/*
 * Holds app-wide compass and map settings and navigation state in one lazily created instance.
 * Compass classes read isTrueNorth and geomagneticField from it on every sensor update. load() and
 * save() move eight of the settings to and from the shared preferences named "Direction Compass".
 * The target location, current location, zoom, centering flag, map type and geomagnetic field live
 * only in memory. It also applies the keep-screen-on flag to an activity and converts dp to
 * pixels.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.normerex.tacticalnavigation.Application;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class DirectionCompassAppManager {
    private static DirectionCompassAppManager instance;
    public LatLng targetLocation;
    public Location currentLocation;
    public GeomagneticField geomagneticField;
    public boolean keepScreenOn;
    public boolean isMetric;
    public boolean showCompass;
    public boolean showGrid;
    public boolean isTrueNorth;
    public int cordType;
    public int dateFormatType;
    public int timeFormatType;
    public float currentZoom = 16;
    public boolean isMapCentered = false;

    public int mapType = GoogleMap.MAP_TYPE_NORMAL;


    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static DirectionCompassAppManager getInstance() {
        if (instance == null) instance = new DirectionCompassAppManager();
        return instance;
    }


    /**
     * showCompass and showGrid default to true; the other booleans stay false until load() runs.
     */
    private DirectionCompassAppManager() {
        showCompass = true;
        showGrid = true;
    }

    static String sharedPrefName = "Direction Compass";
    public void load() {
        SharedPreferences pref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

        // Missing keys fall back to true for the booleans and to 0 for the int settings.
        keepScreenOn = pref.getBoolean("keepScreenOn", true);
        isMetric = pref.getBoolean("isMetric", true);
        isTrueNorth = pref.getBoolean("isTrueNorth", true);
        cordType = pref.getInt("cordType", 0);
        dateFormatType = pref.getInt("dateFormatType", 0);
        timeFormatType = pref.getInt("timeFormatType", 0);
        showCompass = pref.getBoolean("showCompass", true);
        showGrid = pref.getBoolean("showGrid", true);
    }

    /**
     * Writes the same keys that load() reads; apply() commits in the background, so the call
     * returns before the write finishes.
     */
    public void save(){
        SharedPreferences pref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("keepScreenOn", keepScreenOn);
        editor.putBoolean("isMetric", isMetric);
        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putInt("cordType", cordType);
        editor.putInt("dateFormatType", dateFormatType);
        editor.putInt("timeFormatType", timeFormatType);
        editor.putBoolean("showCompass", showCompass);
        editor.putBoolean("showGrid", showGrid);
        editor.apply();
    }

    /**
     * Scales by densityDpi / 160. Example: a 480 dpi screen gives a factor of 3, so 10 dp becomes
     * 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Adds or clears the keep-screen-on window flag to match keepScreenOn; any exception, for
     * example from an activity without a window, is ignored.
     */
    public void updateScreenTimeOut(Activity mActivity) {
        try {
            if (keepScreenOn) {
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Uses the application context's display density rather than a passed context.
     */
    public float pxFromDp(final float dp) {
        return dp * Application.getContext().getResources().getDisplayMetrics().density;
    }
}
