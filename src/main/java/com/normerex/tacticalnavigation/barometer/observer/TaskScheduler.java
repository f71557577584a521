/*
 * scheduleTask only appends to pendingTasks; the work happens on ticks of an AppTimer that resume
 * builds. Each tick first publishes at most one message from pendingValues through setValue, then
 * doPendings takes one task. A request calls VolleyRequestHelper and hands its answer to the
 * activity's scheduleTask, while any other message is moved into pendingValues to be published on
 * a later tick. So a plain message reaches observers one tick after it is taken, and a request's
 * answer takes further ticks. pause stops the ticking without dropping queued tasks, and destroy
 * cancels the timer and swaps in a fresh LiveData.
 */
package com.normerex.tacticalnavigation.barometer.observer;

import android.location.Location;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.volley.VolleyError;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.barometer.common.Consts;
import com.normerex.tacticalnavigation.barometer.common.JsonParser;
import com.normerex.tacticalnavigation.barometer.model.AirPortInfo;
import com.normerex.tacticalnavigation.barometer.model.Enums;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.street_view.common.VolleyRequestHelper;
import com.normerex.tacticalnavigation.street_view.model.WeatherInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Lifecycle-bound scheduler of the barometer screens. Tasks queued through scheduleTask are
 * handled one per timer tick: GetWeather and GetAirportWeather ({Double lat, Double lng}) start a
 * request whose answer comes back as GetWhetherDone (a WeatherInfo) and GetAirportWeatherDone (an
 * AirPortInfo), null on failure; every other message reaches the observers of getAppTask as it
 * is.
 */
public class TaskScheduler implements LifecycleObserver {

    /**
     * The activity whose scheduleTask receives request answers; it is also the Context the request
     * helper is built from.
     */
    private final BarometerPrepareActivity context;
    /**
     * Set while doPendings is taking a task, so an overlapping call returns without taking one.
     */
    private Boolean busy = false;
    private AppTimer appTimer;
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<>();

