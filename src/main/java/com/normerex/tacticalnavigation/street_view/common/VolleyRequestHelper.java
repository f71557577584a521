package com.normerex.tacticalnavigation.street_view.common;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.normerex.tacticalnavigation.compass_utm.weather.CompassUtmVolleyRequestHelper;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The street_view and barometer requests on the app's one Volley queue: the current weather
 * (getWeather, imperial units, from CompassUtmVolleyRequestHelper) and the airports near a point
 * with their altimeter setting. The airport service's address is the system property
 * "tacticalnavigation.airport.url"; the code names no outside service for it, so the default is
 * the stand-in (stubs/server) started on port 8089.
 */
public class VolleyRequestHelper extends CompassUtmVolleyRequestHelper {
    private static final String AIRPORT_URL = "http://127.0.0.1:8089/airport/";

    private static VolleyRequestHelper instance;

    /**
     * Starts the queue if the Application has not done so yet.
     */
    public static VolleyRequestHelper getInstance(Context context) {
        initVolley(context);
        if (instance == null) {
            instance = new VolleyRequestHelper();
        }
        return instance;
    }

    /**
     * The airports within 100 km of a point; the listener gets the JSON array text, each entry
     * with icao, name, lat, lon and altim_in_hg (the altimeter setting in inHg).
     */
    public void getAirports(double lat, double lon, final VolleyListener listener) {
        String url = String.format(Locale.US, "%sstations?lat=%f&lon=%f",
                System.getProperty("tacticalnavigation.airport.url", AIRPORT_URL), lat, lon);
        requestQueue.add(new StringRequest(Request.Method.GET, url, listener::onResponse, error -> {
            NetworkResponse response = error.networkResponse;
            listener.onErrorResponse(error, response != null ? response.statusCode : -1,
                    response != null ? new String(response.data, StandardCharsets.UTF_8) : null);
        }));
    }
}
