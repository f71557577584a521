/*
 * Formats a latitude or longitude given in decimal degrees as text in several notations. Every
 * String.format call passes Locale.US, so the decimal separator is a dot. The sign picks the
 * hemisphere letter, while the digits use the absolute value, and the minute and second forms
 * zero-pad to fixed widths. UTM and MGRS conversion go through the WorldWind coordinate classes,
 * and latLonFromMgrs turns MGRS text back into degrees.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.utils;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

public class CoordinateConverter {

    public static String decDegs(double decDegs){
        // Locale.US keeps a dot as the decimal separator, as in the other methods.
        return String.format(Locale.US,"%.6f°", decDegs);
    }

    public static String decDegsMicro(double decDegs, boolean isLatitude) {
        String direction;
        if(isLatitude)
            direction = decDegs < 0.0 ? "%.6fS" : "%.6fN";
        else
            direction = decDegs < 0.0 ? "%.6fW" : "%.6fE";
        // For example, -45.25 as a latitude gives 45.250000S.
        return String.format(Locale.US, direction, Math.abs(decDegs));
    }

    public static String decMins(double decDegs, boolean isLatitude) {
        // An exact zero returns this fixed text instead of the compact form built below.
        if(decDegs == 0.0) return "00°00'00''";
        double absCoordinate = decDegs < 0 ? decDegs * -1.0 : decDegs;
        int degree = (int)absCoordinate;
        double decMinutes = Math.abs(absCoordinate - degree)* (double)60.0;
        String format ;
        if(isLatitude)
            format = decDegs < 0.0 ? "%d%07.4fS" : "%d%07.4fN";
        else
            format = decDegs < 0.0 ? "%03d%07.4fW" : "%03d%07.4fE";

        // Degrees and minutes are joined with no separator, and only longitude degrees are padded:
        // 12.5 as a longitude gives 01230.0000E.
        return String.format(Locale.US, format,degree, decMinutes);
    }

    public static String degMinSecs(double decDegs, boolean isLatitude) {
        if(decDegs == 0.0) return "00°00'00''";
        double absCoordinate = decDegs < 0 ? decDegs * -1.0 : decDegs;

        int degree  = (int)absCoordinate;
        double decMinutes = (absCoordinate - degree) * 60.0;
        int int_min = (int)decMinutes;
        double decSecs = Math.abs(decMinutes - int_min) * 60.0;
        // Seconds that print as 60.000 carry into the minutes, e.g. 12.2 gives 12°12'0.000''.
        if (decSecs >= 59.9995) { decSecs = 0; int_min++; }
        // A carried minute can reach 60, which then rolls into the degrees.
        if (int_min == 60) { int_min = 0; degree++; }
        String  format;
        if(isLatitude)
            format = decDegs < 0.0 ? "%d°%d'%.3f''S" : "%d°%d'%.3f''N";
        else
            format = decDegs < 0.0 ? "%d°%d'%.3f''W" : "%d°%d'%.3f''E";
        return String.format(Locale.US, format, degree, int_min, decSecs);
    }

    public static String decMinSecs(double decDegs, boolean isLatitude) {
        if(decDegs == 0) return "00°00'00''";
        double absCoordinate = decDegs < 0.0 ? decDegs * -1.0 : decDegs;
        int degree  = (int)absCoordinate;
        double decMinutes = (absCoordinate - degree) * (double)60.0;
        int int_min = (int)decMinutes;
        double decSecs = Math.abs(decMinutes - int_min) * 60.0;
        // The same rounding carry as in degMinSecs applies here, since the padded seconds also
        // print three decimals.
        if (decSecs >= 59.9995) { decSecs = 0; int_min++; }
        if (int_min == 60) { int_min = 0; degree++; }
        String format;
        if(isLatitude)
            format = decDegs < 0.0 ? "%d%02d%06.3fS" : "%d%02d%06.3fN";
        else
            format = decDegs < 0.0 ? "%03d%02d%06.3fW" : "%03d%02d%06.3fE";
        // For example, -33.5 as a latitude gives 33 degrees, 30 minutes and 0 seconds, printed as
        // 333000.000S.
        return String.format(Locale.US, format, degree, int_min, decSecs);
    }

    public static String utmFromLatLon(double dLat, double dLong) {
        UTMCoord utmCoord = UTMCoord.fromLatLon(Angle.fromDegrees(dLat), Angle.fromDegrees(dLong));
        // The result is UTMCoord's own toString text.
        return utmCoord.toString();
    }

    public static String mgrsFromLatLon(double dLat, double dLong) {
        MGRSCoord mgrsCoord = MGRSCoord.fromLatLon(Angle.fromDegrees(dLat), Angle.fromDegrees(dLong));
        // MGRSCoord.fromLatLon computes the grid reference, and the string returned is its
        // toString form.
        return mgrsCoord.toString();
    }

    public static double[] latLonFromMgrs(String mgrsCoord) {
        MGRSCoord coord = MGRSCoord.fromString(mgrsCoord);
        // Returns latitude first, then longitude, both in degrees.
        return new double[] {coord.getLatitude().degrees, coord.getLongitude().degrees};
    }
}
