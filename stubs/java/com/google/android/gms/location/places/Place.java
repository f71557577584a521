/*
 * Stand-in for com.google.android.gms.location.places.Place of the old Places API in Google Play services
 * (retired; it needed Google's Places servers): a place the stand-in autocomplete screen found.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    LatLng getLatLng();
}
