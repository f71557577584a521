package com.normerex.tacticalnavigation.compass_utm.weather;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.altimeter_pro_tools.weather.AltimeterProToolsVolleyRequestHelper;
import com.normerex.tacticalnavigation.compass_utm.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Current weather for the last known location, shared by the tools' screens. The named Yahoo
 * service is gone; the answer comes from OpenWeatherMap's current-weather API (base URL: setting
 * tacticalnavigation.weather.url) in imperial units and is handed to every listener.
 */
public class YahooWeatherHelper {
    /**
     * An answer is kept this long before a new fix asks again; a failed request is retried after
     * RETRY_INTERVAL.
     */
    private static final long UPDATE_INTERVAL = 10 * 60000;
    private static final long RETRY_INTERVAL = 60000;

    private static YahooWeatherHelper instance;

    private final ArrayList<WeatherCallBack> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location lastLocation;
    private WeatherInfo weatherInfo;
    private long lastRequestTime;
    private boolean loading;

    public static YahooWeatherHelper getInstance() {
        if (instance == null) {
            instance = new YahooWeatherHelper();
        }
        return instance;
    }

    /**
     * A listener added after an answer arrived gets that answer at once.
     */
    public void addWeatherListener(WeatherCallBack listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (weatherInfo != null) {
            final WeatherInfo info = weatherInfo;
            handler.post(() -> {
                if (listeners.contains(listener)) listener.weatherUpdated(info);
            });
        }
    }

    public void removeWeatherListener(WeatherCallBack listener) {
        listeners.remove(listener);
    }

    /**
     * Called with every fix. A new fix asks the server only when the kept answer is older than
     * UPDATE_INTERVAL; otherwise the kept answer is handed out again. null asks again at once for
     * the last location (refresh).
     */
    public void updateWeather(Location location) {
        if (location != null) {
            lastLocation = location;
        }
        if (lastLocation == null || loading) {
            return;
        }
        long age = System.currentTimeMillis() - lastRequestTime;
        if (location != null && age < (weatherInfo != null ? UPDATE_INTERVAL : RETRY_INTERVAL)) {
            if (weatherInfo != null) {
                final WeatherInfo info = weatherInfo;
                handler.post(() -> notifyUpdated(info));
            }
            return;
        }
        loading = true;
        lastRequestTime = System.currentTimeMillis();
        CompassUtmVolleyRequestHelper.getWeather(lastLocation.getLatitude(), lastLocation.getLongitude(),
                new AltimeterProToolsVolleyRequestHelper.VolleyListener() {
                    @Override
                    public void onResponse(String response) {
                        loading = false;
                        try {
                            weatherInfo = parse(response);
                            notifyUpdated(weatherInfo);
                        } catch (Exception e) {
                            Application.firebaseCrashlytics.recordException(e);
                            notifyFailed(false);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error, int responseCode, String response) {
                        loading = false;
                        notifyFailed(responseCode == -1);
                    }
                });
    }

    private void notifyUpdated(WeatherInfo info) {
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            listener.weatherUpdated(info);
        }
    }

    private void notifyFailed(boolean networkException) {
        for (WeatherCallBack listener : new ArrayList<>(listeners)) {
            listener.updateFailed(null, networkException);
        }
    }

    /**
     * Reads an OpenWeatherMap answer: main.temp/temp_min/temp_max/pressure/humidity, visibility,
     * wind.speed, sys.sunrise/sunset, weather[0].description and name.
     */
    static WeatherInfo parse(String response) throws Exception {
        JSONObject root = new JSONObject(response);
        JSONObject main = root.getJSONObject("main");
        WeatherInfo info = new WeatherInfo();
        info.conditionTemp = main.optDouble("temp", -9999);
        info.forecastLow = main.optDouble("temp_min", info.conditionTemp);
        info.forecastHigh = main.optDouble("temp_max", info.conditionTemp);
        info.atmospherePressure = JsonParser.getDouble(main, "pressure");
        info.atmosphereHumidity = JsonParser.getString(main, "humidity");
        info.atmosphereVisibility = root.optDouble("visibility", 0);
        JSONObject wind = root.optJSONObject("wind");
        info.windSpeed = wind != null ? wind.optDouble("speed", 0) : 0;
        JSONObject sys = root.optJSONObject("sys");
        if (sys != null) {
            info.astronomySunrise = sys.optLong("sunrise");
            info.astronomySunset = sys.optLong("sunset");
        }
        JSONArray weather = root.optJSONArray("weather");
        if (weather != null && weather.length() > 0) {
            info.conditionText = JsonParser.getString(weather.getJSONObject(0), "description");
        }
        info.locationCity = JsonParser.getString(root, "name");
        info.updatedDate = new Date();
        return info;
    }
}
