package com.normerex.tacticalnavigation.compass_utm.weather;

/**
 * Hears YahooWeatherHelper's answers on the main thread.
 */
public interface WeatherCallBack {
    void weatherUpdated(WeatherInfo weatherInfo);

    /**
     * weatherInfo is null; networkException is true when no answer came back at all.
     */
    void updateFailed(WeatherInfo weatherInfo, boolean networkException);
}
