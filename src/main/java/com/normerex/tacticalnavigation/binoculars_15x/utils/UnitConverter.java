/*
 * Converts navigation readings for display: coordinates become degree-minute-second or
 * degree-decimal-minute text, speeds and distances switch between metric and imperial units, and
 * an integer heading becomes one of eight compass letters. All members are static. The only shared
 * state is the public multiplier fields. They are not final, so reassigning one changes every
 * later conversion that reads it.
 */
package com.normerex.tacticalnavigation.binoculars_15x.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
    /**
     * The speed and distance fields are plain multipliers: a value in the first unit times the
     * field gives the second unit, e.g. 10 m/s times 3.6 is 36 km/h.
     */
    public static double KMH_TO_MPH = 0.62;
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_KM = 0.001;
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;
    public static double MILLIBARS_PER_IN = 33.86387;

    /**
     * Truncates rather than rounds at each step. BigDecimal.valueOf works from the double's
     * decimal string, so -33.8688 gives 33 degrees, 52.128 minutes and 7 seconds, printed unpadded
     * as "33°52'7'' S". Exactly 0 returns the padded text with no hemisphere letter.
     */
    public static String convertLatitudeToDMS(double latitude) {
        String result;
        if (latitude == 0) {
            result = "00°00'00''";
        } else {
            double newLatitude = latitude;
            if (latitude < 0) newLatitude = latitude * -1;
            BigDecimal exactLatitude = BigDecimal.valueOf(newLatitude);
            int degree = exactLatitude.intValue();
            BigDecimal minute = exactLatitude.subtract(BigDecimal.valueOf(degree)).multiply(BigDecimal.valueOf(60));
            int minuteInteger = minute.intValue();
            int seconds = minute.subtract(BigDecimal.valueOf(minuteInteger)).multiply(BigDecimal.valueOf(60)).intValue();
            if (latitude < 0)
                result = String.format("%d°%d'%d'' S", degree, minuteInteger, seconds);
            else
                result = String.format("%d°%d'%d'' N", degree, minuteInteger, seconds);
        }
        return result;
    }

    /**
     * Same steps as the latitude version with W/E in place of S/N, e.g. 151.2093 gives
     * "151°12'33'' E".
     */
    public static String convertLongitudeToDMS(double longitude) {
        String result;
        if (longitude == 0) {
            result = "00°00'00''";
        } else {
            double newLongitude = longitude;
            if (longitude < 0) newLongitude = longitude * -1;
            BigDecimal exactLongitude = BigDecimal.valueOf(newLongitude);
            int degree = exactLongitude.intValue();
            BigDecimal minute = exactLongitude.subtract(BigDecimal.valueOf(degree)).multiply(BigDecimal.valueOf(60));
            int minuteInteger = minute.intValue();
            int seconds = minute.subtract(BigDecimal.valueOf(minuteInteger)).multiply(BigDecimal.valueOf(60)).intValue();
            if (longitude < 0)
                result = String.format("%d°%d'%d'' W", degree, minuteInteger, seconds);
            else
                result = String.format("%d°%d'%d'' E", degree, minuteInteger, seconds);
        }
        return result;
    }

    public static String convertCoordinateToDMM(double degrees) {
        String result;
        if (degrees == 0) {
            result = "00°00.00";
        } else {
            // The cast truncates toward zero. The sign is taken from degrees, so -12.5 shows as
            // "-12°30'" and -0.5 as "-0°30'". Minutes always come from absolute values.
            int degree = (int) degrees;
            double minute1 = (Math.abs(degrees) - Math.abs(degree)) * 60;
            NumberFormat formatter = NumberFormat.getNumberInstance();
            // Minutes keep up to three decimals rounded away from zero, with no grouping and the
            // default locale's decimal separator. So 45.123456 gives 7.40736 minutes, shown as
            // "45°7.408'". Exactly 0 returns "00°00.00" with no minute mark.
            formatter.setMaximumFractionDigits(3);
            formatter.setRoundingMode(RoundingMode.UP);
            formatter.setGroupingUsed(false);
            String minute_string = formatter.format(minute1);

            result = String.format("%s%d°%s'", degrees < 0 ? "-" : "", Math.abs(degree), minute_string);
        }
        return result;
    }

    /**
     * These speed and distance helpers read the class fields at call time, so they follow any
     * reassignment of those fields.
     */
    public static double mpsToMph(double mps) {
        return mps * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double mps) {
        return mps * METERPERSECOND_TO_KMH;
    }

    public static double meterToMiles(double meter) {
        return meter * METER_TO_MILE;
    }

    public static double meterToKm(double meter) {
        return meter * METER_TO_KM;
    }

    public static double feetToMeter(double feet) {
        return feet * FEET_TO_METER;
    }

    public static double meterToFeet(double meter) {
        return meter * METER_TO_FEET;
    }

    /**
     * Splits the circle into eight sectors of about 45 degrees, with N spanning 339 through 22. N
     * also takes anything at or above 339 or at or below 22, so negative and over-360 headings
     * give N. Every int lands in some sector, so the empty default is never returned; for example
     * 45 gives NE and 200 gives S.
     */
    public static String headingSymbol(int heading) {
        String headingSym = "";
        if (heading >= 339 || heading <= 22) headingSym = "N";
        else if (heading > 22 && heading <= 68) headingSym = "NE";
        else if (heading > 68 && heading <= 113) headingSym = "E";
        else if (heading > 113 && heading <= 158) headingSym = "SE";
        else if (heading > 158 && heading <= 203) headingSym = "S";
        else if (heading > 203 && heading <= 248) headingSym = "SW";
        else if (heading > 248 && heading <= 293) headingSym = "W";
        else if (heading > 293 && heading <= 338) headingSym = "NW";
        return headingSym;
    }

    /**
     * Uses its own literal factor rather than a class field, so reassigning those fields does not
     * affect it.
     */
    public static double mphToKmh(double mph) {
        double km = mph * 1.609344;
        return km;
    }

}
