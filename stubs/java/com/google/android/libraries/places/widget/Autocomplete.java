/*
 * Stand-in for com.google.android.libraries.places.widget.Autocomplete of the Places SDK: the intent opens the
 * stand-in AutocompleteActivity, whose result holds the place found.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {

    private Autocomplete() {
    }

    public static class IntentBuilder {
        private final ArrayList<String> fields = new ArrayList<>();

        /**
         * The mode is ignored and both modes open the same screen, unlike the Places SDK, where
         * FULLSCREEN and OVERLAY look different.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            for (Place.Field field : fields) this.fields.add(field.name());
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putStringArrayListExtra(AutocompleteActivity.EXTRA_FIELDS, fields);
        }
    }

    /** The place of a RESULT_OK answer; only the fields asked for are filled. */
    public static Place getPlaceFromIntent(Intent intent) {
        final String name = intent.getStringExtra(AutocompleteActivity.EXTRA_NAME);
        final String address = intent.getStringExtra(AutocompleteActivity.EXTRA_ADDRESS);
        final LatLng latLng = intent.hasExtra(AutocompleteActivity.EXTRA_LATITUDE)
                ? new LatLng(intent.getDoubleExtra(AutocompleteActivity.EXTRA_LATITUDE, 0), intent.getDoubleExtra(AutocompleteActivity.EXTRA_LONGITUDE, 0))
                : null;
        return new Place() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
