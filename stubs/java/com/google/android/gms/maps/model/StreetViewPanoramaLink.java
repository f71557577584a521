/*
 * Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLink of Google Play services maps: a
 * neighbouring panorama and its direction.
 */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLink {

    public final String panoId;
    public final float bearing;

    public StreetViewPanoramaLink(String panoId, float bearing) {
        this.panoId = panoId;
        this.bearing = bearing;
    }
}
