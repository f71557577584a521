/*
 * Formats latitude and longitude as truncated degree-minute-second text with a hemisphere letter.
 * It does this like UnitConverter's methods of the same names, but in plain double arithmetic and
 * with a double-quote seconds mark, e.g. -33.8688 gives 33°52'7" S.
 */
package com.normerex.tacticalnavigation.binoculars_15x.utils;

public class Utilities {
    public static String convertLatitudeToDMS(double latitude) {
        String result;
        if (latitude == 0) {
            result = "00°00'00''";
        } else {
            double newLatitude = latitude;
            if (latitude < 0) newLatitude = latitude * -1;
            int degree = (int) newLatitude;
            // Binary subtraction can leave a fraction slightly below a whole minute or second, and
            // the casts then drop it to the lower value. Exactly 0 still returns the text with two
            // single quotes and no letter.
            double minute = (newLatitude - degree) * 60;
            int minuteInteger = (int) minute;
            int seconds = (int) ((minute - minuteInteger) * 60);
            if (latitude < 0)
                result = String.format("%d°%d'%d\" S", degree, minuteInteger, seconds);
            else
                result = String.format("%d°%d'%d\" N", degree, minuteInteger, seconds);
        }

        return result;
    }

    public static String convertLongitudeToDMS(double longitude) {
        String result;
        if (longitude == 0) {
            result = "00°00'00''";
        } else {
            double newLongitude = longitude;
            if (longitude < 0) newLongitude = longitude * -1;
            int degree = (int) newLongitude;
            double minute = (newLongitude - degree) * 60;
            int minuteInteger = (int) minute;
            int seconds = (int) ((minute - minuteInteger) * 60);
            if (longitude < 0)
                result = String.format("%d°%d'%d\" W", degree, minuteInteger, seconds);
            else
                result = String.format("%d°%d'%d\" E", degree, minuteInteger, seconds);
        }
        return result;
    }


}
