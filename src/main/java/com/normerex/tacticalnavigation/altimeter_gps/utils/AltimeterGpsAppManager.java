/*
 * Lazily created singleton that bundles a reusable toast helper, a random identifier generator and
 * load/save hooks on a private preferences file named by sharedPrefName.
 */
package com.normerex.tacticalnavigation.altimeter_gps.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.normerex.tacticalnavigation.Application;

import java.util.UUID;

/**
 * Singleton holding app-wide helpers.
 */
public class AltimeterGpsAppManager {

    private static AltimeterGpsAppManager instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AltimeterGpsAppManager getInstance() {
        if (instance == null) {
            instance = new AltimeterGpsAppManager();
        }
        return instance;
    }

    private AltimeterGpsAppManager() {

    }

    public static final String TAG = "Arg";
    private static String sharedPrefName = "GPS Locations";


    public void load() {
        SharedPreferences prefs = Application.getContext().getSharedPreferences(sharedPrefName, Activity.MODE_PRIVATE);

    }

    public void save() {
        SharedPreferences.Editor editor= Application.getContext().getSharedPreferences(sharedPrefName, Activity.MODE_PRIVATE).edit();
        editor.apply();
    }



    // A toast for the app
    private Toast toast;

    /**
     * Null or empty messages are ignored. One Toast object is kept and reused. If querying its
     * view or setting the text throws, it is replaced by a fresh short toast from makeText, which
     * already carries the message.
     */
    public void showAToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = new Toast(Application.getContext());
        }
        try {
            toast.getView().isShown();     // true if visible
            toast.setText(message);
        } catch (Exception e) {         // invisible if exception
            toast = Toast.makeText(Application.getContext(), message, Toast.LENGTH_SHORT);
        }
        toast.show();  //finally display it
    }

    /**
     * Returns a random (version 4) UUID in its 36-character hyphenated text form.
     */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
