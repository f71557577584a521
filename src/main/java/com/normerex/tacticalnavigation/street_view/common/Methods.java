package com.normerex.tacticalnavigation.street_view.common;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.common.DateTexts;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date, time and saved-pins helpers for the street view screens. Dates come in pairs, month first
 * at index 0 and day first at index 1, to follow the date format setting (the week day, today's
 * date pair and sunrise/sunset times, which the callers end in AM or PM and shrink, come from
 * DateTexts).
 */
public class Methods extends DateTexts {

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
     * The month of the "Street View - month year" label, e.g. "June".
     */
    public String getMonth() {
        return format("MMMM", new Date(), null);
    }

    public String getYear() {
        return format("yyyy", new Date(), null);
    }
}
