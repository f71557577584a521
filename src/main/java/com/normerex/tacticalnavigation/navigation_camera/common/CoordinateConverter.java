/*
 * Turns one latitude or longitude in signed decimal degrees into display text in several
 * notations, and converts between latitude/longitude and UTM or MGRS strings through the WorldWind
 * coordinate classes. The text methods drop the sign and show it as a hemisphere letter instead,
 * N/S for latitude and E/W for longitude, chosen by the isLatitude flag. The minute and second
 * variants split the absolute value into whole degrees, then multiply each leftover fraction by
 * 60.
 */
package com.normerex.tacticalnavigation.navigation_camera.common;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

public class CoordinateConverter {

    /**
     *  23.345906°, 111.525879°
     */
    public  static String decDegs(double degree)  {
        return String.format(Locale.US,"%.6f\u00B0",degree);
    }
    /**
     *  23.345906N, 111.525879E
     */
    public  static String decDegsMicro(double degree,boolean isLatitude)  {
        // Locale.US is passed, so the decimal separator is a point, as in decDegs.
        String format="%.6f";
        if (isLatitude){
            // Example: latitude -23.3459061 gives "23.345906S"; the sign only picks the letter,
            // and the absolute value is printed.
            format+=degree<0?"S":"N";
        }else {
            format+=degree<0?"W":"E";
        }
        return String.format(Locale.US,format,Math.abs(degree));
    }

    /**
     *  2320.7544N, 11131.5527E
     */
    public  static String decMins(double degree,boolean isLatitude)  {
        // Exactly zero short-circuits to a fixed text with no hemisphere letter.
        if (degree==0)
            return "00°00'00''";

        boolean negative=degree<0;
        if (negative){
            degree*=-1.0;
        }
        int degree1 = (int) degree;
        // Example: 23.345906 gives degree1 23 and min 0.345906 × 60 = 20.75436, printed as
        // "2320.7544N"; the minutes width of 7 counts the point and four decimals.
        double min = Math.abs(degree - degree1) * 60.0;
        String format="%d%07.4f";
        if (isLatitude){
            format+=negative?"S":"N";
        }else {
            // Only longitude degrees are padded to three digits, e.g. 5.5 gives "00530.0000E".
            // Minutes are always padded to two integer digits.
            format="%03d%07.4f";
            format+=negative?"W":"E";
        }

        return String.format(Locale.US,format,degree1,min);
    }
    /**
     *  23°20'45.262''N, 111°31'33.164''E
     */
    public  static String degMinSecs(double degree,boolean isLatitude)  {
        if (degree==0)
            return "00°00'00''";

        boolean negative=degree<0;
        if (negative){
            degree*=-1.0;
        }

        int degree1 = (int) degree;
        double min = Math.abs(degree - degree1) * 60.0;
        int min1 = (int) min;
        double sec = Math.abs(min - min1) * 60.0;
        // Seconds this close to 60 would round to "60.000" under %.3f, so they carry into minutes,
        // and 60 minutes carry into degrees; e.g. 23.99999999 prints as 24°0'0.000''N.
        if (sec >= 59.9995) { sec = 0; min1++; }
        if (min1 == 60) { min1 = 0; degree1++; }
        String format="%d°";
        if (isLatitude){
            if (negative) {
                format+="%d'%.3f''S";
            }else {
                format+="%d'%.3f''N";
            }
        }else {
            if (negative) {
                format+="%d'%.3f''W";
            }else {
                format+="%d'%.3f''E";
            }
        }

        return String.format(Locale.US,format,degree1,min1, sec);
    }
    /**
     *  232045.262N, 1113133.164E
     */
    public  static String decMinSecs(double degree,boolean isLatitude)  {
        if (degree==0)
            return "00°00'00''";

        boolean negative=degree<0;
        if (negative){
            degree*=-1.0;
        }

        int degree1 = (int) degree;
        double min = Math.abs(degree - degree1) * 60.0;
        int min1 = (int) min;
        // Example for longitude 111.525879: min 31.55274, min1 31, sec 0.55274 × 60 ≈ 33.164,
        // giving "1113133.164E".
        double sec = Math.abs(min - min1) * 60.0;
        if (sec >= 59.9995) { sec = 0; min1++; }
        if (min1 == 60) { min1 = 0; degree1++; }
        // Fields are run together; minutes and seconds are padded to two integer digits.
        // Longitude gets three-digit degrees.
        String format="%d";
        // Latitude degrees are not padded, so 5.5 gives "53000.000N".
        if (isLatitude){
            if (negative) {
                format+="%02d%06.3fS";
            }else {
                format+="%02d%06.3fN";
            }
        }else {
            if (negative) {
                format="%03d%02d";
                format+="%06.3fW";
            }else {
                format="%03d%02d";
                format+="%06.3fE";
            }
        }
        return String.format(Locale.US,format,degree1,min1, sec);
    }
    public static String utmFromLatLon(double latitude, double longitude) {
        // The output text is whatever UTMCoord.toString produces; no formatting is applied here.
        UTMCoord utmCoord= UTMCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
        return utmCoord.toString();
    }

    public static String mgrsFromLatLon(double latitude, double longitude) {
        MGRSCoord mgrsCoord= MGRSCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
        return mgrsCoord.toString();
    }
    public static double[] latLonFromMgrs(String mgrsString) {
        MGRSCoord mgrsCoord = MGRSCoord.fromString(mgrsString);
        // Returns a two-element array, latitude first, both in degrees.
        return new double[]{mgrsCoord.getLatitude().degrees,mgrsCoord.getLongitude().degrees};
    }
}
