/*
 * Holds one lazily created instance whose public fields the screens read and assign directly. The
 * settings stay at Java defaults (false, 0) until load() fills them from SharedPreferences, and
 * save() writes the three settings back. The track clock works through calls: startDate() marks
 * the start, elapsedTimeInMilliSeconds derives the running time from it, and releaseDate() ends
 * it, after which the elapsed-time methods read zero.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.normerex.tacticalnavigation.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide settings (kept in SharedPreferences by load() and save()), screen size and the clock
 * of the track being recorded.
 */
public class AltimeterProToolsAppManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AltimeterProToolsAppManager instance = null;

    public boolean isMetric;
    public int cordType;
    public boolean includeWatermark;
    public int screenWidth;
    public int screenHeight;
    public GeomagneticField geomagneticField;

    // Start of the track being recorded; null while none is.
    private Date startDate;
    private long pausedTime;
    private Toast toast;

    private AltimeterProToolsAppManager() {

    }

    public static AltimeterProToolsAppManager getInstance() {
        if (instance == null) {
            instance = new AltimeterProToolsAppManager();
        }
        return instance;
    }

    private static String sharedPrefName = "Altimeter Pro Tools";

    public void load() {
        SharedPreferences sharedPref = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // First-run defaults are metric units, cordType 0 (degrees, minutes and seconds) and the
        // watermark on.
        isMetric = sharedPref.getBoolean("isMetric", true);
        cordType = sharedPref.getInt("cordType", 0);
        includeWatermark = sharedPref.getBoolean("includeWatermark", true);
    }

    public void save() {
        SharedPreferences.Editor editor = Application.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("cordType", cordType);
        editor.putBoolean("includeWatermark", includeWatermark);
        // apply() returns at once and writes in the background; the in-memory fields are already
        // current.
        editor.apply();
    }

    public void initScreenWidthAndHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    public void startDate() {
        startDate = new Date();
    }

    public void releaseDate() {
        startDate = null;
    }

    public void resetPausedTime() {
        pausedTime = 0;
    }

    /**
     * 0 while no track is recorded.
     */
    public long elapsedTimeInMilliSeconds() {
        if (startDate == null) {
            return 0;
        }
        // pausedTime is taken off the wall-clock span: a track started 300000 ms ago with
        // pausedTime 60000 gives 240000.
        return new Date().getTime() - startDate.getTime() - pausedTime;
    }

    public float elapsedTimeHours() {
        // For example, 5400000 ms gives 1.5.
        return (float) getHours(elapsedTimeInMilliSeconds());
    }

    /**
     * The elapsed time as HH:mm:ss, e.g. 3725000 ms gives "01:02:05".
     */
    public String elapsedTime() {
        long seconds = elapsedTimeInMilliSeconds() / 1000;
        // %02d only sets a minimum width, so 100 hours (360000000 ms) prints as 100:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public double getHours(long milliSeconds) {
        return milliSeconds / 3600000.0;
    }

    public String currentDate() {
        // Uses the device's default time zone and a new formatter on each call.
        return new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US).format(new Date());
    }

    /**
     * Reuses one Toast so a new message replaces the one shown. Null or empty text is ignored.
     */
    public void showAToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast != null) {
            // Cancelling first hides the previous message at once instead of queueing the new one
            // behind it.
            toast.cancel();
        }
        toast = Toast.makeText(Application.getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public float pxFromDp(final float dp) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * Application.getContext().getResources().getDisplayMetrics().density;
    }

    public float spToPx(int sp) {
        // scaledDensity includes the user's font scale, so 14 sp at 3.0 gives 42 px.
        return sp * Application.getContext().getResources().getDisplayMetrics().scaledDensity;
    }
}
