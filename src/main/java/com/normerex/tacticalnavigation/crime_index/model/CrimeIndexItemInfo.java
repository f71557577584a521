/*
 * One crime index list entry, read only from JSON objects that carry all four keys.
 */
package com.normerex.tacticalnavigation.crime_index.model;

public class CrimeIndexItemInfo {
    public double lat;
    public double lon;
    public String color;
    public String name;
}
