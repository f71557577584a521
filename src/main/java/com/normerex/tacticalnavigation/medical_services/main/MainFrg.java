/*
 * Shows health-care locations as coloured markers on a Google map and opens a city's health-care
 * dialog when one is tapped. On the first resume it subscribes to the activity's TaskInfo
 * LiveData, shows the progress bar and schedules GetHealthCareList. The observer then draws the
 * returned list; if the data is not a list, it shows a toast and retries five seconds later. The
 * list can arrive before getMapAsync completes, so it is parked in pendingHealthCareList and drawn
 * from onMapReady. A marker tap looks up its item by position and schedules GetHealthCareInfo, and
 * the result is shown through the activity's CommonUtility; four layout buttons cycle the map
 * type, zoom, and move to the saved location.
 */
package com.normerex.tacticalnavigation.medical_services.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesPrepareActivity;
import com.normerex.tacticalnavigation.medical_services.model.Enums;
import com.normerex.tacticalnavigation.medical_services.model.HealthCareCityInfo;
import com.normerex.tacticalnavigation.medical_services.model.HealthCareItemInfo;
import com.normerex.tacticalnavigation.medical_services.model.TaskInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class MainFrg extends Fragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Set by casting in onAttach. If the host is a different activity, the cast throws, the
     * exception is recorded, and this stays null.
     */
    private MedicalServicesPrepareActivity context;
    private View rootView;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Holds a list that arrived while googleMap was still null; onMapReady consumes it once and
     * clears it.
     */
    private ArrayList<HealthCareItemInfo> pendingHealthCareList;
    private LinearLayout layerLyt, minusLyt, plusLyt, locationLyt;

    /**
     * Also acts as a flag: being non-null means the subscription and the first list request have
     * already been made, so onResume skips them.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Maps each marker's position to its item so onMarkerClick can find the data. Two items with
     * identical coordinates share one key, and the one put later replaces the earlier.
     */
    final HashMap<LatLng, HealthCareItemInfo> healthCareInfoMap = new HashMap<LatLng, HealthCareItemInfo>();

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            this.context = (MedicalServicesPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // mapView is null until onViewCreated has run, so each forwarded lifecycle call is
            // guarded.
            if (mapView != null) mapView.onResume();
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);


                // Shown before the request; showPoints or the failure branch of the observer hides
                // it again.
                context.customProgressBar.showProgressBar();
                context.scheduleTask(Enums.LiveDataMsg.GetHealthCareList, null);
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            if (mapView != null) mapView.onPause();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The MapView is destroyed before the fragment's own super call.
            if (mapView != null) mapView.onDestroy();
            super.onDestroy();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            if (mapView != null) mapView.onLowMemory();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // When the map already exists, the cached view is being shown again, and the MapView
            // is not created a second time.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.navigateMapView);
                mapView.onCreate(savedInstanceState);
                // MapView does not follow the fragment lifecycle by itself: onCreate is forwarded
                // here, and onResume, onPause and onDestroy from the fragment's callbacks.
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The inflated view is cached and returned on later calls, which keeps the map and the
            // click bindings made here.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.medical_services_fragment_main, container, false);

                layerLyt = rootView.findViewById(R.id.mainLayerLyt);
                plusLyt = rootView.findViewById(R.id.mainPlusLyt);
                minusLyt = rootView.findViewById(R.id.mainMinusLyt);
                locationLyt = rootView.findViewById(R.id.mainLocationLyt);

                layerLyt.setOnClickListener(this);
                plusLyt.setOnClickListener(this);
                minusLyt.setOnClickListener(this);
                locationLyt.setOnClickListener(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;

            // The blue location layer is enabled only when both fine and coarse location are
            // granted; otherwise the map shows without it.
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                this.googleMap.setMyLocationEnabled(true);
            // The built-in location button is hidden; the fragment's own mainLocationLyt calls
            // moveToMyLocation instead.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);

            if (pendingHealthCareList != null) {
                // The field is cleared before drawing, so a later onMapReady call does not add the
                // same markers again.
                ArrayList<HealthCareItemInfo> pendingList = pendingHealthCareList;
                pendingHealthCareList = null;
                showPoints(pendingList);
            }


        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Briefly disable the button to ignore repeated taps
            v.setEnabled(false);

            switch (v.getId()) {
                case R.id.mainLayerLyt:
                    changeLayer();
                    break;
                case R.id.mainLocationLyt:
                    moveToMyLocation();
                    break;
                case R.id.mainMinusLyt:
                    mapZoomOut();
                    break;
                case R.id.mainPlusLyt:
                    mapZoomIn();
                    break;
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);

        } finally {
            new Handler().postDelayed(() -> v.setEnabled(true), 200);
        }
    }

    private void changeLayer() {
        try {
            if (googleMap != null) {
                // Cycles normal, satellite, terrain, hybrid, then back to normal; any other map
                // type is left as it is.
                int mapType = googleMap.getMapType();
                if (mapType == GoogleMap.MAP_TYPE_NORMAL)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                else if (mapType == GoogleMap.MAP_TYPE_SATELLITE)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                else if (mapType == GoogleMap.MAP_TYPE_TERRAIN)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else if (mapType == GoogleMap.MAP_TYPE_HYBRID)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void mapZoomIn() {
        try {
            if (googleMap != null) {
                // Zooms one level from the current camera zoom, with animation.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom + 1));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void mapZoomOut() {
        try {
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 1));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Posts the polling runnable on the thread that created this fragment.
     */
    private Handler locationWaitHandler = new Handler();
    // Polls every second until a location is known and the map is ready, then moves the camera there
    private Runnable locationWaitRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Reschedules itself every 1000 ms, with no limit, until both a saved location and
                // the map exist; then it moves there at a fixed zoom of 16.
                if (context.savedLocation != null && googleMap != null) {

                    double lat = context.savedLocation.getLatitude();
                    double lng = context.savedLocation.getLongitude();
                    LatLng position = new LatLng(lat, lng);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));

                } else locationWaitHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void moveToMyLocation() {
        try {
            if (googleMap == null || context.savedLocation == null) {
                // Removes any pending poll first, so repeated taps keep only one polling chain.
                locationWaitHandler.removeCallbacks(locationWaitRunnable);
                locationWaitHandler.postDelayed(locationWaitRunnable, 1000);
            } else {
                LatLng position = new LatLng(context.savedLocation.getLatitude(), context.savedLocation.getLongitude());
                // The location is already known here, so the camera moves at once and keeps the
                // current zoom, unlike the polling path, which uses 16.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, googleMap.getCameraPosition().zoom));

            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Handles only the two "Done" messages and ignores all others. Casting info.data is guarded by
     * instanceof checks.
     */
    Observer taskInfoObserver = (Observer<TaskInfo>) info -> {
        try {
            switch (info.liveDataMsg) {
                case GetHealthCareListDone:
                    if (info.data instanceof ArrayList){

                        // showPoints hides the progress bar itself, or leaves that to onMapReady
                        // when the map is not ready yet.
                        showPoints((ArrayList<HealthCareItemInfo>) info.data);
                    }else {
                        context.customProgressBar.hideProgressBar();

                        // Any data that is not a list counts as a failure: the bar is hidden and
                        // one retry is posted for five seconds later.
                        reRequestHealthCareList();
                        context.commonUtility.showToastMsg("Check internet connection");
                    }
                    break;
                case GetHealthCareInfoDone:
                    context.customProgressBar.hideProgressBar();
                    // The progress bar is hidden first, so it is cleared even when the data is not
                    // a HealthCareCityInfo and no dialog opens.
                    if (info.data instanceof HealthCareCityInfo){
                        HealthCareCityInfo healthCareCityInfo = (HealthCareCityInfo) info.data;
                        context.commonUtility.showHealthCareInfoDlg(healthCareCityInfo);
                    }
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    };

    private Handler requestHandler = new Handler();
    /**
     * Repeats the list request without showing the progress bar again; its result comes back
     * through taskInfoObserver.
     */
    private Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                context.scheduleTask(Enums.LiveDataMsg.GetHealthCareList, null);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void reRequestHealthCareList() {
        try {

            requestHandler.postDelayed(requestRunnable, 5000);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showPoints(ArrayList<HealthCareItemInfo> healthCareInfoList) {
        try {
            // If the map is not ready, the list is parked and the progress bar stays visible until
            // onMapReady draws it.
            if (googleMap == null) {
                pendingHealthCareList = healthCareInfoList;
                return;
            }
            for (int i = 0; i < healthCareInfoList.size(); i++) {

                HealthCareItemInfo healthCareItemInfo = healthCareInfoList.get(i);
                // A colour string that cannot be parsed throws into the catch below, which ends
                // the loop. Later items get no marker, and hideProgressBar is not reached.
                int pointColor = Color.parseColor(healthCareItemInfo.color);
                Drawable locationIcon = AppCompatResources.getDrawable(context, R.drawable.medical_services_ic_location_1);
                // The same base icon is tinted with each item's colour before it is turned into a
                // bitmap.
                DrawableCompat.setTint(Objects.requireNonNull(locationIcon), pointColor);
                BitmapDescriptor icon = getMarkerIconFromDrawable(locationIcon);
                LatLng pointPos = new LatLng(healthCareItemInfo.lat, healthCareItemInfo.lon);

                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(icon)
                        .position(pointPos)
                        .title(healthCareItemInfo.name);
                googleMap.addMarker(markerOptions);

                // Keyed by the same LatLng given to the marker, so onMarkerClick can find the item
                // again from marker.getPosition().
                healthCareInfoMap.put(pointPos, healthCareItemInfo);

                // Sends marker taps to onMarkerClick; setting it again on each pass just replaces
                // the same listener.
                googleMap.setOnMarkerClickListener(this);
            }

            context.customProgressBar.hideProgressBar();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // The bitmap uses the drawable's intrinsic size; createBitmap throws if that width or
        // height is zero or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {

            // Returns null for a marker that is not in the map, and the NullPointerException on
            // the next line lands in the catch.
            HealthCareItemInfo healthCareItemInfo = healthCareInfoMap.get(marker.getPosition());
            // Request key: part before the first comma, spaces replaced by dashes
            String placeName = healthCareItemInfo.name;
            // For example, "New York, USA" becomes "New York" and then "New-York", which is sent
            // as the request key together with the full name.
            if (placeName.contains(",")) placeName = placeName.split(",")[0];
            if (placeName.contains(" ")) placeName = placeName.replaceAll(" ", "-");

            centerPin(marker.getPosition());
            context.customProgressBar.showProgressBar();
            String fullCityName = healthCareItemInfo.name;
            // The progress bar is shown here and hidden when GetHealthCareInfoDone reaches the
            // observer.
            context.scheduleTask(Enums.LiveDataMsg.GetHealthCareInfo, new Object[]{placeName, fullCityName});

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        // Returning true consumes the tap, so the map's default handling, which centres the camera
        // and opens the info window, does not run.
        return true;
    }


    private void centerPin(LatLng position) {
        try {
            // Moves to the tapped position at the current zoom. A null googleMap throws here and
            // is recorded.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, googleMap.getCameraPosition().zoom));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
