/*
 * Carries one weather reading as public fields, which TaskScheduler fills from a JSON weather
 * response; sections missing from the response stay zero or null.
 */
package com.normerex.tacticalnavigation.street_view.model;

public class WeatherInfo {

    public long sunRise;
    public long sunSet;
    public int highTemp;
    public int lowTemp;
    public int currTemp;
    public int rising;
    public int pressure;
    public int humidity;
    public int windSpeed;
    public int windDir;
    public int windChill;
    public String precipitation;
    public long pubDate;
    public int visibility;
}
