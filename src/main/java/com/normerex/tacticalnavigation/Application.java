/*
 * Serves as the process-wide application object. It keeps a static handle to itself and installs
 * crash reporting in front of any earlier uncaught-exception handler. During onCreate it then sets
 * up image loading, the Volley helpers, the feature managers, their photo paths and the two local
 * databases. It also registers itself for activity lifecycle callbacks, using resume and pause to
 * keep a static visibility flag and to save geo-camera state. Other code reads the context through
 * getContext, which returns null until onCreate has stored the instance.
 */
package com.normerex.tacticalnavigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.normerex.tacticalnavigation.altimeter_gps.utils.AltimeterGpsAppManager;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsFileManager;
import com.normerex.tacticalnavigation.altimeter_pro_tools.weather.AltimeterProToolsVolleyRequestHelper;
import com.normerex.tacticalnavigation.binoculars_15x.utils.Binoculars15xFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmFileManager;
import com.normerex.tacticalnavigation.compass_utm.weather.CompassUtmVolleyRequestHelper;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraAppManager;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;
import com.normerex.tacticalnavigation.gps_locations.GpsLocationsAppManager;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamAppManager;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager;
import com.normerex.tacticalnavigation.gps_stamp_cam.weather.GpsStampCamVolleyRequestHelper;
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.LocationDatabase;
import com.normerex.tacticalnavigation.tactical_nav.utilities.TacticalNAvAppManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class Application extends MultiDexApplication implements android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate and handed out by getContext, so it is null before onCreate runs.
     */
    private static Application instance;
    /**
     * Shared crash reporter, used by the uncaught-exception handler here and by the catch blocks
     * in the billing adapters.
     */
    public static FirebaseCrashlytics firebaseCrashlytics;
    public static String LOCATION_UPDATED = "locationUpdated";
    public static String locationUpdated = "locationUpdated";
    /**
     * Starts false and afterwards holds whichever of resume (true) or pause (false) happened last.
     */
    private static boolean isAnyActivityVisible;


    /**
     * Reads the input two hex digits at a time and appends one char per pair; for example "4142"
     * gives two chars with codes 65 and 66. A digit outside 0-9/a-f makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static String decodeHex(String hex) {
        StringBuilder decoded = new StringBuilder();
        StringBuilder codes = new StringBuilder();

        int i = 0;
        // Stops at length - 1, so a trailing lone digit is dropped: "414" parses only "41" and
        // returns one char.
        while (i < hex.length() - 1) {
            int code = Integer.parseInt(hex.substring(i, 2 + i), 16);
            decoded.append((char) code);
            codes.append(code);

            i += 2;
        }
        return decoded.toString();
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // Stored before anything else so getContext is non-null for the rest of setup.
            instance = this;
            firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            // The previous handler is captured so the new one can record the exception and then
            // pass it on, leaving the existing crash handling in place; if none was set, the
            // exception is only recorded.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                firebaseCrashlytics.recordException(e);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            });

            // Every image request without its own options uses these: memory and disk caching,
            // EXIF-aware orientation, and ic_def while loading, for an empty URI and on failure.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.ic_def)
                    .showImageForEmptyUri(R.drawable.ic_def)
                    .showImageOnFail(R.drawable.ic_def)
                    .considerExifParams(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(defaultOptions)
                    .diskCacheSize(50 * 1024 * 1024)
                    .build();
            // ImageLoader must be initialised once before any image is displayed, which this call
            // does before activities start.
            ImageLoader.getInstance().init(config);
            GpsStampCamVolleyRequestHelper.initVolley(getApplicationContext());
            CompassUtmVolleyRequestHelper.initVolley(getApplicationContext());
            AltimeterProToolsVolleyRequestHelper.initVolley(getApplicationContext());

            // Each feature manager is loaded once per process here, before any activity is
            // created.
            GpsStampCamAppManager.getInstance().load();
            AltimeterGpsAppManager.getInstance().load();
            GpsLocationsAppManager.getInstance().load();
            CompassUtmAppManager.getInstance().load();
            DirectionCompassAppManager.getInstance().load();
            TacticalNAvAppManager.getInstance().load();
            GeoCameraAppManager.getInstance().load();
            AltimeterProToolsAppManager.getInstance().load();

            // Photo paths for five features, set up after the managers have loaded.
            GpsStampCamFileManager.getInstance().initPhotosPaths();
            CompassUtmFileManager.getInstance().initPhotosPaths();
            GeoCameraFileManager.getInstance().initPhotosPaths();
            Binoculars15xFileManager.getInstance().initPhotosPaths();
            AltimeterProToolsFileManager.getInstance().initPhotosPaths();

            ActiveAndroid.initialize(this);
            LocationDatabase.init(this);

            // Registered last: if any earlier step throws, the catch records it and this is
            // skipped, so the visibility flag stays false and no pause-time save happens.
            registerActivityLifecycleCallbacks(this);
        } catch (Exception ex) {
            firebaseCrashlytics.recordException(ex);
        }
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isAnyActivityVisible=true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Runs on every activity's pause, whichever activity it is, and saves before the flag is
        // cleared.
        GeoCameraAppManager.getInstance().save();
        isAnyActivityVisible=false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Briefly false during a switch between activities, because the framework pauses the old
     * activity before resuming the new one.
     */
    public static boolean isAnyActivityVisible() {
        return isAnyActivityVisible;
    }
}
