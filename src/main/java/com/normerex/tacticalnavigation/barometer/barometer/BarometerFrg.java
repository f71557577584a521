/*
 * Shows a barometer screen that compares the device pressure sensor's reading with a pressure
 * reported for a nearby airport, next to a local and GMT clock that ticks once a second.
 * onCreateView inflates and wires the views once. onResume starts the sensor, location updates and
 * the clock, and onPause and onStop stop them. The first location fix asks the host activity to
 * schedule an airport weather task, and the result comes back through the observed TaskInfo
 * LiveData, which also carries unit changes made elsewhere. The selected pressure unit is one
 * shared integer code, persisted in the activity's settings, that both pressure display methods
 * read when converting.
 */
package com.normerex.tacticalnavigation.barometer.barometer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.barometer.model.AirPortInfo;
import com.normerex.tacticalnavigation.barometer.model.Enums;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;

/**
 * Acts as its own click listener for the info toggles, the retry button and the unit labels, and
 * as its own listener for pressure sensor events.
 */
public class BarometerFrg extends Fragment implements View.OnClickListener, SensorEventListener {
    public BarometerFrg() {
    }

    /**
     * Host activity, set in onAttach. It supplies settings, utilities, the time helpers, the
     * observed LiveData and task scheduling.
     */
    private BarometerPrepareActivity context;
    private View rootView;
    /**
     * Assigned only in onCreateView, so the register and unregister calls in the lifecycle methods
     * depend on that having run.
     */
    private SensorManager sensorManager;
    private Handler currentTimeHandler = new Handler();
    private TextView localTxt;
    private TextView gmtTxt;
    private TextView dateTxt;
    private ImageView sensorInfo;
    private ImageView airPortInfo;
    private LinearLayout sensorInfoLyt;
    private LinearLayout airPortInfoLyt;
    private ImageView sensorInfoArrow;
    private ImageView airPortInfoArrow;
    private TextView sensorPressureTxt;
    private TextView airPortPressureTxt;
    private LinearLayout airPortPressureLyt;
    private LinearLayout airportErrorLyt;
    private Button retryBtn;
    private ProgressBar progressBar;
    private TextView airPortDistance;
    private TextView hPa;
    private TextView kPa;
    private TextView mmHg;
    private TextView bar;
    private TextView sensorPressureUnit;
    private TextView airPortPressureUnit;
    /**
     * Unit code: 0 hPa, 1 kPa, 2 mmHg, 3 bar, 4 mBar, 5 psi, and any other value inHg, matching
     * the codes onClick sends (6 for inHg).
     */
    private int pressureUnit;
    private TextView mBar;
    private TextView psi;
    private TextView inHg;
    private LocationProvider locationProvider;
    /**
     * Non-null once the observer has been registered, so it also marks that first-resume setup has
     * been done.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Gate for the airport weather request. It is cleared when a request is sent and set again
     * only when a result is a failure, so at most one request is outstanding.
     */
    private boolean getAirportWeatherNeeded = true;
    /**
     * Last fix received, kept so the retry button can resend a request without waiting for a new
     * location.
     */
    private Location savedLocation;
    /**
     * Last successful airport result, reused to redraw pressure after a unit change and distance
     * after a units change; null until the first success.
     */
    public AirPortInfo savedAirPortInfo;
    /**
     * Last raw sensor reading, in hPa as the pressure sensor reports it. It lets a unit change
     * redraw without waiting for the next event, and stays 0 until an event arrives.
     */
    private double sensorPressure = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException here if the host is any other activity, since this cast sits
        // outside a try block.
        this.context = (BarometerPrepareActivity) context;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Runs once per fragment instance. It binds the observer and highlights the saved
            // unit, which needs the views created in onCreateView.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity is the lifecycle owner, so the observer is tied to the activity's
                // lifecycle rather than this fragment's; that is why onDestroy removes it.
                taskInfoChanged.observe(context, taskInfoObserver);
                setPressureUnit();
            }
            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }
            // Sensor, location and clock are restarted on every resume because onPause and onStop
            // stop all three.
            locationProvider.start();
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
            // Starts the clock at once; the runnable then reposts itself every second.
            currentTimeHandler.post(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            sensorManager.unregisterListener(this);
            // While paused no location fixes arrive, so no request is sent;
            // getAirportWeatherNeeded keeps its value across the pause.
            locationProvider.stop();
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Repeats the same teardown as onPause, so on a normal pause-then-stop sequence these
            // calls run twice.
            sensorManager.unregisterListener(this);
            locationProvider.stop();
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The observer is added only in onResume, so a fragment destroyed before its first
            // resume has nothing to remove.
            if (taskInfoChanged != null) {
                taskInfoChanged.removeObserver(taskInfoObserver);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and returned as is when the view is created again, so the
        // lookups and listener wiring below happen once per fragment instance.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.barometer_fragment_barometer, container, false);
                //map layout elements to their fields
                localTxt = rootView.findViewById(R.id.barometerLocalTxt);
                gmtTxt = rootView.findViewById(R.id.barometerGmtTxt);
                dateTxt = rootView.findViewById(R.id.barometerDateTxt);
                sensorInfo = rootView.findViewById(R.id.barometerSensorInfo);
                sensorInfo.setOnClickListener(this);
                airPortInfo = rootView.findViewById(R.id.barometerAirPortInfo);
                airPortInfo.setOnClickListener(this);
                sensorInfoLyt = rootView.findViewById(R.id.barometerSensorInfoLyt);
                airPortInfoLyt = rootView.findViewById(R.id.barometerAirPortInfoLyt);
                sensorInfoArrow = rootView.findViewById(R.id.barometerSensorInfoArrow);
                airPortInfoArrow = rootView.findViewById(R.id.barometerAirPortInfoArrow);
                sensorPressureTxt = rootView.findViewById(R.id.barometerSensorPressureTxt);
                airPortPressureTxt = rootView.findViewById(R.id.barometerAirPortPressureTxt);
                sensorPressureUnit = rootView.findViewById(R.id.barometerSensorPressureUnit);
                airPortPressureUnit = rootView.findViewById(R.id.barometerAirPortPressureUnit);
                airPortPressureLyt = rootView.findViewById(R.id.barometerAirPortPressureLyt);
                airportErrorLyt = rootView.findViewById(R.id.barometerAirportErrorLyt);
                retryBtn = rootView.findViewById(R.id.barometerRetryBtn);
                retryBtn.setOnClickListener(this);
                progressBar = rootView.findViewById(R.id.barometerProgressBar);
                airPortDistance = rootView.findViewById(R.id.barometerAirPortDistance);
                hPa = rootView.findViewById(R.id.barometerHpa);
                kPa = rootView.findViewById(R.id.barometerKpa);
                mmHg = rootView.findViewById(R.id.barometerMmHg);
                bar = rootView.findViewById(R.id.barometerBar);
                mBar = rootView.findViewById(R.id.barometerMBar);
                psi = rootView.findViewById(R.id.barometerPsi);
                inHg = rootView.findViewById(R.id.barometerInHg);
                hPa.setOnClickListener(this);
                kPa.setOnClickListener(this);
                mmHg.setOnClickListener(this);
                bar.setOnClickListener(this);
                mBar.setOnClickListener(this);
                psi.setOnClickListener(this);
                inHg.setOnClickListener(this);

                // Without a barometer the sensor field shows 0.0. A dialog also says so, unless
                // the user has turned that notice off in settings.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
                    if (!context.configSettings.getNoSensorPressureNotify()) {
                        context.commonUtility.showMessageDialog("Your device is not supporting sensor pressure feature");
                    }
                    sensorPressureTxt.setText("0.0");
                }
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        // Builds a fresh listener on each call. It keeps no state of its own and works only
        // through the fragment's fields, so the retry path can safely use a new one.
        return new LocationProvider.LocationProviderListener() {
            @Override
            public void onUpdateLocation(Location location) {
                try {
                    // Every fix is cached, even when no request is made.
                    savedLocation = location;
                    if (getAirportWeatherNeeded) {
                        progressBar.setVisibility(View.VISIBLE);
                        // Cleared before scheduling, so further fixes that arrive while the
                        // request runs do not send duplicates.
                        getAirportWeatherNeeded = false;
                        double currentLat = location.getLatitude();
                        double currentLong = location.getLongitude();
                        // Math.floor cuts to six decimals toward negative infinity: 51.5072789
                        // becomes 51.507278, but -33.8688197 becomes -33.868820.
                        currentLat = Math.floor(currentLat * 1E6) / 1E6;
                        currentLong = Math.floor(currentLong * 1E6) / 1E6;
                        Object data[] = {currentLat, currentLong};
                        // The result arrives later in taskInfoObserver as GetAirportWeatherDone,
                        // carrying an AirPortInfo on success.
                        context.scheduleTask(Enums.LiveDataMsg.GetAirportWeather, data);
                    }
                } catch (Exception e) {
                    Application.firebaseCrashlytics.recordException(e);
                }
            }
        };
    }

    /**
     * Highlights the saved unit's label and writes it beside both readings, but dims no other
     * label. It runs only on the first resume; later changes go through updatePressureUnit, which
     * also dims the previous label.
     */
    private void setPressureUnit() {
        try {
            pressureUnit = context.configSettings.getPressureUnit();
            if (pressureUnit == 0) {
                hPa.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("hPa");
                airPortPressureUnit.setText("hPa");
            } else if (pressureUnit == 1) {
                kPa.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("kPa");
                airPortPressureUnit.setText("kPa");
            } else if (pressureUnit == 2) {
                mmHg.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("mmHg");
                airPortPressureUnit.setText("mmHg");
            } else if (pressureUnit == 3) {
                bar.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("bar");
                airPortPressureUnit.setText("bar");
            } else if (pressureUnit == 4) {
                mBar.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("mBar");
                airPortPressureUnit.setText("mBar");
            } else if (pressureUnit == 5) {
                psi.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("psi");
                airPortPressureUnit.setText("psi");
            } else {
                inHg.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("inHg");
                airPortPressureUnit.setText("inHg");
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Dims the old unit's label and highlights the new one, and sets the unit text beside both
     * readings. It then stores and persists the new code and redraws both values in it.
     */
    private void updatePressureUnit(int newPressureUnit, int oldPressureUnit) {
        try {
            if (oldPressureUnit == 0) {
                hPa.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else if (oldPressureUnit == 1) {
                kPa.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else if (oldPressureUnit == 2) {
                mmHg.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else if (oldPressureUnit == 3) {
                bar.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else if (oldPressureUnit == 4) {
                mBar.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else if (oldPressureUnit == 5) {
                psi.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else {
                inHg.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            }

            if (newPressureUnit == 0) {
                hPa.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("hPa");
                airPortPressureUnit.setText("hPa");
            } else if (newPressureUnit == 1) {
                kPa.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("kPa");
                airPortPressureUnit.setText("kPa");
            } else if (newPressureUnit == 2) {
                mmHg.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("mmHg");
                airPortPressureUnit.setText("mmHg");
            } else if (newPressureUnit == 3) {
                bar.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("bar");
                airPortPressureUnit.setText("bar");
            } else if (newPressureUnit == 4) {
                mBar.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("mBar");
                airPortPressureUnit.setText("mBar");
            } else if (newPressureUnit == 5) {
                psi.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("psi");
                airPortPressureUnit.setText("psi");
            } else {
                inHg.setTextColor(context.getResources().getColor(R.color.white));
                sensorPressureUnit.setText("inHg");
                airPortPressureUnit.setText("inHg");
            }

            // Must be assigned before the redraws below, because setSensorPressure and
            // setAirportPressure read this field to choose the conversion.
            pressureUnit = newPressureUnit;
            context.configSettings.setPressureUnit(newPressureUnit);
            //set barometer with new unit
            setSensorPressure(sensorPressure);
            // The airport value is redrawn only once a successful result has been cached.
            if (savedAirPortInfo != null) {
                setAirportPressure(savedAirPortInfo.pressure);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Reads the week day, date and times from the activity's helper methods; index 1 of the time
     * info is shown as local and index 0 as GMT. The repost is the last step in the try, so an
     * exception stops the ticking until the next onResume posts it again.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        public void run() {
            try {
                String weekDay = context.methods.getWeekDay();
                String[] weekDayInfo = context.methods.getDayInfo();
                String date = weekDayInfo[1];
                String[] curTimeInfo = context.methods.getTimeInfo();
                dateTxt.setText(weekDay + " " + date);
                localTxt.setText("Local " + curTimeInfo[1]);
                gmtTxt.setText("GMT " + curTimeInfo[0]);
                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onClick(final View view) {
        try {
            // Disables the clicked view for 200 ms to absorb repeated taps. The finally block
            // re-enables it on every path, including the early return below.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.barometerSensorInfo:
                    if (sensorInfoLyt.getVisibility() == View.VISIBLE) {
                        // INVISIBLE rather than GONE keeps the panel's space, so the layout does
                        // not shift when the panel is toggled.
                        sensorInfoLyt.setVisibility(View.INVISIBLE);
                        sensorInfoArrow.setVisibility(View.INVISIBLE);
                    } else {
                        sensorInfoLyt.setVisibility(View.VISIBLE);
                        sensorInfoArrow.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.barometerAirPortInfo:
                    if (airPortInfoLyt.getVisibility() == View.VISIBLE) {
                        airPortInfoLyt.setVisibility(View.INVISIBLE);
                        airPortInfoArrow.setVisibility(View.INVISIBLE);
                    } else {
                        airPortInfoLyt.setVisibility(View.VISIBLE);
                        airPortInfoArrow.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.barometerHpa:
                    setPressureUnit(0);
                    break;
                case R.id.barometerKpa:
                    setPressureUnit(1);
                    break;
                case R.id.barometerMmHg:
                    setPressureUnit(2);
                    break;
                case R.id.barometerBar:
                    setPressureUnit(3);
                    break;
                case R.id.barometerMBar:
                    setPressureUnit(4);
                    break;
                case R.id.barometerPsi:
                    setPressureUnit(5);
                    break;
                case R.id.barometerInHg:
                    setPressureUnit(6);
                    break;
                case R.id.barometerRetryBtn:
                    // Nothing happens until a first fix has arrived.
                    if (savedLocation == null) {
                        return;
                    }
                    airportErrorLyt.setVisibility(View.INVISIBLE);
                    // The resend goes through the normal location path. A request is sent only if
                    // getAirportWeatherNeeded is true, which the observer's failure branch sets.
                    LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                    locationProviderListener.onUpdateLocation(savedLocation);
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    private void setPressureUnit(int newPressureUnit) {
        try {
            // Persists first, so anything reacting to the broadcast below reads the new code from
            // settings.
            context.configSettings.setPressureUnit(newPressureUnit);

            // The "nav_barometer" tag is what this fragment's own observer checks to skip its own
            // broadcast.
            context.scheduleTask(Enums.LiveDataMsg.UpdatePressureUnit, "nav_barometer");
            // The field still holds the previous code here, so it is passed as the old unit whose
            // label gets dimmed.
            updatePressureUnit(newPressureUnit, pressureUnit);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Only pressure events are used; index 0 of the values holds the reading in hPa.
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
            {
                sensorPressure = event.values[0];
                setSensorPressure(sensorPressure);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Converts from hPa and truncates to one decimal without rounding. For example, 1013.25 hPa in
     * mmHg gives 1013.25 × 0.750062 = 760.0003, shown as 760.0, and 1013.29 in hPa shows as
     * 1013.2. hPa and mBar show the raw value because the two units are equal.
     */
    private void setSensorPressure(double pressure) {
        try {
            String pressureStr = "";
            if (pressureUnit == 0) {//hPa
                pressureStr = String.valueOf(pressure);
            } else if (pressureUnit == 1) {//kPa
                pressureStr = String.valueOf(pressure * 0.1);
            } else if (pressureUnit == 2) {//mmHg
                pressureStr = String.valueOf(pressure * 0.750062);
            } else if (pressureUnit == 3) {//bar
                pressureStr = String.valueOf(pressure * 0.001);
            } else if (pressureUnit == 4) {//mBar
                pressureStr = String.valueOf(pressure);
            } else if (pressureUnit == 5) {//psi
                pressureStr = String.valueOf(pressure * 0.0145038);
            } else {//inHg
                pressureStr = String.valueOf(pressure * 0.02953);
            }
            // String.valueOf of a finite double always has a digit after the dot, so the dot's
            // index plus two stays within the string.
            if (pressureStr.contains(".")) {
                int index = pressureStr.indexOf(".") + 2;
                pressureStr = pressureStr.substring(0, index);
            }
            sensorPressureTxt.setText(pressureStr);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Treats the airport pressure as inches of mercury: the inHg branch shows it unchanged and the
     * others scale it by per-inch factors. For example, 30.00 becomes 30.00 × 33.8639 = 1015.917,
     * shown as 1015.9 hPa; the result is truncated to one decimal as for the sensor.
     */
    private void setAirportPressure(double pressure) {
        try {
            String pressureStr = "";
            if (pressureUnit == 0) {//hPa
                pressureStr = String.valueOf(pressure * 33.8639);
            } else if (pressureUnit == 1) {//kPa
                pressureStr = String.valueOf(pressure * 3.38639);
            } else if (pressureUnit == 2) {//mmHg
                pressureStr = String.valueOf(pressure * 25.4);
            } else if (pressureUnit == 3) {//bar
                pressureStr = String.valueOf(pressure * 0.0338639);
            } else if (pressureUnit == 4) {//mBar
                pressureStr = String.valueOf(pressure * 33.8639);
            } else if (pressureUnit == 5) {//psi
                pressureStr = String.valueOf(pressure * 0.491154);
            } else {//inHg
                pressureStr = String.valueOf(pressure);
            }
            if (pressureStr.contains(".")) {
                pressureStr = pressureStr.substring(0, pressureStr.indexOf(".") + 2);
            }
            airPortPressureTxt.setText(pressureStr);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Treats the distance as metres. Metric shows kilometres and anything else shows miles
     * labelled "mil", both cut to one decimal. For example, 12345 becomes 12.3 km, or 12345 ×
     * 0.000621371 = 7.67..., shown as 7.6 mil.
     */
    private void setAirPortDistance(float distance) {
        try {
            //if metric, distance from meter to km
            //if imperial, distance from meter to mil
            String distStr = "";
            String unit = "";
            // Metric is chosen by comparing the settings string with the barometer_metric string
            // resource; any other value takes the imperial branch.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.barometer_metric))) {
                distStr = String.valueOf(distance / 1000);
                unit = "km";
            } else {
                distStr = String.valueOf(distance * 0.000621371);
                unit = "mil";
            }
            if (distStr.contains(".")) {
                int index = distStr.indexOf(".");
                if (!unit.equals("meter")) {
                    index = index + 2;
                }
                distStr = distStr.substring(0, index);
            }
            distStr = "Distance " + distStr + " " + unit;
            airPortDistance.setText(distStr);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    //get notified of unit changes and airport weather results
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // Handles three messages and ignores any others. UpdateUnits only redraws the
                // distance from the cached result, and does nothing before the first success.
                switch (taskInfo.liveDataMsg) {
                    case UpdateUnits:
                        if (savedAirPortInfo == null) {
                            return;
                        }
                        setAirPortDistance(savedAirPortInfo.distance);
                        break;
                    case GetAirportWeatherDone:
                        // The spinner shown in onUpdateLocation is hidden for both success and
                        // failure.
                        progressBar.setVisibility(View.INVISIBLE);
                        // Any data that is not an AirPortInfo, including null, counts as failure.
                        if (taskInfo.data instanceof AirPortInfo) {
                            airPortPressureLyt.setVisibility(View.VISIBLE);
                            airportErrorLyt.setVisibility(View.INVISIBLE);
                            AirPortInfo airPortInfo = (AirPortInfo) taskInfo.data;
                            savedAirPortInfo = airPortInfo;
                            setAirportPressure(airPortInfo.pressure);
                            setAirPortDistance(airPortInfo.distance);
                        } else {
                            // Re-arms the request, so the next location fix or a tap on retry
                            // sends a new one.
                            getAirportWeatherNeeded = true;
                            airPortPressureLyt.setVisibility(View.INVISIBLE);
                            airportErrorLyt.setVisibility(View.VISIBLE);
                        }
                        break;
                    case UpdatePressureUnit: {
                        //ignore updating unit action if it's done from nav_barometer
                        if (taskInfo.data instanceof String) {
                            if (((String) taskInfo.data).equals("nav_barometer")) {
                                return;
                            }
                            // A message without this fragment's tag means the unit was changed and
                            // saved elsewhere. The new code is read from settings, and the current
                            // field is passed as the old unit to dim; the call also persists the
                            // code again. Non-String data is ignored.
                            int curPressureUnit = context.configSettings.getPressureUnit();
                            updatePressureUnit(curPressureUnit, pressureUnit);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
