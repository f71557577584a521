/*
 * Records the first app launch in the "SupportUs" preferences by storing the current time and a
 * three-day wait, unless the "dontshowagain" flag is set. Later launches change nothing here.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class HelpUsManager {
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("SupportUs", 0);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        Long lastShowDate = prefs.getLong("lastShowDate", 0);


        // First launch: store the date and the number of days to wait
        if (lastShowDate == 0L) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastShowDate", System.currentTimeMillis());
            editor.putInt("showAfterDays", 3);
            editor.apply();
        }
    }
}
