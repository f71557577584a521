/*
 * Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLocation of Google Play services maps.
 */
package com.google.android.gms.maps.model;

/**
 * Holds a panorama's id, position and links to neighbouring panoramas.
 */
public class StreetViewPanoramaLocation {

    public final StreetViewPanoramaLink[] links;
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position, String panoId) {
        this.links = links;
        this.position = position;
        this.panoId = panoId;
    }
}
