package com.normerex.tacticalnavigation.compass_utm.weather;

import java.util.Date;

/**
 * Current weather at one place as YahooWeatherHelper reads it: temperatures in Fahrenheit, wind in
 * mph, pressure in millibars, visibility in metres, sunrise and sunset in epoch seconds.
 */
public class WeatherInfo {
    /**
     * -9999 when the answer has no current temperature.
     */
    public double conditionTemp = -9999;
    public double forecastLow;
    public double forecastHigh;
    /**
     * -1 when the answer has no pressure.
     */
    public double atmospherePressure = -1;
    public double atmosphereVisibility;
    public String atmosphereHumidity = "";
    public double windSpeed;
    public long astronomySunrise;
    public long astronomySunset;
    public Date updatedDate = new Date();
    public String locationCity = "";
    public String conditionText = "";
}
