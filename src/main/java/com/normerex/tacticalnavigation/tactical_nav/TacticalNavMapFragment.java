/*
 * Shows a map under a grid overlay whose centre marks where pins are dropped, and keeps saved
 * pins, the map style and the camera in step with the user's actions. The map arrives
 * asynchronously in onMapReady, so mMap is null until then, and the buttons that use the map call
 * getMap() to ask again instead of acting. Dropping a pin reads the camera target,
 * reverse-geocodes it on a thread-pool AsyncTask, saves the PinInfo on the main thread and redraws
 * all markers through reloadPins. Location fixes from the network and GPS providers arrive between
 * onResume and onPause, and isMapCentered guards the camera so it is centred on a fix only once.
 * The grid flag and map type live on the shared settings singleton, which onPause writes to
 * preferences.
 */
package com.normerex.tacticalnavigation.tactical_nav;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_compass.utils.GridViewLocation;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;
import com.normerex.tacticalnavigation.tactical_nav.utilities.TacticalNAvAppManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The tactical map: the target in the middle of the grid marks where a pin is dropped. A dropped
 * pin is stored as a PinInfo with the address found for it and shown as a marker, with every pin
 * saved before. The buttons open the pin library and the settings.
 */
public class TacticalNavMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Tags the location permission request made in requestLocationUpdates.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 777;

    private GridViewLocation gridView;
    private ImageView btn3D;

    private GoogleMap mMap;
    private Geocoder geocoder;
    private LocationManager locationManager;
    private Location currentLocation;

    /**
     * Set to false by a denied permission result; requestLocationUpdates then skips one request
     * and sets it back to true.
     */
    private boolean locationPermissionAllowed = true;
    /**
     * Becomes true once the camera has been centred on a fix. It is never reset on resume, so
     * coming back to this screen keeps the user's view.
     */
    private boolean isMapCentered = false;
    /**
     * Index in the map type menu of the entry last applied by setMapType, used to colour that
     * entry in the popup. It stays 0, the standard entry, until a type is applied.
     */
    private int popUpPos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tactical_nav_map_fragment, container, false);

        gridView = view.findViewById(R.id.gridView);
        btn3D = view.findViewById(R.id.btn3D);
        // The grid starts as stored in the settings singleton; the grid button flips that same
        // flag.
        gridView.showGrid(TacticalNAvAppManager.getInstance().showGrid);

        initListeners(view);

        // Uses the device locale, so address lines come back in the device language.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        // The map view is a child SupportMapFragment from the layout. onMapReady runs later on the
        // main thread and fills mMap.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);

        return view;
    }

    private void initListeners(View view) {
        view.findViewById(R.id.btnDropPin).setOnClickListener(view1 -> dropPin());

        view.findViewById(R.id.btnLibrary).setOnClickListener(view1 ->
                startActivity(new Intent(getActivity(), TacticalNavLibraryActivity.class)));

        view.findViewById(R.id.btnSettings).setOnClickListener(view1 ->
                startActivity(new Intent(getActivity(), TacticalNavSettingsActivity.class)));

        view.findViewById(R.id.btnGrid).setOnClickListener(view1 -> {
            // The flag is flipped on the shared singleton so the choice outlives this screen;
            // onPause writes it to preferences.
            TacticalNAvAppManager.getInstance().showGrid = !TacticalNAvAppManager.getInstance().showGrid;
            gridView.showGrid(TacticalNAvAppManager.getInstance().showGrid);
        });

        btn3D.setOnClickListener(view1 -> {
            if (mMap == null) {
                getMap();
                return;
            }
            // The button's selected state is the 3D mode flag. centerMap also reads it to choose
            // how to move the camera.
            btn3D.setSelected(!btn3D.isSelected());
            gridView.showin3D(btn3D.isSelected());
            if (btn3D.isSelected()) {
                goto3D(mMap.getCameraPosition().target);
            } else {
                // Leaving 3D keeps the same target at zoom 15 with no tilt. The saved map type is
                // then put back, because goto3D switched the map to the normal type.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mMap.getCameraPosition().target)
                        .zoom(15)
                        .tilt(0)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                setMapType(TacticalNAvAppManager.getInstance().mapTypeId);
            }
        });

        view.findViewById(R.id.mapModeButton).setOnClickListener(this::changeMapType);

        // Asks the activity to check the location settings, then moves the camera to the last
        // known fix.
        view.findViewById(R.id.myLocationButton).setOnClickListener(view1 -> {
            ((TacticalNavMainActivity) getActivity()).checkSettingsForLocationServices();
            centerMap();
        });

        view.findViewById(R.id.btnZoomIn).setOnClickListener(view1 -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        view.findViewById(R.id.btnZoomOut).setOnClickListener(view1 -> {
            try {
                if (mMap == null) {
                    getMap();
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The manager is fetched on every resume, before requestLocationUpdates uses it.
        // cancelLocationUpdates uses the same instance in onPause.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
        // Pins renamed or removed in the library show up changed when the map returns.
        if (mMap != null) {
            reloadPins();
        }
    }

    @Override
    public void onPause() {
        // The listener is removed before the pause, so it gets no fixes while the fragment is
        // hidden.
        cancelLocationUpdates();
        // The grid and map type chosen here and on the detail screen are kept for the next start.
        TacticalNAvAppManager.getInstance().save();

        super.onPause();
    }

    /**
     * The pin goes where the target is, at the camera target. Its address is looked up off the
     * main thread; the pin is saved once the lookup ends.
     */
    private void dropPin() {
        if (mMap == null) {
            getMap();
            return;
        }
        LatLng target = mMap.getCameraPosition().target;
        // Latitude and longitude are passed as two Doubles in that order, which doInBackground
        // reads as object[0] and object[1]. The thread pool executor lets several lookups run side
        // by side.
        new DropPinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target.latitude, target.longitude);
    }

    @SuppressLint("StaticFieldLeak")
    class DropPinTask extends AsyncTask<Double, Void, PinInfo> {

        @Override
        protected PinInfo doInBackground(Double... object) {
            PinInfo pinInfo = new PinInfo();
            pinInfo.lat = object[0];
            pinInfo.lng = object[1];
            // Drop time in epoch milliseconds.
            pinInfo.date = System.currentTimeMillis();
            // Without an address line the pin keeps its coordinates as its address.
            pinInfo.address = String.format(Locale.US, "%f, %f", pinInfo.lat, pinInfo.lng);
            try {
                // Asks for at most one result, and the first address line replaces the coordinate
                // text only when it is present. For example, a pin at 48.85, 2.35 keeps
                // "48.850000, 2.350000" when the lookup finds nothing.
                List<Address> addressList = geocoder.getFromLocation(pinInfo.lat, pinInfo.lng, 1);
                if (addressList != null && addressList.size() > 0 && addressList.get(0).getAddressLine(0) != null) {
                    pinInfo.address = addressList.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                // A failed lookup, such as one with no network, still returns the pin with its
                // coordinate address.
                e.printStackTrace();
            }
            return pinInfo;
        }

        @Override
        protected void onPostExecute(PinInfo pinInfo) {
            super.onPostExecute(pinInfo);
            // Named by its place in the library, e.g. "Pin 3" when two pins are saved already.
            pinInfo.name = String.format(Locale.US, "Pin %d", new Select().from(PinInfo.class).execute().size() + 1);
            // The pin is saved before the activity check, so it is kept even if the fragment was
            // detached during the lookup.
            pinInfo.save();

            // getActivity() is null once the fragment is detached; then there is no toast and no
            // redraw.
            if (getActivity() == null)
                return;
            Toast.makeText(getActivity(), "Pin saved", Toast.LENGTH_SHORT).show();
            reloadPins();
        }
    }

    /**
     * Draws every saved pin as a marker, after clearing the old ones.
     */
    private void reloadPins() {
        // clear() removes every marker first, so each pin appears once however often this runs.
        mMap.clear();
        // Pins come newest first by row id. Every marker gets the same icon and shows the pin's
        // name as its title.
        List<PinInfo> pins = new Select().from(PinInfo.class).orderBy("Id DESC").execute();
        for (PinInfo pinInfo : pins) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.tactical_nav_img_pin));
            markerOptions.position(new LatLng(pinInfo.lat, pinInfo.lng));
            markerOptions.title(pinInfo.name);
            mMap.addMarker(markerOptions);
        }
    }

    /**
     * Moves the camera to currentLocation, or to the map's own my-location fix when no listener
     * fix has come. In 3D mode it goes through goto3D, otherwise to zoom 15.
     */
    private void centerMap() {
        if (mMap == null) {
            getMap();
            return;
        }

        try {
            if (currentLocation == null) {
                // The fix taken from the map is kept in currentLocation until a listener fix
                // replaces it.
                currentLocation = mMap.getMyLocation();
            }
            LatLng myPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (btn3D.isSelected()) {
                goto3D(myPos);
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPos, 15f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the normal map type and animates to zoom 17 with a 67.5 degree tilt over the
     * target. Tilt gestures are off, so tilt comes only from here and from leaving 3D.
     */
    private void goto3D(LatLng target) {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(target)
                .zoom(17)
                .tilt(67.5f)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void changeMapType(View view) {
        if (mMap == null) {
            getMap();
            return;
        }

        // The themed context gives the popup its style.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.TacticalNavPopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, view);
        popup.inflate(R.menu.tactical_nav_map_menu);

        // Highlight the currently selected map type
        SpannableString s = new SpannableString(popup.getMenu().getItem(popUpPos).getTitle());
        // For example, popUpPos 1, set for satellite in setMapType, colours the second menu entry.
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#aeff00")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        popup.getMenu().getItem(popUpPos).setTitle(s);

        popup.setOnMenuItemClickListener(item -> {
            // The menu item id is itself the map type id, so setMapType can store it and match it
            // against the same R.id values.
            setMapType(item.getItemId());
            return true;
        });
        popup.show();
    }

    /**
     * Stores the id on the settings singleton, then applies it. The styled entries load a style
     * from a raw resource and use the normal type, while satellite, terrain and hybrid only set
     * the type. An id that matches no entry, such as 0 before any choice, changes neither the map
     * nor popUpPos.
     */
    private void setMapType(int mapTypeId) {
        TacticalNAvAppManager.getInstance().mapTypeId = mapTypeId;
        try {
            if (mapTypeId == R.id.standard) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.tactical_nav_standard_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 0;
            } else if (mapTypeId == R.id.satellite) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                popUpPos = 1;
            } else if (mapTypeId == R.id.terrain) {
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                popUpPos = 2;
            } else if (mapTypeId == R.id.hybrid) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                popUpPos = 3;
            } else if (mapTypeId == R.id.aubergine) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.tactical_nav_aubergine_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 4;
            } else if (mapTypeId == R.id.night) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.tactical_nav_night_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 5;
            } else if (mapTypeId == R.id.dark) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.tactical_nav_dark_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 6;
            } else if (mapTypeId == R.id.retro) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.tactical_nav_retro_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 7;
            } else if (mapTypeId == R.id.silver) {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.tactical_nav_silver_map));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                popUpPos = 8;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps the latest fix for centerMap and centres the camera on the first fix that finds the
     * map ready.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            // The camera is centred once: on the first fix that finds the map ready, or by
            // onMapReady for a fix that came earlier. Later fixes leave the user's panning alone.
            if (currentLocation != null && !isMapCentered && mMap != null) {
                isMapCentered = true;
                centerMap();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Without location permission, this only asks for it and returns; onRequestPermissionsResult
     * calls it again once permission is granted. With permission, it subscribes the listener to
     * each enabled provider with a 1000 ms minimum time and a 1 m minimum distance, then turns on
     * the map's location dot if the map exists.
     */
    private void requestLocationUpdates() {
        // After a denial one request is skipped, so the resume after the dialog does not ask again.
        if (!locationPermissionAllowed) {
            locationPermissionAllowed = true;
            return;
        }
        // Either permission is enough here, but only fine location is asked for.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }

        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before the map is ready the dot can't be enabled here; onMapReady enables it itself when
        // permission is held.
        if (mMap == null) {
            getMap();
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    private void cancelLocationUpdates() {
        // removeUpdates is reached only with permission held, the same test used before requesting
        // updates.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as a cancelled request gives, counts as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationPermissionAllowed = true;

            ((TacticalNavMainActivity) getActivity()).checkSettingsForLocationServices();
            requestLocationUpdates();
        } else {
            locationPermissionAllowed = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The layout has its own my-location button.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Tilt gestures are off; the 3D button is the way to tilt the map.
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // Applies the saved map type and draws the saved pins. If a fix came before the map was
        // ready, the camera is centred on it now.
        setMapType(TacticalNAvAppManager.getInstance().mapTypeId);
        reloadPins();
        if (currentLocation != null && !isMapCentered) {
            isMapCentered = true;
            centerMap();
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Asks the child map fragment for the map again; onMapReady then sets mMap and reapplies the
     * type and pins. Nothing happens once the fragment is detached.
     */
    private void getMap() {
        if (getActivity() != null) {
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            fragment.getMapAsync(this);
        }
    }
}
