/*
 * Static helpers that format latitude and longitude as degrees-minutes-seconds or
 * degrees-decimal-minutes text. It also scales speeds and distances by fixed factors and maps a
 * heading in degrees to one of eight compass points.
 */
package com.normerex.tacticalnavigation.altimeter_gps.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {

    // Prepare for conversions

    public static double METERPERSECOND_TO_KMH = 3.6, KMH_TO_MPH = 0.62, METER_TO_FEET = 3.2808399, FEET_TO_METER = 0.3048, METERPERSECOND_TO_MPH = 2.23, METER_TO_MILE = 0.0006214, METER_TO_KM = 0.001,
            MILLIBARS_PER_IN = 33.86387;


    /**
     * Works on the absolute value and truncates at each step. For example, 12.5125 gives 12
     * degrees, 30.75 minutes, then 45 seconds, producing 12°30'45'' N; a negative input gets S
     * instead. An input of exactly zero returns a fixed string with no hemisphere letter.
     */
    public static String convertLatitudeToDMS(double coordinate) {

        if (coordinate == 0)
            return "00°00'00''";

        double a = coordinate;
        if (coordinate < 0)
            a *= -1;

        double degreeDecimal = a;
        double degreePart = degreeDecimal - (int) degreeDecimal;
        int degreeInteger = (int) degreeDecimal;
        double minutesDecimal = Math.abs(degreePart) * 60;
        double minutesPart = minutesDecimal - (int) minutesDecimal;
        int minutesInteger = (int) minutesDecimal;
        double seconds = Math.abs(minutesPart) * 60;
        int secondsInteger = (int) seconds;
        return coordinate < 0 ? String.format("%d°%d'%d'' S", degreeInteger, minutesInteger, secondsInteger) : String.format("%d°%d'%d'' N", degreeInteger, minutesInteger, secondsInteger);
    }

    /**
     * Same steps as the latitude version, with E and W as suffixes; for example, -0.25 gives
     * 0°15'0'' W.
     */
    public static String convertLongitudeToDMS(double coordinate) {
        if (coordinate == 0)
            return "00°00'00''";

        double a = coordinate;
        if (coordinate < 0)
            a *= -1;

        double degreeDecimal = a;
        double degreePart = degreeDecimal - (int) degreeDecimal;
        int degreeInteger = (int) degreeDecimal;
        double minutesDecimal = Math.abs(degreePart) * 60;
        double minutesPart = minutesDecimal - (int) minutesDecimal;
        int minutesInteger = (int) minutesDecimal;
        double seconds = Math.abs(minutesPart) * 60;
        int secondsInteger = (int) seconds;
        return coordinate < 0 ? String.format("%d°%d'%d'' W", degreeInteger, minutesInteger, secondsInteger) : String.format("%d°%d'%d'' E", degreeInteger, minutesInteger, secondsInteger);
    }

    /**
     * Keeps the sign in the degree count, so -12.5 gives -12°30'. Casting truncates toward zero,
     * so for values between -1 and 0 the degree count is 0 and the minus sign is added by hand:
     * -0.5 gives -0°30'.
     */
    public static String convertCoordinateToDMM(double coordinate) {

        if (coordinate == 0)
            return "00°00.00";

        double degreeDecimal = coordinate; // Store the entire number.
        double degreePart = degreeDecimal - (int) degreeDecimal; // Save everything after the decimal point.
        int degreeInteger = (int) degreeDecimal; // Save everything before the decimal point.
        double minutesDecimal = Math.abs(degreePart) * 60; // Convert the degree part and save it.
        // Minutes keep at most three decimals, rounded away from zero (30.1234 becomes 30.124),
        // without grouping. The decimal separator follows the device's default locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setRoundingMode(RoundingMode.UP);
        numberFormat.setGroupingUsed(false);
        String minutesDecimalString = numberFormat.format(minutesDecimal);
        return String.format("%s%d°%s'", coordinate < 0 && degreeInteger == 0 ? "-" : "", degreeInteger, minutesDecimalString);
    }

    public static double mpsToMph(double mps) {
        return mps * METERPERSECOND_TO_MPH;
    }

    public static double mpsToKmh(double mps) {
        return mps * METERPERSECOND_TO_KMH;
    }

    public static double mphToKmh(double mph) {
        // Uses the international mile factor directly rather than one of the shared fields.
        return mph * 1.609344;
    }

    public static double meterToMiles(double m) {
        return m * METER_TO_MILE;
    }

    public static double meterToKm(double m) {
        return m * METER_TO_KM;
    }

    public static double feetToMeter(double feet) {
        return feet * FEET_TO_METER;
    }

    public static double meterToFeet(double m) {
        return m * METER_TO_FEET;
    }

    /**
     * Splits the circle into eight sectors of about 45 degrees. Every int falls in one branch:
     * negative values and values above 360 yield N, and the empty string is never returned.
     */
    public static String headingSymbol(int heading) {
        if (heading >= 339 || heading <= 22)
            return "N";
        else if (heading > 22 && heading <= 68)
            return "NE";
        else if (heading > 68 && heading <= 113)
            return "E";
        else if (heading > 113 && heading <= 158)
            return "SE";
        else if (heading > 158 && heading <= 203)
            return "S";
        else if (heading > 203 && heading <= 248)
            return "SW";
        else if (heading > 248 && heading <= 293)
            return "W";
        else if (heading > 293 && heading <= 338)
            return "NW";
        else
            return "";
    }

}
