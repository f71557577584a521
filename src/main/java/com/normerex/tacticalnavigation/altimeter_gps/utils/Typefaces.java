/*
 * Loads typefaces from the app's fonts asset folder and caches them by path, so each font file is
 * read once per process.
 */
package com.normerex.tacticalnavigation.altimeter_gps.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

// Load custom fonts
public class Typefaces {
    private static final String TAG = "Info";

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        if (assetPath == null || assetPath.length() == 0) {
            return null;
        }
        // Check and insert happen under one lock, so concurrent callers do not load the same font
        // twice. A failed load is logged, returns null and is not cached, so it is retried on the
        // next call.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),  "fonts/" + assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath+ "' because " + e.getMessage());
                   return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
