/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of Google Play services maps: keeps what is set on
 * it; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final MapObjectOwner owner;
    private final List<LatLng> points;
    private float width;
    private int color;
    private final boolean visible;
    private Object tag;

    /**
     * The clickable and geodesic options are dropped, unlike Play services, where
     * Polyline.isClickable and isGeodesic report them.
     */
    public Polyline(PolylineOptions options, MapObjectOwner owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.visible = options.visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        owner.objectChanged();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        owner.objectChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.objectRemoved(this);
    }
}
