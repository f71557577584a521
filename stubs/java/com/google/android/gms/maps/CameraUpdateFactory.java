/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Play services maps. Bounds are fitted
 * with web-mercator math (see Projection); the map clamps the zoom afterwards.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((from, w, h, d) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((from, w, h, d) -> new CameraPosition(latLng, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((from, w, h, d) -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((from, w, h, d) -> new CameraPosition(from.target, from.zoom + amount, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((from, w, h, d) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
    }

    /** Fits the bounds into the map view less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // A map view that is not yet laid out gets a fit over a one-pixel box here (width 0 gives
        // Math.max(1, 0 - 2 * padding) = 1), whereas Play services throws IllegalStateException
        // before layout.
        return new CameraUpdate((from, w, h, d) -> fit(bounds, w, h, padding, d));
    }

    /** Fits the bounds into a box of width x height pixels less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((from, w, h, d) -> fit(bounds, width, height, padding, d));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double spanX = east - west;
        double spanY = south - north;
        double availableX = Math.max(1, width - 2 * padding);
        double availableY = Math.max(1, height - 2 * padding);
        double zoom = Double.MAX_VALUE;
        if (spanX > 0) zoom = Math.min(zoom, log2(availableX / (spanX * Projection.TILE_DP * density)));
        if (spanY > 0) zoom = Math.min(zoom, log2(availableY / (spanY * Projection.TILE_DP * density)));
        LatLng centre = new LatLng(Projection.latitudeOf((north + south) / 2), Projection.longitudeOf((west + east) / 2));
        return new CameraPosition(centre, (float) Math.min(zoom, GoogleMap.MAX_ZOOM), 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
