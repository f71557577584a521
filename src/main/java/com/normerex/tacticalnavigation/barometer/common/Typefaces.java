/*
 * Loads typefaces from the fonts asset folder and keeps each successfully loaded one in a static
 * cache keyed by its path, so later calls reuse it.
 */
package com.normerex.tacticalnavigation.barometer.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = "Info";

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        if(assetPath==null || assetPath.length()==0){
            return null;
        }
        // Holding the lock across the check and the load stops two threads from creating the same
        // typeface twice. A failed load is not cached, so the next call tries again.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),
                            "fonts/" + assetPath);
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
