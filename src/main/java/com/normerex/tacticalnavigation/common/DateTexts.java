package com.normerex.tacticalnavigation.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts in English shared by the street_view and barometer Methods. Dates come in
 * pairs, month first at index 0 and day first at index 1, to follow the date format setting.
 */
public class DateTexts {

    /**
     * Today's name, e.g. "Monday".
     */
    public String getWeekDay() {
        return format("EEEE", new Date(), null);
    }

    /**
     * {MM.dd.yyyy, dd.MM.yyyy} of today.
     */
    public String[] getDayInfo() {
        Date date = new Date();
        return new String[]{format("MM.dd.yyyy", date, null), format("dd.MM.yyyy", date, null)};
    }

    /**
     * {sunrise, sunset} local time of the given epoch milliseconds, e.g. "6:12 AM".
     */
    public String[] getSunriseSunSetTime(long sunRise, long sunSet) {
        return new String[]{format("h:mm a", new Date(sunRise), null), format("h:mm a", new Date(sunSet), null)};
    }

    /**
     * Formats in English; a null zone is the device's.
     */
    protected String format(String pattern, Date date, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        if (timeZone != null)
            dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }
}
