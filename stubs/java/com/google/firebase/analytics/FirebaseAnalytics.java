/*
 * Stand-in for Firebase Analytics (reporting to Google's servers, which can't start here): the app
 * only takes the instance.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            Log.i("Analytics", "started for " + context.getPackageName());
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
