/*
 * Loads fonts from the assets "fonts/" folder and caches each Typeface by its path, so repeated
 * lookups reuse one instance.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class Typefaces {
    private static final String TAG = "Info";
    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface get(Context c, String assetPath) {
        if (assetPath == null || assetPath.length() == 0)
            return null;

        // Check and insert run under one lock, so two threads cannot both load the same font. A
        // failed load is not cached and is retried on the next call.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), "fonts/" + assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
