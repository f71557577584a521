/*
 * Runs a timer-driven queue that turns location requests into addresses, weather readings and
 * elevations, and hands results to LiveData observers. Callers add TaskInfo entries with
 * scheduleTask. On each timer tick the scheduler emits at most one queued result through
 * getAppTask and then takes one entry from pendingTasks. Result messages move to pendingValues to
 * be emitted on a later tick, while GetAddress, GetWeather and GetAltitude start Volley or
 * background requests. Those requests report back by calling the activity's scheduleTask, tagged
 * with the message they were given. The timer follows the observed lifecycle: resume starts it,
 * pause stops it, and destroy discards it.
 */
package com.normerex.tacticalnavigation.street_view.observer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.volley.VolleyError;
import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.street_view.common.Consts;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.common.JsonParser;
import com.normerex.tacticalnavigation.street_view.common.VolleyRequestHelper;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.model.WeatherInfo;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScheduler implements LifecycleObserver {

    /**
     * Activity used as the Android context for Volley, the geocoder, resources and connectivity,
     * and as the target that results are reported back to.
     */
    private StreetViewPrepareActivity context;
    /**
     * Set while doPendings runs, so a call that arrives before the previous one finishes returns
     * at once instead of handling a second task.
     */
    private Boolean busy = false;
    /**
     * Null until the first resume and again after destroy; startTimer builds a new timer whenever
     * it is null.
     */
    private AppTimer appTimer;

    /**
     * Not final, because destroy swaps in a fresh instance; observers need to fetch it again
     * through getAppTask to see values set after that.
     */
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<>();

    public LiveData<TaskInfo> getAppTask() {
        return isTask;
    }


    /**
     * Incoming entries, both requests to perform and results to deliver, which doPendings takes
     * one per tick.
     */
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    /**
     * Results waiting to be emitted; onTick pushes at most one per tick to isTask, so observers
     * receive them one at a time.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();

    public TaskScheduler(StreetViewPrepareActivity activity) {
        this.context = activity;
    }

    public TaskScheduler() {
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        // Replacing the LiveData means anything still observing the old instance gets no values
        // set after destruction.
        isTask = new MutableLiveData<>();
        // Nulling the timer after cancelling it lets a later resume build a fresh one instead of
        // reusing the cancelled one.
        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop() {

    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create() {

    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if (appTimer != null) {
            appTimer.cancel();
            // The paused flag is what lets startTimer restart this timer on the next resume.
            appTimer.paused = true;
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        startTimer();
    }

    private void startTimer() {
        // Built once and reused across pause and resume, with Long.MAX_VALUE passed as its length
        // and Consts.TIMER_REQUEST_DELAY as its interval.
        if (appTimer == null) {
            appTimer = new AppTimer(Long.MAX_VALUE, Consts.TIMER_REQUEST_DELAY) {

                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // A result queued on an earlier tick is delivered before new work is handled,
                    // so anything doPendings moves to pendingValues is emitted no sooner than the
                    // next tick.
                    TaskInfo appTaskVal = pendingValues.poll();
                    if (appTaskVal != null)
                        isTask.setValue(appTaskVal);
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Restarting on finish keeps the queues draining if the timer ever runs out.
                    start();
                }
            };
        }
        // The timer starts only when paused is set, so a second resume without a pause in between
        // does not start it again.
        if (appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }

    /**
     * Only queues the entry; nothing is handled until a timer tick, so entries added while paused
     * wait until resume.
     */
    public void scheduleTask(TaskInfo appTaskVal) {
        try {
            // Locked together with the poll in doPendings so entries added from other threads are
            // not lost.
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // Handles one pending task per tick: results are passed on to observers, requests are started.
    @SuppressWarnings("ConstantConditions")
    private void doPendings() {
        // If a previous call is still running, this returns without polling; the finally block
        // clears the flag on every path, including the early return for an empty queue.
        synchronized (busy) {
            if (busy) return;
            busy = true;
        }
        try {
            TaskInfo appTaskVal = null;
            synchronized (pendingTasks) {
                appTaskVal = pendingTasks.poll();
            }
            if (appTaskVal == null) {
                return;
            }
            // A null message throws here and is recorded by the catch; messages not listed below
            // are polled and dropped without effect.
            switch (appTaskVal.liveDataMsg) {
                // Finished results and UI actions are not acted on here; they move to
                // pendingValues so onTick emits them on a later tick.
                case GetWeatherGPSInfoDone:
                case GetAddressDualMapDone:

                case GetAddressCrossPointDone:

                case GetAddressYourLocationDone:
                case GetAddressDroppedPinDone:

                case GetWeatherCrossPointDone:

                case GetWeatherYourLocationDone:
                case GetWeatherDroppedPinDone:

                case GetAltitudeCrossPointDone:
                case GetAltitudeDroppedPinDone:

                case RemovePinsFromMap:

                case UpdateUnits:
                case SMS:
                case TellFriend:
                case Share:
                case ShowToastMsg:
                case Delete:
                case Rename:
                case RenameDone:
                case PrepareNavigate:
                case Navigate:
                    synchronized (pendingValues) {
                        pendingValues.add(appTaskVal);
                    }
                    break;

                case GetAddress:
                    if (appTaskVal.data instanceof Object) {
                        // GetAddress data must be an Object[] holding a LatLng and the message to
                        // report under, for example {LatLng(1.5, 2.5), GetAddressDroppedPinDone};
                        // any other shape throws a ClassCastException, which the catch records.
                        Object data[] = (Object[]) appTaskVal.data;
                        LatLng location = (LatLng) data[0];
                        Enums.LiveDataMsg passTo = (Enums.LiveDataMsg) data[1];
                        getAddress(location.latitude, location.longitude, passTo);
                    }
                    break;

                case GetWeather:
                    if (appTaskVal.data instanceof Object[]) {
                        Object data[] = (Object[]) appTaskVal.data;
                        // GetWeather expects {latitude, longitude, result message}, with the
                        // coordinates boxed as Double so these casts unbox them.
                        double lat = (double) data[0];
                        double lon = (double) data[1];
                        Enums.LiveDataMsg dataMsg = (Enums.LiveDataMsg) data[2];
                        getWhether(lat, lon, dataMsg);
                    }
                    break;

                case GetAltitude:
                    if (appTaskVal.data instanceof Object[]) {
                        Object data[] = (Object[]) appTaskVal.data;
                        // GetAltitude uses the same {LatLng, result message} shape as GetAddress.
                        LatLng location = (LatLng) data[0];
                        Enums.LiveDataMsg passTo = (Enums.LiveDataMsg) data[1];
                        getAltitude(location.latitude, location.longitude, passTo);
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

    /**
     * Requests weather for the point through the shared VolleyRequestHelper and reports either the
     * parsed WeatherInfo or, on a request error, null to the activity under the given message.
     */
    private void getWhether(double latitude, double longitude, Enums.LiveDataMsg liveDataMsg) {
        try {
            VolleyRequestHelper.getInstance(context).getWeather(latitude, longitude, new VolleyRequestHelper.VolleyListener() {
                @Override
                public void onResponse(String response) {
                    // If createObject yields null, json.has throws inside initWeatherInfo and its
                    // catch reports a null result.
                    JSONObject jObject = JsonParser.createObject(response);
                    initWeatherInfo(jObject, liveDataMsg);
                }

                @Override
                public void onErrorResponse(VolleyError error, int status, String data) {
                    context.scheduleTask(liveDataMsg, null);
                }
            });
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each top-level section is optional and leaves its fields at zero or null when absent. A
     * section that is present must hold every key read from it, or the whole result becomes null.
     */
    private void initWeatherInfo(JSONObject json, Enums.LiveDataMsg liveDataMsg) {
        JSONObject childObject;
        try {
            WeatherInfo weatherInfo = new WeatherInfo();
            if (json.has("main")) {
                childObject = json.getJSONObject("main");
                // getInt truncates fractional readings, so a temp of 21.7 is stored as 21.
                weatherInfo.currTemp = childObject.getInt("temp");
                weatherInfo.lowTemp = childObject.getInt("temp_min");
                weatherInfo.highTemp = childObject.getInt("temp_max");
                weatherInfo.pressure = childObject.getInt("pressure");
                weatherInfo.humidity = childObject.getInt("humidity");
            }
            if (json.has("sys")) {
                childObject = json.getJSONObject("sys");
                weatherInfo.sunRise = childObject.getLong("sunrise");
                weatherInfo.sunSet = childObject.getLong("sunset");
            }

            if (json.has("visibility")) {
                weatherInfo.visibility = json.getInt("visibility");
            }
            if (json.has("wind")) {
                childObject = json.getJSONObject("wind");
                weatherInfo.windSpeed = childObject.getInt("speed");
                weatherInfo.windDir = childObject.getInt("deg");
            }
            if (json.has("dt")) {
                weatherInfo.pubDate = json.getLong("dt");
            }

            if (json.has("weather")) {
                JSONArray jArray = json.getJSONArray("weather");
                // Only the first entry of the weather array is used; an empty array throws and
                // yields a null result.
                childObject = jArray.getJSONObject(0);
                weatherInfo.precipitation = childObject.getString("description");
            }
            context.scheduleTask(liveDataMsg, weatherInfo);
        } catch (Exception ex) {
            context.scheduleTask(liveDataMsg, null);
        }
    }

    /**
     * Reverse-geocodes one point on a pool thread and returns {address text, result message} for
     * onPostExecute to report.
     */
    class GetAddressTask extends AsyncTask<Object, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {
            double lat = (double) params[0];
            double lng = (double) params[1];
            Enums.LiveDataMsg liveDataMsg = (Enums.LiveDataMsg) params[2];
            String addText = "";
            try {
                Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

                // With no network active or connecting, the literal text No connection is reported
                // as the address and no lookup is attempted.
                if (!isOnline()) {
                    return new Object[]{"No connection", liveDataMsg};
                }
                // Asks for at most one match; an empty list yields an empty address string.
                List<Address> addresses = geoCoder.getFromLocation(lat, lng, 1);
                if (addresses.size() == 0) {
                    return new Object[]{addText, liveDataMsg};
                }

                Address address = addresses.get(0);
                String sub = address.getAddressLine(0);
                String administrativeArea = address.getAdminArea();
                String locality = address.getLocality();
                String country = address.getCountryName();
                String postalCode = address.getPostalCode();
                // The first address line is preferred; when it is null, empty or exactly Unnamed
                // Road, the text is rebuilt from admin area, locality, country and postal code.
                if (sub != null && sub.length() > 0 && !sub.contentEquals("Unnamed Road")) {
                    addText = addText + sub;
                } else {
                    if (administrativeArea != null && administrativeArea.length() > 0) {
                        addText = addText + administrativeArea;
                        addText += ", ";
                    }
                    if (locality != null && locality.length() > 0) {
                        addText = addText + locality;
                        addText += ", ";
                    }
                    if (country != null && country.length() > 0) {
                        addText = addText + country;
                        addText += ", ";
                    }
                    if (postalCode != null && postalCode.length() > 0) {
                        addText = addText + postalCode;
                        addText += ", ";
                    }
                    // Each appended part ends with a comma and a space, so the final two
                    // characters are cut: with admin area A, locality B and country C, the text
                    // goes from "A, B, C, " to "A, B, C".
                    if (addText.length() > 0)
                        addText = addText.substring(0, addText.length() - 2);
                }
            } catch (Exception e) {
                // A geocoder failure is recorded, and whatever text was built so far, usually
                // empty, is still returned.
                Application.firebaseCrashlytics.recordException(e);
            }
            return new Object[]{addText, liveDataMsg};
        }

        /**
         * Runs on the main thread after doInBackground and reports the text under the message
         * carried in the result array.
         */
        protected void onPostExecute(Object[] params) {
            try {
                super.onPostExecute(params);
                String addText = (String) params[0];
                Enums.LiveDataMsg liveDataMsg = (Enums.LiveDataMsg) params[1];
                context.scheduleTask(liveDataMsg, addText);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    }

    /**
     * Packs the coordinates and message into the Object[] that GetAddressTask unpacks by position.
     * The thread-pool executor lets several lookups run at once, rather than one after another on
     * AsyncTask's default serial executor.
     */
    private void getAddress(double latPoint, double lngPoint, Enums.LiveDataMsg liveDataMsg) {
        try {
            GetAddressTask getAddressTask = new GetAddressTask();
            Object[] data = new Object[3];
            data[0] = latPoint;
            data[1] = lngPoint;
            data[2] = liveDataMsg;
            getAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Called from GetAddressTask's background thread; returns false when there is no active
     * network.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Fetches the elevation of one point from a web service's XML output and returns {elevation,
     * result message}.
     */
    class GetLatitudeTask extends AsyncTask<Object, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {
            double lat = (double) params[0];
            double lng = (double) params[1];
            Enums.LiveDataMsg liveDataMsg = (Enums.LiveDataMsg) params[2];
            // Stays NaN unless a value is parsed, so NaN is what the result message carries after
            // any failure.
            double latText = Double.NaN;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                // The base address can be overridden with the tacticalnavigation.elevation.url
                // system property. The coordinates are added as decimal text, and the key is read
                // from string resources.
                String url = System.getProperty("tacticalnavigation.elevation.url", "https://maps.googleapis.com/maps/api/elevation/") + "xml?locations="
                        + Double.toString(lat) + ","
                        + Double.toString(lng)
                        + "&sensor=true&key=" + context.getResources().getString(R.string.google_elevation_key);
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = client.execute(httpGet, localContext);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    int r = -1;
                    StringBuffer respStr = new StringBuffer();
                    // Each byte read becomes one char, so the body is treated as single-byte text.
                    while ((r = instream.read()) != -1) {
                        respStr.append((char) r);
                    }
                    String tag[] = {"<elevation>", "</elevation>"};
                    // The text between the first opening and closing elevation tags is parsed, so
                    // a body with 123.4 between them gives 123.4. Without the opening tag the
                    // result stays NaN; without the closing tag, substring throws and the catch
                    // records it.
                    int start = respStr.indexOf(tag[0]);
                    if (start != -1) {
                        int end = respStr.indexOf(tag[1]);
                        String value = respStr.substring(start + tag[0].length(), end);
                        latText = Double.parseDouble(value);
                    }
                    instream.close();
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
            return new Object[]{latText, liveDataMsg};
        }

        /**
         * Unboxes the elevation on the main thread and reports it, possibly NaN, under the carried
         * message.
         */
        protected void onPostExecute(Object[] params) {
            try {
                super.onPostExecute(params);
                double latPoint = (double) params[0];
                Enums.LiveDataMsg liveDataMsg = (Enums.LiveDataMsg) params[1];
                context.scheduleTask(liveDataMsg, latPoint);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    }

    /**
     * Packs the arguments and uses the thread-pool executor the same way as getAddress, but starts
     * the elevation task.
     */
    private void getAltitude(double latPoint, double lngPoint, Enums.LiveDataMsg liveDataMsg) {
        try {
            GetLatitudeTask getLatitudeTask = new GetLatitudeTask();
            Object[] data = new Object[3];
            data[0] = latPoint;
            data[1] = lngPoint;
            data[2] = liveDataMsg;
            getLatitudeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
