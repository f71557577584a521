package com.normerex.tacticalnavigation.street_view.common;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, time and saved-pins helpers for the street view screens. Dates come in pairs, month first
 * at index 0 and day first at index 1, to follow the date format setting.
 */
public class Methods {

    private final StreetViewPrepareActivity context;

    public Methods(StreetViewPrepareActivity context) {
        this.context = context;
    }

    /**
     * The library stored under set_pin_shown; an empty list when nothing is stored yet.
     */
    public ArrayList<PinsInfo> getSavedPins() {
        ArrayList<PinsInfo> pins = new ArrayList<>();
        try {
            Type type = new TypeToken<ArrayList<PinsInfo>>() {}.getType();
            ArrayList<PinsInfo> saved = new Gson().fromJson(context.configSettings.getPins(), type);
            if (saved != null)
                pins = saved;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return pins;
    }

    /**
     * {MM.dd.yyyy, dd.MM.yyyy} of the given epoch milliseconds.
     */
    public String[] convertLongToDate(long time) {
        Date date = new Date(time);
        return new String[]{format("MM.dd.yyyy", date, null), format("dd.MM.yyyy", date, null)};
    }

    /**
     * {24-hour, 12-hour} local time of the given epoch milliseconds, e.g. {"14:05", "2:05 PM"}.
     */
    public String[] convertLongToHour(long time) {
        Date date = new Date(time);
        return new String[]{format("HH:mm", date, null), format("h:mm a", date, null)};
    }

    public String[] getDayInfo() {
        return convertLongToDate(System.currentTimeMillis());
    }

    /**
     * Today's name in English, e.g. "Monday".
     */
    public String getWeekDay() {
        return format("EEEE", new Date(), null);
    }

    /**
     * {GMT 24-hour, GMT 12-hour, local 24-hour, local 12-hour} of the same instant.
     */
    public String[] getTimeInfo() {
        Date date = new Date();
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        return new String[]{format("HH:mm:ss", date, gmt), format("h:mm a", date, gmt),
                format("HH:mm:ss", date, null), format("h:mm a", date, null)};
    }

    /**
     * getDayInfo with the day's name in front, e.g. {"Monday 06.24.2024", "Monday 24.06.2024"}.
     */
    public String[] getDayInfoWithName() {
        String weekDay = getWeekDay();
        String[] dayInfo = getDayInfo();
        return new String[]{weekDay + " " + dayInfo[0], weekDay + " " + dayInfo[1]};
    }

    /**
     * {sunrise, sunset} local time of the given epoch milliseconds, ending in AM or PM (the callers
     * shrink those two letters).
     */
    public String[] getSunriseSunSetTime(long sunRise, long sunSet) {
        return new String[]{format("h:mm a", new Date(sunRise), null), format("h:mm a", new Date(sunSet), null)};
    }

    /**
     * The month of the "Street View - month year" label, e.g. "June".
     */
    public String getMonth() {
        return format("MMMM", new Date(), null);
    }

    public String getYear() {
        return format("yyyy", new Date(), null);
    }

    /**
     * Formats in English; a null zone is the device's.
     */
    private String format(String pattern, Date date, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        if (timeZone != null)
            dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }
}
