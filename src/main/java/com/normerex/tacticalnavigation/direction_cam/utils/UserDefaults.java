/*
 * Static typed accessors over one private SharedPreferences file, so every key shares one
 * namespace across the app. Each write opens an editor, changes one key and calls apply, which
 * updates the in-memory values at once and writes to disk in the background. Each read returns the
 * given default when the key is absent.
 */
package com.normerex.tacticalnavigation.direction_cam.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults
{
    // constants
    private static final String PREFS_NAME = "GPSCameraStampDarkMap";

    // Avoid instantiation
    private UserDefaults()
    {

    }

    /**
     * A null value writes nothing and leaves any earlier value under the key in place; use
     * removeKey to clear a key.
     */
    public static void putString(Context context, String key, String value)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (value != null)
        {
            editor.putString(key, value);
        }

        editor.apply();
    }

    public static void removeKey(Context context, String key)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // After removal, every getter returns its default for this key.
        editor.remove(key);
        editor.apply();
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * SharedPreferences throws ClassCastException if the key was stored under another type, so a
     * key read here must have been written with putInt.
     */
    public static int getInt(Context context, String key, int defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key, long defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    /**
     * Floats are stored as their own type, separate from ints and longs, so a key written here
     * must be read back with getFloat.
     */
    public static void putFloat(Context context, String key, float value)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context context, String key, float defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getFloat(key, defaultValue);
    }
}
