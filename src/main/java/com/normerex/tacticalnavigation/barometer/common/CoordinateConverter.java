/*
 * Formats a latitude or longitude in degrees as text in several notations, and converts between
 * degree pairs and UTM or MGRS strings through the WorldWind coordinate classes. Each format uses
 * Locale.US, so the decimal separator is a dot. The minute and second forms work on the absolute
 * value and carry the sign as an N/S or E/W letter.
 */
package com.normerex.tacticalnavigation.barometer.common;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.math.BigDecimal;
import java.util.Locale;

public class CoordinateConverter {
    public static String decDegs(double degree){
        return (String.format(Locale.US, "%.6f°",degree));
    }

    /**
     * The sign becomes a hemisphere letter, e.g. latitude -33.5 gives "33.500000S". Locale.US
     * keeps a dot as the separator, as in decDegs.
     */
    public static String decDegsMicro(double degree, boolean isLat) {
        String result;
        if (isLat) {
            result = degree < 0.0 ? "%.6fS" : "%.6fN";
        } else {
            result = degree < 0.0 ? "%.6fW" : "%.6fE";
        }
        return (String.format(Locale.US, result, Math.abs(degree) ));
    }

    public static String decMins(double degree,boolean isLat)
    {
        // Exactly 0 skips formatting and returns this fixed text with no hemisphere letter;
        // degMinSecs and decMinSecs do the same.
        if (degree == 0) {
            return ("00°00'00''");
        }else{
            // The split is done on the absolute value: for -33.5 as latitude, deg is 33 and min
            // 30.0, giving "3330.0000S". A longitude's degrees are padded to three digits, so 5.25
            // gives "00515.0000E".
            double y=(degree<0.0)?degree*(-1):degree;
            int deg = (int) y;
            double min = 60 * Math.abs(y - deg);
            String result;
            if (isLat) {
                result = (degree < 0.0) ? "%d%07.4fS" : "%d%07.4fN";
            } else {
                result = (degree < 0.0) ? "%03d%07.4fW" : "%03d%07.4fE";
            }
            return (String.format(Locale.US, result, deg, min));
        }
    }

    public static String  degMinSecs(double degree, boolean isLat) {
        if (degree == 0) {
            return ("00°00'00''");
        }

        String result;
        double y=(degree<0.0)?degree*(-1):degree;
        int deg=(int)y;
        // BigDecimal.valueOf uses the double's shortest decimal text, so the fraction is taken in
        // decimal. For 40.7625, 0.7625 times 60 is exactly 45.75 minutes, which gives 45 whole
        // minutes and 45.000 seconds, formatted "40°45'45.000''N".
        double min=BigDecimal.valueOf(y).subtract(BigDecimal.valueOf(deg)).multiply(BigDecimal.valueOf(60)).doubleValue();
        int min1 = (int) min;
        double sec=(Math.abs(min-min1)*60);

        if(isLat){
            result=(degree<0.0)?"%d°%d'%.3f''S":"%d°%d'%.3f''N";
        }else{
            result=(degree<0.0)?"%d°%d'%.3f''W":"%d°%d'%.3f''E";
        }

        return (String.format(Locale.US, result, deg, min1, sec) );
    }

    public static String  decMinSecs(double degree, boolean isLat) {
        if (degree == 0) {
            return ("00°00'00''");
        }

        String result;
        double y=(degree<0.0)?degree*(-1):degree;
        int deg=(int)y;
        double min=BigDecimal.valueOf(y).subtract(BigDecimal.valueOf(deg)).multiply(BigDecimal.valueOf(60)).doubleValue();
        int min1 = (int) min;
        double sec=(Math.abs(min-min1)*60);

        if(isLat){
            // Same split as degMinSecs, but the fields are joined with no separators; minutes and
            // seconds are zero-padded.
            result=(degree<0.0)?"%d%02d%06.3fS":"%d%02d%06.3fN";
        }else{
            // Longitude degrees pad to three digits and seconds to the 00.000 width, so -73.5
            // gives "0733000.000W".
            result=(degree<0.0)?"%03d%02d%06.3fW":"%03d%02d%06.3fE";
        }

        return (String.format(Locale.US, result, deg, min1, sec));
    }

    public static String utmFromLatLon(double latDeg, double lonDeg) {
        return UTMCoord.fromLatLon(Angle.fromDegrees(latDeg), Angle.fromDegrees(lonDeg)).toString();
    }

    public static String mgrsFromLatLon(double latDeg, double lonDeg) {
        return MGRSCoord.fromLatLon(Angle.fromDegrees(latDeg), Angle.fromDegrees(lonDeg)).toString();
    }

    /**
     * Returns latitude then longitude, in degrees, taken from the parsed MGRS coordinate.
     */
    public static double[] latLonFromMgrs(String mgrs){
        MGRSCoord mgrsCoord=MGRSCoord.fromString(mgrs);
        return new double[]{mgrsCoord.getLatitude().degrees, mgrsCoord.getLongitude().degrees};
    }
}
