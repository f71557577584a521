/*
 * Static wrappers around one private SharedPreferences file named by PREFS_NAME, which
 * CameraLoader uses to persist camera settings. Each call fetches the preferences from the given
 * Context. Writes commit a one-key edit with apply(), which updates memory at once and writes to
 * disk in the background. Getters return the supplied default when the key is absent.
 */
package com.normerex.tacticalnavigation.navigation_camera.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    /**
     * All methods share this one file. Reading a key with a getter of a different type from the
     * one used to write it throws ClassCastException.
     */
    private static final String PREFS_NAME = "NavigationCameraEkik";
    private UserDefaults() {
        // private constructor
    }

    public static void putString(Context context, String key, String value){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value writes nothing, so any existing value for the key stays; removeKey is the
        // way to delete it.
        if (value != null){
            editor.putString(key, value);
        }

        editor.apply();
    }

    public static void removeKey(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // After removal, the getters return their supplied default for this key.
        editor.remove(key);
        editor.apply();
    }

    public static String getString(Context context, String key, String defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key, long defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context context, String key, float defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(key, defaultValue);
    }
}
