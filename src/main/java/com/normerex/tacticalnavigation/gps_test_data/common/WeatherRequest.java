package com.normerex.tacticalnavigation.gps_test_data.common;

import android.os.Handler;
import android.os.Looper;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.gps_test_data.interfaces.IStringCallback;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Current weather at a point from OpenWeatherMap's current-weather API (base URL: setting
 * tacticalnavigation.weather.url), for the GetWhether task of the GPS screens' hosts.
 */
public class WeatherRequest {
    private static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/";
    // The project holds no OpenWeatherMap key.
    private static final String APP_ID = "";

    /**
     * Reads the answer on a worker thread and hands its body, or null when the request fails, to
     * the callback on the main thread.
     */
    public static void getWhether(final double lat, final double lon, final IStringCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    URL url = new URL(String.format(Locale.US, "%sweather?lat=%f&lon=%f&units=metric&appid=%s",
                            System.getProperty("tacticalnavigation.weather.url", WEATHER_URL), lat, lon, APP_ID));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            StringBuilder sb = new StringBuilder();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                            try {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                            } finally {
                                reader.close();
                            }
                            body = sb.toString();
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Application.firebaseCrashlytics.recordException(e);
                }
                final String message = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.execute(message);
                    }
                });
            }
        }).start();
    }

    /**
     * Sea-level pressure in hPa (= mbar) of an answer, or -1 when there is none.
     */
    public static double getPressure(String message) {
        if (message == null) {
            return -1;
        }
        JSONObject main = JsonParser.getObject(JsonParser.createObject(message), "main");
        return JsonParser.getDouble(main, "pressure");
    }
}
