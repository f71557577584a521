package com.normerex.tacticalnavigation.direction_compass.models;

/**
 * Holds one satellite's number, type, SNR and fix flag as public mutable fields.
 */
public class SatelliteInfo {
    public int number;
    public int type;
    public float snr;
    public boolean isFixed;
}
