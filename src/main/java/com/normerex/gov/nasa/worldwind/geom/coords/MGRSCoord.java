package com.normerex.gov.nasa.worldwind.geom.coords;

import com.normerex.gov.nasa.worldwind.geom.Angle;

/**
 * An MGRS coordinate, worked out by the served WorldWind package (gov.nasa:worldwind) on the
 * WGS84 ellipsoid, at 1 m precision.
 */
public class MGRSCoord {
    private final gov.nasa.worldwind.geom.coords.MGRSCoord coord;

    private MGRSCoord(gov.nasa.worldwind.geom.coords.MGRSCoord coord) {
        this.coord = coord;
    }

    public static MGRSCoord fromLatLon(Angle latitude, Angle longitude) {
        return new MGRSCoord(gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(
                gov.nasa.worldwind.geom.Angle.fromDegrees(latitude.degrees),
                gov.nasa.worldwind.geom.Angle.fromDegrees(longitude.degrees)));
    }

    /**
     * Parses text such as "31UDQ4825211935" or "31U DQ 48252 11935". A null globe makes WorldWind
     * use WGS84. Text it can't read throws an IllegalArgumentException.
     */
    public static MGRSCoord fromString(String mgrsString) {
        return new MGRSCoord(gov.nasa.worldwind.geom.coords.MGRSCoord.fromString(mgrsString, null));
    }

    // The position that the text names, to its precision (1 m for five-digit eastings)
    public Angle getLatitude() {
        return Angle.fromDegrees(coord.getLatitude().degrees);
    }

    public Angle getLongitude() {
        return Angle.fromDegrees(coord.getLongitude().degrees);
    }

    // Zone and band, square letters, easting and northing, e.g. "31UDQ 48252 11935"
    @Override
    public String toString() {
        return coord.toString();
    }
}
