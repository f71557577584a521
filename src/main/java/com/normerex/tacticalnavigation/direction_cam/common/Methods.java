/*
 * Supplies display, date, time and coordinate text helpers for the direction camera activity it is
 * built with. All helpers except getScreenSize catch their own exceptions, record them to
 * Crashlytics, and return an empty string or null instead of throwing. getCurrentCoordinate ties
 * in CoordinateConverter: it formats one location in every supported notation and returns the one
 * selected by index.
 */
package com.normerex.tacticalnavigation.direction_cam.common;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;

import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Methods extends Application {

    private DirectionCamPrepareActivity context;


    public Methods(DirectionCamPrepareActivity context) {
        this.context = context;
    }

    /**
     * Returns {width, height} in pixels from the activity's default display metrics.
     */
    public int[] getScreenSize() {
        int[] screenSize = new int[2];
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenSize[0] = displayMetrics.widthPixels;
        screenSize[1] = displayMetrics.heightPixels;
        return screenSize;
    }

    public String getWeekDay() {
        String dayName = "";
        try {
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance uses the default time zone and locale. The switch maps
            // DAY_OF_WEEK to a fixed English three-letter name, so the output does not follow the
            // device language.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            switch (day) {
                case Calendar.SUNDAY:
                    dayName = "Sun";
                    break;
                case Calendar.MONDAY:
                    dayName = "Mon";
                    break;
                case Calendar.TUESDAY:
                    dayName = "Tue";
                    break;
                case Calendar.WEDNESDAY:
                    dayName = "Wed";
                    break;
                case Calendar.THURSDAY:
                    dayName = "Thu";
                    break;
                case Calendar.FRIDAY:
                    dayName = "Fri";
                    break;
                case Calendar.SATURDAY:
                    dayName = "Sat";
                    break;
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return dayName;
    }

    public String getDayInfo() {
        String date = "";

        try {
            Date now = new Date();
            // Produces a zero-padded day, month and four-digit year separated by dots, in the
            // device's current time zone.
            date = new SimpleDateFormat("dd.MM.yyyy").format(now);
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return date;
    }


    public String getTimeInfo() {
        String time = "";
        try {
            Date c = Calendar.getInstance().getTime();
            // HH gives a 24-hour clock, so the result runs from 00:00:00 to 23:59:59.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            time = df.format(c);
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return time;
    }

    public Bitmap loadBitmapFromView(View v) {

        Bitmap b = null;
        try {
            // Renders the view at its current size. A view not yet laid out has zero width or
            // height, createBitmap then throws, and the caught failure leaves null as the result.
            b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return b;

    }

    /**
     * Position picks the notation: 0 degrees-minutes-seconds, 1 packed DMS, 2 UTM, 3 signed
     * decimal degrees, 4 decimal degrees with hemisphere, 5 degrees with decimal minutes, 6 MGRS;
     * any other value returns an empty string.
     */
    public String getCurrentCoordinate(int position, Location mCurrentLocation) {

        String coord = "";
        try {


            double latitude = mCurrentLocation.getLatitude();
            double longitude = mCurrentLocation.getLongitude();


            // Every notation is built before the switch, so a failure in any converter, or a null
            // location, records the exception and returns the empty string, even for a position
            // that would not use that notation. Latitude and longitude are joined by four spaces,
            // e.g. position 0 with -33.5125, 151.0 gives "Deg Min Secs  33°30'45.000''S
            // 151°0'0.000''E".
            String degMinSecs = CoordinateConverter.degMinSecs(latitude,
                    true) + "    " + CoordinateConverter.degMinSecs(longitude, false);
            String decDegs = CoordinateConverter.decDegs(latitude
                    ) + "    " + CoordinateConverter.decDegs(longitude);
            String decDegsMicro = CoordinateConverter.decDegsMicro(latitude,
                    true) + "    " + CoordinateConverter.decDegsMicro(longitude, false);
            String decMins = CoordinateConverter.decMins(latitude,
                    true) + "    " + CoordinateConverter.decMins(longitude, false);
            String decMinSecs = CoordinateConverter.decMinSecs(latitude,
                    true) + "    " + CoordinateConverter.decMinSecs(longitude, false);
            String utmFromLatLon = CoordinateConverter.utmFromLatLon(latitude,
                    longitude);
            String mgrsFromLatLon = CoordinateConverter.mgrsFromLatLon(latitude,
                    longitude);


            switch (position) {

                case 0:
                    coord = "Deg Min Secs  " + degMinSecs;
                    break;
                case 1:
                    coord = "Dec Mins Secs  " + decMinSecs;
                    break;
                case 2:
                    coord = "UTM  " + utmFromLatLon;
                    break;
                case 3:
                    coord = "Dec Degs  " + decDegs;
                    break;
                case 4:
                    coord = "Dec Degs Micro  " + decDegsMicro;
                    break;
                case 5:
                    coord = "Dec Mins  " + decMins;
                    break;
                case 6:
                    coord = "MGRS,USNG  " + mgrsFromLatLon;
                    break;
            }
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return coord;
    }




}
