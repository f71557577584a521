/*
 * Reads and writes the waypoint screen's user settings through the shared preferences and editor
 * that the given activity exposes. Each setter stores one value under its own key and calls apply.
 * Each getter reads that key back with a fixed fallback: unit, north, date and time fall back to
 * string resources, pointer type and coordinate format to 1, screen and first-open to true, and
 * save-info notify to false.
 */
package com.normerex.tacticalnavigation.waypoint.preferences;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;

public class ConfigSettings {
    private final WayPointPrepareActivity context;

    public ConfigSettings(WayPointPrepareActivity c) {
        this.context = c;
    }

    public void setUnit(String val) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right afterwards already sees the new value.
        context.SharedPrefsEditor.putString(UNIT_SHOWN_KEY, val).apply();
    }
    public void setNorth(String val) {
        context.SharedPrefsEditor.putString(NORTH_SHOWN_KEY, val).apply();
    }
    public void setDateFormat(String val) {
        context.SharedPrefsEditor.putString(DATE_FORMAT_SHOWN_KEY, val).apply();
    }
    public void setTimeFormat(String val) {
        context.SharedPrefsEditor.putString(TIME_FORMAT_SHOWN_KEY, val).apply();
    }
    public void setPointerType(int val) {
        // Integer settings must be read back with getInt; reading a key stored as an int as
        // another type throws ClassCastException.
        context.SharedPrefsEditor.putInt(POINTER_TYPE_SHOWN_KEY, val).apply();
    }
    public void setCoordinateFormat(int val) {
        context.SharedPrefsEditor.putInt(COORDINATE_FORMAT_SHOWN_KEY, val).apply();
    }
    public void setLocalWayPoints(String val) {
        context.SharedPrefsEditor.putString(LOCAL_WAY_POINTS_SHOWN_KEY, val).apply();
    }
    public void setScreen(boolean val) {
        context.SharedPrefsEditor.putBoolean(SCREEN_SHOWN_KEY, val).apply();
    }
    public void setSaveInfoNotify(boolean val) {
        context.SharedPrefsEditor.putBoolean(SAVE_INFO_NOTIFY_SHOWN_KEY, val).apply();
    }
    public void setAppFirstOpen(boolean val) {
        context.SharedPrefsEditor.putBoolean(APP_FIRST_OPEN_SHOWN_KEY, val).apply();
    }


    public String getUnit() {
        // The fallback is looked up from resources on each call where the key is absent, so it
        // follows the current resources and is never stored itself.
        return context.SharedPrefs.getString(UNIT_SHOWN_KEY, context.getResources().getString(R.string.waypoint_imperial));
    }
    public String getNorth() {
        return context.SharedPrefs.getString(NORTH_SHOWN_KEY, context.getResources().getString(R.string.waypoint_magneticNorth));
    }
    public String getDateFormat() {
        return context.SharedPrefs.getString(DATE_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.waypoint_monthDayDate));
    }
    public String getTimeFormat() {
        return context.SharedPrefs.getString(TIME_FORMAT_SHOWN_KEY, context.getResources().getString(R.string.waypoint_hour12Time));
    }
    public int getPointerType() {
        return context.SharedPrefs.getInt(POINTER_TYPE_SHOWN_KEY, 1);
    }
    public int getCoordinateFormat() {
        return context.SharedPrefs.getInt(COORDINATE_FORMAT_SHOWN_KEY, 1);
    }
    public String getLocalWayPoints() {
        return context.SharedPrefs.getString(LOCAL_WAY_POINTS_SHOWN_KEY, "");
    }
    public boolean getScreen() {
        return context.SharedPrefs.getBoolean(SCREEN_SHOWN_KEY, true);
    }
    public boolean getSaveInfoNotify() {
        return context.SharedPrefs.getBoolean(SAVE_INFO_NOTIFY_SHOWN_KEY, false);
    }
    public boolean getAppFirstOpen() {
        return context.SharedPrefs.getBoolean(APP_FIRST_OPEN_SHOWN_KEY, true);
    }

    /**
     * These strings name the stored entries; renaming one leaves the value stored under the old
     * key unreachable, so its getter returns the default.
     */
    private final String UNIT_SHOWN_KEY = "unit_shown";
    private final String NORTH_SHOWN_KEY = "north_shown";
    private final String DATE_FORMAT_SHOWN_KEY = "date_format_shown";
    private final String TIME_FORMAT_SHOWN_KEY = "time_format_shown";
    private final String SCREEN_SHOWN_KEY = "screen_shown";
    private final String POINTER_TYPE_SHOWN_KEY = "pointer_type_shown";
    private final String COORDINATE_FORMAT_SHOWN_KEY = "coordinate_format_shown";
    private final String LOCAL_WAY_POINTS_SHOWN_KEY = "local_way_points_shown";
    private final String SAVE_INFO_NOTIFY_SHOWN_KEY= "save_info_notify_shown";
    private final String APP_FIRST_OPEN_SHOWN_KEY = "app_first_open_shown";
}
