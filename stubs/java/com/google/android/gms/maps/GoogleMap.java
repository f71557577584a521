/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps (play-services-maps needs the
 * Play services app; under Robolectric the real SDK never calls onMapReady). Keeps the markers, shapes, camera,
 * map type, style, padding, UI settings and my-location layer the code sets, and calls the code's listeners:
 * camera listeners after each camera change (posted to the main thread, as the real map does), map, marker,
 * drag and info-window listeners when the user acts on the MapView that draws it.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements MapObjectOwner {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    /**
     * Every camera here is clamped to 21, while Play services' maximum zoom varies with the
     * location and the map type.
     */
    static final float MAX_ZOOM = 21f;
    private static final String TAG = "GoogleMap";

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** @deprecated the real SDK replaced it by the camera move and idle listeners. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    @Deprecated
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private float minZoom = MIN_ZOOM;
    final int[] padding = new int[4];
    private Marker infoWindowMarker;

    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener myLocationListener = this::onMyLocation;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Runnable pendingCameraEvents;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- objects on the map

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    /** Removes every marker and shape. */
    public void clear() {
        setInfoWindowShown(infoWindowMarker, false);
        markers.clear();
        polylines.clear();
        polygons.clear();
        view.invalidate();
    }

    @Override
    public void objectChanged() {
        view.invalidate();
        // Any change to a marker or shape re-renders the open info window here; Play services
        // draws it once and redraws it only when showInfoWindow is called again.
        if (infoWindowMarker != null) view.showInfoWindow(infoWindowMarker, infoWindowAdapter);
    }

    @Override
    public void objectRemoved(Object object) {
        if (object == infoWindowMarker) setInfoWindowShown(infoWindowMarker, false);
        markers.remove(object);
        polylines.remove(object);
        polygons.remove(object);
        view.invalidate();
    }

    @Override
    public void setInfoWindowShown(Marker marker, boolean shown) {
        if (marker == null) return;
        if (shown && markers.contains(marker)) {
            infoWindowMarker = marker;
            view.showInfoWindow(marker, infoWindowAdapter);
        } else if (!shown && marker == infoWindowMarker) {
            infoWindowMarker = null;
            view.hideInfoWindow();
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- camera

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** The stand-in does not animate: the camera takes the new position at once, and the listeners follow. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        setCamera(update.move.apply(camera, view.mapWidth(), view.mapHeight(), view.density()));
        if (pendingCameraEvents != null) handler.removeCallbacks(pendingCameraEvents);
        pendingCameraEvents = () -> {
            pendingCameraEvents = null;
            cameraMoving();
            cameraIdle();
        };
        handler.post(pendingCameraEvents);
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom));
        // Tilt is clamped to 0–90 at every zoom here; Play services limits the tilt further at
        // lower zoom levels.
        camera = new CameraPosition(position.target, zoom, Math.max(0f, Math.min(90f, position.tilt)), position.bearing);
        view.invalidate();
        if (infoWindowMarker != null) view.showInfoWindow(infoWindowMarker, infoWindowAdapter);
    }

    void cameraMoving() {
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    void cameraIdle() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public Projection getProjection() {
        return new Projection(camera, view.mapWidth(), view.mapHeight(), view.density());
    }

    public float getMinZoomLevel() {
        // Fixed at 2 here, and setMinZoomPreference does not change it; in Play services the value
        // may vary with the device and the map size.
        return MIN_ZOOM;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (camera.zoom < minZoom) setCamera(camera);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    // ---- look

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Returns false, keeping the old style, when the JSON is not a style array. */
    public boolean setMapStyle(MapStyleOptions options) {
        if (options != null) {
            try {
                // Only the shape of a JSON array is checked here, so unknown feature types,
                // element types or styler keys still return true; Play services returns false for
                // those too.
                new JSONArray(options.toString());
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "Failed to parse the map style: " + e);
                return false;
            }
        }
        style = options;
        view.invalidate();
        return true;
    }

    MapStyleOptions getMapStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Draws the map view into a bitmap and hands it over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(view.mapWidth(), view.mapHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    // ---- my-location layer, fed by the platform LocationManager

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            // Fixes come from each platform provider enabled at this moment, except the passive
            // one, with no minimum time or distance; Play services feeds the layer from its fused
            // provider.
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) myLocation = last;
                manager.requestLocationUpdates(provider, 0L, 0f, myLocationListener, Looper.getMainLooper());
            }
        } else {
            manager.removeUpdates(myLocationListener);
        }
        view.invalidate();
    }

    private void onMyLocation(Location location) {
        myLocation = location;
        view.invalidate();
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }

    /** The fix the my-location layer shows; the layer must be on. */
    @Deprecated
    public Location getMyLocation() {
        if (!myLocationEnabled) throw new IllegalStateException("MyLocation layer not enabled");
        return myLocation;
    }

    void stopMyLocation() {
        if (myLocationEnabled) setMyLocationEnabled(false);
    }

    @Deprecated
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    // ---- listeners and the user's taps (from MapView)

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** A tap: on a marker, the marker listener (by default the info window opens and the camera centres on it); else the map listener. */
    void tapped(Marker marker, LatLng point) {
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                if (marker.getTitle() != null) marker.showInfoWindow();
                applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        } else {
            setInfoWindowShown(infoWindowMarker, false);
            if (mapClickListener != null) mapClickListener.onMapClick(point);
        }
    }

    void longPressed(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    void infoWindowTapped(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    void markerDragged(Marker marker, int phase) {
        if (markerDragListener == null) return;
        if (phase < 0) markerDragListener.onMarkerDragStart(marker);
        else if (phase == 0) markerDragListener.onMarkerDrag(marker);
        else markerDragListener.onMarkerDragEnd(marker);
    }

    Location myLocationShown() {
        return myLocationEnabled ? myLocation : null;
    }
}
