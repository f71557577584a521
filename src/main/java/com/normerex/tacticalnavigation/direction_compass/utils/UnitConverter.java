/*
 * Turns decimal degrees into degree-minute-second or degree-decimal-minute strings, scales speeds
 * and lengths by fixed factors, and maps a heading in degrees to a compass letter. Every member is
 * static, and the only shared state is the public factor fields, which the conversion methods read
 * at call time.
 */
package com.normerex.tacticalnavigation.direction_compass.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {
    public static String convertLatitudeToDMS(double input) {

        // Exactly zero returns a zero-padded string with no hemisphere letter; any other value is
        // printed unpadded.
        if(input == 0){
            return "00°00'00''";
        }
        double degrees = input;
        if(degrees < 0)
            degrees *= -1;

        int wholeDegree = (int) degrees;
        // The sign was stripped above, so only the hemisphere letter carries it; minutes and
        // seconds are truncated, not rounded: -33.8688 gives 33 degrees, 52.128 minutes and 7.68
        // seconds, printed as 33°52'7'' S.
        double minutes = Math.abs(degrees - wholeDegree) * 60;
        int wholeMinutes = (int)minutes;
        double seconds = Math.abs(minutes - wholeMinutes) * 60;

        String str;
        if(input < 0)
            str = "%d°%d'%d'' S";
        else
            str = "%d°%d'%d'' N";


        String text = String.format(str, wholeDegree, wholeMinutes, (int)seconds);

        return text;
    }

    public static String convertLongitudeToDMS(double input) {

        if(input == 0){
            return "00°00'00''";
        }
        double degrees = input;
        if(degrees < 0)
            degrees *= -1;

        int wholeDegree = (int) degrees;
        double minutes = Math.abs(degrees - wholeDegree) * 60;
        int wholeMinutes = (int)minutes;
        double seconds = Math.abs(minutes - wholeMinutes) * 60;

        String str;
        if(input < 0)
            str = "%d°%d'%d'' W";
        else
            str = "%d°%d'%d'' E";

        String text = String.format(str, wholeDegree, wholeMinutes, (int)seconds );

        return text;
    }

    public static String convertCoordinateToDMM(double input) {

        if(input == 0){
            return "00°00.00";
        }

        // The cast truncates toward zero, so the degree keeps its sign: -12.25 gives -12 and 15
        // minutes.
        int wholeDegree = (int) input;
        double minutes = Math.abs(input - wholeDegree) * 60;

        NumberFormat form = NumberFormat.getNumberInstance();
        // Keeps at most three decimals and rounds away from zero, so 52.1281 becomes 52.129; the
        // default locale chooses the decimal separator.
        form.setMaximumFractionDigits(3);
        form.setRoundingMode(RoundingMode.UP );
        form.setGroupingUsed(false);

        String minutesText = form.format(minutes);

        // For inputs between -1 and 0 the cast gives 0 and loses the sign, so a minus is added by
        // hand: -0.5 prints -0°30'.
        String str = (input < 0 && wholeDegree == 0) ? "-%d°%s'" : "%d°%s'";
        String text = String.format(str, wholeDegree, minutesText );

        return text;
    }
	
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double mpsToMph(double m) {
        return m * METERPERSECOND_TO_MPH;
    }

    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double mpsToKmh(double m) {
        return m * METERPERSECOND_TO_KMH;
    }

    public static double METER_TO_MILE = 0.0006214;
    public static double meterToMiles(double m) { return m * METER_TO_MILE; }

    public static double METER_TO_KM = 0.001;
    public static double meterToKm(double m) { return m * METER_TO_KM; }

    public static double KMH_TO_MPH = 0.62;
    public static double mphToKmh(double m) { return m * 1.609344; }

    public static double FEET_TO_METER = 0.3048;
    public static double feetToMeter(double m) { return m * FEET_TO_METER; }

    public static double METER_TO_FEET = 3.2808399;
    public static double meterToFeet(double m) {
        return m * METER_TO_FEET;
    }


    public static double MILLIBARS_PER_IN = 33.86387;

    public static String headingSymbol(int degree){
        String headingSymbol;
        // Eight 45-degree sectors with inclusive upper bounds, each with a leading space; north
        // covers both ends, so 339 and negative inputs give N, while 45 gives NE.
        if (degree <= 22 || degree > 338)
            headingSymbol = " N";
        else if (degree > 22 && degree <= 68)
            headingSymbol = " NE";
        else if (degree > 68 && degree <= 113)
            headingSymbol = " E";
        else if (degree > 113 && degree <= 158)
            headingSymbol = " SE";
        else if (degree > 158 && degree <= 203)
            headingSymbol = " S";
        else if (degree > 203 && degree <= 248)
            headingSymbol = " SW";
        else if (degree > 248 && degree <= 293)
            headingSymbol = " W";
        else if (degree > 293 && degree <= 338)
            headingSymbol = " NW";
        else
            headingSymbol = "";
        return headingSymbol;
    }
}
