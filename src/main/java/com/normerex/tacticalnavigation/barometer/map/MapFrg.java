/*
 * Shows a map with the current position in seven coordinate formats, a rotating compass image and
 * share and SMS actions. Each location fix is truncated to six decimals, stored and passed to
 * updateCoordinates, which puts the configSettings-selected format in a header row and the others
 * into a CoordinateRva list. Compass azimuths animate the compass image. Once onMapReady has set
 * googleMap, the map buttons zoom, cycle map types, recentre or open place search. A
 * CoordinateSelected message on the activity's LiveData saves the chosen format and toggles the
 * list panel; while that panel is open, live fixes do not update the display.
 */
package com.normerex.tacticalnavigation.barometer.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.barometer.common.CoordinateConverter;
import com.normerex.tacticalnavigation.barometer.model.CoordinateInfo;
import com.normerex.tacticalnavigation.barometer.model.Enums;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapFrg extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Host activity, set in onAttach; it supplies the task LiveData, configSettings, scheduleTask
     * and resources.
     */
    private BarometerPrepareActivity context;
    private MapView mapFragment;
    private GoogleMap googleMap;
    private View rootView;
    private RecyclerView recyclerView;

    private LiveData<TaskInfo> taskInfoChanged;
    private Compass compass;
    private float currentAzimuth;
    private LocationProvider locationProvider;
    /**
     * Gate for live fixes: while false, onUpdateLocation ignores new locations entirely.
     * showAllCoordinateLyt sets it false when the list panel opens and true when it closes.
     */
    private boolean isUpdateCoordinates = true;

    private TextView smsBtn, firstCoordinateValue, firstCoordinateType;
    private LinearLayout showCoordinateLyt, shareBtn, searchLyt, layerLyt, plusLyt, minusLyt, locationLyt;
    private CoordinateRva coordinateRva;
    private ImageView compassImg, showCoordinateBtn;
    /**
     * The last fix, truncated to six decimals; both stay 0.0 until the first fix and feed the
     * camera moves and the share text.
     */
    double latitude, longitude;
    /**
     * Request code that pairs the place search started in onClick with its result in
     * onActivityResult.
     */
    private int AUTOCOMPLETE_REQUEST_CODE = 777;
    /**
     * Display names whose order must match the values array built in updateCoordinates, index for
     * index; the entry equal to configSettings' selected type goes in the header instead of the
     * list.
     */
    private String[] coordinateType = {"Deg Min Secs", "Dec Mins Secs", "UTM", "Dec Degs", "Dec Degs Micro", "Dec Mins", "MGRS,USNG"};
    /**
     * The raw last fix, null until the first update; its null state marks the first fix, and
     * updateCoordinates formats from it.
     */
    private Location savedLocation;
    private Picasso picasso = Picasso.get();


    @Override
    public void onAttach(Context context) {
        // A host that is not a BarometerPrepareActivity makes the cast throw; the exception is
        // recorded and context stays null.
        try {
            super.onAttach(context);
            this.context = (BarometerPrepareActivity) context;
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // These null checks create the observer, compass and location provider once per
            // fragment instance. Only start() and the map's onResume run on every resume.
            if (mapFragment != null) {
                mapFragment.onResume();
            }
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }

            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }

            if (compass == null) {
                compass = new Compass(context);
                Compass.CompassListener compassListener = getCompassListener();
                compass.setListener(compassListener);
            }

            // The sensors restart on every resume, matching the stops in onPause and onStop.
            compass.start();
            locationProvider.start();
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mapFragment != null) {
                mapFragment.onPause();
            }
            // onPause and onStop both stop the compass and location provider, so sensing halts as
            // soon as the fragment leaves the foreground.
            compass.stop();
            locationProvider.stop();
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onStop() {
        try {
            super.onStop();
            compass.stop();
            locationProvider.stop();
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onDestroy() {
        try {
            if (mapFragment != null) {
                mapFragment.onDestroy();
            }
            // The observer was registered with the activity as lifecycle owner, so it would keep
            // receiving messages after this fragment is gone unless it is removed here.
            if (taskInfoChanged != null) {
                taskInfoChanged.removeObserver(taskInfoObserver);
            }
            super.onDestroy();
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // The map is initialised only until onMapReady has set googleMap. The MapView gets
            // onCreate and onResume here; onResume, onPause and onDestroy forward the later calls.
            if (googleMap == null) {
                mapFragment = (MapView) view.findViewById(R.id.mapMapView);
                mapFragment.onCreate(savedInstanceState);
                mapFragment.onResume();
                mapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creations; later calls return the cached view
        // as is, and its widgets and adapter are not bound again.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.barometer_fragment_map, container, false);
                showCoordinateLyt = (LinearLayout) rootView.findViewById(R.id.mapShowCoordinateLyt);
                showCoordinateLyt.setOnClickListener(this);
                showCoordinateBtn = (ImageView) rootView.findViewById(R.id.mapShowCoordinateBtn);

                shareBtn = (LinearLayout) rootView.findViewById(R.id.mapShareBtn);
                shareBtn.setOnClickListener(this);

                smsBtn = (TextView) rootView.findViewById(R.id.mapSmsBtn);
                smsBtn.setOnClickListener(this);

                firstCoordinateType = (TextView) rootView.findViewById(R.id.mapFirstCoordinateType);
                firstCoordinateValue = (TextView) rootView.findViewById(R.id.mapFirstCoordinateValue);

                compassImg = (ImageView) rootView.findViewById(R.id.mapCompass);

                searchLyt = (LinearLayout) rootView.findViewById(R.id.mapSearchLyt);
                searchLyt.setOnClickListener(this);
                layerLyt = (LinearLayout) rootView.findViewById(R.id.mapLayerLyt);
                layerLyt.setOnClickListener(this);
                plusLyt = (LinearLayout) rootView.findViewById(R.id.mapPlusLyt);
                plusLyt.setOnClickListener(this);
                minusLyt = (LinearLayout) rootView.findViewById(R.id.mapMinusLyt);
                minusLyt.setOnClickListener(this);
                locationLyt = (LinearLayout) rootView.findViewById(R.id.mapLocationLyt);
                locationLyt.setOnClickListener(this);

                coordinateRva = new CoordinateRva(this.context);
                recyclerView = (RecyclerView) rootView.findViewById(R.id.mapRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(coordinateRva);

            } catch (Exception e) {
                com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;
    }

    /**
     * Listener that forwards each azimuth to rotateCompass; onResume creates it once.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                try {
                    rotateCompass(azimuth);
                } catch (Exception e) {
                    com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
                }
            }
        };
    }

    /**
     * Turns the image opposite to the heading, from -currentAzimuth to -azimuth about its centre,
     * so its north mark stays on north. For example, a heading change from 10 to 30 degrees
     * animates the image from -10 to -30 degrees over 200 ms.
     */
    private void rotateCompass(float azimuth) {
        try {
            Animation ra = new RotateAnimation(
                    -currentAzimuth,
                    -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);

            ra.setDuration(200);
            ra.setRepeatCount(0);
            // Keeps the image at the end angle after the animation; without it the image would
            // snap back to its unrotated layout.
            ra.setFillAfter(true);

            compassImg.startAnimation(ra);
            // Stored so that the next animation starts where this one ends.
            currentAzimuth = azimuth;
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Listener that onResume builds once; each fix is truncated, stored and reformatted unless the
     * panel gate is closed.
     */
    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        return new LocationProvider.LocationProviderListener() {

            @Override
            public void onUpdateLocation(Location location) {
                try {
                    // While the list panel is open the whole fix is dropped, so savedLocation, the
                    // fields and the rows stay unchanged until the panel closes.
                    if (!isUpdateCoordinates) {
                        return;
                    }
                    // Must be read before savedLocation is overwritten, or the first-fix check
                    // could never be true.
                    boolean firstFix = savedLocation == null;
                    savedLocation = location;
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Math.floor truncates toward negative infinity at six decimals: 51.5074569
                    // becomes 51.507456, but -0.1275341 becomes -0.127535.
                    latitude = Math.floor(latitude * 1000000) / 1000000;
                    longitude = Math.floor(longitude * 1000000) / 1000000;
                    // A map that was ready before the first fix is centred on it now.
                    if (firstFix) {
                        moveToMyLocation();
                    }
                    updateCoordinates();
                } catch (Exception e) {
                    com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
                }
            }
        };
    }


    /**
     * Rebuilds every format from savedLocation, not from the latitude and longitude fields. It
     * does not consult isUpdateCoordinates, so a call at the end of a panel animation redraws even
     * while live fixes are ignored. It does nothing before the first fix.
     */
    private void updateCoordinates() {
        try {
            if (savedLocation == null) {
                return;
            }
            double lat = savedLocation.getLatitude();
            double lng = savedLocation.getLongitude();
            lat = Math.floor(lat * 1000000) / 1000000;
            lng = Math.floor(lng * 1000000) / 1000000;

            String minDegSecs = CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lng, false);
            String degDecimals = CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lng);
            String degDecimalsMicro = CoordinateConverter.decDegsMicro(lat, true) + "    " + CoordinateConverter.decDegsMicro(lng, false);

            String minSecsDegree = CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lng, false);
            String secs = CoordinateConverter.decMinSecs(lat, true) + "    " + CoordinateConverter.decMinSecs(lng, false);
            String utm = CoordinateConverter.utmFromLatLon(lat, lng);

            String mgrs = CoordinateConverter.mgrsFromLatLon(lat, lng);


            // The order mirrors coordinateType: index 1, Dec Mins Secs, pairs with decMinSecs, and
            // index 5, Dec Mins, pairs with decMins.
            String[] values = {minDegSecs, secs, utm, degDecimals, degDecimalsMicro, minSecsDegree, mgrs};

            ArrayList<CoordinateInfo> coordinateList = new ArrayList<>();
            String selectedType = context.configSettings.getSelectedType();
            // The bound 6 assumes seven entries in both arrays. The selected format fills the
            // header and is left out of the list, so six rows remain; if none matches, the header
            // keeps its earlier text and all seven are listed.
            for (int i = 0; i <= 6; i++) {
                CoordinateInfo coordinateInfo = new CoordinateInfo();
                if (coordinateType[i].equals(selectedType)) {
                    firstCoordinateType.setText(coordinateType[i]);
                    firstCoordinateValue.setText(values[i]);
                } else {
                    coordinateInfo.type = coordinateType[i];
                    coordinateInfo.value = values[i];
                    coordinateInfo.isSelected = false;
                    coordinateList.add(coordinateInfo);
                }
            }

            // The adapter's clear and addAll do not notify, so the redraw is requested explicitly.
            coordinateRva.clear();
            coordinateRva.addAll(coordinateList);
            coordinateRva.notifyDataSetChanged();
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;
            // Enabling the location layer needs location permission; without it the
            // SecurityException is recorded and the rest of the camera setup is skipped.
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            // latitude and longitude stay 0.0 until the first location update arrives. An early
            // map starts at 0,0, and the first fix moves it there.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))      // Sets the center of the map to location user
                    .tilt(65.5f)                   // Sets the tilt of the camera
                    .zoom(16)                       // Sets the zoom
                    .build();
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onClick(final View view) {
        try {
            // The tapped view is disabled now and re-enabled 200 ms later in finally, even after
            // an exception, so repeated taps inside that window are ignored.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.mapShowCoordinateLyt:
                    showAllCoordinateLyt();
                    break;
                case R.id.mapShareBtn:
                    String data = prepareShareText();
                    // Share and SMS build the same text and differ only in the message kind passed
                    // to the activity's scheduleTask.
                    context.scheduleTask(Enums.LiveDataMsg.Share, data);
                    break;
                case R.id.mapSearchLyt:
                    // Asks the full-screen Places autocomplete for every Place field; the chosen
                    // place comes back in onActivityResult under AUTOCOMPLETE_REQUEST_CODE.
                    List<Place.Field> fields = new ArrayList<>(Arrays.asList(Place.Field.values()));
                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.FULLSCREEN, fields)
                            .build(context);
                    startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
                    break;
                case R.id.mapLayerLyt:
                    changeLayer();
                    break;
                case R.id.mapPlusLyt:
                    mapZoomIn();
                    break;
                case R.id.mapMinusLyt:
                    mapZoomOut();
                    break;
                case R.id.mapLocationLyt:
                    moveToMyLocation();
                    break;
                case R.id.mapSmsBtn:
                    String smsData = prepareShareText();
                    context.scheduleTask(Enums.LiveDataMsg.SMS, smsData);
                    break;

            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        } finally {
            // new Handler() binds to the current thread's looper, which is the main thread for
            // click callbacks, so the re-enable runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }


    /**
     * Handles messages from the activity; only CoordinateSelected is acted on, and a null taskInfo
     * throws and is recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {

        @Override
        public void onChanged(@Nullable TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case CoordinateSelected:
                        // Expects the tapped row layout, whose tag CoordinateRva set to its
                        // CoordinateInfo; any other data is ignored.
                        if (taskInfo.data instanceof View) {
                            View tappedView = ((View) taskInfo.data);
                            CoordinateInfo coordinateInfo = (CoordinateInfo) tappedView.getTag();
                            // The adapter's list is copied before clear because getAdapterItems
                            // returns the very list that clear empties; without the copy, addAll
                            // would add nothing.
                            ArrayList<CoordinateInfo> coordinateInfoArrayList = new ArrayList<>();
                            coordinateInfoArrayList.addAll(coordinateRva.getAdapterItems());
                            for (int i = 0; i < coordinateInfoArrayList.size(); i++) {
                                CoordinateInfo c = coordinateInfoArrayList.get(i);
                                // Only the first row with a matching type is marked.
                                if (c.type.equals(coordinateInfo.type)) {
                                    c.isSelected = true;
                                    break;
                                }
                            }
                            coordinateRva.clear();
                            coordinateRva.addAll(coordinateInfoArrayList);
                            coordinateRva.notifyDataSetChanged();
                            // Saving the type makes the next updateCoordinates move it into the
                            // header, which happens when the panel toggle below finishes
                            // animating.
                            context.configSettings.setSelectedType(coordinateInfo.type);
                            showAllCoordinateLyt();
                        }
                        break;
                }
            } catch (Exception e) {
                com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Toggles the list panel by animating its layout height by one barometer_coordinate_height
     * dimension over 200 ms. With a height of 0 and a dimension of D, it grows from 0 to D, shows
     * the up arrow and pauses live fixes. A panel with any drawn height shrinks by D, shows the
     * down arrow and resumes them. The test reads the drawn height, while the animation changes
     * layoutParams.height.
     */
    private void showAllCoordinateLyt() {
        try {
            final int iconId;
            final boolean enable;
            ValueAnimator anim;
            if (recyclerView.getHeight() > 0) {
                iconId = R.drawable.barometer_arrow_down_icon;
                enable = true;
                anim = ValueAnimator.ofInt(recyclerView.getLayoutParams().height, (int) (recyclerView.getLayoutParams().height - context.getResources().getDimension(R.dimen.barometer_coordinate_height)));
            } else {
                iconId = R.drawable.barometer_arrow_up_icon;
                enable = false;
                anim = ValueAnimator.ofInt(recyclerView.getLayoutParams().height, (int) (recyclerView.getLayoutParams().height + context.getResources().getDimension(R.dimen.barometer_coordinate_height)));
            }
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    picasso.load(iconId).into(showCoordinateBtn);
                    // The flag and the icon change only once the animation ends, so fixes that
                    // arrive mid-animation still update the list.
                    isUpdateCoordinates = enable;
                    // Redraws from savedLocation right away, so the header reflects a format
                    // chosen while the panel was open.
                    updateCoordinates();


                }
            });
            anim.setDuration(200);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    recyclerView.getLayoutParams().height = val;
                    recyclerView.requestLayout();
                }
            });
            anim.start();
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Combines the header value text with a maps link built from the truncated latitude and
     * longitude fields, followed by a blank line. Before the first fix both numbers are 0.0. On an
     * exception, the text built so far is returned, or an empty string if nothing was built.
     */
    private String prepareShareText() {
        String data = "";
        try {
            data = "Location: " + firstCoordinateValue.getText() + "\n";
            data += "Google maps link: https://google.com/maps/place/" + latitude + "," + longitude + "\n";
            data += "\n";
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return data;
    }

    /**
     * Cycles normal, satellite, terrain, hybrid and back to normal; any other map type is left as
     * it is, and nothing happens before the map is ready.
     */
    private void changeLayer() {
        try {
            if (googleMap != null) {
                int currentType = googleMap.getMapType();
                if (currentType == GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (currentType == GoogleMap.MAP_TYPE_SATELLITE) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else if (currentType == GoogleMap.MAP_TYPE_TERRAIN) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if (currentType == GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void mapZoomIn() {
        try {
            if (googleMap != null) {
                // Zoom is relative to the current camera: at 16 this animates to 17, and
                // mapZoomOut animates to 15.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom + 1));
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void mapZoomOut() {
        try {
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 1));
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Recentres at zoom 16 on the stored fix, which is 0,0 before the first location update;
     * onUpdateLocation also calls this on the first fix.
     */
    private void moveToMyLocation() {
        try {
            if (googleMap != null) {
                LatLng latLng = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Called only from onActivityResult with the place chosen in search; it zooms to 16, as
     * moveToMyLocation does.
     */
    private void moveToSelectedLocation(LatLng latLng) {
        try {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful autocomplete result moves the camera; cancelled or failed searches
            // and other request codes are ignored.
            if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng latLng = place.getLatLng();
                moveToSelectedLocation(latLng);
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
    }
}
