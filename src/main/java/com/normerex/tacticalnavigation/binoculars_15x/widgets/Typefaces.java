/*
 * Loads fonts from the app's assets under fonts/ and keeps each one in a static table keyed by
 * asset name, so each font file is read once per process. Lookups and loads are synchronized on
 * that table, and a null or empty name returns null at once.
 */
package com.normerex.tacticalnavigation.binoculars_15x.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {

    private static final String TAG = "Info";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context inContext, String inAssetName) {
        if (inAssetName == null || inAssetName.length() == 0) {
            return null;
        }
        synchronized (cache) {
            if (!cache.containsKey(inAssetName)) {
                try {
                    Typeface t = Typeface.createFromAsset(inContext.getAssets(), "fonts/" + inAssetName);
                    cache.put(inAssetName, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + inAssetName + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(inAssetName);
        }
    }
}
