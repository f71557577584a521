/*
 * Stores four display settings (unit, date format, time format, pins) as strings in the owning
 * activity's shared preferences and reads them back with fallbacks. Setters write through the
 * activity's editor with apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.normerex.tacticalnavigation.street_view.preferences;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;

public class ConfigSettings
{
    private final StreetViewPrepareActivity context;


    public ConfigSettings(StreetViewPrepareActivity context) {
        this.context = context;
    }

    /**
     * Renaming any of these keys makes values saved under the old name unreachable, so the getters
     * below would fall back to their defaults.
     */
    private final String UNIT_SHOWN_KEY= "unit_shown";
    private final String DATE_FORMAT_SHOWN_KEY = "date_format_shown";
    private final String TIME_FORMAT_SHOWN_KEY = "time_format_shown";
    private final String SET_PIN_SHOWN_KEY = "set_pin_shown";

    public void setUnit(String value){
        context.SharedPrefsEditor.putString(UNIT_SHOWN_KEY, value).apply();}

    public void setDateFormat(String  value){ context.SharedPrefsEditor.putString(DATE_FORMAT_SHOWN_KEY, value).apply(); }

    public void setTimeFormat(String value){context.SharedPrefsEditor.putString(TIME_FORMAT_SHOWN_KEY, value).apply();}

    public void setPins(String value){context.SharedPrefsEditor.putString(SET_PIN_SHOWN_KEY, value).apply();}

    public String getUnit() {
        // With nothing stored, the unit falls back to the imperial resource string; date and time
        // below likewise default to month-day and 24-hour.
        return context.SharedPrefs.getString(UNIT_SHOWN_KEY,context.getResources().getString(R.string.street_view_imperial)
        );
    }

    public String getDateFormat(){return  context.SharedPrefs.getString(DATE_FORMAT_SHOWN_KEY,
            context.getResources().getString(R.string.street_view_monthDayDate));
    }

    public String getTimeFormat() {
        return context.SharedPrefs.getString(TIME_FORMAT_SHOWN_KEY,
                context.getResources().getString(R.string.street_view_hour24Time));
    }

    public String getPins() {
        // Pins fall back to an empty string rather than to a resource.
        return context.SharedPrefs.getString(SET_PIN_SHOWN_KEY,"");
    }
}
