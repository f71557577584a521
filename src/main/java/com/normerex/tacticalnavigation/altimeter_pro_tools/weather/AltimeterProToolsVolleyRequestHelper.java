package com.normerex.tacticalnavigation.altimeter_pro_tools.weather;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One Volley request queue for the app's web requests, started by initVolley from the Application.
 * The elevation service's address is the system property "tacticalnavigation.elevation.url".
 */
public class AltimeterProToolsVolleyRequestHelper {
    private static final String ELEVATION_URL = "https://maps.googleapis.com/maps/api/elevation/";

    protected static RequestQueue requestQueue;
    private static AltimeterProToolsVolleyRequestHelper instance;

    public interface VolleyListener {
        void onResponse(String response);

        void onErrorResponse(VolleyError error, int responseCode, String response);
    }

    public static void initVolley(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public static AltimeterProToolsVolleyRequestHelper getInstance() {
        if (instance == null) {
            instance = new AltimeterProToolsVolleyRequestHelper();
        }
        return instance;
    }

    /**
     * Asks the elevation service for one point; the listener gets the JSON text, whose
     * results[0].elevation is the height in metres.
     */
    public void getElevation(double lat, double lng, String key, final VolleyListener listener) {
        String url = String.format(Locale.US, "%sjson?locations=%f,%f&key=%s",
                System.getProperty("tacticalnavigation.elevation.url", ELEVATION_URL), lat, lng, key);
        requestQueue.add(new StringRequest(Request.Method.GET, url, listener::onResponse, error -> {
            NetworkResponse response = error.networkResponse;
            listener.onErrorResponse(error, response != null ? response.statusCode : -1,
                    response != null ? new String(response.data, StandardCharsets.UTF_8) : null);
        }));
    }
}