    /**
     * Tasks not yet handled, oldest first, guarded by their own lock in scheduleTask and
     * doPendings.
     */
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    /**
     * Messages ready for observers, published one per tick.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();

    public TaskScheduler(BarometerPrepareActivity activity) {
        this.context = activity;
    }

    public LiveData<TaskInfo> getAppTask() {
        return isTask;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        // Observers attached to the old LiveData get nothing more after this; clearing appTimer
        // means a later resume builds a new timer.
        isTask = new MutableLiveData<>();
        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if (appTimer != null) {
            // cancel stops the ticks but keeps the timer and both queues, and the paused flag
            // tells resume to start it again.
            appTimer.cancel();
            appTimer.paused = true;
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void resume() {
        if (appTimer == null) {
            // A Long.MAX_VALUE total makes the countdown run, in practice, without end; onFinish
            // restarts it anyway.
            appTimer = new AppTimer(Long.MAX_VALUE, Consts.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Publishing before doPendings means a message moved to pendingValues on this
                    // tick waits for the next one.
                    TaskInfo appTaskVal = pendingValues.poll();
                    if (appTaskVal != null)
                        isTask.setValue(appTaskVal);
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    start();
                }
            };
        }
        // Only a timer that pause() flagged is restarted here, and the flag is cleared so a second
        // resume does not start it twice.
        if (appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }

    /**
     * Only queues the task; it is taken on a later tick.
     */
    public void scheduleTask(TaskInfo appTaskVal) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void doPendings() {
        synchronized (busy) {
            if (busy) return;
            busy = true;
        }
        try {
            TaskInfo appTaskVal;
            synchronized (pendingTasks) {
                appTaskVal = pendingTasks.poll();
            }
            // An empty queue returns here; the finally block still clears busy.
            if (appTaskVal == null)
                return;
            switch (appTaskVal.liveDataMsg) {
                case GetWeather: {
                    // The payload must be an Object[] whose first two items are Doubles; anything
                    // else throws, the exception is recorded below and the task is dropped.
                    Object[] data = (Object[]) appTaskVal.data;
                    getWeather((double) data[0], (double) data[1]);
                }
                break;
                case GetAirportWeather: {
                    Object[] data = (Object[]) appTaskVal.data;
                    getAirportWeather((double) data[0], (double) data[1]);
                }
                break;
                default:
                    // Everything that is not a request is passed on unchanged, to be published on
                    // a later tick.
                    synchronized (pendingValues) {
                        pendingValues.add(appTaskVal);
                    }
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            synchronized (busy) {
                busy = false;
            }
        }
    }

    private void getWeather(double latitude, double longitude) {
        VolleyRequestHelper.getInstance(context).getWeather(latitude, longitude, new VolleyRequestHelper.VolleyListener() {
            @Override
            public void onResponse(String response) {
                // parseWeather returns null for an unreadable answer, so observers of
                // GetWhetherDone see null both for that case and for a failed request.
                context.scheduleTask(Enums.LiveDataMsg.GetWhetherDone, parseWeather(response));
            }

            @Override
            public void onErrorResponse(VolleyError error, int status, String data) {
                context.scheduleTask(Enums.LiveDataMsg.GetWhetherDone, null);
            }
        });
    }

    /**
     * OpenWeatherMap current weather in imperial units (°F, mph; visibility in metres, pressure in
     * hPa, times in epoch seconds); null when a field is missing.
     */
    private WeatherInfo parseWeather(String response) {
        // Any missing key or wrong type throws a JSONException, so one absent field nulls the
        // whole result.
        try {
            JSONObject json = JsonParser.createObject(response);
            JSONObject main = json.getJSONObject("main");
            JSONObject sys = json.getJSONObject("sys");
            JSONObject wind = json.getJSONObject("wind");
            WeatherInfo weatherInfo = new WeatherInfo();
            // getInt truncates a decimal value toward zero, so a temp of 71.6 is stored as 71.
            weatherInfo.currTemp = main.getInt("temp");
            weatherInfo.lowTemp = main.getInt("temp_min");
            weatherInfo.highTemp = main.getInt("temp_max");
            weatherInfo.pressure = main.getInt("pressure");
            weatherInfo.humidity = main.getInt("humidity");
            weatherInfo.sunRise = sys.getLong("sunrise");
            weatherInfo.sunSet = sys.getLong("sunset");
            weatherInfo.visibility = json.getInt("visibility");
            weatherInfo.windSpeed = wind.getInt("speed");
            weatherInfo.windDir = wind.getInt("deg");
            weatherInfo.pubDate = json.getLong("dt");
            // Only the first entry of the weather array supplies the description.
            weatherInfo.precipitation = json.getJSONArray("weather").getJSONObject(0).getString("description");
            return weatherInfo;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
            return null;
        }
    }

    private void getAirportWeather(final double latitude, final double longitude) {
        VolleyRequestHelper.getInstance(context).getAirports(latitude, longitude, new VolleyRequestHelper.VolleyListener() {
            @Override
            public void onResponse(String response) {
                // The requested latitude and longitude are captured, so distances are measured
                // from the point that was asked about.
                context.scheduleTask(Enums.LiveDataMsg.GetAirportWeatherDone, nearestAirport(response, latitude, longitude));
            }

            @Override
            public void onErrorResponse(VolleyError error, int status, String data) {
                context.scheduleTask(Enums.LiveDataMsg.GetAirportWeatherDone, null);
            }
        });
    }

    /**
     * The airport of the list nearest to the point, with its distance in metres; null for an
     * empty or unreadable list.
     */
    private AirPortInfo nearestAirport(String response, double latitude, double longitude) {
        AirPortInfo nearest = null;
        try {
            JSONArray airports = JsonParser.createJsonArray(response);
            // distanceBetween writes the distance in metres into results[0]; the same array is
            // reused for every airport.
            float[] results = new float[1];
            for (int i = 0; i < airports.length(); i++) {
                JSONObject airport = airports.getJSONObject(i);
                Location.distanceBetween(latitude, longitude, airport.getDouble("lat"), airport.getDouble("lon"), results);
                // Strict less-than keeps the earlier airport on a tie: for distances 5000, 3000,
                // 3000, the second airport is kept.
                if (nearest == null || results[0] < nearest.distance) {
                    nearest = new AirPortInfo();
                    nearest.pressure = airport.getDouble("altim_in_hg");
                    nearest.distance = results[0];
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
            // One unreadable entry discards the whole answer, even when an airport nearer to the
            // point was already found.
            return null;
        }
        // An empty array leaves nearest as null.
        return nearest;
    }
}
