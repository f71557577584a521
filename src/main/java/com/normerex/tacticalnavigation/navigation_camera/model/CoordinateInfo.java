package com.normerex.tacticalnavigation.navigation_camera.model;

/**
 * One row of the coordinate-format list: the format's name and the position written in it.
 */
public class CoordinateInfo {
    public String name;
    public String value;
}
