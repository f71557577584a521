/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions of Google Play services maps.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * No add, fillColor, strokeColor or strokeWidth, unlike Play services.
 */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    boolean clickable;

    public PolygonOptions() {
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
