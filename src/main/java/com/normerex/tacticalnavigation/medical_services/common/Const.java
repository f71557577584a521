/*
 * Shared numeric constants for the medical services screens: a settings request code, update
 * intervals in milliseconds and two delays.
 */
package com.normerex.tacticalnavigation.medical_services.common;

public class Const {
    public static final int REQUEST_CHECK_SETTINGS = 1;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5;
    public static final int CALIBRATION_CHECK_DELAY = 30000;
    public static final long TIMER_REQUEST_DELAY = 100;
}
