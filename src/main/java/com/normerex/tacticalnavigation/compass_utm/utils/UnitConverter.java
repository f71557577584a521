/*
 * Stateless conversions for a navigation display: scalar unit factors, compass-point names from a
 * heading in degrees, latitude and longitude as degrees-minutes-seconds or
 * degrees-decimal-minutes, and a latitude/longitude to UTM string. Each method reads only its
 * arguments and the static factor fields. The factor fields are public and non-final, so
 * reassigning one changes every later conversion that uses it.
 */
package com.normerex.tacticalnavigation.compass_utm.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class UnitConverter {
    public static double METER_TO_MILE = 0.0006214;
    public static double METER_TO_KM = 0.001;
    public static double METERPERSECOND_TO_MPH = 2.23;
    public static double METERPERSECOND_TO_KMH = 3.6;
    public static double KMH_TO_MPH = 0.62;
    public static double FEET_TO_METER = 0.3048;
    public static double METER_TO_FEET = 3.2808399;
    public static double MILLIBARS_PER_IN = 0.0295301;
    public static double KM_TO_MIL = 0.621371;

    /**
     * North covers 22 and below and 339 and above. Other headings are shifted down by 23 and
     * matched to the first 45-degree step they fit: 100 becomes 77, which fails 45 but fits 90,
     * giving "E"; 338 becomes 315, which fits the seventh step, giving "NW".
     */
    public static String headingSymbol(int heading) {
        String[] licznikowySymbole = {
                "NE",
                "E",
                "SE",
                "S",
                "SW",
                "W",
                "NW"
        };

        String symbol = "";
        if(heading <= 22 || heading >= 339){
            symbol = "N";
        }else{
            // 45-degree sectors following the north sector
            final int difference = 45;
            heading -= 23;
            for(int s = 0; s<licznikowySymbole.length; ++s){
                if(heading <= (s+1)*difference){
                    symbol = licznikowySymbole[s];
                    break;
                }
            }
        }

        return symbol;
    }

    /**
     * Rounds to a whole degree, e.g. 100°F gives 37.78, which rounds to 38.
     */
    public static long fahrenheitToCelcius(double fahr) {
        double celc = (fahr - 32) * (5.0 / 9.0);
        return Math.round(celc);
    }

    public static double millibarsToPoundsPerInch(double mbar) {
        return mbar * MILLIBARS_PER_IN;
    }

    public static double poundsPerInchToMillibars(double pIn) {
        return pIn / MILLIBARS_PER_IN;
    }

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

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double kmToMil(double km) {
        return km * KM_TO_MIL;
    }

    public static double milTokm(double mil) {
        return mil * 1.60934;
    }

    /**
     * Zero returns a fixed string with no hemisphere letter. Otherwise the absolute value is
     * split, e.g. 12.5 gives 12 degrees, minutes 0.5 × 60 = 30 (held in secs) and seconds 0, so
     * the result is "12°30'0'' N"; a negative input picks S. Each part is truncated, not rounded,
     * and BigDecimal.valueOf works from the double's decimal text, so 12.5 subtracts to exactly
     * 0.5.
     */
    public static String convertLatitudeToDMS(double latitude) {
        if (latitude == 0.0){
            return "00°00'00''";
        }

        double inputVal = latitude;
        if (latitude < 0.0){
            latitude *= -1.0;
        }

        int latDegrees = (int) latitude;
        BigDecimal latMinutes = BigDecimal.valueOf(latitude).subtract(BigDecimal.valueOf(latDegrees)).multiply(BigDecimal.valueOf(60));
        int secs = latMinutes.intValue();
        int latSeconds = latMinutes.subtract(BigDecimal.valueOf(secs)).multiply(BigDecimal.valueOf(60)).intValue();

        String template = "%d°%d'%d'' N";
        if( inputVal < 0.0) {
            template = "%d°%d'%d'' S";
        }
        return String.format(template, latDegrees, secs, latSeconds);
    }

    /**
     * Same steps as convertLatitudeToDMS, with E for positive input and W for negative, e.g. -0.75
     * gives "0°45'0'' W".
     */
    public static String convertLongitudeToDMS(double longitude) {
        if (longitude == 0.0){
            return "00°00'00''";
        }

        double inputVal = longitude;
        if (longitude < 0.0){
            longitude *= -1.0;
        }

        int longDegrees = (int) longitude;
        BigDecimal longMinutes = BigDecimal.valueOf(longitude).subtract(BigDecimal.valueOf(longDegrees)).multiply(BigDecimal.valueOf(60));
        int secs = longMinutes.intValue();
        int longSeconds = longMinutes.subtract(BigDecimal.valueOf(secs)).multiply(BigDecimal.valueOf(60)).intValue();

        String template = "%d°%d'%d'' E";
        if( inputVal < 0.0) {
            template = "%d°%d'%d'' W";
        }
        return String.format(template, longDegrees, secs, longSeconds);
    }

    public static String convertCoordinateToDMM(double coordinate) {
        if (coordinate == 0.0){
            return "00°00.00";
        }

        // The cast truncates toward zero, so the sign stays on the degrees while minutes come from
        // the absolute value, e.g. -12.5 → -12°30'. Between -1 and 0 the degrees are 0, so the
        // sign is written before them: -0.5 → -0°30'.
        int coordDegrees = (int) coordinate;
        // Absolute values keep minutes non-negative, e.g. -12.5 gives 0.5 × 60 = 30.
        double coordMinutes = (Math.abs(coordinate) - Math.abs(coordDegrees)) * 60;
        // The default locale's format is used, so the decimal separator may be a comma. Up to
        // three fraction digits are kept, rounding away from zero (30.1231 becomes 30.124), with
        // no grouping separators.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(3);
        formatter.setRoundingMode(RoundingMode.UP);
        formatter.setGroupingUsed(false);
        String sCoordMinutes = formatter.format(coordMinutes);

        return String.format("%s%d°%s'", coordinate < 0 && coordDegrees == 0 ? "-" : "", coordDegrees, sCoordMinutes);
    }

    /**
     * The zone is the 6-degree longitude column. The band letter comes from 8-degree latitude rows
     * between -72 and 72, with C below and X above, and the easting and northing come from the
     * series below.
     */
    public static String getUtm(double lat, double lon)
    {
        int utmz = 0;
        int utmb = 0;
        double utme = 0.0;
        double utmn = 0.0;

        // e.g. lon 21 gives 21/6 + 31 = 34.5, so zone 34. Floor keeps negative longitudes in the
        // right zone: lon -3 gives 30.5, so zone 30.
        int a = (int) Math.floor((lon / 6) + 31); // longitude zone
        utmz = a;
        char b;
        if (lat < -72) {
            b = 'C';
        } else if (lat < -64) {
            b = 'D';
        } else if (lat < -56) {
            b = 'E';
        } else if (lat < -48) {
            b = 'F';
        } else if (lat < -40) {
            b = 'G';
        } else if (lat < -32) {
            b = 'H';
        } else if (lat < -24) {
            b = 'J';
        } else if (lat < -16) {
            b = 'K';
        } else if (lat < -8) {
            b = 'L';
        } else if (lat < 0) {
            b = 'M';
        } else if (lat < 8) {
            b = 'N';
        } else if (lat < 16) {
            b = 'P';
        } else if (lat < 24) {
            b = 'Q';
        } else if (lat < 32) {
            b = 'R';
        } else if (lat < 40) {
            b = 'S';
        } else if (lat < 48) {
            b = 'T';
        } else if (lat < 56) {
            b = 'U';
        } else if (lat < 64) {
            b = 'V';
        } else if (lat < 72) {
            b = 'W';
        } else {
            b = 'X';
        }
        // utmb holds the band letter as its char code and is cast back to char when formatting.
        utmb = b;

        double latRad = lat * Math.PI / 180;
        double e2 = 0.006739496742;     // WGS84
        double radius = 6399593.625;    // WGS84
        // Central meridian of the zone in radians, e.g. 6 × 34 − 183 = 21° for zone 34.
        double latCtr = (6 * a - 183) * Math.PI / 180;

        double tmpE = Math.cos(latRad) * Math.sin(lon * Math.PI / 180 - latCtr);
        // 0.5·ln((1+x)/(1−x)) is the inverse hyperbolic tangent of tmpE.
        double xxI = 0.5 * Math.log((1 + tmpE) / (1 - tmpE));
        double nuI = radius * 0.9996 / Math.sqrt(1 + e2 * Math.pow(Math.cos(latRad), 2));
        double psiI = Math.atan(Math.tan(latRad) / Math.cos(lon * Math.PI / 180 - latCtr)) - latRad;
        double yyI = psiI * 0.9996 * radius / Math.sqrt(1 + e2 * Math.pow(Math.cos(latRad), 2));

        double xx2 = e2 / 2 * Math.pow(xxI, 2) * Math.pow(Math.cos(latRad), 2);
        double nuL = nuI * xxI * (1 + xx2 / 3);
        double aaL = latRad + Math.sin(2 * latRad) / 2;
        double cc2 = ((3 * aaL) + (Math.sin(2 * latRad) * Math.pow(Math.cos(latRad), 2))) / 4;
        double cc4 = (5 * cc2 + Math.sin(2 * latRad) * Math.pow(Math.cos(latRad), 2) * Math.pow(Math.cos(latRad), 2)) / 3;
        double c2I = 0.9996 * radius * (latRad - 0.005054622556 * aaL + 4.258201531e-05 * cc2 - 1.674057895e-07 * cc4);
        double psiL = yyI * (1 + xx2) + c2I;

        // rounded to centimetres; southern bands get the 10,000 km false northing
        utme = Math.round((nuL + 500000) * 100) * 1e-2;
        utmn = Math.round((psiL + (b < 'N' ? 10000000 : 0)) * 100) * 1e-2;

        // Locale.US fixes the number formatting, and %.0f prints whole metres, so the centimetre
        // rounding above does not show in the text.
        return String.format(Locale.US,"%d%s %.0fm E %.0fm N", utmz, (char) utmb, utme, utmn);
    }

}
