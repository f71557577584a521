/*
 * Holds a drawable icon paired with a display name, both as public mutable fields.
 */
package com.normerex.tacticalnavigation.model;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public Drawable icon;
    public String name;

    public AppInfo(Drawable icon, String name)
    {
        this.icon=icon;
        this.name=name;

    }
}
