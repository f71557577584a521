package com.normerex.tacticalnavigation.barometer.model;

/**
 * The nearest airport's altimeter setting in inHg and its distance from the fix in metres.
 */
public class AirPortInfo {

    public double pressure;
    public float distance;
}
