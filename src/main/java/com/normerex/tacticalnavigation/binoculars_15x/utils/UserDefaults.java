/*
 * Wraps one app-private SharedPreferences file under a fixed name with static typed getters and
 * setters, each taking the caller's Context. Every call looks the file up afresh. Each write opens
 * an editor, changes one key and calls apply(). That updates the in-memory values at once and
 * writes to disk in the background, so a read right after a put already sees the new value.
 */
package com.normerex.tacticalnavigation.binoculars_15x.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    private static final String PREFS_NAME = "BinocularsX15";

    /**
     * Private constructor, since the class only holds static methods.
     */
    private UserDefaults() {
    }

    public static void putString(Context context, String key, String value) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // A null value skips the put but still applies, so the key keeps any earlier value;
        // removeKey is the way to clear it.
        if (value != null)
            editor.putString(key, value);
        editor.apply();
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();

    }


    public static String getString(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Returns defValue when the key is absent. For this and the other getters, a key stored
        // under a different type makes SharedPreferences throw ClassCastException.
        String value = settings.getString(key, defValue);

        return value;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();

    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(key, defValue);
    }


    public static void putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();

    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(key, defValue);
    }


    /**
     * Ints and longs are stored as separate types, so a key written with putInt must be read back
     * with getInt, not getLong.
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();

    }

    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getLong(key, defValue);
    }


    public static void putFloat(Context context, String key, float value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();

    }

    public static float getFloat(Context context, String key, float defValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getFloat(key, defValue);
    }


}
