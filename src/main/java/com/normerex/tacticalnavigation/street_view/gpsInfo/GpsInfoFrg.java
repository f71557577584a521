/*
 * Shows the device's live position in several coordinate formats, its accuracy, altitude and speed
 * in the user's chosen units, a clock updated every second, and weather for the first fix. The
 * user can send a summary of the position by SMS or share it. In onResume the fragment observes
 * the host activity's task LiveData, starts the location provider and starts the clock. Each
 * location update fills the coordinate views and, while no weather request is in flight or done,
 * schedules a weather task on the host. The reply comes back through taskInfoObserver, which also
 * repaints the units when it receives UpdateUnits. Almost every method catches its own exceptions
 * and records them to Crashlytics instead of throwing.
 */
package com.normerex.tacticalnavigation.street_view.gpsInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.common.CoordinateConverter;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.model.WeatherInfo;
import com.normerex.tacticalnavigation.street_view.settings.SettingsGPSInfoFrg;
import com.squareup.picasso.Picasso;

public class GpsInfoFrg extends Fragment implements View.OnClickListener, View.OnTouchListener {
 /*===========================
    ->Views
  ===========================*/
    private View rootView;
    /**
     * These views are found once in onCreateView. Callbacks that write to them assume it has
     * already run; if it has not, the NullPointerException is caught and recorded by the
     * surrounding try.
     */
    private TextView localTxt, gmtTxt, dateTxt, decDegsTxt, decDegsMicroTxt, decMinsTxt, degMinSecsTxt, decMinsSecsTxt,
            utmTxt, mgrsTxt, accuracyTxt, altitudeTxt, speedTxt, altitudeUnitTxt, speedUnitTxt, currentTmp, lowTmp, highTmp, windTxt,
            visibilityTxt, sunSetTxt, sunRiseTxt;
    private ImageView tmpUnitImg, settingsImg;
    private LinearLayout weatherLyt, errorLyt, smsLyt, shareLyt, settingsLyt;
    private Button retryBtn;
    private ProgressBar progressBar;
 /*===========================
    ->Others
  ===========================*/
    private StreetViewPrepareActivity context;
    private LocationProvider locationProvider;
    /**
     * Latest fix from the provider, null until the first update. Retry, prepareText and the
     * UpdateUnits repaint all read it.
     */
    private Location savedLocation;
    /**
     * Built on the first settings tap and reused for later taps.
     */
    private SettingsGPSInfoFrg settingsGPSInfoFrg;
    private Picasso picasso = Picasso.get();
    /**
     * True from the moment a weather request is scheduled. It is cleared again only when a reply
     * arrives without a WeatherInfo, which is what lets retryToGetWeather send a new request.
     * After a success it stays true, so later fixes never request weather again.
     */
    private boolean isWeatherDefined = false;
    /**
     * Kept so that a unit change can redraw the weather without a new request.
     */
    private WeatherInfo savedWeatherInfo;

