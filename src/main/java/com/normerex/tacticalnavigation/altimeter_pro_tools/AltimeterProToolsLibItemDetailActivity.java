/*
 * Shows one saved Track, chosen by the "id" extra, as summary statistics, a map of its route and
 * user pins, and a scale label for the map grid. onCreate loads the track and fills the statistic
 * views before the map exists. When the map is ready, a delayed task parses the track's JSON
 * points and pins into arrPositions and arrPins, draws them through reloadPins and fits the camera
 * around the route. Each pin marker's title is its index in arrPins, and the info window adapter,
 * rename dialog and removal all use that index to find the pin. Edits are written back to the
 * track as a JSON string and saved, and sharing posts a map snapshot together with a text summary
 * built from the displayed values.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_pro_tools.models.Track;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.JsonUtils;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.compass_utm.utils.JsonParser;
import com.normerex.tacticalnavigation.direction_compass.utils.GridView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltimeterProToolsLibItemDetailActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {
    /**
     * Pin objects read with the keys "name", "lat", "lng" and "altitude"; a marker's title is its
     * index here. The field stays null until the delayed parse in onMapReady runs.
     */
    private ArrayList<JSONObject> arrPins;
    /**
     * Recorded route points in order: the first is the start and the last is the end. Like
     * arrPins, this is null until onMapReady's delayed task parses track.arrPoints.
     */
    private List<LatLng> arrPositions;
    private View laySheet;
    /**
     * The pin marker whose info window was last tapped, which rename and remove act on. reloadPins
     * also overwrites it with the last pin marker it adds.
     */
    private Marker currentMarker;
    private View layMap;
    private Track track;
    private TextView txtDistance, txtTime, txtAvgSpeed, txtMinAlt, txtMaxAlt;
    private TextView txtMapDistance, btnMapType;
    private GridView gridView;
    /**
     * Null until onMapReady, so the share, zoom and map-type handlers check it before use.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.altimeter_pro_tools_activity_lib_item_detail);

        // Without an intent or extras there is no track id, so the screen closes instead of
        // showing empty data.
        if (getIntent() == null) {
            finish();
            return;
        }

        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // Bundle.getLong returns 0 when "id" is absent, and the lookup below then finds no row.
        long id = getIntent().getExtras().getLong("id");
        // executeSingle yields null when no Track has this id, which closes the screen on the next
        // check.
        track = (Track) new Select().from(Track.class).where("Id = ?", id).executeSingle();
        if (track == null) {
            finish();
            return;
        }

        laySheet = findViewById(R.id.laySheet);
        layMap = findViewById(R.id.layMap);
        txtDistance = findViewById(R.id.txtDistance);
        txtTime = findViewById(R.id.txtTime);
        txtAvgSpeed = findViewById(R.id.txtAvgSpeed);
        txtMinAlt = findViewById(R.id.txtMinAlt);
        txtMaxAlt = findViewById(R.id.txtMaxAlt);
        gridView = findViewById(R.id.gridView);
        txtMapDistance = findViewById(R.id.txtGridDistance);
        btnMapType = findViewById(R.id.btnMapType);

        // The statistics need only the track and the text views, so they are filled now instead of
        // waiting for the map.
        initInfo();

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLibDetail);
        // The map arrives asynchronously in onMapReady; until then mMap, arrPins and arrPositions
        // stay null.
        fragment.getMapAsync(this);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing writes the snapshot to the media store, so write-storage permission is
                // requested first. onRequestPermissionsResult clicks this button again once it is
                // granted.
                if (!hasPermission()) {
                    String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(AltimeterProToolsLibItemDetailActivity.this, permission, REQUEST_CODE_STORAGE);
                    return;
                }

                if (mMap == null) {
                    return;
                }

                // snapshot delivers the bitmap later on a callback. A failure anywhere in building
                // the intent is caught and printed, so nothing is shared.
                mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/png");

                            Uri imageUri = getImageUri(AltimeterProToolsLibItemDetailActivity.this, bitmap);
                            share.putExtra(Intent.EXTRA_STREAM, imageUri);
                            share.putExtra(Intent.EXTRA_TEXT, shareInfo());

                            startActivity(Intent.createChooser(share, "Share"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapTypeClicked();
            }
        });

        findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mMap != null) {
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridView.toggleShowOnlyTarget();
            }
        });
        // Tapping the sheet fades its alpha to 0 and makes it INVISIBLE when the fade ends.
        // showNameDialog and removePin call performClick to close it the same way.
        laySheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectAnimator objAnim = ObjectAnimator.ofFloat(laySheet, "alpha", 0);
                objAnim.start();

                objAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        laySheet.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
        findViewById(R.id.btnRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });
        findViewById(R.id.btnRemovePin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePin();
            }
        });
    }

    /**
     * Builds the share text from the values the views already show, so it uses the same units as
     * the screen. Start and end coordinates in DMS are added only when the route has at least two
     * points. If arrPositions is still null, the exception is caught and those lines are left out.
     */
    private String shareInfo() {
        String shareString = "Avg Speed " + txtAvgSpeed.getText() + "\n";
        shareString += "Min Altitude " + txtMinAlt.getText() + "\n";
        shareString += "Max Altitude " + txtMaxAlt.getText() + "\n";
        try {
            if (arrPositions.size() > 1) {
                LatLng first = arrPositions.get(0);
                LatLng last = arrPositions.get(arrPositions.size() - 1);

                shareString += "Start Lat " + UnitConverter.convertLatitudeToDMS(first.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(first.longitude) + "\n";
                shareString += "End Lat " + UnitConverter.convertLatitudeToDMS(last.latitude) + " Lon " + UnitConverter.convertLongitudeToDMS(last.longitude) + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // timeElapsed must have at least three colon-separated fields; for example, "01:23:45"
        // becomes "Elapsed Time 01h 23m 45s".
        String[] arr = track.timeElapsed.split(":");
        String hour = arr[0], min = arr[1], sec = arr[2];
        shareString += "Elapsed Time " + hour + "h " + min + "m " + sec + "s" + "\n";

        shareString += "Distance " + txtDistance.getText();
        return shareString;
    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap under the title "Title" and returns
     * its content path as a string, which is parsed into the Uri attached to the share intent. Any
     * exception returns null.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
            return Uri.parse(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Request code matched in onRequestPermissionsResult to tell a storage request apart from
     * others.
     */
    private static final int REQUEST_CODE_STORAGE = 136;
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // An interrupted request can report no results; that is treated as no decision, and
        // nothing is retried.
        if (grantResults.length == 0) {
            return;
        }
        if (permsRequestCode == REQUEST_CODE_STORAGE) {
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            // Every result must be granted before the share flow is restarted by clicking the
            // share button.
            if (allPermissionsGranted) findViewById(R.id.btnShare).performClick();
        }
    }
    /**
     * Zooms to level 16 on the map's my-location fix. If the location layer has no fix, the
     * exception is caught and the camera stays put.
     */
    private void centerMap() {
        try {
            LatLng latLog = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLog, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles Normal, Satellite, Hybrid, Terrain and back to Normal, and labels the button with the
     * type now shown. Any other type, such as NONE, is left unchanged.
     */
    public void mapTypeClicked() {
        if (mMap == null) {
            return;
        }
        int type = mMap.getMapType();
        switch (type) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                btnMapType.setText("Satellite");
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                btnMapType.setText("Hybrid");
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                btnMapType.setText("Terrain");
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                btnMapType.setText("Standard");
                break;
            default:
                break;
        }
    }
    /**
     * Converts the stored metres and milliseconds into display units. Average speed is distance
     * divided by elapsed hours, and 0 when no time elapsed: a track of 5.00 km over 0.5 h shows
     * 10.0km/h. Each string ends in a unit, and a RelativeSizeSpan shrinks that unit to 61.6% by
     * starting the span at length minus the unit's character count.
     */
    private void initInfo() {
        double elapsedHours = AltimeterProToolsAppManager.getInstance().getHours(track.elapsedTimeInMilliSeconds);
        double distance;
        if (AltimeterProToolsAppManager.getInstance().isMetric) {
            distance = UnitConverter.meterToKm(track.distanceInMeters);
            SpannableString ssBuilder = new SpannableString(String.format(Locale.US, "%.2f %s", distance, "km"));
            // "%.2f km" on 12.34 gives "12.34 km", which is 8 characters, so the span covers
            // indices 6 to 8, the letters "km".
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 2,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtDistance.setText(ssBuilder);

            // This branch keeps distance in km, so the speed is km/h; "km/h" is 4 characters,
            // hence the length minus 4 below.
            double avgSpeed = elapsedHours == 0f ? 0f : distance / elapsedHours;
            ssBuilder = new SpannableString(String.format(Locale.US, "%.1f%s", avgSpeed, "km/h"));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 4,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtAvgSpeed.setText(ssBuilder);
            // Metric altitudes are shown as stored, in metres, and the one-letter "M" is shrunk.
            ssBuilder = new SpannableString(String.format(Locale.US, "%.1f M", track.minAltitude));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 1,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtMinAlt.setText(ssBuilder);

            ssBuilder = new SpannableString(String.format(Locale.US, "%.1f M", track.maxAltitude));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 1,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtMaxAlt.setText(ssBuilder);
        } else {
            // The imperial branch uses the same layout, with a 3-character "mil" and "mph" and a
            // 2-character "FT". Altitudes are converted from metres to feet.
            distance = UnitConverter.meterToMiles(track.distanceInMeters);
            SpannableString ssBuilder = new SpannableString(String.format(Locale.US, "%.2f %s", distance, "mil"));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 3,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtDistance.setText(ssBuilder);

            double avgSpeed = elapsedHours == 0f ? 0f : distance / elapsedHours;
            ssBuilder = new SpannableString(String.format(Locale.US, "%.1f%s", avgSpeed, "mph"));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 3,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtAvgSpeed.setText(ssBuilder);

            ssBuilder = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(track.minAltitude)));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 2,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtMinAlt.setText(ssBuilder);

            ssBuilder = new SpannableString(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(track.maxAltitude)));
            ssBuilder.setSpan(
                    new RelativeSizeSpan(0.616f),
                    ssBuilder.length() - 2,
                    ssBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            txtMaxAlt.setText(ssBuilder);
        }
        // Elapsed time is shown as its stored string, with no unit conversion.
        txtTime.setText(track.timeElapsed);
    }
    /**
     * Wires camera-idle events to the scale label and pin taps to the custom info window and the
     * sheet, then loads the route. The my-location layer is enabled only when a location
     * permission is already held; this screen never asks for one.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraIdleListener(this);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setInfoWindowAdapter(adapter);
        setOnInfoWindowClickListener();

        if (track != null) {
            // The parse, drawing and camera fit run 500 ms later on this thread's Handler. Before
            // then, arrPins and arrPositions are null, and the pin and share code that reads them
            // relies on its exception handling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        arrPositions = JsonUtils.toLatLngList(new JSONArray(track.arrPoints));
                        arrPins = JsonUtils.toList(new JSONArray(track.arrPins));

                        // Pins and route are drawn before the bounds are built, so they still
                        // appear if fitting the camera fails.
                        reloadPins();

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng point : arrPositions) {
                            builder.include(point);
                        }
                        // LatLngBounds.Builder.build throws IllegalStateException when no point
                        // was included. A track with no points therefore keeps the default camera,
                        // because the exception is caught here.
                        LatLngBounds bounds = builder.build();
                        int width = getResources().getDisplayMetrics().widthPixels;
                        int height = layMap.getHeight();
                        // Padding is 12% of the screen width on each side: on a 1080 px wide
                        // screen that is 129 px, keeping the route away from the edges.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (width * 0.12)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onCameraIdle() {
        calcDistance();
    }

    /**
     * Measures the visible width as the distance between the west and east edges along the centre
     * latitude, then takes a fifth of it for one grid cell. For example, a 7500 m wide view gives
     * 1500 m per cell and shows "1.5 km". Errors from the projection are caught and leave the
     * label unchanged.
     */
    private void calcDistance() {
        try {
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            double left = visibleRegion.latLngBounds.southwest.longitude;
            double top = visibleRegion.latLngBounds.northeast.latitude;
            double right = visibleRegion.latLngBounds.northeast.longitude;
            double bottom = visibleRegion.latLngBounds.southwest.latitude;

            Location topLeft = new Location("left");
            topLeft.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            topLeft.setLongitude(left);

            Location topRight = new Location("right");
            topRight.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
            topRight.setLongitude(right);

            // One grid cell covers a fifth of the visible width
            float distanceTopWidth = topLeft.distanceTo(topRight) / 5.0f;
            // In imperial units, miles are shown only when the cell spans at least one whole mile;
            // shorter cells show whole feet, truncated, so 0.4 mi becomes about 2112 feet.
            if (AltimeterProToolsAppManager.getInstance().isMetric == false) {
                double distance = UnitConverter.meterToMiles(distanceTopWidth);
                if ((int) distance > 0) {
                    txtMapDistance.setText(String.format("%s miles", stringDistance(distance)));
                } else {
                    double distanceFoot = UnitConverter.meterToFeet(distanceTopWidth);
                    txtMapDistance.setText(String.format(Locale.US, "%d feet", (int) distanceFoot));
                }
            } else {
                // In metric units, up to 1000 m is shown as truncated whole metres, so 999.7 shows
                // "999 m". Longer cells switch to km with up to two decimals.
                if (distanceTopWidth <= 1000) {
                    txtMapDistance.setText(String.format(Locale.US, "%d m", (int) distanceTopWidth));
                } else {
                    double distance = UnitConverter.meterToKm(distanceTopWidth);
                    txtMapDistance.setText(String.format("%s km", stringDistance(distance)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Formats with the device's default locale, so the decimal separator follows it. Rounding is
     * UP to at most two decimals, so 1.231 becomes "1.24", and grouping is off, so 1234.5 stays
     * "1234.5".
     */
    private String stringDistance(double distance) {
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);
        return formatter.format(distance);
    }

    private void setOnInfoWindowClickListener() {
        // The start and end markers have no sheet. A pin tap records the marker, so rename and
        // remove know their target, then fades the sheet in from its current alpha.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                if (marker.getTitle().contentEquals("Starting Point") || marker.getTitle().contentEquals("End Point")) return;
                try {
                    currentMarker = marker;
                    laySheet.setVisibility(View.VISIBLE);

                    ObjectAnimator objAnim = ObjectAnimator.ofFloat(laySheet, "alpha", 1);
                    objAnim.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Closes the sheet, then finds the pin from the marker title, which reloadPins set to its
     * index in arrPins. currentMarker must therefore be a pin marker, not the start or end marker.
     * The dialog opens with the current name and can only be left through its buttons.
     */
    private void showNameDialog() {
        laySheet.performClick();
        final int pos = Integer.parseInt(currentMarker.getTitle());
        JSONObject pin = arrPins.get(pos);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setText(JsonParser.getString(pin, "name"));
        alert.setMessage("Enter Name");
        alert.setView(edittext);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The JSONObject is the same instance held in arrPins, so put updates the list
                // directly. showInfoWindow rebuilds the window through the adapter so the new name
                // appears at once.
                JSONObject pin = arrPins.get(pos);
                try {
                    pin.put("name", edittext.getText().toString());
                    currentMarker.showInfoWindow();

                    // The whole pin list is reserialised and saved, so the rename survives
                    // reopening the track.
                    track.arrPins = new JSONArray(arrPins).toString();
                    track.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", null);
        alert.setCancelable(false);

        alert.show();
        // Simulate a tap so the field gains focus, then move the cursor to the end
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                edittext.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                edittext.setSelection(edittext.getText().length());
            }
        }, 300);

    }

    /**
     * Builds the full info window for pin markers only. Start and end markers get null, which
     * makes the map fall back to its default window with their title. Any lookup or parse failure
     * also returns null.
     */
    private GoogleMap.InfoWindowAdapter adapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(final Marker marker) {
            if (marker.getTitle().contentEquals("Starting Point") || marker.getTitle().contentEquals("End Point")) return null;
            try {
                int pos = Integer.parseInt(marker.getTitle());
                JSONObject pin = arrPins.get(pos);

                View v = getLayoutInflater().inflate(R.layout.altimeter_pro_tools_info_window, null);
                ((TextView) v.findViewById(R.id.txtName)).setText(JsonParser.getString(pin, "name"));
                String coord1 = "", coord2 = "";
                double latitude = JsonParser.getDouble(pin, "lat");
                double longitude = JsonParser.getDouble(pin, "lng");
                // cordType 0 shows degrees, minutes and seconds, and 1 shows degrees and decimal
                // minutes. Any other value shows decimal degrees with six places and a degree
                // sign, for example "12.500000°".
                if (AltimeterProToolsAppManager.getInstance().cordType == 0) {
                    coord1 = UnitConverter.convertLatitudeToDMS(latitude);
                    coord2 = UnitConverter.convertLongitudeToDMS(longitude);
                } else if (AltimeterProToolsAppManager.getInstance().cordType == 1) {
                    coord1 = UnitConverter.convertCoordinateToDMM(latitude);
                    coord2 = UnitConverter.convertCoordinateToDMM(longitude);
                } else {
                    coord1 = String.format(Locale.US, "%f\u00B0", latitude);
                    coord2 = String.format(Locale.US, "%f\u00B0", longitude);
                }

                ((TextView) v.findViewById(R.id.txtCoordinates)).setText(String.format("%s    %s", coord1, coord2));

                double altitude = JsonParser.getDouble(pin, "altitude");
                // An altitude of -1 marks a pin with no altitude, so the line is left blank.
                // Otherwise it shows metres or converted feet with one decimal.
                if (altitude == -1) {
                    ((TextView) v.findViewById(R.id.txtAltitude)).setText("");
                } else if (AltimeterProToolsAppManager.getInstance().isMetric) {
                    ((TextView) v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f m", altitude));
                } else {
                    ((TextView) v.findViewById(R.id.txtAltitude)).setText(String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude)));
                }
                return v;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            return null;
        }
    };

    /**
     * Closes the sheet and deletes the pin at the tapped marker's index. It then redraws every
     * marker, because later pins shift down one index: removing pin 1 of 3 makes the old pin 2
     * titled "1". The shortened list is saved to the track.
     */
    public void removePin() {
        laySheet.performClick();
        int pos = Integer.parseInt(currentMarker.getTitle());
        arrPins.remove(pos);
        reloadPins();

        track.arrPins = new JSONArray(arrPins).toString();
        track.save();
    }

    /**
     * Clears everything from the map, including the previous polyline, and redraws it from
     * arrPositions and arrPins. Both lists must be non-null. The start marker is blue and the end
     * marker green; with a single point, the two sit at the same place.
     */
    private void reloadPins() {
        mMap.clear();

        if (arrPositions.size() > 0) {
            mMap.addMarker(new MarkerOptions().title("Starting Point").position(arrPositions.get(0))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            mMap.addMarker(new MarkerOptions().title("End Point")
                    .position(arrPositions.get(arrPositions.size() - 1))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            mMap.addPolyline(new PolylineOptions().addAll(arrPositions).width(6).color(Color.BLUE).visible(true));
        }

        // With no pins, currentMarker keeps its previous value; otherwise the loop leaves it
        // pointing at the last pin marker added.
        if (arrPins.isEmpty()) return;
        for (int i = 0; i < arrPins.size(); i++) {
            JSONObject pin = arrPins.get(i);

            LatLng position = new LatLng(JsonParser.getDouble(pin, "lat"), JsonParser.getDouble(pin, "lng"));
            MarkerOptions marker = new MarkerOptions();

            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.altimeter_pro_tools_ic_pin));
            marker.position(position);
            // The pin's index in arrPins doubles as the marker title
            marker.title(String.valueOf(i));

            currentMarker = mMap.addMarker(marker);
        }
    }
}
