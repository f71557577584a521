/*
 * Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaCamera of Google Play services maps.
 */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {

    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * The tilt goes unchecked; Play services throws outside -90 to 90.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }
}
