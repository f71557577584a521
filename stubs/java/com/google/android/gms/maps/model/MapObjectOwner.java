/*
 * Part of the Google Play services maps stand-in (no counterpart in play-services-maps): the map
 * (com.google.android.gms.maps.GoogleMap) that holds markers and shapes and redraws when they change.
 */
package com.google.android.gms.maps.model;

public interface MapObjectOwner {

    void objectChanged();

    void objectRemoved(Object object);

    void setInfoWindowShown(Marker marker, boolean shown);

    boolean isInfoWindowShown(Marker marker);
}
