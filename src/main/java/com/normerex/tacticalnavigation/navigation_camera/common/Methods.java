/*
 * Collects helpers for the navigation camera screen that read from the activity passed in: screen
 * size, connectivity, and the coordinate format setting in its configSettings. The remaining
 * methods stand alone: current weekday, date and clock strings in UTC and local time, Joda
 * DateTime conversions, a share text with a Google Maps link for a location, and a bitmap snapshot
 * of a view. Several methods catch every exception, record it to Crashlytics and return an empty
 * or null result instead.
 */
package com.normerex.tacticalnavigation.navigation_camera.common;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Methods extends Application {

    private final NavigationCameraPrepareActivity context;

    public Methods(NavigationCameraPrepareActivity context){
        this.context=context;
    }





    /**
     * Returns {width, height} in pixels, taken from the default display's metrics.
     */
    public int[] getScreenSize(){
        int[] size=new int[2];
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        size[0] = displayMetrics.widthPixels;
        size[1] = displayMetrics.heightPixels;

        return size;
    }


    public String getWeekDay(){
        String[] days={"SUN","MON","TUE","WED","THU","FRI","SAT"};
        String dayName="";
        try {
            Calendar calendar=Calendar.getInstance();
            // Maps Calendar's day constants to the three-letter names; dayName stays empty if no
            // case matches or an exception is caught.
            switch(calendar.get(Calendar.DAY_OF_WEEK)){
                case Calendar.MONDAY:
                    dayName=days[1];
                    break;
                case Calendar.TUESDAY:
                    dayName=days[2];
                    break;
                case Calendar.WEDNESDAY:
                    dayName=days[3];
                    break;
                case Calendar.THURSDAY:
                    dayName=days[4];
                    break;
                case Calendar.FRIDAY:
                    dayName=days[5];
                    break;
                case Calendar.SATURDAY:
                    dayName=days[6];
                    break;
                case Calendar.SUNDAY:
                    dayName=days[0];
                    break;
            }

        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return dayName;
    }

    /**
     * Both strings format the same instant in the default time zone: index 0 is month first, index
     * 1 is day first.
     */
    public String[] getDayInfo(){
        Date currentTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy");
        String USA_date=dateFormat.format(currentTime);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String EUR_date=dateFormat.format(currentTime);
        return new String[]{USA_date,EUR_date};
    }

    public String[] get24TimeInfoWithGmt(){
        String[] times=new String[2];
        Calendar calendar = Calendar.getInstance();
        // The zone offset at this instant, daylight saving included, is subtracted so the
        // formatted wall clock shows UTC; e.g. with an offset of +2 h, 14:00:00 local gives
        // times[0] "12:00:00", while times[1] keeps the local "14:00:00".
        int gmtOffset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        calendar.add(Calendar.MILLISECOND, -gmtOffset);
        Date currentTime = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        times[0]=dateFormat.format(currentTime);
        times[1]=dateFormat.format(Calendar.getInstance().getTime());
        return times;
    }
    public String[] get12TimeInfoWithGmt(){
        String[] times=new String[2];
        Calendar calendar = Calendar.getInstance();
        int gmtOffset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        calendar.add(Calendar.MILLISECOND, -gmtOffset);
        Date currentTime = calendar.getTime();
        // Same UTC shift as the 24-hour version; "h:mm a" gives e.g. "2:05 PM", with the AM/PM
        // text following the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
        times[0]=dateFormat.format(currentTime);
        times[1]=dateFormat.format(Calendar.getInstance().getTime());
        return times;
    }
    public String[] getLocalHourInfo(){
        String[] hours=new String[2];
        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
        // Order differs from the GMT methods: index 0 is 12-hour local time, index 1 is 24-hour
        // local time.
        hours[0]=dateFormat.format(currentTime);
        dateFormat = new SimpleDateFormat("HH:mm:ss");
        hours[1] = dateFormat.format(currentTime);


        return hours;
    }
    public String[] getCorrectCoordinateType(Location location){
        String[] result=new String[2];
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // Titles are indexed by the same format number as the switch cases, 0 to 6.
            String[] title={"Dec Degs","Dec Degs Micro","Dec Mins","Deg Min Secs","Dec Mins Secs","UTM","MGRS,USNG"};
            // A value outside 0 to 6 leaves info empty and then makes title[formatType] throw; the
            // exception is recorded and both result entries stay null.
            int formatType = context.configSettings.getCoordinateFormat();
            String info="";
            // Latitude and longitude are joined by three spaces, or two for format 3; UTM and MGRS
            // return one combined string built from both values.
            switch (formatType){
                case 0:
                    info = String.format("%s   %s", CoordinateConverter.decDegs(lat),
                            CoordinateConverter.decDegs(lon));
                    break;
                case 1:
                    info = String.format("%s   %s", CoordinateConverter.decDegsMicro(lat,true),
                            CoordinateConverter.decDegsMicro(lon,false));
                    break;
                case 2:
                    info = String.format("%s   %s", CoordinateConverter.decMins(lat,true),
                            CoordinateConverter.decMins(lon,false));
                    break;
                case 3:
                    info = String.format("%s  %s", CoordinateConverter.degMinSecs(lat,true),
                            CoordinateConverter.degMinSecs(lon,false));
                    break;
                case 4:
                    info = String.format("%s   %s", CoordinateConverter.decMinSecs(lat,true),
                            CoordinateConverter.decMinSecs(lon,false));
                    break;
                case 5:
                    info = CoordinateConverter.utmFromLatLon(lat,lon);
                    break;
                case 6:
                    info = CoordinateConverter.mgrsFromLatLon(lat,lon);
                    break;
            }
            result[0] = title[formatType];
            result[1] = info;
        } catch (Exception e) {
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return result;
    }
    public DateTime getDateTimeGmt(int[] ints) {
        // ints must hold at least six values: year, month of year counted from 1, day, hour,
        // minute and second, read as UTC with zero milliseconds; out-of-range fields make Joda
        // throw.
        return new DateTime(ints[0],ints[1],ints[2],ints[3],ints[4],ints[5],0, DateTimeZone.UTC);
    }
    public DateTime getDateTimeLocal(DateTime gmtDateTime) {
        // Same instant, shown in the default time zone because the millis-only constructor uses
        // it.
        return new DateTime(gmtDateTime.getMillis());
    }


    public boolean isOnline() {
        boolean result;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline; a
        // network still connecting counts as online.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null &&
                networkInfo.isConnectedOrConnecting()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public String prepareShareText(Location location) {
        if (location==null)
            return "";
        String shareText="";
        try {
            // Latitude and longitude are appended in Java's default double text, for example
            // 23.345906, followed by a newline.
            shareText = "Google maps link: https://google.com/maps/place/"+location.getLatitude()+","+location.getLongitude()+"\n";
        }catch (Exception e){
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }
        return shareText;
    }
    public Bitmap loadBitmapFromView(View v) {
        Bitmap screenShot = null;
        try {
            // A view that has not been laid out has zero width or height, which makes createBitmap
            // throw; the error is recorded and null is returned.
            screenShot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenShot);
            v.draw(c);
        } catch (Exception e){
            com.normerex.tacticalnavigation.Application.firebaseCrashlytics.recordException(e);
        }

        return screenShot;
    }

}
