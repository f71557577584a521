/*
 * Persists the GPS screens' display choices in the SharedPreferences the host passes in. Each
 * setter writes one key through a single editor made in the constructor and applies it at once.
 * Each getter reads the same key back, with its own default while nothing is stored. The
 * constellation filters, the calibration notice and all seven coordinate ticks default to true,
 * keep-screen-on defaults to false, and unit and north default to the two strings given to the
 * constructor.
 */
package com.normerex.tacticalnavigation.gps_test_data.preferences;

import android.content.SharedPreferences;

/**
 * The GPS screens' settings in the host's shared preferences under fixed keys: the constellation
 * filters, keep-screen-on, unit, north reference, the calibration notice and the ticks of the seven
 * coordinate formats. Unit and north hold the host's resource strings, which the defaults are too.
 */
public class ConfigSettings {
    /**
     * Getters read this object directly, and apply updates its in-memory copy before writing to
     * disk, so a getter called right after a setter already sees the new value.
     */
    private final SharedPreferences SharedPrefs;
    /**
     * Made once and shared by every setter; since each setter applies right after its put, no
     * change waits on the editor for a later call.
     */
    private final SharedPreferences.Editor SharedPrefsEditor;
    /**
     * Returned by getUnit and getNorth only while their keys are absent; once a value is set,
     * these defaults no longer show.
     */
    private final String defaultUnit;
    private final String defaultNorth;

    public ConfigSettings(SharedPreferences sharedPrefs, String defaultUnit, String defaultNorth) {
        this.SharedPrefs = sharedPrefs;
        this.SharedPrefsEditor = sharedPrefs.edit();
        this.defaultUnit = defaultUnit;
        this.defaultNorth = defaultNorth;
    }

