package com.normerex.tacticalnavigation.navigation_camera.observer;

import android.location.Location;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.common.Const;
import com.normerex.tacticalnavigation.navigation_camera.common.JsonParser;
import com.normerex.tacticalnavigation.navigation_camera.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * Relays scheduled tasks to LiveData observers on a timer that runs only while the observed
 * lifecycle is resumed. A GetWeather task is not relayed: it asks the current-weather server
 * (setting tacticalnavigation.weather.url) and its answer comes back as GetWhetherDone.
 */
public class TaskScheduler implements LifecycleObserver {
    private static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/";
    // The project holds no OpenWeatherMap key.
    private static final String APP_ID = "";

    private Boolean busy = false;
    private NavigationCameraPrepareActivity context;
    private AppTimer appTimer;
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<>();
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();

    public TaskScheduler(NavigationCameraPrepareActivity context) {
        this.context = context;
    }

    public LiveData<TaskInfo> getAppTask() {
        return isTask;
    }

    //region Lifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        startTimer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        // The timer is kept and flagged paused, so startTimer starts it again on resume.
        if (appTimer != null) {
            appTimer.cancel();
            appTimer.paused = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        // Observers of the old LiveData receive nothing further.
        isTask = new MutableLiveData<>();
        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }
    //endRegion

    private void startTimer() {
        if (appTimer == null) {
            appTimer = new AppTimer(Long.MAX_VALUE, Const.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // At most one value is emitted per tick, before the next task is taken.
                    TaskInfo pendingVal;
                    synchronized (pendingValues) {
                        pendingVal = pendingValues.poll();
                    }
                    if (pendingVal != null) {
                        isTask.setValue(pendingVal);
                    }
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    start();
                }
            };
        }
        if (appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }

    /**
     * Only queues the task; callable from any thread. The timer takes one task per tick.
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
            TaskInfo pendingTask;
            synchronized (pendingTasks) {
                pendingTask = pendingTasks.poll();
            }
            if (pendingTask != null) {
                switch (pendingTask.liveDataMsg) {
                    case GetWeather:
                        if (pendingTask.data instanceof Location) {
                            getWeather((Location) pendingTask.data);
                        }
                        break;
                    default:
                        synchronized (pendingValues) {
                            pendingValues.add(pendingTask);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            synchronized (busy) {
                busy = false;
            }
        }
    }

    /**
     * Reads the current weather at the fix on a worker thread and schedules GetWhetherDone with the
     * visibility in metres, or with null when the request fails or the answer has no visibility.
     */
    private void getWeather(final Location location) {
        new Thread(() -> {
            Integer visibility = null;
            try {
                URL url = new URL(String.format(Locale.US, "%sweather?lat=%f&lon=%f&units=metric&appid=%s",
                        System.getProperty("tacticalnavigation.weather.url", WEATHER_URL),
                        location.getLatitude(), location.getLongitude(), APP_ID));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            body.append(line);
                        }
                    }
                    JSONObject json = JsonParser.createObject(body.toString());
                    if (JsonParser.hasKey(json, "visibility")) {
                        visibility = JsonParser.getInt(json, "visibility");
                    }
                }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
            scheduleTask(new TaskInfo(Enums.LiveDataMsg.GetWhetherDone, visibility));
        }).start();
    }
}
