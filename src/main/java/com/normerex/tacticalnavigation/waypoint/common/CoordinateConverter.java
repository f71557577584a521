/*
 * Static helpers that turn one decimal-degree latitude or longitude into display text in several
 * formats, and convert between latitude/longitude and UTM or MGRS through WorldWind's coordinate
 * classes. The lettered formats drop the sign and append N/S for latitude or E/W for longitude.
 * The minute and second forms split the absolute value into whole degrees, then multiply the
 * fraction by 60 for minutes and again for seconds. Every String.format uses Locale.US, so the
 * decimal mark is always a period whatever the device locale.
 */
package com.normerex.tacticalnavigation.waypoint.common;

import com.normerex.gov.nasa.worldwind.geom.Angle;
import com.normerex.gov.nasa.worldwind.geom.coords.MGRSCoord;
import com.normerex.gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.Locale;

public class CoordinateConverter
{
    public static String decDegs(double number)
    {
        // The sign is kept, so -12.5 gives "-12.500000°".
        return String.format(Locale.US, "%.6f\u00B0", number);
    }

    public static String decDegsMicro(double number, boolean isLatitude)
    {
        // The sign moves into the letter: latitude 48.8566 gives "48.856600N", and longitude
        // -2.3522 gives "2.350000W" style output with no minus sign.
        double coordinate = Math.abs(number);

        if(isLatitude==true)
        {
            if(number<0.0)
            {
                return String.format(Locale.US, "%.6f" + "S", coordinate);
            }
            else
            {
                return String.format(Locale.US, "%.6f" + "N", coordinate);
            }
        }
        else
        {
            if(number<0.0)
            {
                return String.format(Locale.US, "%.6f" + "W", coordinate);
            }
            else
            {
                return String.format(Locale.US, "%.6f" + "E", coordinate);
            }
        }
    }

    public static String decMins(double number, boolean isLatitude)
    {
        String nStr;
        String coordinatesAsStr;

        // An exact zero, including -0.0, returns a fixed string with no hemisphere letter, and
        // this branch skips the format pattern used below.
        if(number==0.0)
        {
            coordinatesAsStr  = "00\u00B000'00''";
        }
        else
        {
            double coordinate;
            double neg=1.0;

            if(number<0.0)
                neg=-1.0;

            coordinate=neg*number;
            // The cast truncates toward zero, which on the now non-negative value gives the whole
            // degrees.
            int holder1= (int) (coordinate);

            // Example: latitude 48.8566 gives holder1 48 and minutes 0.8566*60 = 51.396, which
            // formats as "4851.3960N".
            double multiplyM = Math.abs(coordinate-holder1)*60;

            // Longitude degrees are zero-padded to three digits because they can reach 180. For
            // example, -2.3522 gives "00221.1320W".
            if(isLatitude==true)
                nStr = "%d%.4f";
            else
                nStr = "%03d%.4f";


            if(isLatitude==true)
            {
                if(number<0.0)
                {
                   nStr = nStr +"S";
                }
                else
                {
                    nStr = nStr + "N";
                }
            }
            else
            {
                if(number<0.0)
                {
                    nStr = nStr + "W";
                }
                else
                {
                    nStr = nStr + "E";
                }

            }
            coordinatesAsStr = String.format(Locale.US, nStr, holder1, multiplyM);
        }

        return coordinatesAsStr;
    }

    public static String degMinSecs(double number, boolean isLatitude)
    {
        String nStr;
        String coordinatesAsStr;

        if(number==0.0)
        {
            coordinatesAsStr  = "00\u00B000'00''";
        }
        else
        {

            double coordinate;
            double neg=1.0;

            if(number<0.0)
                neg=-1.0;

            coordinate=neg*number;
            int holder1= (int) coordinate;

            double multiplyM = Math.abs(coordinate-holder1)*60;
            // Example: 48.8566 gives 48 degrees, minutes 51.396 truncated to 51, and seconds
            // 0.396*60 = 23.76, which formats as "48°51'23.760''N".
            int holder2= (int) multiplyM;
            double multiplyS = Math.abs(multiplyM-holder2)*60;

            nStr = "%d\u00B0%d'%.3f''";

            if(isLatitude==true)
            {
                if(number<0.0)
                {
                    nStr = nStr + "S";
                }
                else
                {
                    nStr = nStr +  "N" ;
                }
            }
            else
            {
                if(number<0.0)
                {
                    nStr = nStr + "W";
                }
                else
                {
                    nStr = nStr + "E";
                }

            }
            coordinatesAsStr = String.format(Locale.US, nStr,holder1,holder2,multiplyS);
        }

        return coordinatesAsStr;
    }

    public static String decMinSecs(double number, boolean isLatitude)
    {
            String nStr;
        String coordinatesAsStr;

        if(number==0.0)
        {
            coordinatesAsStr  = "00\u00B000'00''";
        }
        else
        {

            double coordinate;
            double neg=1.0;

            if(number<0.0)
                neg=-1.0;

            coordinate=neg*number;
            int holder1= (int) (coordinate);

            double multiplyM = Math.abs(coordinate-holder1)*60;
            int holder2= (int)multiplyM;
            double multiplyS = Math.abs(multiplyM-holder2)*60;

            // The same split as degMinSecs, run together without symbols. For example, 48.8566
            // gives "485123.760N", and longitude -2.3522 gives "002217.920W".
            if(isLatitude==true)
                nStr = "%d%d%.3f";
            else
                nStr = "%03d%d%.3f";


            if(isLatitude==true)
            {
                if(number<0.0)
                {
                   nStr = nStr + "S";
                }
                else
                {
                    nStr = nStr + "N";
                }
            }
            else
            {
                if(number<0.0)
                {
                    nStr = nStr +  "W";
                }
                else
                {
                    nStr = nStr + "E";
                }

            }
            coordinatesAsStr = String.format(Locale.US, nStr,holder1,holder2,multiplyS);
        }

        return coordinatesAsStr;
    }

    /**
     * The result is whatever UTMCoord's toString produces for the point.
     */
    public static String utmFromLatLon(double latitude, double longitude)
    {
        UTMCoord utmCoord = UTMCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
        return utmCoord.toString();
    }

    public static String mgrsFromLatLon(double latitude, double longitude)
    {
        MGRSCoord mgrsCoord = MGRSCoord.fromLatLon(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));
        return mgrsCoord.toString();
    }

    public static double[] latLonFromMgrs(String coord) // Returns [latDegs, lonDegs]
    {
        // Nothing here catches errors from parsing, so however MGRSCoord.fromString handles a
        // malformed string reaches the caller directly.
        MGRSCoord mgrsCoord = MGRSCoord.fromString(coord);
        return new double[] {mgrsCoord.getLatitude().degrees, mgrsCoord.getLongitude().degrees};
    }
}
