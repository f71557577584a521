/*
 * Saves and reads the camera display options in the host activity's shared preferences: altitude
 * and visibility units, north reference, date, time and coordinate formats, and a screen flag.
 * Each setter writes one key with apply(), and the matching getter reads that key back, returning
 * a fixed default when nothing has been stored.
 */
package com.normerex.tacticalnavigation.navigation_camera.preferences;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;

public class ConfigSettings {
    /**
     * Setters write through the activity's SharedPrefsEditor and getters read its SharedPrefs.
     * Both need to refer to the same preferences for values to round-trip.
     */
    private final NavigationCameraPrepareActivity context;
    /**
     * Renaming any key orphans values already saved under the old name.
     */
    private final String ALTITUDE_UNIT_SHOWN_KEY = "altitude_unit_shown";
    private final String VISIBILITY_UNIT_SHOWN_KEY = "visibility_unit_shown";
    private final String NORTH_SHOWN_KEY = "north_shown";
    private final String DATE_FORMAT_SHOWN_KEY = "date_format_shown";
    private final String TIME_FORMAT_SHOWN_KEY = "time_format_shown";
    private final String COORDINATE_FORMAT_SHOWN_KEY = "coordinate_format_shown";
    private final String SCREEN_SHOWN_KEY = "screen_shown";

    public ConfigSettings(NavigationCameraPrepareActivity context) {
        this.context = context;
    }

    public void setAltitudeUnit(String token) {
        // apply() queues the disk write in the background and reports no failure.
        context.SharedPrefsEditor.putString(ALTITUDE_UNIT_SHOWN_KEY, token).apply();
    }

    public void setVisibilityUnit(String token) {
        context.SharedPrefsEditor.putString(VISIBILITY_UNIT_SHOWN_KEY, token).apply();
    }

    public void setNorth(String token) {
        context.SharedPrefsEditor.putString(NORTH_SHOWN_KEY, token).apply();
    }

    public void setDateFormat(String token) {
        context.SharedPrefsEditor.putString(DATE_FORMAT_SHOWN_KEY, token).apply();
    }

    public void setTimeFormat(String token) {
        context.SharedPrefsEditor.putString(TIME_FORMAT_SHOWN_KEY, token).apply();
    }

    /**
     * Coordinate format is stored as an int code, unlike the string-valued options.
     */
    public void setCoordinateFormat(int token) {
        context.SharedPrefsEditor.putInt(COORDINATE_FORMAT_SHOWN_KEY, token).apply();
    }

    public void setScreen(boolean token) {
        context.SharedPrefsEditor.putBoolean(SCREEN_SHOWN_KEY, token).apply();
    }

    public String getAltitudeUnit() {
        // String defaults come from resources, so with nothing stored the result follows the
        // resource's localized text.
        return context.SharedPrefs.getString(ALTITUDE_UNIT_SHOWN_KEY, context.getResources().getString(R.string.navigation_camera_feet));
    }

    public String getVisibilityUnit() {
        return context.SharedPrefs.getString(VISIBILITY_UNIT_SHOWN_KEY, context.getResources().getString(R.string.navigation_camera_feet));
    }

    public String getNorth() {
        return context.SharedPrefs.getString(NORTH_SHOWN_KEY, context.getResources().getString(R.string.navigation_camera_magneticNorth));
    }

    public String getDateFormat() {
        return context.SharedPrefs.getString(DATE_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.navigation_camera_monthDayDate));
    }

    public String getTimeFormat() {
        return context.SharedPrefs.getString(TIME_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.navigation_camera_hour24Time));
    }

    public int getCoordinateFormat() {
        // Returns code 2 until a value has been saved.
        return context.SharedPrefs.getInt(COORDINATE_FORMAT_SHOWN_KEY, 2);
    }

    public boolean getScreen() {
        // Returns true until a value has been saved.
        return context.SharedPrefs.getBoolean(SCREEN_SHOWN_KEY, true);
    }
}
