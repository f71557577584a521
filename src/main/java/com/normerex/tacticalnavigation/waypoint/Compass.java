package com.normerex.tacticalnavigation.waypoint;

import android.content.Context;

/**
 * Fuses accelerometer and magnetometer readings into a magnetic heading from 0 to 360 degrees (as
 * altimeter_gps's Compass does, with no views set) and hands each new heading to the listener.
 * Declination is left to the listener.
 */
public class Compass extends com.normerex.tacticalnavigation.altimeter_gps.utils.Compass {

    /**
     * Receives the magnetic heading in degrees, 0 to 360, on every usable reading.
     */
    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private CompassListener listener;

    public Compass(Context context) {
        super(context);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    @Override
    protected void onAzimuthChanged(float azimuth) {
        if (listener != null) {
            listener.onNewAzimuth(azimuth);
        }
    }
}
