/*
 * Shows current weather for the device's location on a barometer screen, next to a ticking clock.
 * On resume it subscribes once to the host activity's task LiveData and starts a LocationProvider.
 * The first location fix schedules a GetWeather task through the activity. The isWeatherDefined
 * flag then blocks further requests until a failed result clears it. The result comes back through
 * taskInfoObserver: on success it renders the WeatherInfo and stops location updates, and
 * otherwise it shows the error layout, whose retry button asks again. Unit-change messages redraw
 * the cached WeatherInfo, and pausing or stopping halts location updates and the clock.
 */
package com.normerex.tacticalnavigation.barometer.weather;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.barometer.model.Enums;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.model.WeatherInfo;

/**
 * Must be attached to a BarometerPrepareActivity, because every handler reads commonUtility,
 * methods, configSettings or scheduleTask from the activity cast in onAttach.
 */
public class WeatherFrg extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Stays null until onAttach runs, so every handler here depends on the fragment being attached
     * first.
     */
    private BarometerPrepareActivity context;

    /**
     * Fetched from the host once in onResume and observed with the activity as lifecycle owner, so
     * onDestroy has to remove the observer itself.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private LocationProvider locationProvider;

    private LinearLayout mainLyt;
    private LinearLayout errorLyt;
    private Button retryBtn;

    private TextView currentTimeTxt;
    private TextView updateTimeTxt;

    private TextView currentTempTxt;
    private TextView highTempTxt;
    private TextView lowTempTxt;

    private TextView precipitationTxt;
    private TextView windTxt;
    private TextView chillTxt;
    private TextView dirTxt;
    private TextView humidityTxt;
    private TextView pressureTxt;
    private TextView visibilityTxt;
    private TextView sunRiseTxt;
    private TextView sunSetTxt;
    private TextView pressureRisingTxt;


    /**
     * Last successful result, kept so unit-change messages can redraw without a new request; it
     * stays null until the first success.
     */
    private WeatherInfo existWeatherInfo;

    /**
     * Last fix rounded down to six decimals; retryToGetWeather reuses these values instead of
     * waiting for a new fix.
     */
    private double latitude;
    private double longitude;

    /**
     * True while a request is pending or after it succeeded. It is set before scheduling so
     * repeated fixes don't schedule again, and it is cleared only when a result arrives without
     * WeatherInfo.
     */
    private boolean isWeatherDefined = false;

    /**
     * Receives every message the host posts, reacting to three of them; any exception is recorded
     * rather than thrown into the LiveData dispatch.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case GetWhetherDone:
                        if(taskInfo.data instanceof WeatherInfo) {
                            mainLyt.setVisibility(View.VISIBLE);
                            errorLyt.setVisibility(View.GONE);

                            // Location is needed only to ask for weather, so updates stop after
                            // the first good result.
                            locationProvider.stop();

                            WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                            existWeatherInfo = weatherInfo;

                            setWeatherInfo(weatherInfo);
                        }
                        else {
                            mainLyt.setVisibility(View.GONE);
                            errorLyt.setVisibility(View.VISIBLE);

                            // Clearing the flag lets the retry button or the next location fix
                            // schedule a new request.
                            isWeatherDefined = false;
                        }
                        // Runs for both outcomes, closing the dialog that was opened when the
                        // request was scheduled.
                        context.commonUtility.closeWeatherDialog();
                        break;

                    case UpdateUnits:
                        // A unit message that arrives before the first success has nothing to
                        // redraw.
                        if(existWeatherInfo == null)
                            return;

                        setWeatherInfo(existWeatherInfo);
                        break;

                    case UpdatePressureUnit:
                        if(existWeatherInfo == null)
                            return;

                        // Only the pressure line depends on the pressure unit, so the other labels
                        // are left as they are.
                        setPressure(existWeatherInfo.pressure);
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private android.os.Handler currentTimeHandler = new android.os.Handler();
    /**
     * Rewrites the clock label and reposts itself after 1000 ms; onPause and onStop remove it, and
     * onResume posts it again.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String weekDay = context.methods.getWeekDay();
                String dayInfo = context.methods.getDayInfo()[0];
                String hourInfo = context.methods.getHourInfo();
                currentTimeTxt.setText(weekDay + ", " + dayInfo + " " + hourInfo);

                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            // Any other host type throws ClassCastException here; it is recorded and context stays
            // null.
            this.context = (BarometerPrepareActivity)context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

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

            if(taskInfoChanged != null) {
                taskInfoChanged.removeObserver(taskInfoObserver);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // The null checks make the subscription and the provider happen once across resume
            // cycles, while start and the clock post run on every resume.
            if(taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }

            if(locationProvider == null) {
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }

            locationProvider.start();
            currentTimeHandler.post(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated only on the first call; later calls return the same rootView with its view
        // fields already bound.
        if (rootView == null) {

            try {
                rootView = inflater.inflate(R.layout.barometer_fragment_weather, container, false);

                mainLyt = rootView.findViewById(R.id.weatherMainLyt);
                errorLyt = rootView.findViewById(R.id.weatherErrorLyt);
                retryBtn = rootView.findViewById(R.id.weatherRetryBtn);
                retryBtn.setOnClickListener(this);

                currentTimeTxt = rootView.findViewById(R.id.weatherCurrentTimeTxt);
                updateTimeTxt = rootView.findViewById(R.id.weatherUpdateTimeTxt);

                currentTempTxt = rootView.findViewById(R.id.weatherCurrentTemp);
                highTempTxt = rootView.findViewById(R.id.weatherHighTemp);
                lowTempTxt = rootView.findViewById(R.id.weatherLowTemp);

                precipitationTxt = rootView.findViewById(R.id.weatherPrecipitationTxt);
                windTxt = rootView.findViewById(R.id.weatherWindTxt);
                chillTxt = rootView.findViewById(R.id.weatherChillTxt);
                dirTxt = rootView.findViewById(R.id.weatherDirTxt);
                humidityTxt = rootView.findViewById(R.id.weatherHumidityTxt);
                pressureTxt = rootView.findViewById(R.id.weatherPressureTxt);
                visibilityTxt = rootView.findViewById(R.id.weatherVisibilityTxt);
                sunRiseTxt = rootView.findViewById(R.id.weatherSunriseTxt);
                sunSetTxt = rootView.findViewById(R.id.weatherSunsetTxt);

                pressureRisingTxt = rootView.findViewById(R.id.weatherPressureRisingTxt);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        LocationProvider.LocationProviderListener listener = new LocationProvider.LocationProviderListener() {
            @Override
            public void onUpdateLocation(Location location) {
                try {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Math.floor keeps six decimals, rounding toward negative infinity:
                    // 51.50735139 becomes 51.507351 and -0.12775829 becomes -0.127759.
                    latitude = Math.floor(latitude * 1000000) / 1000000 ;
                    longitude = Math.floor(longitude * 1000000) / 1000000;

                    // Only the first fix after a reset schedules a request; later fixes just
                    // refresh latitude and longitude.
                    if(!isWeatherDefined) {
                        context.commonUtility.showMessageDialogForWeather();

                        isWeatherDefined = true;

                        Object[] otherParameters = {latitude, longitude};
                        context.scheduleTask(Enums.LiveDataMsg.GetWeather, otherParameters);
                    }
                } catch (Exception e) {
                    Application.firebaseCrashlytics.recordException(e);
                }
            }
        };
        return listener;
    }

    private void setWeatherInfo(WeatherInfo weatherInfo) {
        try {
            // Source values are treated as Fahrenheit, mph and metres and are converted only when
            // the unit matches the metric string: 77 gives (77 - 32) * 5 / 9 = 25 °C, 10 mph gives
            // 16 kmh, and 10000 gives 10 km.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.barometer_metric))) {
                SpannableString ss = new SpannableString(((weatherInfo.currTemp - 32) * 5 / 9) + "\u00B0C");
                // Shrinks only the last character, the unit letter, to 60 percent of the text
                // size.
                ss.setSpan(new RelativeSizeSpan(0.6F), ss.length() - 1, ss.length(), 0);
                currentTempTxt.setText(ss);

                highTempTxt.setText("H " + ((weatherInfo.highTemp - 32) * 5 / 9) + "\u00B0");
                lowTempTxt.setText("L " + ((weatherInfo.lowTemp - 32) * 5 / 9) + "\u00B0");

                windTxt.setText((int) (weatherInfo.windSpeed * 1.6) + " kmh");
                visibilityTxt.setText(weatherInfo.visibility / 1000 + " km");
            } else {
                SpannableString ss = new SpannableString(weatherInfo.currTemp + "\u00B0F");
                ss.setSpan(new RelativeSizeSpan(0.6F), ss.length() - 1, ss.length(), 0);
                currentTempTxt.setText(ss);

                highTempTxt.setText("H " + weatherInfo.highTemp + "\u00B0");
                lowTempTxt.setText("L " + weatherInfo.lowTemp + "\u00B0");

                windTxt.setText(weatherInfo.windSpeed + " mph");
                // The cast truncates: 10000 metres is 6.21 miles and shows as 6 mil.
                visibilityTxt.setText((int) (weatherInfo.visibility * 0.000621371) + " mil");
            }

            precipitationTxt.setText(weatherInfo.precipitation);

            // Shows the compass name from methods.getDirection followed by the raw degree value.
            dirTxt.setText(context.methods.getDirection(weatherInfo.windDir) + " " + weatherInfo.windDir + "\u00B0");
            humidityTxt.setText(weatherInfo.humidity + "%");

            // Both values are scaled by 1000 in long arithmetic, so the product cannot overflow
            // int.
            String[] sunRiseSunSet = context.methods.getSunriseSunSetTime(weatherInfo.sunRise * 1000L, weatherInfo.sunSet * 1000L);
            sunRiseTxt.setText(sunRiseSunSet[0]);
            sunSetTxt.setText(sunRiseSunSet[1]);

            String updateDate = context.methods.getWeatherUpdateDate(weatherInfo.pubDate);
            updateTimeTxt.setText("Updated: " + updateDate + " Local Time");

            // Uses the same routine as the UpdatePressureUnit message, so both paths format
            // pressure identically.
            setPressure(weatherInfo.pressure);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    private void setPressure(int pressure) {

        try {
            String pressureValue;
            // The index comes from the stored settings and picks one of the branches below.
            int pressureIndex = context.configSettings.getPressureUnit();
            String pressureTitle = "";
            // The pressure is taken as hPa. Indexes 0 and 4 show the same number, and any index
            // above 5 falls through to inHg. For 1013: 101.3 kPa, 759.7 mmHg, 14.6 psi, 29.9 inHg.
            if(pressureIndex == 0) {
                pressureValue = String.valueOf((pressure));
                pressureTitle = "hPa";
            } else if(pressureIndex == 1) {
                pressureValue = String.valueOf((0.1 * pressure));
                pressureTitle = "kPa";
            } else if(pressureIndex == 2) {
                pressureValue = String.valueOf((0.75 * pressure));
                pressureTitle = "mmHg";
            } else if(pressureIndex == 3) {
                pressureValue = String.valueOf((0.001 * pressure));
                pressureTitle = "bar";
            } else if(pressureIndex == 4) {
                pressureValue = String.valueOf((1 * pressure));
                pressureTitle = "mBar";
            } else if(pressureIndex == 5) {
                pressureValue = String.valueOf(pressure * 0.0145037738);
                pressureTitle = "psi";
            } else {
                pressureValue = String.valueOf((0.02953 * pressure));
                pressureTitle = "inHg";
            }

            // Keep a single decimal digit
            if(pressureValue.contains(".")) {
                // Adding 2 to the point's index keeps one digit and drops the rest without
                // rounding, so 759.75 becomes 759.7 and 1.013 bar becomes 1.0. A double's string
                // always has a digit after the point, so the end index stays in range. The hPa and
                // mBar values are int strings with no point and skip this step.
                int pointer = pressureValue.indexOf(".") + 2;
                pressureValue = pressureValue.substring(0, pointer);
            }

            pressureTxt.setText(pressureValue + " " + pressureTitle);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    @Override
    public void onClick(final View view) {
        try {
            // The button is disabled first and re-enabled 200 ms later in finally, so a quick
            // double tap cannot request twice, even if the retry throws.
            view.setEnabled(false);
            if(view.getId() == R.id.weatherRetryBtn) {
                retryToGetWeather();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    private void retryToGetWeather() {
        try {
            // Does nothing while a request is pending or after a success; otherwise it repeats the
            // location listener's request with the last stored coordinates.
            if(!isWeatherDefined) {
                context.commonUtility.showMessageDialogForWeather();

                isWeatherDefined = true;

                Object[] otherParameters = {latitude, longitude};
                context.scheduleTask(Enums.LiveDataMsg.GetWeather, otherParameters);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
