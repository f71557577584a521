package com.normerex.tacticalnavigation.direction_compass.models;

/**
 * Holds one satellite's number, type, SNR, fix flag and sky position (degrees) as public mutable
 * fields.
 */
public class SatelliteInfo {
    public int number;
    public int type;
    public float snr;
    public boolean isFixed;
    public float azimuth;
    public float elevationDegrees;
}
