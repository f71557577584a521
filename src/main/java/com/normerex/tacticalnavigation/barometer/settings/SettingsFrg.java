/*
 * Drives a barometer settings screen: it highlights and stores the chosen pressure unit (codes 0
 * to 6), the screen checkbox and the metric or imperial system, and shows live readings from the
 * pressure sensor and GPS altitude. Sensor callbacks fill savedPressure and location callbacks
 * fill savedLocation. Once both exist, setMslPressure shows an altitude-corrected value and, on
 * its first run, seeds the roller's center value through setLocalPressure. Dragging the roller
 * builds an offset in diff that later readings add; OK freezes the sensor reading, and Reset
 * clears the offset and re-arms the seeding. Sensor readings are converted to inches of mercury
 * first and then to the selected unit, with the text cut to one decimal; onResume relies on the
 * views and sensor manager set up in onCreateView.
 */
package com.normerex.tacticalnavigation.barometer.settings;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.barometer.model.Enums;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;
import com.normerex.tacticalnavigation.barometer.widgets.RollerView;

public class SettingsFrg extends Fragment implements View.OnClickListener, SensorEventListener {
    /**
     * Host activity, set in onAttach; supplies configSettings, commonUtility, scheduleTask and the
     * task-info LiveData.
     */
    private BarometerPrepareActivity context;


    /**
     * Inflated once and kept, so onCreateView returns the same view tree when the fragment's view
     * is requested again.
     */
    private View rootView;
    private LinearLayout backLyt, removeAds, waitLyt, sensorInfoLyt;
    private TextView hPa, kPa, mmHg, bar, mBar, psi, inHg;
    private TextView measuredPressure, mslPressureTxt, rollerCenterPressure, refAltitude;
    private CheckBox screenCBox;
    private Button resetBtn, okBtn;
    private Button metricBtn, imperialBtn;

    private RollerView rollerView;

    /**
     * Selected unit code: 0 hPa, 1 kPa, 2 mmHg, 3 bar, 4 mBar, 5 psi, any other value inHg; every
     * label painter and formatter here branches on it in that order.
     */
    private int pressureUnit;

    private LocationProvider locationProvider;
    /**
     * X of the last touch event, so each move reports only the distance since the previous event.
     */
    private float startX;
    private SensorManager sensorManager;
    /**
     * Last pressure event with a non-zero value; null until the first one arrives, and setUnit,
     * setMslPressure and the observer skip recomputing while it is null.
     */
    private SensorEvent savedSensorEvent;
    /**
     * Raw sensor value, in hectopascals as Android reports TYPE_PRESSURE; multiplied by 0.02953 to
     * get inches of mercury.
     */
    private float savedPressure;
    /**
     * Last fix with an altitude above zero; needed together with savedSensorEvent before any
     * sea-level value is shown.
     */
    private Location savedLocation;
    /**
     * Value at the roller's center in inches of mercury, seeded by setLocalPressure and moved by
     * drags.
     */
    private double scalePressure;
    /**
     * User offset in inches of mercury, summed from roller drags at one hundredth per pixel and
     * added to every sensor-based reading; reset sets it back to zero.
     */
    private float diff;
    /**
     * True after OK: sensor updates are ignored so the measured pressure stays frozen, while drags
     * and new fixes still refresh the sea-level text.
     */
    private boolean isLocalPressureSaved = false;
    /**
     * One-shot flag: the first setMslPressure that runs while it is true seeds the roller value,
     * and reset sets it again.
     */
    private boolean updateLocalPressure = true;


    // task info
    private LiveData<TaskInfo> taskInfoChanged;