    //-------------------------------------------------------------- b.onAttach -----------------------------------------------------------//
    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            // The host must be a StreetViewPrepareActivity. Otherwise the ClassCastException is
            // recorded and context stays null, and every later use of it throws inside its own
            // try.
            this.context = (StreetViewPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.onResume -----------------------------------------------------------//
    @Override
    public void onResume() {
        try {
            super.onResume();
            // The null check subscribes only once across repeated resumes. onDestroy removes the
            // observer and clears this field. The activity is the lifecycle owner, not the
            // fragment.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // The provider and its listener are made once, but start is called on every resume to
            // match the stop in onPause.
            if (locationProvider == null) {
                locationProvider = new LocationProvider(context);

                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();

                locationProvider.setListener(locationProviderListener);
            }
            locationProvider.start();
            // Starts the one-second clock loop. The runnable reposts itself, so it is posted only
            // here.
            currentTimeHandler.post(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.onPause -----------------------------------------------------------//
    @Override
    public void onPause() {
        try {
            super.onPause();
            // Stops location updates and the clock so that neither runs while the fragment is not
            // in front.
            locationProvider.stop();
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.onStop -----------------------------------------------------------//
    @Override
    public void onStop() {
        try {
            super.onStop();
            // Repeats the onPause cleanup, so stop and removeCallbacks run again when onStop
            // follows onPause.
            locationProvider.stop();
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);

        }
    }
    //-------------------------------------------------------------- b.onDestroy -----------------------------------------------------------//
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The field is cleared so that a later onResume on the same instance would subscribe
            // again.
            if (taskInfoChanged != null) {
                taskInfoChanged.removeObserver(taskInfoObserver);
                taskInfoChanged = null;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.onCreateView -----------------------------------------------------------//
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached. If the view is created again, the same tree and its
        // listeners are returned, and the finds run only the first time.
        if (rootView == null) {
            try {
            rootView = inflater.inflate(R.layout.street_view_fragment_gps_info, container, false);

                localTxt = rootView.findViewById(R.id.gpsInfoLocalTxt);
                gmtTxt = rootView.findViewById(R.id.gpsInfoGmtTxt);

                dateTxt = rootView.findViewById(R.id.gpsInfoDateTxt);

                decDegsTxt = rootView.findViewById(R.id.gpsInfodecDegs);
                decDegsMicroTxt = rootView.findViewById(R.id.gpsInfodecDegsMicro);
                decMinsTxt = rootView.findViewById(R.id.gpsInfoDecMins);
                degMinSecsTxt = rootView.findViewById(R.id.gpsInfoDegMinSecs);
                decMinsSecsTxt = rootView.findViewById(R.id.gpsInfoDecMinsSecs);

                utmTxt = rootView.findViewById(R.id.gpsInfoUtm);
                mgrsTxt = rootView.findViewById(R.id.gpsInfoMgrs);

                accuracyTxt = rootView.findViewById(R.id.gpsInfoAccuracyTxt);
                altitudeTxt = rootView.findViewById(R.id.gpsInfoAltitudeTxt);
                speedTxt = rootView.findViewById(R.id.gpsInfoSpeedTxt);
                altitudeUnitTxt = rootView.findViewById(R.id.gpsInfoAltitudeUnitTxt);
                speedUnitTxt = rootView.findViewById(R.id.gpsInfoSpeedUnitTxt);

                currentTmp = rootView.findViewById(R.id.gpsInfoCurrentTmp);
                lowTmp = rootView.findViewById(R.id.gpsInfoLowTmp);
                highTmp = rootView.findViewById(R.id.gpsInfoHighTmp);
                windTxt = rootView.findViewById(R.id.gpsInfoWind);
                visibilityTxt = rootView.findViewById(R.id.gpsInfoVisibility);
                sunSetTxt = rootView.findViewById(R.id.gpsInfoSunSetTxt);
                sunRiseTxt = rootView.findViewById(R.id.gpsInfoSunRiseTxt);
                tmpUnitImg = rootView.findViewById(R.id.gpsInfoTmpUnitImg);

                weatherLyt = rootView.findViewById(R.id.gpsInfoWeatherLyt);
                errorLyt = rootView.findViewById(R.id.gpsInfoErrorLyt);
                progressBar = rootView.findViewById(R.id.gpsInfoWeatherProgressBar);
                retryBtn = rootView.findViewById(R.id.gpsInfoRetryBtn);
                retryBtn.setOnClickListener(this);

                smsLyt = rootView.findViewById(R.id.gpsInfoSMSLyt);
                shareLyt = rootView.findViewById(R.id.gpsInfoShareLyt);
                settingsLyt = rootView.findViewById(R.id.gpsInfoSettingsLyt);
                settingsImg = rootView.findViewById(R.id.gpsInfoSettingsImg);

                smsLyt.setOnClickListener(this);
                shareLyt.setOnClickListener(this);
                settingsLyt.setOnClickListener(this);

                // Only the SMS and share rows get the touch listener for pressed highlighting. The
                // settings row shows its state through settingsImg instead.
                smsLyt.setOnTouchListener(this);
                shareLyt.setOnTouchListener(this);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }
    //-------------------------------------------------------------- b.getLocationProviderListener -----------------------------------------------------------//
    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        return new LocationProvider.LocationProviderListener() {
            @Override
            public void onUpdateLocation(Location location) {
                try {
            /*===========================
            ->Save location
            ===========================*/
            savedLocation = location;
            /*===========================
            ->Location
            ===========================*/
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();

                    // Cuts each coordinate to six decimals with floor. For example, 51.1234567
                    // becomes floor(51123456.7)/1E06 = 51.123456. For negative values floor moves
                    // away from zero: -0.1234567 becomes -0.123457.
                    lat = Math.floor(lat * 1E06) / 1E06;
                    lon = Math.floor(lon * 1E06) / 1E06;

                    // Each format puts latitude and longitude side by side, separated by four
                    // spaces. The boolean passed to the converters is true for latitude and false
                    // for longitude.
                    String locDecDegs = CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lon);
                    String locDecDegsMicro = CoordinateConverter.decDegsMicro(lat, true) + "    " + CoordinateConverter.decDegsMicro(lon, false);
                    String locDecMins = CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lon, false);
                    String locDegMinSecs = CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lon, false);
                    String locDecMinSecs = CoordinateConverter.decMinSecs(lat, true) + "    " + CoordinateConverter.decMinSecs(lon, false);
                    // UTM and MGRS each take the pair at once and return a single string.
                    String locUtm = CoordinateConverter.utmFromLatLon(lat, lon);
                    String locMgrs = CoordinateConverter.mgrsFromLatLon(lat, lon);

                    decDegsTxt.setText(locDecDegs);
                    decDegsMicroTxt.setText(locDecDegsMicro);
                    decMinsTxt.setText(locDecMins);
                    degMinSecsTxt.setText(locDegMinSecs);
                    decMinsSecsTxt.setText(locDecMinSecs);

                    utmTxt.setText(locUtm);
                    mgrsTxt.setText(locMgrs);

                    // Accuracy, altitude and speed are filled from the raw location, not from the
                    // truncated coordinates.
                    setGpsInfoValues(location);

            /*===========================
            ->Weather
            ===========================*/
                    if (!isWeatherDefined) {
                        isWeatherDefined = true;
                        errorLyt.setVisibility(View.GONE);
                        // INVISIBLE keeps the weather layout's space while the spinner shows, so
                        // the screen does not jump when the result arrives.
                        weatherLyt.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        // The task data is latitude, longitude, then the message the reply should
                        // carry. The observer matches GetWeatherGPSInfoDone to route the reply
                        // back here.
                        Object[] objects = {lat, lon, Enums.LiveDataMsg.GetWeatherGPSInfoDone};
                        context.scheduleTask(Enums.LiveDataMsg.GetWeather, objects);
                    }
                } catch (Exception e) {
                    Application.firebaseCrashlytics.recordException(e);

                }
            }
        };
    }
    //-------------------------------------------------------------- b.setGpsInfoValues -----------------------------------------------------------//
    @SuppressLint("SetTextI18n")
    private void setGpsInfoValues(Location location) {
        try {
            String accuracy = "";
            String altitude = "";
            String speed = "";
            String altitudeUnit = "";
            String speedUnit = "";

            // Accuracy is cut to whole metres before any conversion, so the metric text has no
            // decimals.
            int accuracyDouble = (int) location.getAccuracy();
            double altitudeDouble = location.getAltitude();
            double speedDouble = location.getSpeed();

            // The unit setting is compared with the metric and imperial resource strings. Any
            // other value falls through to the yard branch.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                accuracy = String.valueOf(accuracyDouble);
                altitude = String.valueOf(altitudeDouble);
                // Location speed is in m/s, so 5 m/s times 3.6 gives 18.0 KPH.
                speed = String.valueOf(speedDouble * 3.6);
                altitudeUnit = "M";
                speedUnit = "KPH";
            } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {
                // The factor 3.28084 turns metres into feet for both accuracy and altitude. An
                // accuracy of 10 m gives "32.8084".
                accuracy = String.valueOf(accuracyDouble * 3.28084);
                altitude = String.valueOf(altitudeDouble * 3.28084);
                speed = String.valueOf(speedDouble * 2.23694);
                altitudeUnit = "FT";
                speedUnit = "MPH";
            } else {
                // The yard factors are 1.09362 yards per metre and 3937.01 yards per hour for each
                // m/s. For example, 1 m/s gives 3937.01 YD/H.
                accuracy = String.valueOf(accuracyDouble * 1.09362);
                altitude = String.valueOf(altitudeDouble * 1.09362);
                speed = String.valueOf(speedDouble * 3937.01);
                altitudeUnit = "YD";
                speedUnit = "YD/H";
            }

            // Keeps one decimal by cutting the string after the point, without rounding. For
            // example, "123.456" has its point at index 3, so substring(0, 5) gives "123.4".
            if (altitude.contains("."))
                altitude = altitude.substring(0, altitude.indexOf(".") + 2);

            // BigDecimal rewrites scientific notation as plain digits before the cut. A speed of
            // "1.0E-4" becomes "0.00010" and then "0.0", instead of the cut producing "1.0".
            speed = new BigDecimal(speed).toPlainString();
            if (speed.contains("."))
                speed = speed.substring(0, speed.indexOf(".") + 2);

            // The accuracy label reuses the altitude unit (M, FT or YD) because both are lengths.
            accuracyTxt.setText(accuracy + " " + altitudeUnit);
            altitudeTxt.setText(altitude);
            speedTxt.setText(speed);
            altitudeUnitTxt.setText(altitudeUnit);
            speedUnitTxt.setText(speedUnit);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.taskInfoObserver -----------------------------------------------------------//
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Receives every TaskInfo the host publishes. Messages other than the two handled cases are
     * ignored.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo changedValue) {
            try {
                switch (changedValue.liveDataMsg) {
                    case GetWeatherGPSInfoDone:
                        // A reply whose data is not a WeatherInfo is treated as a failed request,
                        // and the error layout with its retry button is shown.
                        if (changedValue.data instanceof WeatherInfo) {
                        progressBar.setVisibility(View.GONE);
                        weatherLyt.setVisibility(View.VISIBLE);
                        WeatherInfo weatherInfo = (WeatherInfo) changedValue.data;
                        savedWeatherInfo = weatherInfo;
                        setWeatherInfo(weatherInfo);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        weatherLyt.setVisibility(View.INVISIBLE);
                        errorLyt.setVisibility(View.VISIBLE);
                        // Clearing the flag is what allows both the retry button and the next
                        // location update to request weather again.
                        isWeatherDefined = false;
                    }
                    break;
                    // Sent after a unit change. It redraws from the saved fix and weather and
                    // skips whichever has not arrived yet.
                    case UpdateUnits:
                        if (savedLocation != null)
                            setGpsInfoValues(savedLocation);
                        if (savedWeatherInfo != null)
                            setWeatherInfo(savedWeatherInfo);
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    //-------------------------------------------------------------- b.setWeatherInfo -----------------------------------------------------------//
    @SuppressLint("SetTextI18n")
    private void setWeatherInfo(WeatherInfo weatherInfo) {
        try {
            // Weather values are used as Fahrenheit and mph in the else branch. The metric branch
            // converts them.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                picasso.load(R.drawable.street_view_celsius_icon).into(tmpUnitImg);
                // Fahrenheit becomes Celsius through (F - 32) * 5 / 9. For example, 50 gives (18 *
                // 5) / 9 = 10.
                currentTmp.setText(String.valueOf(((weatherInfo.currTemp - 32) * 5) / 9));
                lowTmp.setText(((weatherInfo.lowTemp - 32) * 5) / 9 + "\u00b0");
                highTmp.setText(((weatherInfo.highTemp - 32) * 5) / 9 + "\u00b0");
                // Wind in mph times 1.6 is cast to int, so 10 mph shows "16 kmh".
                windTxt.setText((int) (weatherInfo.windSpeed * 1.6) + " kmh");
                // Visibility is divided by 1000 here and multiplied by the metres-to-miles factor
                // below, so it is treated as metres.
                visibilityTxt.setText((weatherInfo.visibility / 1000) + " km");
            } else {
                picasso.load(R.drawable.street_view_fahrenheit_icon).into(tmpUnitImg);
                currentTmp.setText(String.valueOf(weatherInfo.currTemp));
                lowTmp.setText(weatherInfo.lowTemp + "\u00b0");
                highTmp.setText(weatherInfo.highTemp + "\u00b0");
                windTxt.setText(weatherInfo.windSpeed + " mph");

                // For example, 10000 m times 0.000621371 gives 6.21371, which the cut below turns
                // into "6.2".
                String tempVisibility = String.valueOf(weatherInfo.visibility * 0.000621371);

                if (tempVisibility.contains("."))
                    tempVisibility = tempVisibility.substring(0, tempVisibility.indexOf(".") + 2);

                visibilityTxt.setText(tempVisibility + " mil");
            }

            // Shrinks the last three characters to 60%, which are the unit text such as "kmh", "
            // km" or "mil". The wind and visibility strings must end in at least three characters,
            // so the unit suffix has to stay.
            SpannableString spannableString = new SpannableString(windTxt.getText());
            spannableString.setSpan(new RelativeSizeSpan(0.6f), spannableString.length() - 3, spannableString.length(), 0);
            windTxt.setText(spannableString);

            spannableString = new SpannableString(visibilityTxt.getText());
            spannableString.setSpan(new RelativeSizeSpan(0.6f), spannableString.length() - 3, spannableString.length(), 0);
            visibilityTxt.setText(spannableString);

            // Sunrise and sunset are multiplied by 1000L to turn seconds into milliseconds. The
            // long literal keeps epoch seconds from overflowing int arithmetic. Index 0 of the
            // result is sunrise and index 1 is sunset.
            String[] sunRiseSunSetTime = context.methods.getSunriseSunSetTime(weatherInfo.sunRise * 1000L, weatherInfo.sunSet * 1000L);
            spannableString = new SpannableString(sunRiseSunSetTime[1]);
            // Shrinks the last two characters of each time to 70%, so each string must be at least
            // two characters long.
            spannableString.setSpan(new RelativeSizeSpan(0.7f), spannableString.length() - 2, spannableString.length(), 0);
            sunSetTxt.setText(spannableString);

            spannableString = new SpannableString(sunRiseSunSetTime[0]);
            spannableString.setSpan(new RelativeSizeSpan(0.7f), spannableString.length() - 2, spannableString.length(), 0);
            sunRiseTxt.setText(spannableString);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.currentTimeRunnable -----------------------------------------------------------//
    private Handler currentTimeHandler = new Handler();
    /**
     * Updates the date and the local and GMT clocks, then posts itself again after a second. If
     * the body throws, the repost line is skipped and the clock stops until the next onResume
     * posts it again.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String date;

            /*===========================
            ->Date
            ===========================*/
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {
                    date = context.methods.getDayInfo()[0];
                } else {
                    date = context.methods.getDayInfo()[1];
                }

            /*===========================
            ->Day
            ===========================*/
                String day = context.methods.getWeekDay();

                String[] timeArray = new String[2];

            /*===========================
            ->Time
            ===========================*/
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.street_view_hour24Time))) {
                    timeArray[0] = context.methods.getTimeInfo()[0];
                    timeArray[1] = context.methods.getTimeInfo()[2];
                } else {
                    timeArray[0] = context.methods.getTimeInfo()[1];
                    timeArray[1] = context.methods.getTimeInfo()[3];
                }

                dateTxt.setText(day + " " + date);
                localTxt.setText("Local " + timeArray[1]);
                gmtTxt.setText("GMT " + timeArray[0]);

                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    //-------------------------------------------------------------- b.onClick -----------------------------------------------------------//
    @Override
    public void onClick(final View v) {
        try {
            // The tapped view is disabled at once and enabled again 200 ms later in finally, even
            // after an exception. This drops rapid double taps that would send duplicate SMS or
            // share tasks.
            v.setEnabled(false);
            switch (v.getId()) {
                case R.id.gpsInfoRetryBtn:
                    retryToGetWeather();
                    break;
                case R.id.gpsInfoSMSLyt:
                    String smsText = prepareText();
                    // An empty string means prepareText failed, for example before any fix
                    // arrived, so nothing is sent.
                    if (!smsText.equals(""))
                        context.scheduleTask(Enums.LiveDataMsg.SMS, smsText);
                    break;
                case R.id.gpsInfoShareLyt:
                    String shareText = prepareText();
                    if (!shareText.equals(""))
                        context.scheduleTask(Enums.LiveDataMsg.Share, shareText);
                    break;
                case R.id.gpsInfoSettingsLyt:
                    // Marking the image selected highlights the settings icon. The dialog is given
                    // settingsImg when it is built.
                    settingsImg.setSelected(true);
                    if (settingsGPSInfoFrg == null)
                        settingsGPSInfoFrg = new SettingsGPSInfoFrg(settingsImg);
                    settingsGPSInfoFrg.show(getFragmentManager(), "nav_settings_gps_info");
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }finally {
            // A new Handler is created here on the calling thread's looper just to run the delayed
            // re-enable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            },200);
        }
    }
    //-------------------------------------------------------------- b.retryToGetWeather -----------------------------------------------------------//
    private void retryToGetWeather() {
        try {
            // A retry goes out only if no request is pending or has succeeded, and only if a fix
            // exists. Otherwise the tap does nothing.
            if (!isWeatherDefined && savedLocation != null) {
                isWeatherDefined = true;
                errorLyt.setVisibility(View.GONE);
                weatherLyt.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // Unlike the first request, the retry sends the raw coordinates without the
                // six-decimal truncation.
                Object[] objects = {savedLocation.getLatitude(), savedLocation.getLongitude(), Enums.LiveDataMsg.GetWeatherGPSInfoDone};
                context.scheduleTask(Enums.LiveDataMsg.GetWeather, objects);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //-------------------------------------------------------------- b.prepareText -----------------------------------------------------------//
    private String prepareText() {
        // Lines are appended only after every value has been read. Any exception while reading
        // leaves the whole text empty, never partly built.
        String text = "";
        try {
            String day, time, date, utm, altitude, altitudeUnit, googleMapLink, lat, lng;

            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate)))
                day = context.methods.getDayInfoWithName()[0];
            else
                day = context.methods.getDayInfoWithName()[1];

            // Time, UTM and altitude come from the displayed text, so the message matches the
            // screen in the user's current formats and units.
            utm = utmTxt.getText() + " UTM";
            time = gmtTxt.getText() + "  " + localTxt.getText();
            date = day;
            altitude = altitudeTxt.getText() + " " + altitudeUnitTxt.getText().toString().toLowerCase();
            googleMapLink = "https://google.com/maps/place/";
            // With no fix yet, savedLocation is null and this throws, which leaves the text empty.
            lat = String.valueOf(savedLocation.getLatitude());
            lng = String.valueOf(savedLocation.getLongitude());

            text += "Location: " + utm + "\n";
            text += "Time: " + time + "\n";
            text += "Date: " + date + "\n";
            text += "Altitude: " + altitude + "\n";
            text += "\n";
            text += "Google maps link:" + "\n";
            text += googleMapLink + lat + "," + lng;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return text;
    }
    //-------------------------------------------------------------- b.onTouch -----------------------------------------------------------//
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While a finger is down, the SMS and share rows are shown as selected, and the selection
        // is cleared when it lifts.
        switch (v.getId()) {
            case R.id.gpsInfoSMSLyt:
            case R.id.gpsInfoShareLyt:
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        v.setSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setSelected(false);
                        break;
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the click listener still receives the
        // tap.
        return false;
    }
}
