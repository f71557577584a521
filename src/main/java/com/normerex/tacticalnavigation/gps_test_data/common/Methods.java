package com.normerex.tacticalnavigation.gps_test_data.common;

import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class will have all common methods that will be used in project.
 */
public class Methods {
    private final GpsTestDataPrepareActivity context;

    public Methods(GpsTestDataPrepareActivity context) {
        this.context = context;
    }

    /**
     * Provides us Current day info
     */
    public String[] getCurrentDayInfo()
    {
        Calendar c = Calendar.getInstance();

        //Fill Current Date Info
        String strTime = new SimpleDateFormat("MMM dd yyyy ").format(c.getTime());
        // The result is {day abbreviation, date}. The date text ends with a space, and its month
        // name follows the default locale.
        int day = c.get(Calendar.DAY_OF_WEEK);

        String strDay = "";

        switch (day) {
            case Calendar.MONDAY:
                strDay = "MON.";
                break;
            case Calendar.TUESDAY:
                strDay = "TUE.";
                break;
            case Calendar.WEDNESDAY:
                strDay = "WED.";
                break;
            case Calendar.THURSDAY:
                strDay = "THU.";
                break;
            case Calendar.FRIDAY:
                strDay = "FRI.";
                break;
            case Calendar.SATURDAY:
                strDay = "SAT.";
                break;
            case Calendar.SUNDAY:
                strDay = "SUN.";
                break;
        }

        return new String[] {strDay, strTime};
    }

    /***
     * This method will get the current UTC and local time in 24 hr and 12 hr formats.
     */
    public String[] getCurrentTimeInfo()
    {
        Calendar c = Calendar.getInstance();
        // Subtracts the zone offset in effect at this instant, daylight saving included, so
        // formatting in the local zone shows UTC wall-clock time. For example, a +2 h offset
        // subtracts 7,200,000 ms.
        c.add(Calendar.MILLISECOND, -c.getTimeZone().getOffset(c.getTimeInMillis()));
        Date UTC = c.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String clock24UTC = sdf.format(UTC);

        sdf = new SimpleDateFormat("HH:mm:ss");
        // Local times read fresh Calendars, so they can be a few milliseconds later than the UTC
        // values.
        String clock24Local = sdf.format(Calendar.getInstance().getTime());

        UTC = c.getTime();
        sdf = new SimpleDateFormat("hh:mm:ss a");
        String clock12UTC = sdf.format(UTC);

        sdf = new SimpleDateFormat("hh:mm:ss a");
        String clock12Local = sdf.format(Calendar.getInstance().getTime());

        // Order: 24-hour UTC, 24-hour local, 12-hour UTC, 12-hour local.
        return new String[] {clock24UTC,clock24Local, clock12UTC,clock12Local};
    }
    /**
     * This method will get the sunrise and sunset time from date object.
     */
    public String getSunRiseSetTime(Date date)
    {
        // 12-hour time without a leading zero, e.g. "6:05 AM". The AM/PM text follows the default
        // locale.
        return new SimpleDateFormat("h:mm a").format(date);
    }

    /**
     * This method will provide us first fix time
     */
    public String getFirstFixTime()
    {
       Date date = Calendar.getInstance().getTime();
       // Current local time as 24-hour hours and minutes.
       return  new SimpleDateFormat("HH:mm").format(date);
    }
}