    // inherited methods
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity; every method here reads
        // settings and helpers through this reference.
        this.context = (BarometerPrepareActivity) context;
    }

    /**
     * Stops pressure and location updates while the fragment is not in the foreground; onResume
     * starts them again. Failures are only reported to Crashlytics.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            sensorManager.unregisterListener(this);
            locationProvider.stop();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Repeats the teardown from onPause; unregistering a listener that is already unregistered is
     * a no-op for SensorManager.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            sensorManager.unregisterListener(this);
            locationProvider.stop();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * The observer was registered with the activity as lifecycle owner, which can outlive this
     * fragment, so it is removed here to stop calls into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (taskInfoChanged != null)
                taskInfoChanged.removeObserver(taskInfoObserver);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The null check makes observer registration, setSettings and initRoller run only on the first
     * resume, while the sensor listener and location updates are started on every resume. If
     * sensorManager is still null, the exception is recorded and locationProvider.start is
     * skipped.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                setSettings();
                initRoller();
            }
            if (locationProvider == null) {
                // Created once and reused across pause and resume; only start and stop are called
                // afterwards.
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener listener = getLocationProviderListener();
                locationProvider.setListener(listener);
            }
            // Events arrive in onSensorChanged at the normal sensor rate.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
            locationProvider.start();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Binds the views and click listeners only on the first call; later calls return the cached
     * rootView. It also warns when the device lacks a barometer, unless the user turned that
     * warning off, and obtains the sensor manager that onResume, onPause and onStop use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.barometer_fragment_settings, container, false);
                backLyt = rootView.findViewById(R.id.settingsBackLyt);
                backLyt.setOnClickListener(this);
                hPa = rootView.findViewById(R.id.settingsHpa);
                kPa = rootView.findViewById(R.id.settingsKpa);
                mmHg = rootView.findViewById(R.id.settingsMmHg);
                bar = rootView.findViewById(R.id.settingsBar);
                mBar = rootView.findViewById(R.id.settingsMBar);
                psi = rootView.findViewById(R.id.settingsPsi);
                inHg = rootView.findViewById(R.id.settingsInHg);

                screenCBox = rootView.findViewById(R.id.settingsScreenCBox);
                metricBtn = rootView.findViewById(R.id.settingsMetricBtn);
                imperialBtn = rootView.findViewById(R.id.settingsImperialBtn);

                hPa.setOnClickListener(this);
                kPa.setOnClickListener(this);
                mmHg.setOnClickListener(this);
                bar.setOnClickListener(this);
                mBar.setOnClickListener(this);
                psi.setOnClickListener(this);
                inHg.setOnClickListener(this);

                screenCBox.setOnClickListener(this);
                metricBtn.setOnClickListener(this);
                imperialBtn.setOnClickListener(this);

                waitLyt = rootView.findViewById(R.id.barometerWaitLyt);
                sensorInfoLyt = rootView.findViewById(R.id.barometerSensorInfoLyt);
                refAltitude = rootView.findViewById(R.id.settingsRefAltitude);
                mslPressureTxt = rootView.findViewById(R.id.settingsMSLPressure);
                measuredPressure = rootView.findViewById(R.id.settingsMeasuredPressure);
                rollerCenterPressure = rootView.findViewById(R.id.settingsRollerPressure);
                resetBtn = rootView.findViewById(R.id.settingsResetBtn);
                resetBtn.setOnClickListener(this);
                okBtn = rootView.findViewById(R.id.settingsOkBtn);
                okBtn.setOnClickListener(this);

                PackageManager packageManager = context.getPackageManager();
                boolean isPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
                if (!isPresent && !context.configSettings.getNoSensorPressureNotify())
                    context.commonUtility.showMessageDialog("Your device is not supporting sensor pressure feature");
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    /**
     * Paints the saved choices. Only the selected unit's label is set to white, with unknown codes
     * falling to inHg, and the screen checkbox mirrors getScreen. Of the two system buttons, the
     * one matching the stored unit string is white and the other grey; any stored string other
     * than the metric resource text counts as imperial.
     */
    private void setSettings() {
        try {
            // Loaded into the field first, since every formatter later reads pressureUnit.
            pressureUnit = context.configSettings.getPressureUnit();
            if (pressureUnit == 0)
                hPa.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 1)
                kPa.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 2)
                mmHg.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 3)
                bar.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 4)
                mBar.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 5)
                psi.setTextColor(context.getResources().getColor(R.color.white));
            else
                inHg.setTextColor(context.getResources().getColor(R.color.white));

            if (context.configSettings.getScreen())
                screenCBox.setChecked(true);
            else
                screenCBox.setChecked(false);

            String unit = context.configSettings.getUnit();
            if (unit.equals(context.getResources().getString(R.string.barometer_metric))) {
                metricBtn.setTextColor(context.getResources().getColor(R.color.white));
                imperialBtn.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else {
                metricBtn.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
                imperialBtn.setTextColor(context.getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Greys the label of oldPressureUnit, whitens the new one, then stores the new code in the
     * field and in config. Example: switching from 0 to 5 greys hPa and whitens psi. Callers pass
     * the current field as oldPressureUnit so that exactly one label ends up white.
     */
    private void updatePressureUnit(int pressureUnit, int oldPressureUnit) {
        try {
            if (oldPressureUnit == 0)
                hPa.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            else if (oldPressureUnit == 1)
                kPa.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            else if (oldPressureUnit == 2)
                mmHg.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            else if (oldPressureUnit == 3)
                bar.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            else if (oldPressureUnit == 4)
                mBar.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            else if (oldPressureUnit == 5)
                psi.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            else
                inHg.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));

            if (pressureUnit == 0)
                hPa.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 1)
                kPa.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 2)
                mmHg.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 3)
                bar.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 4)
                mBar.setTextColor(context.getResources().getColor(R.color.white));
            else if (pressureUnit == 5)
                psi.setTextColor(context.getResources().getColor(R.color.white));
            else
                inHg.setTextColor(context.getResources().getColor(R.color.white));
            // Updated only after recoloring, because the old value was needed to choose the label
            // to grey.
            this.pressureUnit = pressureUnit;
            context.configSettings.setPressureUnit(pressureUnit);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------Barometer Roller----------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    private void initRoller() {
        // Attaches the drag handler once. On each move, the pixel delta since the last event
        // becomes a pressure change of minus one hundredth per pixel and is passed to the roller
        // as its step.
        try {
            if (rollerView == null) {
                rollerView = rootView.findViewById(R.id.settingsRollerView);
                rollerView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent e) {
                        try {
                            if (e.getAction() == MotionEvent.ACTION_DOWN)
                                startX = e.getX();
                            else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                                // Example: previous x 200 and current x 230 give x 30, so the
                                // value drops by 0.30 inHg and the roller gets step 30.
                                float x = e.getX() - startX;
                                startX = e.getX();
                                // startX has already advanced, so a sub-pixel move is dropped
                                // rather than added to the next move.
                                if (Math.abs(x) < 1)
                                    return false;
                                updateScalePressure(-x);
                                rollerView.setStep(x);
                                rollerView.invalidate();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Returns true after down and larger moves so the view keeps receiving the
                        // rest of the gesture.
                        return true;
                    }
                });
            }

        } catch (Exception err) {
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Adds x/100 to both the roller value and the offset, then prints the roller value in the
     * selected unit. Example: scalePressure 29.92 and x -30 give 29.62 inHg, shown in hPa as 29.62
     * × 33.8639 = 1003.0487 and cut to "1003.0 hPa".
     */
    private void updateScalePressure(float x) {
        try {
            scalePressure = scalePressure + (x / (float) 100);
            diff += (x / (float) 100);
            String pressText;
            String pressUnit;
            // Default text for the inHg case, which has no conversion.
            String press = String.valueOf(scalePressure);
            if (pressureUnit == 0) {
                pressUnit = "hPa";
                press = String.valueOf(scalePressure * 33.8639);
            } else if (pressureUnit == 1) {
                pressUnit = "kPa";
                press = String.valueOf(scalePressure * 3.38639);
            } else if (pressureUnit == 2) {
                pressUnit = "mmHg";
                press = String.valueOf(scalePressure * 25.4);
            } else if (pressureUnit == 3) {
                pressUnit = "bar";
                press = String.valueOf(scalePressure * 0.0338639);
            } else if (pressureUnit == 4) {
                pressUnit = "mBar";
                press = String.valueOf(scalePressure * 33.8639);
            } else if (pressureUnit == 5) {
                pressUnit = "psi";
                press = String.valueOf(scalePressure * 0.491154);
            } else
                pressUnit = "inHg";

            // Truncates after one decimal instead of rounding: "1003.0487" becomes "1003.0".
            if (press.contains("."))
                pressText = press.substring(0, press.indexOf(".") + 2);
            else
                pressText = press;

            rollerCenterPressure.setText(pressText + " " + pressUnit);
            // Before OK, the sea-level text is redrawn by sensor events; after OK, drags redraw it
            // here.
            if (isLocalPressureSaved)
                setMslPressure();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------Click methods-------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(final View view) {
        // Each tapped view is disabled first and re-enabled 200 ms later from the finally block,
        // so a quick double tap cannot run the same action twice, even when the action throws.
        try {
            view.setEnabled(false);
            int id = view.getId();
            switch (id) {
                case R.id.settingsBackLyt:
                    context.onBackPressed();
                    break;
                case R.id.settingsHpa:
                    setPressureUnit(0);
                    break;
                case R.id.settingsKpa:
                    setPressureUnit(1);
                    break;
                case R.id.settingsMmHg:
                    setPressureUnit(2);
                    break;
                case R.id.settingsBar:
                    setPressureUnit(3);
                    break;
                case R.id.settingsMBar:
                    setPressureUnit(4);
                    break;
                case R.id.settingsPsi:
                    setPressureUnit(5);
                    break;
                case R.id.settingsScreenCBox:
                    setScreen();
                    break;
                case R.id.settingsInHg:
                    setPressureUnit(6);
                    break;

                case R.id.settingsMetricBtn:
                    setUnit(context.getResources().getString(R.string.barometer_metric));
                    break;
                case R.id.settingsImperialBtn:
                    setUnit(context.getResources().getString(R.string.barometer_imperial));
                    break;

                case R.id.settingsResetBtn:
                    reset();
                    break;
                case R.id.settingsOkBtn:
                    saveLocalPressure();
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // The no-argument Handler uses the calling thread's looper, which is the main thread
            // for click callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Saves the code, posts UpdatePressureUnit tagged "nav_settings", then recolors using the
     * still-old field as the previous unit. If the message comes back to taskInfoObserver, the tag
     * makes it skip a second recolor, but it still redraws the readings.
     */
    private void setPressureUnit(int pressureUnit) {
        try {
            context.configSettings.setPressureUnit(pressureUnit);
            context.scheduleTask(Enums.LiveDataMsg.UpdatePressureUnit, "nav_settings");
            updatePressureUnit(pressureUnit, this.pressureUnit);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The click has already toggled the box; setting it from the negated stored value keeps the
     * box and the setting equal.
     */
    private void setScreen() {
        try {
            boolean screen = context.configSettings.getScreen();
            screenCBox.setChecked(!screen);
            context.configSettings.setScreen(!screen);
            context.scheduleTask(Enums.LiveDataMsg.UpdateScreenStatus, null);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Recolors the two system buttons, stores the unit string and posts UpdateUnits. Pressure
     * texts are redrawn only when a sensor event exists; the reference altitude text is written
     * only by the location listener, so it changes unit on the next fix.
     */
    private void setUnit(String unit) {
        try {
            if (unit.equals(context.getResources().getString(R.string.barometer_metric))) {
                metricBtn.setTextColor(context.getResources().getColor(R.color.white));
                imperialBtn.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
            } else {
                metricBtn.setTextColor(context.getResources().getColor(R.color.barometer_nav_icon_clr));
                imperialBtn.setTextColor(context.getResources().getColor(R.color.white));
            }
            context.configSettings.setUnit(unit);
            context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);
            if (savedSensorEvent != null) {
                setSensorMeasuredPressure();
                setMslPressure();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Listener for LocationProvider fixes; each usable fix updates savedLocation and the reference
     * altitude text.
     */
    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        return new LocationProvider.LocationProviderListener() {
            @Override
            public void onUpdateLocation(Location location) {
                try {
                    double altitude = location.getAltitude();
                    // Fixes with altitude zero or below are dropped; Location.getAltitude returns
                    // 0.0 when a fix has no altitude, so such fixes never replace savedLocation.
                    if (altitude <= 0.0)
                        return;
                    savedLocation = location;
                    String altitudeText;
                    String altitudeUnit;
                    if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.barometer_metric))) {
                        // Metric shows whole meters, truncated by the int cast.
                        altitudeText = String.valueOf((int) altitude);
                        altitudeUnit = "m";
                    } else {
                        // Example: 100.7 m × 3.28084 = 330.38, shown as "330 f".
                        int alt = (int) (altitude * 3.28084);
                        altitudeText = String.valueOf(alt);
                        altitudeUnit = "f";
                    }
                    refAltitude.setText(altitudeText + " " + altitudeUnit);
                    // After OK, sensor events no longer redraw the sea-level text, so fixes and
                    // drags refresh it instead.
                    if (isLocalPressureSaved)
                        setMslPressure();
                } catch (Exception e) {
                    Application.firebaseCrashlytics.recordException(e);
                }
            }
        };
    }

    /**
     * Only pressure events count. They are ignored after OK and when the value is 0; otherwise the
     * event and its value are kept, and both the measured and sea-level texts are redrawn.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
                if (isLocalPressureSaved)
                    return;
                // A zero reading would make every converted value zero, so it is skipped and the
                // previous value stays.
                if (sensorEvent.values[0] == 0)
                    return;
                savedSensorEvent = sensorEvent;
                savedPressure = sensorEvent.values[0];
                setSensorMeasuredPressure();
                setMslPressure();
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Needs both a sensor value and a fix; on its first success it swaps the wait layout for the
     * sensor info layout. The result in inHg is the sensor value × 0.02953, plus altitude / 12 ×
     * 0.0393701, plus the offset. Example: 1000 hPa at 120 m with no offset gives 29.53 + 0.3937 =
     * 29.9237 inHg, shown as "1013.3 hPa".
     */
    private void setMslPressure() {
        try {
            if (savedSensorEvent == null || savedLocation == null)
                return;
            // Visibility is set only when it differs from the wanted state.
            if (waitLyt.getVisibility() != View.INVISIBLE) {
                waitLyt.setVisibility(View.INVISIBLE);
            }
            if (sensorInfoLyt.getVisibility() != View.VISIBLE) {
                sensorInfoLyt.setVisibility(View.VISIBLE);
            }
            double altitude = savedLocation.getAltitude();
            double foot = altitude / 12;
            double cor = foot * 0.0393701;
            // The float cast rounds the sensor conversion to float precision before the double
            // terms are added.
            double press = (float) (savedPressure * 0.02953) + cor + diff;
            String pressUnit;
            String pressText;
            String pressTextBeforeDot;
            if (pressureUnit == 0) {
                pressUnit = "hPa";
                pressText = String.valueOf(press * 33.8639);
            } else if (pressureUnit == 1) {
                pressUnit = "kPa";
                pressText = String.valueOf(press * 3.38639);
            } else if (pressureUnit == 2) {
                pressUnit = "mmHg";
                pressText = String.valueOf(press * 25.4);
            } else if (pressureUnit == 3) {
                pressUnit = "bar";
                pressText = String.valueOf(press * 0.0338639);
            } else if (pressureUnit == 4) {
                pressUnit = "mBar";
                pressText = String.valueOf(press * 33.8639);
            } else if (pressureUnit == 5) {
                pressUnit = "psi";
                pressText = String.valueOf(press * 0.491154);
            } else {
                pressUnit = "inHg";
                pressText = String.valueOf(press);
            }
            if (pressText.contains("."))
                pressTextBeforeDot = pressText.substring(0, pressText.indexOf(".") + 2);
            else
                pressTextBeforeDot = pressText;

            mslPressureTxt.setText(pressTextBeforeDot + " " + pressUnit);
            // Seeds the roller only once, on the first call that has both inputs; reset re-arms
            // it.
            if (updateLocalPressure) {
                updateLocalPressure = false;
                setLocalPressure();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Sets the roller value to the sensor reading in inHg plus the offset, without the altitude
     * term, and shows it at the roller center in the selected unit. Example: 1000 hPa with offset
     * -0.30 gives 29.23 inHg, shown in mmHg as 29.23 × 25.4 = 742.44, cut to "742.4 mmHg".
     */
    private void setLocalPressure() {
        try {
            float cor = (float) (savedPressure * 0.02953) + diff;
            // Replaces the value built up by drags, so the center text restarts from the sensor
            // reading plus the kept offset.
            scalePressure = cor;
            String pressUnit;
            String pressText;
            String pressTextBeforeDot;
            if (pressureUnit == 0) {
                pressUnit = "hPa";
                pressText = String.valueOf(cor * 33.8639);
            } else if (pressureUnit == 1) {
                pressUnit = "kPa";
                pressText = String.valueOf(cor * 3.38639);
            } else if (pressureUnit == 2) {
                pressUnit = "mmHg";
                pressText = String.valueOf(cor * 25.4);
            } else if (pressureUnit == 3) {
                pressUnit = "bar";
                pressText = String.valueOf(cor * 0.0338639);
            } else if (pressureUnit == 4) {
                pressUnit = "mBar";
                pressText = String.valueOf(cor * 33.8639);
            } else if (pressureUnit == 5) {
                pressUnit = "psi";
                pressText = String.valueOf(cor * 0.491154);
            } else {
                pressUnit = "inHg";
                pressText = String.valueOf(cor);
            }

            if (pressText.contains("."))
                pressTextBeforeDot = pressText.substring(0, pressText.indexOf(".") + 2);
            else
                pressTextBeforeDot = pressText;

            rollerCenterPressure.setText(pressTextBeforeDot + " " + pressUnit);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows the raw sensor value plus the user offset in the selected unit, with no altitude term,
     * so the offset also shifts this text. Example: 1013.25 hPa with no offset gives 29.9213 inHg,
     * shown as 1013.2519 cut to "1013.2 hPa".
     */
    private void setSensorMeasuredPressure() {
        try {
            float cor = (float) (savedPressure * 0.02953) + diff;
            String pressUnit;
            String pressText;
            String pressTextBeforeDot;
            if (pressureUnit == 0) {
                pressUnit = "hPa";
                pressText = String.valueOf(cor * 33.8639);
            } else if (pressureUnit == 1) {
                pressUnit = "kPa";
                pressText = String.valueOf(cor * 3.38639);
            } else if (pressureUnit == 2) {
                pressUnit = "mmHg";
                pressText = String.valueOf(cor * 25.4);
            } else if (pressureUnit == 3) {
                pressUnit = "bar";
                pressText = String.valueOf(cor * 0.0338639);
            } else if (pressureUnit == 4) {
                pressUnit = "mBar";
                pressText = String.valueOf(cor * 33.8639);
            } else if (pressureUnit == 5) {
                pressUnit = "psi";
                pressText = String.valueOf(cor * 0.491154);
            } else {
                pressUnit = "inHg";
                pressText = String.valueOf(cor);
            }

            if (pressText.contains("."))
                pressTextBeforeDot = pressText.substring(0, pressText.indexOf(".") + 2);
            else
                pressTextBeforeDot = pressText;
            measuredPressure.setText(pressTextBeforeDot + " " + pressUnit);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Passes diff × 100 to the roller, which is the negative of the summed drag steps because each
     * move adds -x/100 to diff. Example: drags totalling 50 px give diff -0.5 and a step of -50.
     * The offset is then cleared, seeding is re-armed and sensor updates resume, so the next
     * sensor event redraws all texts without the offset.
     */
    private void reset() {
        try {
            rollerView.setStep(diff * 100);
            rollerView.invalidate();
            diff = 0.0f;
            updateLocalPressure = true;
            isLocalPressureSaved = false;
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Reset");
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Freezes the current sensor value by making onSensorChanged return early, then redraws the
     * measured text with the current offset; reset removes the freeze.
     */
    private void saveLocalPressure() {
        try {
            isLocalPressureSaved = true;
            setSensorMeasuredPressure();
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Saved");
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------Task info observe---------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        // Handles only UpdatePressureUnit. When the data is a string other than "nav_settings",
        // the unit was changed elsewhere, so the stored code is re-read and the labels recolored.
        // When a sensor event exists, the measured, sea-level and roller texts are then redrawn in
        // the current unit; setMslPressure also needs a fix, and setLocalPressure resets the
        // roller value to the sensor reading plus the offset.
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                    case UpdatePressureUnit:
                        if (taskInfo.data instanceof String) {
                            if (!((String) taskInfo.data).equals("nav_settings")) {
                                int newPressureUnit = context.configSettings.getPressureUnit();
                                updatePressureUnit(newPressureUnit, pressureUnit);
                            }
                        }

                        if (savedSensorEvent != null) {
                            setSensorMeasuredPressure();
                            setMslPressure();
                            setLocalPressure();
                        }
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
