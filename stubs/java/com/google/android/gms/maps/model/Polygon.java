/*
 * Stand-in for com.google.android.gms.maps.model.Polygon of Google Play services maps: keeps what is set on
 * it; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final MapObjectOwner owner;
    private final List<LatLng> points;
    private float strokeWidth = 10f;
    private int strokeColor = 0xff000000;
    private int fillColor = 0x00000000;

    /**
     * Only the points are taken from the options and the clickable flag is dropped, unlike Play
     * services, where Polygon.isClickable reports it.
     */
    public Polygon(PolygonOptions options, MapObjectOwner owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        owner.objectChanged();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        owner.objectChanged();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        owner.objectChanged();
    }

    public void remove() {
        owner.objectRemoved(this);
    }
}
