/*
 * Holds shared numeric constants: a settings request code plus update intervals and delays used by
 * location and timer code.
 */
package com.normerex.tacticalnavigation.crime_index.common;

public class Const {

    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5;
    public static final int CALIBRATION_CHECK_DELAY = 30000;
    public static final long TIMER_REQUEST_DELAY = 100;


}
