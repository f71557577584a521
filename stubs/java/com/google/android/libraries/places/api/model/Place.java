/*
 * Stand-in for com.google.android.libraries.places.api.model.Place of the Places SDK (it needs Google's Places
 * servers): a place the stand-in autocomplete screen found with the platform Geocoder.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {

    public enum Field {
        NAME, ADDRESS, LAT_LNG
    }

    public abstract String getName();

    public abstract String getAddress();

    public abstract LatLng getLatLng();
}
