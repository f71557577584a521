package com.normerex.tacticalnavigation.compass_utm.weather;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.normerex.tacticalnavigation.altimeter_pro_tools.weather.AltimeterProToolsVolleyRequestHelper;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The app's one Volley request queue, started by initVolley from the Application. The weather
 * service's address is the system property "tacticalnavigation.weather.url".
 */
public class CompassUtmVolleyRequestHelper extends AltimeterProToolsVolleyRequestHelper {
    private static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/";
    // The project holds no OpenWeatherMap key.
    private static final String APP_ID = "";

    /**
     * Current weather at a point in imperial units; the listener gets the JSON text.
     */
    public static void getWeather(double lat, double lon, final VolleyListener listener) {
        String url = String.format(Locale.US, "%sweather?lat=%f&lon=%f&units=imperial&appid=%s",
                System.getProperty("tacticalnavigation.weather.url", WEATHER_URL), lat, lon, APP_ID);
        requestQueue.add(new StringRequest(Request.Method.GET, url, listener::onResponse, error -> {
            NetworkResponse response = error.networkResponse;
            listener.onErrorResponse(error, response != null ? response.statusCode : -1,
                    response != null ? new String(response.data, StandardCharsets.UTF_8) : null);
        }));
    }
}
