package com.normerex.tacticalnavigation.gps_test_data.common;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

/**
 * This class will have all Coordinate Conversion methods.
 */
public class CoordinateConverter {

    /**
     * Convert lat long to formats like decimal degrees
     *
     * @param degree latitude or longitude
     **/
    public static String decDegs(double degree)
    {
        // Locale.US keeps a dot as the decimal separator on every device, e.g. -12.5 gives
        // "-12.500000°"; the sign is kept and no hemisphere letter is added.
        return String.format(Locale.US, "%.6f°", degree);
    }

    /**
     * Convert lat long to formats like decimal degrees Micro
     *
     * @param degree latitude or longitude based on parameter isLatitude
     **/
    public static String decDegsMicro(double degree, boolean isLatitude){

        // The sign picks the hemisphere letter and the number is printed unsigned, e.g. -33.5 as
        // latitude gives "33.500000S". Locale.US keeps a dot as the decimal separator, as in
        // decDegs.
        String ret;
        if (isLatitude)
        {
            if (degree < 0)
                ret = "%.6fS";
            else
                ret = "%.6fN";
        }
        else
        {
            if (degree < 0)
                ret = "%.6fW";
            else
                ret = "%.6fE";
        }

        double tempDeg = Math.abs(degree);
        return String.format(Locale.US, ret, tempDeg);
    }

    /**
     * Convert latitude longitude in DecMins format
     *
     * @param degree latitude or longitude based on parameter isLatitude
     **/
    public static String decMins(double degree, boolean isLatitude){
        // Exactly zero, including -0.0, returns this fixed text instead of the compact hemisphere
        // form.
        if (degree == 0)
        {
            return "00°00'00''";
        }
        String ret;
        // Keeps the original sign for choosing the hemisphere letter after degree is made
        // positive.
        double tempDeg = degree;
        if (degree < 0)
        {
            degree = degree * -1;
        }
        // degree is non-negative here, so the cast truncates to the whole degrees.
        int intDegs = (int) degree;
        double decPart = Math.abs(degree - intDegs);
        // Example: 12.5 gives 12 degrees and 30.0 minutes, printed "1230.0000N". Longitude degrees
        // are zero-padded to three digits, e.g. 5.25 gives "00515.0000E". Minutes are padded to two
        // digits, e.g. 12.1 gives "1206.0000N".
        double minsPart = decPart * 60;
        if (isLatitude)
        {
            if (tempDeg < 0)
                ret = "%d%07.4fS";
            else
                ret = "%d%07.4fN";
        }
        else
        {
            if (tempDeg < 0)
                ret = "%03d%07.4fW";
            else
                ret = "%03d%07.4fE";
        }

        return String.format(Locale.US, ret, intDegs, minsPart);
    }

    /**
     * Convert degree minutes seconds
     *
     * @param degree latitude or longitude based on parameter isLatitude
     **/
    public static String degMinSecs(double degree, boolean isLatitude){
        if (degree == 0)
        {
            return "00°00'00''";
        }
        String ret;
        double tempDeg = degree;
        if (degree < 0)
        {
            degree = degree * -1;
        }
        // Example: 12.5125 splits into 12 degrees and 30.75 minutes, then 30 minutes and 45
        // seconds, giving "12°30'45.000''N".
        int intDegs = (int) degree;
        double decPart = Math.abs(degree - intDegs);
        double minsPart = decPart * 60;

        int intMins = (int)minsPart;
        double decPartMins = Math.abs(minsPart - intMins);
        double sec = decPartMins * 60;
        if (sec >= 59.9995)
        {
            sec = 0;
            intMins++;
        }
        if (intMins == 60)
        {
            intMins = 0;
            intDegs++;
        }

        if (isLatitude)
        {
            if (tempDeg < 0)
                ret = "%d°%d'%.3f''S";
            else
                ret = "%d°%d'%.3f''N";
        }
        else
        {
            if (tempDeg < 0)
                ret = "%d°%d'%.3f''W";
            else
                ret = "%d°%d'%.3f''E";
        }

        return String.format(Locale.US, ret, intDegs, intMins, sec);
    }

    /**
     * Convert latitude and longitude to utm
     *
     * @param lat latitude
     * @param lon longitude
     **/
    public static String utmFromLatLon(double lat, double lon)
    {
        return UTMCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon)).toString();
    }

    /**
     * Convert latitude or longitude to degrees, minutes and seconds without separators
     *
     * @param degree latitude or longitude based on parameter isLatitude
     **/
    public static String decMinSecs(double degree, boolean isLatitude){
        // Exactly zero returns the separated DMS text, not the compact form built below.
        if (degree == 0)
        {
            return "00°00'00''";
        }
        String ret;
        double tempDeg = degree;
        if (degree < 0)
        {
            degree = degree * -1;
        }
        int intDegs = (int) degree;
        double decPart = Math.abs(degree - intDegs);
        double minsPart = decPart * 60;

        int intMins = (int)minsPart;
        double decPartMins = Math.abs(minsPart - intMins);
        double sec = decPartMins * 60;
        if (sec >= 59.9995)
        {
            sec = 0;
            intMins++;
        }
        if (intMins == 60)
        {
            intMins = 0;
            intDegs++;
        }

        if (isLatitude)
        {
            if (tempDeg < 0)
                ret = "%d%02d%06.3fS";
            else
                ret = "%d%02d%06.3fN";
        }
        else
        {
            if (tempDeg < 0)
                ret = "%03d%02d%06.3fW";
            else
                ret = "%03d%02d%06.3fE";
        }

        // Same split as degMinSecs without separators, e.g. 12.5125 latitude gives "123045.000N".
        // Longitude degrees are padded to three digits, e.g. 5.5125 gives "0053045.000E".
        return String.format(Locale.US, ret, intDegs, intMins, sec);
    }

    /**
     * Convert latitude and longitude to mgrs
     *
     * @param lat latitude
     * @param lon longitude
     **/
    public static String mgrsFromLatLon(double lat, double lon)
    {
        return MGRSCoord.fromLatLon(Angle.fromDegrees(lat), Angle.fromDegrees(lon)).toString();
    }

    /**
     * Convert mgrs to latitude and longitude in decimal degrees
     *
     * @param mgrs mgrs value
     **/
    public static double[] latLonFromMgrs(String mgrs){
        // Returns {latitude, longitude} in decimal degrees, in that order.
        MGRSCoord mgrsC = MGRSCoord.fromString(mgrs);

        return new double[] {
                mgrsC.getLatitude().degrees,
                mgrsC.getLongitude().degrees
        };
    }
}
