/*
 * Formats a latitude or longitude as decimal degrees, degrees with decimal minutes, or
 * degrees-minutes-seconds, taking the hemisphere letter from the sign. It also converts
 * latitude/longitude to UTM or MGRS text and parses MGRS back to degrees using the WorldWind
 * coordinate classes. Every format uses Locale.US, so the decimal separator is always a dot.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

public class CoordinateConverter {
    public static String decDegs(double coordinate) {
        return String.format(Locale.US, "%.6f°", coordinate);
    }

    /**
     * Formats the absolute value with a hemisphere letter. Example: -33.5 as a latitude gives
     * "33.500000S"; zero counts as N or E.
     */
    public static String decDegsMicro(double coordinate, boolean isLatitude) {
        double degree = Math.abs(coordinate);
        String format = "";
        if (isLatitude) {
            if (coordinate < 0) {
                format = "%.6fS";
            }
            else {
                format = "%.6fN";
            }

        }
        else {
            if (coordinate < 0) {
                format = "%.6fW";
            }
            else {
                format = "%.6fE";
            }

        }
        return String.format(Locale.US, format, degree);
    }

    // Degrees and decimal minutes without separators, e.g. 4233.7800N
    public static String decMins(double coordinate, boolean isLatitude) {
        // tmp keeps the original sign for choosing the hemisphere letter after coordinate is made
        // positive.
        double tmp = coordinate;
        if(coordinate == 0) {
            return "00°00'00''";
        }
        else if(coordinate < 0) {
            coordinate *= -1;
        }
        // Truncation after the sign is removed gives the whole degrees. Example: 42.563 gives 42,
        // and minutes become 0.563 × 60 = 33.78, so a latitude prints as "4233.7800N".
        int degrees = (int)coordinate;
        double minutes = Math.abs(coordinate - degrees) * 60;

        String format = "";
        if (isLatitude) {
            if (tmp < 0) {
                format = "%d%07.4fS";
            }
            else {
                format = "%d%07.4fN";
            }

        }
        else {
            if (tmp < 0) {
                // Longitude degrees are padded to three digits and minutes to seven characters.
                // Example: -8.25 gives "00815.0000W".
                format = "%03d%07.4fW";
            }
            else {
                format = "%03d%07.4fE";
            }

        }

        return String.format(Locale.US, format, degrees, minutes);
    }

    // Degrees, minutes and seconds with symbols, e.g. 42°33'46.822''N
    public static String degMinSecs(double coordinate, boolean isLatitude) {
        double tmp = coordinate;
        if(coordinate == 0) {
            return "00°00'00''";
        }
        else if(coordinate < 0) {
            coordinate *= -1;
        }
        // Example: 42.562895 gives 42 degrees, then 0.562895 × 60 = 33.7737 minutes, and the
        // fraction 0.7737 × 60 = 46.422 seconds, so the output is "42°33'46.422''N".
        int degrees = (int)coordinate;
        double minutes = Math.abs(coordinate - degrees) * 60;
        double seconds = Math.abs(minutes - (int)minutes) * 60;

        String format = "";
        if (isLatitude) {
            if (tmp < 0) {
                format = "%d°%d'%.3f''S";
            }
            else {
                format = "%d°%d'%.3f''N";
            }

        }
        else {
            if (tmp < 0) {
                format = "%d°%d'%.3f''W";
            }
            else {
                format = "%d°%d'%.3f''E";
            }

        }

        return String.format(Locale.US, format,
                degrees, (int)minutes, seconds);
    }

    // Degrees, minutes and seconds without separators, e.g. 423346.822N
    public static String decMinSecs(double coordinate, boolean isLatitude) {
        double tmp = coordinate;
        if(coordinate == 0) {
            return "00°00'00''";
        }
        else if(coordinate < 0) {
            coordinate *= -1;
        }
        // Same split as degMinSecs, but minutes are padded to two digits and seconds to six
        // characters, and longitude degrees to three digits. Example: 42.562895 as a latitude
        // gives "423346.422N".
        int degrees = (int)coordinate;
        double minutes = Math.abs(coordinate - degrees) * 60;
        double seconds = Math.abs(minutes - (int)minutes) * 60;

        String format = "";
        if (isLatitude) {
            if (tmp < 0) {
                format = "%d%02d%06.3fS";
            }
            else {
                format = "%d%02d%06.3fN";
            }

        }
        else {
            if (tmp < 0) {
                format = "%03d%02d%06.3fW";
            }
            else {
                format = "%03d%02d%06.3fE";
            }

        }
        return String.format(Locale.US, format,
                degrees, (int)minutes, seconds);
    }

    /**
     * Returns the text that UTMCoord's toString produces for the point.
     */
    public static String utmFromLatLon(double latitude, double longitude) {
        UTMCoord utm = UTMCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
        return utm.toString();
    }

    public static String mgrsFromLatLon(double latitude, double longitude) {
        MGRSCoord utm = MGRSCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
        return utm.toString();
    }

    /**
     * Returns a two-element array of latitude then longitude, in degrees.
     */
    public static double[] latLonFromMgrs(String mgrs) {
        MGRSCoord utm = MGRSCoord.fromString(mgrs);
        return new double[] {utm.getLatitude().degrees ,utm.getLongitude().degrees};
    }
}
