/*
 * Formats a latitude or longitude in degrees as text in several notations, and converts between
 * latitude/longitude and UTM or MGRS through the WorldWind coordinate classes. The decimal, minute
 * and second formatters each split off the sign and work on the magnitude. They then append a
 * hemisphere letter chosen from the original sign and the isLatitude flag. Every format uses
 * Locale.US so the decimal separator stays a dot, and the methods are static and keep no state.
 */
package com.normerex.tacticalnavigation.direction_cam.common;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Class converts position to a different coordinate .
 */


public class CoordinateConverter {


    /**
     * Keeps the sign and appends a degree mark with six decimals, e.g. -33.5 gives "-33.500000°".
     */
    public static String decDegs(double decDegs) {

        String decDegsInStringFormat = String.format(Locale.US, "%.6f" + "°", decDegs);
        return decDegsInStringFormat;
    }

    /**
     * The hemisphere letter replaces the sign, e.g. latitude -33.5 gives "33.500000S". Locale.US
     * keeps a dot as the decimal separator, as in decDegs.
     */
    public static String decDegsMicro(double decDegs, boolean isLatitude) {

        double dec = Math.abs(decDegs);
        String decDegsInStringFormat = null;
        if (isLatitude) {
            if (decDegs < 0)
                decDegsInStringFormat = String.format(Locale.US, "%.6f" + "S", dec);
            else
                decDegsInStringFormat = String.format(Locale.US, "%.6f" + "N", dec);
        } else {
            if (decDegs < 0)
                decDegsInStringFormat = String.format(Locale.US, "%.6f" + "W", dec);
            else
                decDegsInStringFormat = String.format(Locale.US, "%.6f" + "E", dec);
        }

        return decDegsInStringFormat;
    }


    /**
     * Writes whole degrees followed directly by zero-padded decimal minutes, e.g. latitude -33.5
     * gives deg 33 and min 0.5*60 = 30.0, so "3330.0000S"; longitude 5.25 pads degrees to three
     * digits, giving "00515.0000E". An exact 0 returns a fixed string before any formatting.
     */
    public static String decMins(double dec, boolean isLatitude) {

        if (dec == 0)
            return "00°00'00''";
        String decDegsInStringFormat = null;
        double decCopy = dec;
        if (decCopy < 0)
            decCopy *= -1;

        int deg = (int) decCopy;

        double minD = Math.abs(decCopy - deg);
        minD *= 60;

        double min = minD;


        if (isLatitude) {
            // The hemisphere is taken from the original signed value, since decCopy has already
            // been made positive.
            if (dec < 0)
                decDegsInStringFormat = String.format(Locale.US, "%d" + "%07.4f" + "S", deg, min);

            else
                decDegsInStringFormat = String.format(Locale.US, "%d" + "%07.4f" + "N", deg, min);
        } else {
            if (dec < 0)
                decDegsInStringFormat = String.format(Locale.US, "%03d" + "%07.4f" + "W", deg, min);

            else
                decDegsInStringFormat = String.format(Locale.US, "%03d" + "%07.4f" + "E", deg, min);

        }

        return decDegsInStringFormat;
    }

    /**
     * Splits the magnitude into whole degrees, whole minutes and decimal seconds, e.g. latitude
     * -33.5125 gives deg 33, minutes 0.5125*60 = 30.75 so min 30, and seconds 0.75*60 = 45.0,
     * producing "33°30'45.000''S".
     */
    public static String degMinSecs(double degrees, boolean isLatitude) {

        if (degrees == 0)
            return "00°00'00''";
        double degreesCopy = degrees;
        int deg;
        String degMinSecs = null;
        if (degreesCopy < 0)
            degreesCopy *= -1;

        deg = (int) degreesCopy;

        // BigDecimal.valueOf works from the double's decimal string form, so the fraction is
        // subtracted and scaled in decimal before going back to a double.
        double minD = BigDecimal.valueOf(degreesCopy).subtract(BigDecimal.valueOf(deg)).multiply(BigDecimal.valueOf(60)).doubleValue();

        int min = (int) minD;

        double secD = Math.abs(minD - min);
        secD *= 60;
        double sec = secD;


        if (isLatitude) {
            if (degrees < 0)
                degMinSecs = String.format(Locale.US, "%d" + "\u00b0" + "%d" + "'" + "%.3f" + "''" + "S", deg, min, sec);

            else
                degMinSecs = String.format(Locale.US, "%d" + "\u00b0" + "%d" + "'" + "%.3f" + "''" + "N", deg, min, sec);
        } else {
            if (degrees < 0)
                degMinSecs = String.format(Locale.US, "%d" + "\u00b0" + "%d" + "'" + "%.3f" + "''" + "W", deg, min, sec);

            else
                degMinSecs = String.format(Locale.US, "%d" + "\u00b0" + "%d" + "'" + "%.3f" + "''" + "E", deg, min, sec);

        }

        return degMinSecs;
    }


    /**
     * Uses the same split as degMinSecs but packs it without marks: latitude 33.5125 gives
     * "333045.000N". Minutes are padded to two digits, seconds use 06.3f, and longitude degrees
     * are padded to three digits.
     */
    public static String decMinSecs(double degrees, boolean isLatitude) {

        if (degrees == 0)
            return "00°00'00''";
        double degreesCopy = degrees;
        String degMinSecs = null;
        int deg;
        if (degreesCopy < 0)
            degreesCopy *= -1;

        deg = (int) degreesCopy;

        double minD = BigDecimal.valueOf(degreesCopy).subtract(BigDecimal.valueOf(deg)).multiply(BigDecimal.valueOf(60)).doubleValue();

        int min = (int) minD;

        double secD = Math.abs(minD - min);
        secD *= 60;
        double sec = secD;


        if (isLatitude) {
            if (degrees < 0)
                degMinSecs = String.format(Locale.US, "%d" + "%02d" + "%06.3f" + "S", deg, min, sec);

            else
                degMinSecs = String.format(Locale.US, "%d" + "%02d" + "%06.3f" + "N", deg, min, sec);
        } else {
            if (degrees < 0)
                degMinSecs = String.format(Locale.US, "%03d" + "%02d" + "%06.3f" + "W", deg, min, sec);

            else
                degMinSecs = String.format(Locale.US, "%03d" + "%02d" + "%06.3f" + "E", deg, min, sec);

        }

        return degMinSecs;
    }

    public static String utmFromLatLon(double lat, double lon) {

        // Angle.fromDegrees wraps the raw degree values; the text is whatever UTMCoord.toString
        // produces.
        UTMCoord utm = UTMCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon));

        return utm.toString();
    }

    public static String mgrsFromLatLon(double lat, double lon) {

        MGRSCoord mgrs = MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon));

        return mgrs.toString();
    }

    /**
     * Parses an MGRS string and returns a two-element array, latitude at index 0 and longitude at
     * index 1, both in degrees.
     */
    public static double[] latLonFromMgrs(String mgrsStr) {

        MGRSCoord mgrs = MGRSCoord.fromString(mgrsStr);

        double latLon[] = new double[2];


        latLon[0] = mgrs.getLatitude().degrees;
        latLon[1] = mgrs.getLongitude().degrees;

        return latLon;
    }




}
