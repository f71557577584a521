package com.normerex.gov.nasa.worldwind.geom.coords;

import com.normerex.gov.nasa.worldwind.geom.Angle;

/**
 * A UTM coordinate, worked out by the served WorldWind package (gov.nasa:worldwind) on the WGS84
 * ellipsoid.
 */
public class UTMCoord {
    private final gov.nasa.worldwind.geom.coords.UTMCoord coord;

    private UTMCoord(gov.nasa.worldwind.geom.coords.UTMCoord coord) {
        this.coord = coord;
    }

    public static UTMCoord fromLatLon(Angle latitude, Angle longitude) {
        return new UTMCoord(gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(
                gov.nasa.worldwind.geom.Angle.fromDegrees(latitude.degrees),
                gov.nasa.worldwind.geom.Angle.fromDegrees(longitude.degrees)));
    }

    // Zone, hemisphere, easting and northing, e.g. "31 N 448251.81788455776E 5411935.123220261N"
    @Override
    public String toString() {
        return coord.toString();
    }
}
