/*
 * Persists five barometer display settings in the hosting activity's shared preferences and reads
 * them back, falling back to fixed defaults when nothing has been saved yet. Each setter writes
 * through the activity's editor with apply(), which updates memory at once and saves to disk in
 * the background. The matching getter reads the same key, so a value is visible to later reads
 * right away.
 */
package com.normerex.tacticalnavigation.barometer.preferences;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;

public class ConfigSettings {

    private final String BAROMETRIC_CALIBRATION_SHOWN_KEY = "barometric_calibration_shown";
    private final String SCREEN_SHOWN_KEY = "screen_shown";
    private final String UNIT_SHOWN_KEY = "unit_shown";
    private final String NO_SENSOR_PRESSURE_SHOWN_KEY = "no_sensor_pressure_shown";
    private final String SELECTED_COORDINATE_TYPE_SHOWN_KEY = "selected_coordinate_type_shown";


    /**
     * Every read and write goes through the activity's SharedPrefs and SharedPrefsEditor fields,
     * so both must be set before any method here is called.
     */
    private final BarometerPrepareActivity context;

    public ConfigSettings(BarometerPrepareActivity context) {
        this.context = context;
    }

    public void setPressureUnit(int token) {
        // The pressure unit is stored under the calibration key, and getPressureUnit reads that
        // same key, so the two must change together.
        context.SharedPrefsEditor.putInt(BAROMETRIC_CALIBRATION_SHOWN_KEY, token).apply();
    }

    public void setScreen(boolean token) {
        context.SharedPrefsEditor.putBoolean(SCREEN_SHOWN_KEY, token).apply();
    }

    public void setUnit(String token) {
        context.SharedPrefsEditor.putString(UNIT_SHOWN_KEY, token).apply();
    }

    public void setNoSensorPressureNotify(boolean token) {
        context.SharedPrefsEditor.putBoolean(NO_SENSOR_PRESSURE_SHOWN_KEY, token).apply();
    }

    public void setSelectedType(String token) {
        context.SharedPrefsEditor.putString(SELECTED_COORDINATE_TYPE_SHOWN_KEY, token).apply();
    }

    public int getPressureUnit() {
        // With no saved value, this returns 2.
        return context.SharedPrefs.getInt(BAROMETRIC_CALIBRATION_SHOWN_KEY, 2);
    }

    public boolean getScreen() {
        return context.SharedPrefs.getBoolean(SCREEN_SHOWN_KEY, false);
    }

    public String getUnit() {
        // The fallback is the barometer_imperial string resource, so its text depends on the
        // device's locale.
        return context.SharedPrefs.getString(UNIT_SHOWN_KEY, context.getResources().getString(R.string.barometer_imperial));
    }

    public boolean getNoSensorPressureNotify() {
        return context.SharedPrefs.getBoolean(NO_SENSOR_PRESSURE_SHOWN_KEY, false);
    }

    public String getSelectedType() {
        return context.SharedPrefs.getString(SELECTED_COORDINATE_TYPE_SHOWN_KEY, "Deg Min Secs");
    }

}
