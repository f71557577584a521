/*
 * Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity of the Places SDK (and the old
 * PlaceAutocomplete screen): a text field; the typed name is looked up with the platform Geocoder. The first
 * address found comes back with RESULT_OK (name, address, position); none, or a Geocoder failure, gives
 * RESULT_ERROR; back gives RESULT_CANCELED.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_LATITUDE = "places.latitude";
    static final String EXTRA_LONGITUDE = "places.longitude";
    static final String EXTRA_STATUS = "places.status";

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            search();
            return true;
        });
        Button button = new Button(this);
        button.setText("Search");
        button.setOnClickListener(v -> search());
        layout.addView(query);
        layout.addView(button);
        setContentView(layout);
    }

    private void search() {
        String name = query.getText().toString().trim();
        if (name.isEmpty()) return;
        Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> answer(addresses, null));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> answer(null, errorMessage));
                }
            });
        } else {
            try {
                answer(geocoder.getFromLocationName(name, 1), null);
            } catch (IOException e) {
                answer(null, e.getMessage());
            }
        }
    }

    private void answer(List<Address> addresses, String error) {
        if (addresses == null || addresses.isEmpty() || !addresses.get(0).hasLatitude() || !addresses.get(0).hasLongitude()) {
            setResult(RESULT_ERROR, new Intent().putExtra(EXTRA_STATUS, error != null ? error : "No place found"));
            finish();
            return;
        }
        Address address = addresses.get(0);
        ArrayList<String> fields = getIntent().getStringArrayListExtra(EXTRA_FIELDS);
        Intent data = new Intent();
        if (fields == null || fields.contains("NAME")) {
            // When the Geocoder gives no feature name, the typed text is used as the name, so the
            // name may be the query itself rather than the name of the place the Places SDK would
            // return.
            data.putExtra(EXTRA_NAME, address.getFeatureName() != null ? address.getFeatureName() : query.getText().toString().trim());
        }
        if (fields == null || fields.contains("ADDRESS")) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (lines.length() > 0) lines.append(", ");
                lines.append(address.getAddressLine(i));
            }
            data.putExtra(EXTRA_ADDRESS, lines.toString());
        }
        if (fields == null || fields.contains("LAT_LNG")) {
            data.putExtra(EXTRA_LATITUDE, address.getLatitude());
            data.putExtra(EXTRA_LONGITUDE, address.getLongitude());
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
