/*
 * Reads and writes two purchase values through the shared preferences and editor held by the given
 * PrepareActivity. Each setter stores its change with apply, which writes to disk in the
 * background.
 */
package com.normerex.tacticalnavigation.preferences;

import com.normerex.tacticalnavigation.PrepareActivity;

/**
 * The purchase state in the hub's shared preferences, under the keys SplashActivity writes.
 */
public class ConfigSettings {
    /**
     * Its SharedPrefs and SharedPrefsEditor must be ready before any getter or setter here is
     * called.
     */
    private final PrepareActivity context;

    public ConfigSettings(PrepareActivity c) {
        this.context = c;
    }

    public void setAppPurchase(boolean val) {
        context.SharedPrefsEditor.putBoolean(APP_PURCHASE_SHOWN_KEY, val).apply();
    }
    public void setSubscribeType(String val) {
        context.SharedPrefsEditor.putString(APP_SUBSCRIBE_TYPE_SHOWN_KEY, val).apply();
    }

    /**
     * false until setAppPurchase has stored a value.
     */
    public boolean getAppPurchase() {
        return context.SharedPrefs.getBoolean(APP_PURCHASE_SHOWN_KEY, false);
    }
    /**
     * "" while no subscription is stored.
     */
    public String getSubscribeType() {
        return context.SharedPrefs.getString(APP_SUBSCRIBE_TYPE_SHOWN_KEY, "");
    }

    private static final String APP_PURCHASE_SHOWN_KEY = "app_purchase_shown";
    private static final String APP_SUBSCRIBE_TYPE_SHOWN_KEY = "app_subscribe_type_shown";
}
