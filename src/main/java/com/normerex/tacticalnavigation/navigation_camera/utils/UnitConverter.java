/*
 * Static helpers that turn decimal degrees into degree-minute-second or degree-decimal-minute
 * text, scale speeds and distances by fixed factors, and map a compass heading to one of eight
 * direction labels. The factors are public, non-final static fields that the matching methods
 * read, so changing one affects every later conversion.
 */
package com.normerex.tacticalnavigation.navigation_camera.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
    // speed
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double KMH_TO_MPH = 0.62;

    // distance
    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_KM = 0.001;
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;

    // pressure
    public static double MILLIBARS_PER_IN = 33.86387;

    /**
     * Truncates rather than rounds at each step. For 40.7128: degrees 40; 0.7128 * 60 = 42.768
     * gives minutes 42; 0.768 * 60 = 46.08 gives seconds 46; the result is 40°42'46'' N. Negative
     * input is made positive first and marked S. Exactly 0 returns a fixed string with no
     * hemisphere letter.
     */
    public static String convertLatitudeToDMS(double coordinate){
        String output;
        int degrees;
        int minutes;
        int seconds;
        double temp;

        if (coordinate == 0) {
            return "00°00'00''";
        }

        boolean isNegative = coordinate < 0;
        if (isNegative) {
            coordinate = coordinate * -1;
        }

        degrees = (int) coordinate;
        temp = Math.abs(coordinate - degrees) * 60;
        minutes = (int) temp;
        temp = Math.abs(temp - minutes) * 60;
        seconds = (int) temp;
        output = isNegative ? "%d°%d'%d'' S" : "%d°%d'%d'' N";

        return String.format(output, degrees, minutes, seconds);
    }

    /**
     * Uses the same truncating steps as convertLatitudeToDMS, with W for negative input and E
     * otherwise.
     */
    public static String convertLongitudeToDMS(double coordinate){
        String output;
        int degrees;
        int minutes;
        int seconds;
        double temp;

        if (coordinate == 0) {
            return "00°00'00''";
        }

        boolean isNegative = coordinate < 0;
        if (isNegative) {
            coordinate = coordinate * -1;
        }

        degrees = (int) coordinate;
        temp = Math.abs(coordinate - degrees) * 60;
        minutes = (int) temp;
        temp = Math.abs(temp - minutes) * 60;
        seconds = (int) temp;
        output = isNegative ? "%d°%d'%d'' W" : "%d°%d'%d'' E";

        return String.format(output, degrees, minutes, seconds);
    }

    /**
     * Keeps the sign on the degrees instead of adding a hemisphere letter. Minutes stay positive
     * through Math.abs. For example, -12.5 gives degrees -12 and minutes 30, so the result is
     * -12°30'.
     */
    public static String convertCoordinateToDMM(double coordinate){
        String output;
        int degrees;
        String minutes;
        double temp;

        if (coordinate == 0) {
            return "00°00.00";
        }

        degrees = (int) coordinate;
        temp = Math.abs(coordinate - degrees) * 60;

        // Uses the default locale, so the decimal separator follows the device settings. Minutes
        // keep at most three decimals, rounded away from zero.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        minutes = numberFormat.format(temp);

        // A value between -1 and 0 truncates to degrees 0 and loses its sign, so the minus is
        // added here: -0.25 gives -0°15'.
        output = (coordinate < 0 && degrees == 0) ? "-%d°%s'" : "%d°%s'";

        return String.format(output, degrees, minutes);
    }

    // speed
    public static double mpsToMph(double metersPerSecond){
        return metersPerSecond * UnitConverter.METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double metersPerSecond){
        return metersPerSecond * UnitConverter.METERPERSECOND_TO_KMH;
    }

    public static double mphToKmh(double milesPerHour){
        // The factor is the exact number of kilometres in a mile, written as a literal instead of
        // a field.
        return milesPerHour * 1.609344;
    }

    // distance
    public static double meterToMiles(double meter){
        return meter * UnitConverter.METER_TO_MILE;
    }

    public static double meterToKm(double meter){
        return meter * UnitConverter.METER_TO_KM;
    }
    public static double feetToMeter(double feet){
        return feet * UnitConverter.FEET_TO_METER;
    }
    public static double meterToFeet(double meter){
        return meter * UnitConverter.METER_TO_FEET;
    }

    // heading
    public static String headingSymbol(int heading){
        // Uses eight sectors of roughly 45 degrees. N covers 339 and above or 22 and below, so
        // negative values and values past 360 also give N. For example, 45 gives NE and 338 gives
        // NW.
        if (heading >= 339 || heading <= 22 ){
            return "N";
        }else if (heading > 22 && heading <= 68){
            return "NE";
        }else if (heading > 68 && heading <= 113){
            return "E";
        }else if (heading > 113 && heading <= 158){
            return "SE";
        }else if (heading > 158 && heading <= 203){
            return "S";
        }else if (heading > 203 && heading <= 248){
            return "SW";
        }else if (heading > 248 && heading <= 293){
            return "W";
        }else if (heading > 293 && heading <= 338){
            return "NW";
        }else{
            return "";
        }
    }
}
