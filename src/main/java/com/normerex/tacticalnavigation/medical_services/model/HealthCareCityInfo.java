/*
 * Holds one city's care index and eight metric readings. Each metric is split into a value text
 * and a trailing unit part, and all of them are filled from the scraped HTML page in
 * TaskScheduler.
 */
package com.normerex.tacticalnavigation.medical_services.model;

public class HealthCareCityInfo {

    public String cityName;
    public String careIndex;

    public String competencyTxt;
    public String speedTxt;
    public String equipmentTxt;
    public String accuracyTxt;
    public String friendlinessTxt;
    public String satisfactionResponsivenessTxt;
    public String satisfactionCostTxt;
    public String convenienceTxt;

    public String competencyUnit;
    public String speedUnit;
    public String equipmentUnit;
    public String accuracyUnit;
    public String friendlinessUnit;
    public String satisfactionResponsivenessUnit;
    public String satisfactionCostUnit;
    public String convenienceUnit;

}
