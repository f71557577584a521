/*
 * One map entry parsed from the list response: coordinates, color and name.
 */
package com.normerex.tacticalnavigation.medical_services.model;

public class HealthCareItemInfo {

    public double lat;
    public double lon;
    public String color;
    public String name;
}
