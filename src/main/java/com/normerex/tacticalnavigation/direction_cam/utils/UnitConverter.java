/*
 * Static helpers that turn coordinates into degree-minute-second or degree-decimal-minute text,
 * convert speeds, distances and lengths by fixed factors, and map a heading in degrees to one of
 * eight compass labels. The methods share only the public conversion factors and keep no other
 * state.
 */
package com.normerex.tacticalnavigation.direction_cam.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter
{

    /**
     * Multiplicative factors used by the converter methods; they are public and not final, so
     * assigning one changes every later conversion.
     */
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;
    public static double METER_TO_MILE = 0.0006214;
    public static double KMH_TO_MPH = 0.62;
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double METER_TO_KM = 0.001;
    public static double MILLIBARS_PER_IN = 33.86387;

    /**
     * Splits the absolute value into whole degrees, whole minutes from the fraction times 60, and
     * seconds from the fraction times 3600 modulo 60, each truncated. BigDecimal.valueOf works
     * from the decimal text of the double. For example, 12.345 gives fraction 0.345, minutes 20
     * (from 20.7) and seconds 1242 % 60 = 42, so the result is "12°20'42'' N". A negative input
     * picks S, and exactly 0 returns the fixed string with no hemisphere letter.
     */
    public static String convertLatitudeToDMS(final double latitude)
    {
        if(latitude == 0) return "00°00'00''";

        double l = latitude < 0 ? -1 * latitude : latitude;

        int latitudeInSeconds = (int)l;
        latitudeInSeconds = BigDecimal.valueOf(l).subtract(BigDecimal.valueOf(latitudeInSeconds)).multiply(BigDecimal.valueOf(60)).intValue();

        int latitudeInSeconds2 = (int)l;
        latitudeInSeconds2 = BigDecimal.valueOf(l).subtract(BigDecimal.valueOf(latitudeInSeconds2)).multiply(BigDecimal.valueOf(3600)).intValue() % 60;

        return latitude < 0 ? String.format("%d°%d'%d'' S", (int)l, latitudeInSeconds, latitudeInSeconds2) : String.format("%d°%d'%d'' N", (int)l, latitudeInSeconds, latitudeInSeconds2);
    }

    /**
     * Same steps as the latitude version, with W for negative values and E otherwise; -0.5 gives
     * "0°30'0'' W".
     */
    public static String convertLongitudeToDMS(final double longitude)
    {
        if(longitude == 0) return "00°00'00''";

        double l = longitude < 0 ? -1 * longitude : longitude;

        int longitudeInSeconds = (int)l;
        longitudeInSeconds = BigDecimal.valueOf(l).subtract(BigDecimal.valueOf(longitudeInSeconds)).multiply(BigDecimal.valueOf(60)).intValue();

        int longitudeInSeconds2 = (int)l;
        longitudeInSeconds2 = BigDecimal.valueOf(l).subtract(BigDecimal.valueOf(longitudeInSeconds2)).multiply(BigDecimal.valueOf(3600)).intValue() % 60;

        return longitude < 0 ? String.format("%d°%d'%d'' W", (int)l, longitudeInSeconds, longitudeInSeconds2) : String.format("%d°%d'%d'' E", (int)l, longitudeInSeconds, longitudeInSeconds2);
    }

    /**
     * The degree is truncated toward zero and the minutes come from the absolute fraction, so
     * -12.5 gives "-12°30'". For -0.5 the sign survives only through the prefix, giving "-0°30'".
     * Minutes are rounded up to at most three fraction digits in the default locale, so the
     * decimal separator may be a comma.
     */
    public static String convertCoordinateToDMM(double coordinate)
    {
        if(coordinate == 0) return "00°00.00";

        int degree = (int)coordinate;
        double minuteInDecimal = (double) (Math.abs(coordinate - degree)) * 60;

        NumberFormat nf = NumberFormat.getNumberInstance();
        int decimal = 3;    /////Set default number of fraction digits to 3
        nf.setMaximumFractionDigits(decimal);   /////Set Maximum number of decimal digits to display
        nf.setRoundingMode(RoundingMode.UP);  /////Set Rounding mode to UP
        nf.setGroupingUsed(false);
        final String minutePart = nf.format(minuteInDecimal);

        return String.format("%s%d°%s'", coordinate < 0 ? "-" : "", Math.abs(degree), minutePart);
    }

    public static double mpsToMph(double value)
    {
        return value * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double value)
    {
        return value * METERPERSECOND_TO_KMH;
    }

    public static double meterToMiles(double value)
    {
        return value * METER_TO_MILE;
    }

    public static double meterToKm(double value)
    {
        return value * METER_TO_KM;
    }

    public static double feetToMeter(double feet)
    {
        return feet * FEET_TO_METER;
    }

    public static double meterToFeet(double meter) { return meter * METER_TO_FEET; }

    /**
     * Each octant covers the degrees above one bound up to and including the next: 23 to 68 is NE
     * and 294 to 338 is NW. Values 0 to 22, 339 and above, and negative values all fall through to
     * N.
     */
    public static String headingSymbol(int degree)
    {
        String symbol = "N";
        if (degree < 339 && degree > 22) {
            if (degree > 22 && degree <= 68) {
                symbol = "NE";
            } else if (degree > 68 && degree <= 113) {
                symbol = "E";
            } else if (degree > 113 && degree <= 158) {
                symbol = "SE";
            } else if (degree > 158 && degree <= 203) {
                symbol = "S";
            } else if (degree > 203 && degree <= 248) {
                symbol = "SW";
            } else if (degree > 248 && degree <= 293) {
                symbol = "W";
            } else if (degree > 293 && degree <= 338) {
                symbol = "NW";
            }

        }
        else
        {
            symbol = "N";
        }

        return symbol;
    }

    public static double mphToKmh(double value)
    {
        // Uses the exact length of a mile in kilometres rather than one of the stored factors.
        return value * 1.609344 ;
    }

}
