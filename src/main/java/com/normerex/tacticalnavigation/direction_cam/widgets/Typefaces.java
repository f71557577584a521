/*
 * Loads typefaces from the "fonts/" asset folder and caches each one by name, so a font is created
 * once and then shared. The shared table is only touched while holding its lock. A null or empty
 * name, or a load failure, returns null. Failures are not cached, so a later call tries again.
 */
package com.normerex.tacticalnavigation.direction_cam.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {

    private static final String TAG = "Info";
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String fontName) {
        if (fontName != null && fontName.length() != 0) {
            // Checking and filling the cache under one lock keeps two threads from both creating
            // the same font.
            synchronized (cache) {
                if (!cache.containsKey(fontName)) {
                    Typeface t;
                    try {
                        t = Typeface.createFromAsset(c.getAssets(), "fonts/" + fontName);
                        cache.put(fontName, t);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not get typeface '" + fontName + "' because "
                                + e.getMessage());
                        return null;
                    }
                }
                return cache.get(fontName);
            }
        }
        return null;
    }
}
