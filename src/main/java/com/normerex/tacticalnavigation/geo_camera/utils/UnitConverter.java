/*
 * Static helpers that turn metric values into other units, latitude and longitude into
 * degree-minute-second or degree-decimal-minute text, and a heading into a compass-point label.
 * The conversion factors are public static fields used by the matching methods.
 */
package com.normerex.tacticalnavigation.geo_camera.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class UnitConverter {


    public static double METER_TO_KM = 0.001;

    public static double METER_TO_MILE = 0.0006214;

    public static double METERPERSECOND_TO_KMH = 3.6;
    /**
     * Rounded factors: 1 m/s is about 2.237 mph, and 1 km/h is about 0.621 mph.
     */
    public static double METERPERSECOND_TO_MPH = 2.23;

    public static double MILLIBARS_PER_IN = 0.0295301;

    public static double KMH_TO_MPH = 0.62;
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;

    public static double millibarsToPoundsPerInch(double millibars) {
        return MILLIBARS_PER_IN * millibars;
    }


    public static String convertLatitudeToDMS(double decimal) {
        // Exactly zero returns a fixed string with no hemisphere letter.
        if (decimal == 0) {
            return "00°00'00''";
        }
        boolean negative = decimal < 0;
        if (decimal < 0) {
            decimal = decimal * -1;
        }
        int degrees = (int)decimal;

        // Values are truncated, not rounded. 12.5125 gives 12°, 0.5125 × 60 = 30.75 so 30', and
        // 0.75 × 60 = 45", which formats as "12°30'45'' N". A negative value gives the same
        // numbers with S.
        int minutes = (int)( Math.abs(decimal-degrees) * 60.0);

        int seconds = (int)( Math.abs( Math.abs( (decimal-degrees) * 60) - minutes ) * 60.0 );

        String format = "";
        if (negative) {
            format = "%d°%d'%d'' S";
        } else {
            format = "%d°%d'%d'' N";
        }

        return String.format(format, degrees, minutes, seconds);
    }

    public static String convertLongitudeToDMS(double decimal) {
        if (decimal == 0) {
            return "00°00'00''";
        }
        boolean negative = decimal < 0;
        if (decimal < 0) {
            decimal = decimal * -1;
        }
        
        int degrees = (int)decimal;

        int minutes = (int)( Math.abs(decimal-degrees) * 60.0);

        // Same truncation as latitude; negative values are labelled W and others E.
        int seconds = (int)(Math.abs( Math.abs( (decimal-degrees) * 60) - minutes ) * 60.0);

        String format = "";
        if (negative) {
            format = "%d°%d'%d'' W";
        } else {
            format = "%d°%d'%d'' E";
        }

        return String.format(format, degrees, minutes, seconds);
    }

    public static String convertCoordinateToDMM(double decimal) {
        if (decimal == 0) {
            return  "00°00.00";
        }
       
        int degrees = (int)decimal;
        // Minutes come from the fractional part without its sign; the sign goes back on as a
        // leading "-". Example: −33.5 gives degrees −33, minutes 0.5 × 60 = 30, and "-33°30'".
        double value = Math.abs(decimal - degrees);
        value = value * 60.0;

        // Up to three decimals, rounded up, with no grouping. The default locale decides the
        // decimal mark, so 30.75 can appear as "30,75".
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);

        String result = formatter.format(value);

        return String.format("%s%d°%s'", decimal < 0 ? "-" : "", Math.abs(degrees), result);
    }

    public static double mpsToMph(double mps) {
        return METERPERSECOND_TO_MPH * mps;
    }

    public static double mpsToKmh(double mps) {
        return METERPERSECOND_TO_KMH * mps;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double meterToMiles(double meter) {
        return meter * METER_TO_MILE;
    }

    public static double meterToKm(double meter){
        return meter * METER_TO_KM;
    }

    public static double feetToMeter(double feet) {
        return feet * FEET_TO_METER;
    }

    public static double meterToFeet(double meter) {
        return meter * METER_TO_FEET;
    }

    public static String headingSymbol(int heading) {
        // Eight 45° sectors centred on the compass points. Headings 339–359 and 0–22 are N, and
        // for example 100 is E (68 < 100 ≤ 113).
        if (heading < 339 && heading > 22) {
            if (heading > 22 && heading <= 68) {
                return "NE";
            }

            if (heading > 68 && heading <= 113) {
                return "E";
            }

            if (heading > 113 && heading <= 158) {
                return "SE";
            }

            if (heading > 158 && heading <= 203) {
                return "S";
            }

            if (heading > 203 && heading <= 248) {
                return "SW";
            }

            if (heading > 248 && heading <= 293) {
                return "W";
            }

            if (heading > 293 && heading <= 338) {
                return "NW";
            }

            return "";
        } else {
            return "N";
        }
    }

}