    /**
     * Setters never remove a key, so once a setter has run, the matching getter stops returning
     * its default; apply writes to disk asynchronously and reports no failure.
     */
    public void setGPS(boolean val) {SharedPrefsEditor.putBoolean(GPS_SHOWN_KEY, val).apply();}
    public void setGLONAS(boolean val) {SharedPrefsEditor.putBoolean(GLONAS_SHOWN_KEY, val).apply();}
    public void setGALILEO(boolean val) {SharedPrefsEditor.putBoolean(GALILEO_SHOWN_KEY, val).apply();}
    public void setBEIDOU(boolean val) {SharedPrefsEditor.putBoolean(BEIDOU_SHOWN_KEY, val).apply();}
    public void setQZSS(boolean val) {SharedPrefsEditor.putBoolean(QZSS_SHOWN_KEY, val).apply();}
    public void setSBAS(boolean val) {SharedPrefsEditor.putBoolean(SBAS_SHOWN_KEY, val).apply();}
    public void setIRNSS(boolean val) {SharedPrefsEditor.putBoolean(IRNSS_SHOWN_KEY, val).apply();}
    public void setUNKNOWN(boolean val) {SharedPrefsEditor.putBoolean(UNKNOWN_SHOWN_KEY, val).apply();}
    public void setKEEPSCREENON(boolean val) {SharedPrefsEditor.putBoolean(KEEP_SCREEN_ON_SHOWN_KEY, val).apply();}
    public void setUnit(String val) {SharedPrefsEditor.putString(UNIT_SHOWN_KEY, val).apply();}
    public void setNorth(String val) {SharedPrefsEditor.putString(NORTH_SHOWN_KEY, val).apply();}
    public void setCalibration(boolean val) {SharedPrefsEditor.putBoolean(CALIBRATION_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnOne(boolean val) {SharedPrefsEditor.putBoolean(COORD_ONE_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnTwo(boolean val) {SharedPrefsEditor.putBoolean(COORD_TWO_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnThree(boolean val) {SharedPrefsEditor.putBoolean(COORD_THREE_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnFour(boolean val) {SharedPrefsEditor.putBoolean(COORD_FOUR_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnFive(boolean val) {SharedPrefsEditor.putBoolean(COORD_FIVE_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnSix(boolean val) {SharedPrefsEditor.putBoolean(COORD_SIX_SHOWN_KEY, val).apply();}
    public void setCoordRadioBtnSeven(boolean val) {SharedPrefsEditor.putBoolean(COORD_SEVEN_SHOWN_KEY, val).apply();}

    // Every constellation is shown until the user switches it off.
    public boolean getGPS() {return SharedPrefs.getBoolean(GPS_SHOWN_KEY, true);}
    public boolean getGLONAS() {return SharedPrefs.getBoolean(GLONAS_SHOWN_KEY, true);}
    public boolean getGALILEO() {return SharedPrefs.getBoolean(GALILEO_SHOWN_KEY, true);}
    public boolean getBEIDOU() {return SharedPrefs.getBoolean(BEIDOU_SHOWN_KEY, true);}
    public boolean getQZSS() {return SharedPrefs.getBoolean(QZSS_SHOWN_KEY, true);}
    public boolean getSBAS() {return SharedPrefs.getBoolean(SBAS_SHOWN_KEY, true);}
    public boolean getIRNSS() {return SharedPrefs.getBoolean(IRNSS_SHOWN_KEY, true);}
    public boolean getUNKNOWN() {return SharedPrefs.getBoolean(UNKNOWN_SHOWN_KEY, true);}
    /**
     * Unlike the other switches, keep-screen-on starts off on a fresh install.
     */
    public boolean getKEEPSCREENON() {return SharedPrefs.getBoolean(KEEP_SCREEN_ON_SHOWN_KEY, false);}
    /**
     * Returns whatever string was last set, unchecked against the host's resource strings; with
     * nothing stored it returns defaultUnit.
     */
    public String getUnit() {return SharedPrefs.getString(UNIT_SHOWN_KEY, defaultUnit);}
    public String getNorth() {return SharedPrefs.getString(NORTH_SHOWN_KEY, defaultNorth);}
    // The calibration notice shows until "don't show again" clears it.
    public boolean getCalibration() {return SharedPrefs.getBoolean(CALIBRATION_SHOWN_KEY, true);}
    /**
     * With no stored values all seven ticks read true, so every coordinate format starts selected.
     */
    public boolean getCoordRadioBtnOne() {return SharedPrefs.getBoolean(COORD_ONE_SHOWN_KEY, true);}
    public boolean getCoordRadioBtnTwo() {return SharedPrefs.getBoolean(COORD_TWO_SHOWN_KEY, true);}
    public boolean getCoordRadioBtnThree() {return SharedPrefs.getBoolean(COORD_THREE_SHOWN_KEY, true);}
    public boolean getCoordRadioBtnFour() {return SharedPrefs.getBoolean(COORD_FOUR_SHOWN_KEY, true);}
    public boolean getCoordRadioBtnFive() {return SharedPrefs.getBoolean(COORD_FIVE_SHOWN_KEY, true);}
    public boolean getCoordRadioBtnSix() {return SharedPrefs.getBoolean(COORD_SIX_SHOWN_KEY, true);}
    public boolean getCoordRadioBtnSeven() {return SharedPrefs.getBoolean(COORD_SEVEN_SHOWN_KEY, true);}

    /**
     * These strings are the stored names; renaming one makes its getter fall back to the default
     * and leaves the old value unread in the file.
     */
    private static final String GPS_SHOWN_KEY = "gps_shown";
    private static final String GLONAS_SHOWN_KEY = "glonas_shown";
    private static final String GALILEO_SHOWN_KEY = "galileo_shown";
    private static final String BEIDOU_SHOWN_KEY = "beidou_shown";
    private static final String QZSS_SHOWN_KEY = "qzss_shown";
    private static final String SBAS_SHOWN_KEY = "sbas_shown";
    private static final String IRNSS_SHOWN_KEY = "irnss_shown";
    private static final String UNKNOWN_SHOWN_KEY = "unknown_shown";
    private static final String KEEP_SCREEN_ON_SHOWN_KEY = "keep_screen_on_shown";
    private static final String UNIT_SHOWN_KEY = "unit_shown";
    private static final String NORTH_SHOWN_KEY = "north_shown";
    private static final String CALIBRATION_SHOWN_KEY = "calibration_shown";
    private static final String COORD_ONE_SHOWN_KEY = "coord_one_shown";
    private static final String COORD_TWO_SHOWN_KEY = "coord_two_shown";
    private static final String COORD_THREE_SHOWN_KEY = "coord_three_shown";
    private static final String COORD_FOUR_SHOWN_KEY = "coord_four_shown";
    private static final String COORD_FIVE_SHOWN_KEY = "coord_five_shown";
    private static final String COORD_SIX_SHOWN_KEY = "coord_six_shown";
    private static final String COORD_SEVEN_SHOWN_KEY = "coord_seven_shown";
}
