/*
 * Shows a Google map and pins on it the item list that the host activity loads. The fragment asks
 * the activity for data through scheduleTask and receives the replies on the activity's TaskInfo
 * LiveData. A list reply becomes colour-tinted markers. A marker tap sends a detail request, and
 * the detail reply opens a dialog. healthCareInfoMap links each marker position back to its item.
 * If a list arrives before onMapReady, pendingHealthCares holds it until the map exists. A failed
 * list load is retried after 5 seconds. The location button polls the activity's savedLocation
 * once a second until a fix exists.
 */
package com.normerex.tacticalnavigation.crime_index.main;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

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
import com.normerex.tacticalnavigation.crime_index.CrimeIndexPrepareActivity;
import com.normerex.tacticalnavigation.crime_index.model.CrimeIndexInfo;
import com.normerex.tacticalnavigation.crime_index.model.CrimeIndexItemInfo;
import com.normerex.tacticalnavigation.crime_index.model.Enums;
import com.normerex.tacticalnavigation.crime_index.model.TaskInfo;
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
    private View rootView;
    private MapView mapView;

    /**
     * Host activity, cast in onAttach. It supplies the progress bar, the toast and dialog helpers,
     * savedLocation and scheduleTask, so nearly every method depends on it being set.
     */
    private CrimeIndexPrepareActivity context;
    /**
     * Stays null until onMapReady runs, which is why the map helpers check it before use.
     */
    private GoogleMap googleMap;

    private LinearLayout layerLyt, plusLyt, minusLyt, locationLyt;

    /**
     * Also acts as the already-subscribed flag in onResume, so the observer is registered and the
     * first list is requested only once per fragment instance.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Keyed by the exact LatLng given to each marker, so onMarkerClick can find the item from
     * marker.getPosition(). Two items with equal coordinates share one key, and the later one
     * wins. Entries are added on every load and never removed.
     */
    final HashMap<LatLng, CrimeIndexItemInfo> healthCareInfoMap = new HashMap<>();

    /**
     * Holds a list that arrived before the map was ready; onMapReady draws it and clears this
     * field.
     */
    private ArrayList<CrimeIndexItemInfo> pendingHealthCares;

    /**
     * Routes activity replies by message type. A list reply whose data is not an ArrayList,
     * including null, counts as a failed load: the spinner is hidden, a retry is scheduled and a
     * toast is shown. Message types not listed in the switch are ignored.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            switch (info.liveDataMsg) {
                case GetCrimeIndexListDone:
                    if (info.data instanceof ArrayList) {
                        ArrayList<CrimeIndexItemInfo> healthCares = (ArrayList<CrimeIndexItemInfo>) info.data;
                        showPoints(healthCares);
                    } else {
                        context.customProgressBar.hideProgressBar();
                        reRequestHealthCareList();
                        context.commonUtility.showToastMsg("Check internet connection");
                    }
                    break;
                case GetCrimeIndexInfoDone:
                    // Hidden before the type check, so the spinner is dismissed even when no
                    // dialog can be shown.
                    context.customProgressBar.hideProgressBar();
                    if (info.data instanceof CrimeIndexInfo) {
                        CrimeIndexInfo result = (CrimeIndexInfo) info.data;
                        context.commonUtility.showHealthCareInfoDlg(result);
                    }
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    };

    private Handler locationWaitHandler = new Handler();
    /**
     * Polls every 1000 ms until the activity has a location, then flies to it at a fixed zoom of
     * 16. moveToMyLocation, by contrast, keeps the current zoom.
     */
    private Runnable locationWaitRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (context.savedLocation != null) {
                    double lat = context.savedLocation.getLatitude();
                    double lng = context.savedLocation.getLongitude();
                    LatLng latLng = new LatLng(lat, lng);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                } else {
                    // Reposting this runnable keeps the poll going with no attempt limit until
                    // savedLocation becomes non-null.
                    locationWaitHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            // The host must be a CrimeIndexPrepareActivity. Otherwise the cast throws, the
            // exception is recorded, and context stays null.
            this.context = (CrimeIndexPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The activity is used as the lifecycle owner, so the observer stays subscribed for
            // the activity's lifetime rather than the fragment view's.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                context.customProgressBar.showProgressBar();
                context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexList, null);
            }
            // MapView needs its host to forward lifecycle calls. These are guarded because mapView
            // is only assigned in onViewCreated.
            if (mapView != null) {
                mapView.onResume();
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        // Called outside the try, so the Fragment superclass still runs even if MapView.onPause
        // throws.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        super.onDestroy();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Skipped once a map exists, so a recreated view keeps the MapView and map already set
            // up, since rootView is reused too.
            if (googleMap == null) {
                mapView = view.findViewById(R.id.navigateMapView);
                mapView.onCreate(savedInstanceState);
                mapView.onResume();
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Inflated only once and then returned again on later calls, so the views and click
            // listeners are wired a single time.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.crime_index_fragment_main, container, false);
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
    public void onMapReady(@NonNull GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;

            // The my-location layer is enabled only when both the fine and coarse permissions are
            // already granted; nothing is requested here.
            if (ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            }
            // The built-in button is hidden because locationLyt provides the same action through
            // moveToMyLocation.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // The field is cleared before drawing, so the same list cannot be drawn twice. Because
            // googleMap is now set, showPoints draws the list instead of buffering it again.
            if (pendingHealthCares != null) {
                ArrayList<CrimeIndexItemInfo> pending = pendingHealthCares;
                pendingHealthCares = null;
                showPoints(pending);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // Disables the tapped view for 200 ms to absorb double taps. The finally block
            // re-enables it even when the action throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.mainLayerLyt:
                    changeLayer();
                    break;
                case R.id.mainPlusLyt:
                    mapZoomIn();
                    break;
                case R.id.mainMinusLyt:
                    mapZoomOut();
                    break;
                case R.id.mainLocationLyt:
                    moveToMyLocation();
                    break;
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(() -> view.setEnabled(true), 200);
        }
    }

    // map type change
    private void changeLayer(){
        try {
            if (googleMap != null) {
                // Cycles normal → satellite → terrain → hybrid → normal. Any other map type is
                // left unchanged.
                int mapType = googleMap.getMapType();
                if (mapType == GoogleMap.MAP_TYPE_NORMAL){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (mapType == GoogleMap.MAP_TYPE_SATELLITE){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else if(mapType == GoogleMap.MAP_TYPE_TERRAIN){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if(mapType == GoogleMap.MAP_TYPE_HYBRID){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // map zoom in
    private void mapZoomIn(){
        try {
            if (googleMap != null) {
                // Zooms relative to the current camera; for example, 14.5 becomes 15.5.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom + 1));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // map zoom out
    private void mapZoomOut(){
        try {
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 1));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // move camera to my location
    private void moveToMyLocation(){
        try {
            // Moves to the location at the current zoom. If the map or the location is missing, it
            // starts the one-second poll instead. removeCallbacks comes first so repeated taps do
            // not stack several pollers.
            if (googleMap != null && context.savedLocation != null) {
                LatLng latLng = new LatLng(context.savedLocation.getLatitude(), context.savedLocation.getLongitude());
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
            } else {
                locationWaitHandler.removeCallbacks(locationWaitRunnable);
                locationWaitHandler.postDelayed(locationWaitRunnable, 1000);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private Handler requestHandler = new Handler();
    private Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexList, null);
            }catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    // reRequest healthCare List
    private void reRequestHealthCareList(){
        try {
            // Each failed list reply posts one more request 5 seconds later, so retries continue
            // until a list arrives.
            requestHandler.postDelayed(requestRunnable, 5000);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // show Points
    private void showPoints(ArrayList<CrimeIndexItemInfo> healthCaresInfo) {
        try {
            // The list is parked until onMapReady, which calls this method again.
            if (googleMap == null) {
                pendingHealthCares = healthCaresInfo;
                return;
            }
            for (int i = 0; i < healthCaresInfo.size(); i++) {
                MarkerOptions markerOptions = new MarkerOptions();
                CrimeIndexItemInfo healthCareInfo = healthCaresInfo.get(i);

                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. An unparseable
                // string throws, which ends the loop at that item and skips the progress-bar hide
                // below.
                int color = Color.parseColor(healthCareInfo.color);

                // The same location icon is tinted with the item's colour and then rasterised into
                // a marker bitmap.
                Drawable unwrappedDrawable = AppCompatResources.getDrawable(context, R.drawable.crime_index_ic_location_1);
                DrawableCompat.setTint(Objects.requireNonNull(unwrappedDrawable), color);

                BitmapDescriptor icon = getMarkerIconFromDrawable(unwrappedDrawable);

                LatLng latLng = new LatLng(healthCareInfo.lat, healthCareInfo.lon);
                markerOptions.icon(icon);
                markerOptions.position(latLng);
                markerOptions.title(healthCareInfo.name);
                googleMap.addMarker(markerOptions);
                // Uses the same LatLng object as the marker's position, which is what makes the
                // lookup in onMarkerClick work.
                healthCareInfoMap.put(latLng, healthCareInfo);
                // Registered inside the loop, so with an empty list no marker-click listener is
                // set.
                googleMap.setOnMarkerClickListener(this);
            }
            context.customProgressBar.hideProgressBar();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap. Bitmap.createBitmap
     * throws if either dimension is not positive, for example for a drawable with no intrinsic
     * size.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            // A marker with no entry gives null here. Reading its name then throws, the exception
            // is recorded, and the tap is still consumed.
            CrimeIndexItemInfo healthCareInfo = healthCareInfoMap.get(marker.getPosition());

            String name = healthCareInfo.name;
            // Builds a request key from the name by cutting at the first comma and turning spaces
            // into hyphens. For example, "St Mary Clinic, North" becomes "St Mary Clinic", then
            // "St-Mary-Clinic".
            if (name.contains(",")) {
                String[] split = name.split(",");
                name = split[0];
            }

            if (name.contains(" ")) {
                name = name.replaceAll(" ", "-");
            }

            centerPin(marker.getPosition());
            context.customProgressBar.showProgressBar();
            // Sends both the derived key and the original name. The reply comes back to the
            // observer as GetCrimeIndexInfoDone.
            Object[] params = new Object[]{name, healthCareInfo.name};
            context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexInfo, params);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        // Returning true consumes the tap, so the map skips its default info window and camera
        // move; centerPin recentres the camera instead.
        return true;
    }

    private void centerPin (LatLng latLng) {
        try {
            // Centres on the tapped pin while keeping the current zoom level.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
