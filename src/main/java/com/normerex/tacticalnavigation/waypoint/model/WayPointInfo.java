/*
 * Plain holder for a name, coordinate text, radio button state and time.
 */
package com.normerex.tacticalnavigation.waypoint.model;

public class WayPointInfo {
    public String name, latLng;
    public boolean radioBtnStat = false;
    public long time;
}
