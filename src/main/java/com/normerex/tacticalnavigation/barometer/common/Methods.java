package com.normerex.tacticalnavigation.barometer.common;

import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.common.DateTexts;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date, time and wind direction texts for the barometer and weather screens, in English (the
 * week day, today's date pair and sunrise/sunset times come from DateTexts).
 */
public class Methods extends DateTexts {

    private static final String[] DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * Nothing here reads the activity; it is taken as the other helpers take it.
     */
    public Methods(BarometerPrepareActivity context) {
    }

    /**
     * {GMT, local} 24-hour time of the same instant.
     */
    public String[] getTimeInfo() {
        Date date = new Date();
        return new String[]{format("HH:mm:ss", date, TimeZone.getTimeZone("GMT")), format("HH:mm:ss", date, null)};
    }

    /**
     * The local time, e.g. "2:05 PM".
     */
    public String getHourInfo() {
        return format("h:mm a", new Date(), null);
    }

    /**
     * The 16-point compass name of a wind direction in degrees, e.g. 250 gives "WSW".
     */
    public String getDirection(int degrees) {
        int index = (int) Math.round(((degrees % 360) + 360) % 360 / 22.5) % 16;
        return DIRECTIONS[index];
    }

    /**
     * The local date and time of a weather report's epoch seconds, e.g. "06.24.2024 2:05 PM".
     */
    public String getWeatherUpdateDate(long pubDate) {
        return format("MM.dd.yyyy h:mm a", new Date(pubDate * 1000L), null);
    }
}
