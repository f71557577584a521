/*
 * Builds display strings for the current date and time on the UTC and local clocks, and for a
 * given sunrise or sunset time and the first-fix time. Each method reads the clock itself and
 * creates its own SimpleDateFormat with the default locale and time zone. Output therefore follows
 * device settings, except the weekday abbreviations, which are fixed English strings.
 */
package com.normerex.tacticalnavigation.net_cell.gps.common;

import com.normerex.tacticalnavigation.net_cell.NetCellMainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Methods {

    private final NetCellMainActivity context;

    public Methods(NetCellMainActivity context) {
        this.context = context;
    }

    public String[] getCurrentDayInfo() {
        Calendar calendar = Calendar.getInstance();

        // The pattern ends with a space and month names follow the default locale. The method
        // returns {weekday abbreviation, date}.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy ");
        String mainDate = dateFormat.format(calendar.getTime());
        String dayName = "";

        int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.SUNDAY:
                dayName = "SUN.";
                break;
            case Calendar.MONDAY:
                dayName = "MON.";
                break;
            case Calendar.TUESDAY:
                dayName = "TUE.";
                break;
            case Calendar.WEDNESDAY:
                dayName = "WED.";
                break;
            case Calendar.THURSDAY:
                dayName = "THU.";
                break;
            case Calendar.FRIDAY:
                dayName = "FRI.";
                break;
            case Calendar.SATURDAY:
                dayName = "SAT.";
                break;
        }

        return new String[]{dayName, mainDate};
    }

    public String[] getCurrentTimeInfo() {
        // Returns {UTC 24-hour, local 24-hour, UTC 12-hour, local 12-hour}. For example, local
        // 14:30:00 in a +02:00 zone is shifted back 7,200,000 ms, so the UTC strings read 12:30:00
        // and 12:30:00 PM in an English locale, while the local ones read 14:30:00 and 02:30:00
        // PM.
        Calendar calendarUTC = Calendar.getInstance();
        // shift local time back by the zone offset to get UTC wall-clock time
        calendarUTC.add(Calendar.MILLISECOND, -calendarUTC.getTimeZone().getOffset(calendarUTC.getTimeInMillis()));

        Date date = calendarUTC.getTime();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        String timeUTC = df.format(date);
        String timeLocal = df.format(Calendar.getInstance().getTime());
        date = calendarUTC.getTime();
        df = new SimpleDateFormat("hh:mm:ss a");
        String timeUTC12 = df.format(date);
        String timeLocal12 = df.format(Calendar.getInstance().getTime());

        return new String[]{timeUTC, timeLocal, timeUTC12, timeLocal12};
    }

    public String getSunRiseSetTime(Date date) {
        // The h pattern has no leading zero, so a morning time of 6:05 prints as "6:05 AM" in an
        // English locale, in the device time zone.
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        String timeSunRiseSet = df.format(date);
        return timeSunRiseSet;
    }

    public String getFirstFixTime() {
        Date date = Calendar.getInstance().getTime();
        // Gives the current local time as hours and minutes in 24-hour form, for example 09:07.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String timeFirstFix = df.format(date);
        return timeFirstFix;

    }
}
