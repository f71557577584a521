/*
 * A single shared object for camera-tool settings. It loads and saves the true-north, metric and
 * coordinate-type flags in the "Geo Camera" SharedPreferences. It also holds the geomagnetic field
 * model, whose declination Compass applies when true north is chosen. It shows short messages
 * through one reused Toast and creates random identifiers.
 */
package com.normerex.tacticalnavigation.geo_camera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.widget.Toast;

import com.normerex.tacticalnavigation.Application;

import java.util.UUID;

public class GeoCameraAppManager {

    private static GeoCameraAppManager instance = null;

    public GeomagneticField geomagneticField;
    public int currentScreenOriantation = 270;

    public boolean isTrueNorth;
    public boolean isMetric;
    public int cordType;

    private Toast toast;

    private GeoCameraAppManager() {

    }
    
    /**
     * Created lazily on first use; every caller shares the same object and fields.
     */
    public static GeoCameraAppManager getInstance() {
        if (instance == null) {
            instance = new GeoCameraAppManager();
        }
        
        return instance;
    }

    private static String sharedPrefName = "Geo Camera";

    public void load() {

        SharedPreferences sharedPref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // Defaults when nothing is stored yet: true north on, metric off, coordinate type 0.
        isTrueNorth = sharedPref.getBoolean("isTrueNorth", true);
        isMetric = sharedPref.getBoolean("isMetric", false);
        cordType = sharedPref.getInt("cordType", 0);
    }

    public void save() {
        SharedPreferences sharedPref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("cordType", cordType);

        // apply writes in the background, so a load in the same process afterwards sees the values
        // at once.
        editor.apply();
    }

    /**
     * Reusing one Toast makes a new message replace the text shown instead of queueing another
     * toast. Null or empty text is ignored.
     */
    public void showAToast(String st){
        if(st == null || st.length() == 0){
            return;
        }
        if(toast == null){
            toast = new Toast(Application.getContext());
        }
        try{
            // throws while the toast has no view yet, falling back to a fresh text toast
            toast.getView().isShown();
            toast.setText(st);
        } catch (Exception e){
            toast = Toast.makeText(Application.getContext(), st, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static String generateGUID() {
        // A random version-4 UUID as a 36-character string.
        String randomUUID = UUID.randomUUID().toString();
        return randomUUID;
    }
}
