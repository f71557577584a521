/*
 * Holds one city's crime report as display strings, filled by TaskScheduler from fixed cells of
 * the city page's HTML tables.
 */
package com.normerex.tacticalnavigation.crime_index.model;

public class CrimeIndexInfo {
    /**
     * The display name passed along with the request, not the key used to fetch the page.
     */
    public String cityName;
    public String crimeIndex;
    /**
     * Each Txt field holds a row's third cell, and the matching Unit field holds the same row's
     * fourth cell.
     */
    public String levelOfCrimeTxt;
    public String crimeIncreasingTxt;
    public String thingsStolenTxt;
    public String robbedTxt;
    public String carStolenTxt;
    public String fromCarStolenTxt;
    public String attackedTxt;
    public String insultedTxt;
    public String physicalAttackTxt;
    public String drugsTxt;
    public String vandalismTxt;
    public String armedRobberyTxt;
    public String corruptionTxt;
    public String walkingDaylightTxt;
    public String walkingNightTxt;
    public String levelOfCrimeUnit;
    public String crimeIncreasingUnit;
    public String thingsStolenUnit;
    public String robbedUnit;
    public String carStolenUnit;
    public String fromCarStolenUnit;
    public String attackedUnit;
    public String insultedUnit;
    public String physicalAttackUnit;
    public String drugsUnit;
    public String vandalismUnit;
    public String armedRobberyUnit;
    public String corruptionUnit;
    public String walkingDaylightUnit;
    public String walkingNightUnit;
}
