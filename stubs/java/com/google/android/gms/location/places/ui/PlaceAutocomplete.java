/*
 * Stand-in for com.google.android.gms.location.places.ui.PlaceAutocomplete of the old Places API in Google Play
 * services: opens the same stand-in screen as the new Places SDK's Autocomplete.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) {
            // The old API's build can throw GooglePlayServicesRepairableException or
            // GooglePlayServicesNotAvailableException; this one throws neither.
            return new Autocomplete.IntentBuilder(mode == MODE_OVERLAY ? AutocompleteActivityMode.OVERLAY : AutocompleteActivityMode.FULLSCREEN,
                    Arrays.asList(com.google.android.libraries.places.api.model.Place.Field.values())).build(activity);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        final com.google.android.libraries.places.api.model.Place place = Autocomplete.getPlaceFromIntent(intent);
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return place.getAddress();
            }

            @Override
            public LatLng getLatLng() {
                return place.getLatLng();
            }
        };
    }
}
