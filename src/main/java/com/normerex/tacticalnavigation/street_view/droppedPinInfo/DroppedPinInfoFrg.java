/*
 * Shows a dialog across the top of the screen with details about a dropped map pin: its
 * coordinates in several formats, a ticking local and GMT clock, and the address, weather and
 * altitude fetched through the host activity. The caller hands over the point with setInfo before
 * the dialog resumes. onResume then fills the coordinate fields and schedules three tasks on
 * StreetViewPrepareActivity, each tagged with the message its result should come back under.
 * Results arrive through the activity's TaskInfo LiveData and are routed by message type to the
 * matching views. Two Handlers run alongside: one refreshes the clock each second, and the other
 * hides an outside layout half a second after the dialog is built; dismissing restores that layout
 * and stops both.
 */
package com.normerex.tacticalnavigation.street_view.droppedPinInfo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.common.CoordinateConverter;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.model.WeatherInfo;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

public class DroppedPinInfoFrg extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
    //<editor-fold desc="vars">
    private StreetViewPrepareActivity context;
    /**
     * Built in onCreateDialog. The observer checks that it is showing before touching any view, so
     * results that arrive after dismissal are dropped.
     */
    private Dialog dialog;
    /**
     * Kept only so the observer is registered once; it is set on the first onResume and never
     * cleared.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * True after construction or setInfo. onResume clears it when it fetches, so later resumes of
     * the same dialog don't request the data again.
     */
    private boolean sendRequests = true;
    /**
     * Must be set through setInfo before the first onResume, because the coordinate, fetch, retry
     * and share code read it with no null check.
     */
    private LatLng crossPointLocation;
    private Picasso picasso = Picasso.get();

    private LinearLayout navigatedPinInfoDlgLyt, weatherLyt, errorLyt, shareLyt;
    private TextView address,
            localTime,
            gmtTime,
            currentTmp,
            highTmp,
            lowTmp,
            windTxt,
            visibilityTxt,
            dayTxt,
            sunSetTxt,
            sunRiseTxt,
            pressureTxt,
            altitudeTxt,
            decDegsTxt,
            decMinsTxt,
            degMinSecsTxt,
            mgrsTxt,
            streetViewVersion;

    private ImageView crossPointTmpUnitImg;

    private ProgressBar progressBar;

    private Button crossPointRetryBtn;

    /**
     * Layout outside this dialog, supplied by setInfo. It is hidden 500 ms after the dialog is
     * built and made visible again on dismiss.
     */
    private LinearLayout navigatedPinInfoLyt;
    //</editor-fold>

    //<editor-fold desc="Set Info">
    public void setInfo(LatLng crossPointLocation, LinearLayout navigatedPinInfoLyt) {
        try {
            this.crossPointLocation = crossPointLocation;
            this.navigatedPinInfoLyt = navigatedPinInfoLyt;

            // Re-arms the fetch, so the next onResume schedules fresh weather, address and
            // altitude requests for the new point.
            sendRequests = true;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //</editor-fold>

    //<editor-fold desc="On Activity Create > OnAttach, OnResume">
    @Override
    public void onAttach(@NonNull Context activity) {
        try {
            super.onAttach(activity);

            // The cast ties this fragment to StreetViewPrepareActivity. Any other host makes it
            // throw; the error is recorded and context stays null, so later calls fail inside
            // their own try blocks.
            context = (StreetViewPrepareActivity) activity;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // The activity is the lifecycle owner here, so the observer lives as long as the
            // activity, not the fragment. The null check keeps it from being added a second time
            // on later resumes.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }

            // DialogFragment creates the dialog before the fragment resumes, so the views that
            // setDefaults writes to already exist at this point.
            if (sendRequests) {
                sendRequests = false;

                setDefaults();
                prepareToGetInfo();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            super.onDismiss(dialog);

            // Cancels the delayed hide in case the dialog closes within 500 ms. Otherwise the
            // outside layout could be hidden again right after it is restored below.
            locationInfoImgHandler.removeCallbacks(locationInfoImgRunnable);
            if (navigatedPinInfoLyt != null) navigatedPinInfoLyt.setVisibility(View.VISIBLE);

            // Without this, the clock runnable would keep re-posting itself every second after the
            // dialog is gone.
            timeHandler.removeCallbacks(timeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent background with no dimming leaves the screen behind visible and unshaded.
        // With the MATCH_PARENT width, WRAP_CONTENT height and TOP gravity set below, the panel
        // hangs across the top of the screen.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.street_view_fragment_dropped_pin_info);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // copyFrom keeps the window's existing attributes, so only width, height and gravity
        // change.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;

        dialog.getWindow().setAttributes(params);

        try {
            navigatedPinInfoDlgLyt = (LinearLayout) dialog.findViewById(R.id.droppedPinInfoNavigatedPinInfoLyt);

            dayTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoDayTxt);
            localTime = (TextView) dialog.findViewById(R.id.droppedPinInfoLocalTimeTxt);
            gmtTime = (TextView) dialog.findViewById(R.id.droppedPinInfoGMTTimeTxt);
            address = (TextView) dialog.findViewById(R.id.droppedPinInfoAddress);
            streetViewVersion = (TextView) dialog.findViewById(R.id.droppedPinInfoStreetViewVersion);
            currentTmp = (TextView) dialog.findViewById(R.id.droppedPinInfoCurrentTmp);
            lowTmp = (TextView) dialog.findViewById(R.id.droppedPinInfoLowTmp);
            highTmp = (TextView) dialog.findViewById(R.id.droppedPinInfoHighTmp);
            windTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoWind);
            visibilityTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoVisibility);
            sunSetTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoSunSetTxt);
            sunRiseTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoSunRiseTxt);
            crossPointTmpUnitImg = (ImageView) dialog.findViewById(R.id.droppedPinInfoTmpUnitImg);
            pressureTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoPressureTxt);
            altitudeTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoAltitudeTxt);
            weatherLyt = (LinearLayout) dialog.findViewById(R.id.droppedPinInfoWeatherLyt);
            errorLyt = (LinearLayout) dialog.findViewById(R.id.droppedPinInfoErrorLyt);
            progressBar = (ProgressBar) dialog.findViewById(R.id.droppedPinInfoWeatherProgressBar);
            crossPointRetryBtn = (Button) dialog.findViewById(R.id.droppedPinInfoRetryBtn);
            shareLyt = (LinearLayout) dialog.findViewById(R.id.droppedPinInfoShareLyt);
            decDegsTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoDecDegsTxt);
            decMinsTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoDecMinsTxt);
            degMinSecsTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoDegMinSecsTxt);
            mgrsTxt = (TextView) dialog.findViewById(R.id.droppedPinInfoMGRSTxt);

            // Tapping the pin info row dismisses the dialog, retry fetches the data again, and
            // share builds text. The share layout also gets the touch listener that gives it a
            // pressed look.
            navigatedPinInfoDlgLyt.setOnClickListener(this);
            crossPointRetryBtn.setOnClickListener(this);
            shareLyt.setOnClickListener(this);
            shareLyt.setOnTouchListener(this);

            // Fills the clock at once; the runnable then re-posts itself each second.
            timeHandler.post(timeRunnable);

            // Hides the outside layout half a second after the dialog is built; onDismiss cancels
            // this if it is still pending.
            locationInfoImgHandler.postDelayed(locationInfoImgRunnable, 500);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

        return dialog;
    }

    /**
     * Receives every TaskInfo the activity publishes. Messages other than the three handled here
     * fall through the switch with no effect, and a null TaskInfo throws and is only recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case GetWeatherDroppedPinDone: {
                        if (dialog != null && dialog.isShowing()) {
                            // Any payload other than WeatherInfo, null included, counts as a
                            // failed fetch: the spinner goes away and the error layout is shown in
                            // its place.
                            if (taskInfo.data instanceof WeatherInfo) {
                                progressBar.setVisibility(View.GONE);
                                weatherLyt.setVisibility(View.VISIBLE);

                                WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                                setCrossPointWeatherInfo(weatherInfo);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                weatherLyt.setVisibility(View.INVISIBLE);
                                errorLyt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            return;
                        }
                        break;
                    }
                    case GetAddressCrossPointDone: {
                        if (taskInfo.data instanceof String) {
                            if (dialog != null && dialog.isShowing()) {
                                String addr = (String) taskInfo.data;

                                // Text containing "No connection" is shown in red and any other
                                // text in white. onClick fetches the address again only when the
                                // text is exactly "No connection".
                                if (addr.contains("No connection")) address.setTextColor(Color.RED);
                                else
                                    address.setTextColor(context.getResources().getColor(R.color.white));

                                address.setText(addr);
                            } else {
                                return;
                            }
                        }
                        break;
                    }
                    case GetAltitudeDroppedPinDone: {
                        // A payload that is not a Double is ignored, leaving the altitude field as
                        // it was.
                        if (taskInfo.data instanceof Double) {
                            if (dialog != null && dialog.isShowing()) {
                                double altitude = (double) taskInfo.data;
                                setAltitudeInfo(altitude);
                            } else {
                                return;
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    Handler locationInfoImgHandler = new Handler();
    Runnable locationInfoImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (navigatedPinInfoLyt != null) navigatedPinInfoLyt.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };


    /**
     * Each request carries the message its result should be published under, so the observer can
     * tell these answers apart from those of other callers. Weather takes latitude and longitude
     * as separate values, while address and altitude take the LatLng itself.
     */
    private void prepareToGetInfo() {
        try {
            //get weather, address and altitude info for current point
            Object[] weatherInputArr = {crossPointLocation.latitude, crossPointLocation.longitude, Enums.LiveDataMsg.GetWeatherDroppedPinDone};
            context.scheduleTask(Enums.LiveDataMsg.GetWeather, weatherInputArr);

            Object[] addressInputArr = {crossPointLocation, Enums.LiveDataMsg.GetAddressCrossPointDone};
            context.scheduleTask(Enums.LiveDataMsg.GetAddress, addressInputArr);

            Object[] altitudeInputArr = {crossPointLocation, Enums.LiveDataMsg.GetAltitudeDroppedPinDone};
            context.scheduleTask(Enums.LiveDataMsg.GetAltitude, altitudeInputArr);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void setDefaults() {
        try {
            String month = context.methods.getMonth();
            String year = context.methods.getYear();
            // The Street View version line is hidden when either the month or the year comes back
            // empty.
            if (month.equals("") || year.equals(""))
                streetViewVersion.setVisibility(View.GONE);
            else streetViewVersion.setText("Street View - " + month + " " + year);

            // Latitude and longitude are joined by four spaces. The boolean passed to decMins and
            // degMinSecs is true for latitude and false for longitude.
            String decDegs = CoordinateConverter.decDegs(crossPointLocation.latitude) + "    " + CoordinateConverter.decDegs(crossPointLocation.longitude);
            String decMins = CoordinateConverter.decMins(crossPointLocation.latitude, true) + "    " + CoordinateConverter.decMins(crossPointLocation.longitude, false);
            String degMinSecs = CoordinateConverter.degMinSecs(crossPointLocation.latitude, true) + "    " + CoordinateConverter.degMinSecs(crossPointLocation.longitude, false);
            String mgrs = CoordinateConverter.mgrsFromLatLon(crossPointLocation.latitude, crossPointLocation.longitude);

            decDegsTxt.setText(decDegs);
            decMinsTxt.setText(decMins);
            degMinSecsTxt.setText(degMinSecs);
            mgrsTxt.setText(mgrs);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void setCrossPointWeatherInfo(WeatherInfo cpointInfo) {
        try {
            // The metric branch converts from Fahrenheit, mph and metres. Every other unit setting
            // shows temperature and wind as they come, and converts visibility to miles and
            // pressure to inches of mercury.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                picasso.load(R.drawable.street_view_celsius_icon).into(crossPointTmpUnitImg);
                // For example, 50 becomes (50 - 32) * 5 / 9 = 10.
                currentTmp.setText(String.valueOf((cpointInfo.currTemp - 32) * 5 / 9));
                lowTmp.setText(((cpointInfo.lowTemp - 32) * 5 / 9) + "°");
                highTmp.setText(((cpointInfo.highTemp - 32) * 5 / 9) + "°");
                // Multiplies by 1.6 and truncates the result, so 10 mph gives 16 kmh.
                windTxt.setText((int) (cpointInfo.windSpeed * 1.6) + " kmh");
                // Divides metres by 1000 to show kilometres.
                visibilityTxt.setText(cpointInfo.visibility / 1000 + " km");

                String pressure = String.valueOf((double) cpointInfo.pressure);
                // Keeps one digit after the point by cutting, not rounding, so 1013.25 becomes
                // "1013.2".
                if (pressure.contains(".")) {
                    pressure = pressure.substring(0, pressure.indexOf(".") + 2);
                }
                SpannableString pressureTxtString = new SpannableString(pressure + " mbar");
                // Shrinks the trailing "mbar", the last four characters, to 80% size.
                pressureTxtString.setSpan(new RelativeSizeSpan(0.8f), pressureTxtString.length() - 4, pressureTxtString.length(), 0);
                pressureTxt.setText(pressureTxtString);
            } else {
                picasso.load(R.drawable.street_view_fahrenheit_icon).into(crossPointTmpUnitImg);
                currentTmp.setText(String.valueOf(cpointInfo.currTemp));
                lowTmp.setText(cpointInfo.lowTemp + "°");
                highTmp.setText(cpointInfo.highTemp + "°");
                windTxt.setText(cpointInfo.windSpeed + " mph");

                // Metres to miles: 10000 * 0.000621371 = 6.21371, shown as "6.2 mil".
                String visibility = String.valueOf((double) cpointInfo.visibility * 0.000621371);
                if (visibility.contains(".")) {
                    visibility = visibility.substring(0, visibility.indexOf(".") + 2);
                }
                visibilityTxt.setText(visibility + " mil");

                // For example 1013 * 0.02953 = 29.91389, shown as "29.9".
                String pressure = String.valueOf((double) cpointInfo.pressure * 0.02953);
                if (pressure.contains(".")) {
                    pressure = pressure.substring(0, pressure.indexOf(".") + 2);
                }
                SpannableString pressureTxtString = new SpannableString(pressure + " inch hg");
                // The last seven characters are "inch hg".
                pressureTxtString.setSpan(new RelativeSizeSpan(0.8f), pressureTxtString.length() - 7, pressureTxtString.length(), 0);
                pressureTxt.setText(pressureTxtString);
            }

            // Both branches meet here: the last three characters of the wind and visibility texts
            // shrink to 60%. These are "kmh" or "mph", and " km" or "mil".
            SpannableString windTxtString = new SpannableString(windTxt.getText());
            windTxtString.setSpan(new RelativeSizeSpan(0.6f), windTxtString.length() - 3, windTxtString.length(), 0);
            windTxt.setText(windTxtString);

            SpannableString visibilityTxtString = new SpannableString(visibilityTxt.getText());
            visibilityTxtString.setSpan(new RelativeSizeSpan(0.6f), visibilityTxtString.length() - 3, visibilityTxtString.length(), 0);
            visibilityTxt.setText(visibilityTxtString);

            // Sunrise and sunset are multiplied by 1000 to turn seconds into milliseconds. Index 0
            // of the result is sunrise and index 1 is sunset, each with its last two characters
            // shrunk.
            String[] sunRiseSunSetTime = context.methods.getSunriseSunSetTime(cpointInfo.sunRise * 1000L, cpointInfo.sunSet * 1000L);

            SpannableString sunSetTxtString = new SpannableString(sunRiseSunSetTime[1]);
            sunSetTxtString.setSpan(new RelativeSizeSpan(0.7f), sunSetTxtString.length() - 2, sunSetTxtString.length(), 0);
            sunSetTxt.setText(sunSetTxtString);

            SpannableString sunRiseTxtString = new SpannableString(sunRiseSunSetTime[0]);
            sunRiseTxtString.setSpan(new RelativeSizeSpan(0.7f), sunRiseTxtString.length() - 2, sunRiseTxtString.length(), 0);
            sunRiseTxt.setText(sunRiseTxtString);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void setAltitudeInfo(double altitude) {
        try {
            // NaN marks an altitude that could not be obtained. The "N/A" text is what the retry
            // button checks for.
            if (Double.isNaN(altitude)) {
                altitudeTxt.setText("N/A");
            } else {
                String unit;
                // The input is in metres. Metric keeps it, imperial multiplies by 3.28084 for
                // feet, and any other setting multiplies by 1.09361 for yards.
                if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                    unit = "M";
                } else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {
                    altitude = altitude * 3.28084;
                    unit = "FT";
                } else {
                    altitude = altitude * 1.09361;
                    unit = "YD";
                }

                // For example 100 m in feet is 328.084, shown as "328.0 FT". A NaN value never
                // reaches this branch; it is shown as "N/A" above, which retry looks for.
                String strAltitude = String.valueOf(altitude);
                if (strAltitude.contains(".")) strAltitude = strAltitude.substring(0, strAltitude.indexOf(".") + 2);

                SpannableString altitudeTxtString = new SpannableString(strAltitude + " " + unit);
                // The last two characters are "FT", "YD" or " M".
                altitudeTxtString.setSpan(new RelativeSizeSpan(0.6f), altitudeTxtString.length() - 2, altitudeTxtString.length(), 0);
                altitudeTxt.setText(altitudeTxtString);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Clicks">
    @Override
    public void onClick(final View view) {
        try {
            // The view stays disabled until 200 ms after handling (see finally), which swallows
            // double taps.
            view.setEnabled(false);

            switch (view.getId()) {
                case R.id.droppedPinInfoNavigatedPinInfoLyt: {
                    dialog.dismiss();
                    break;
                }
                case R.id.droppedPinInfoRetryBtn: {
                    // Hides the error layout and shows the spinner until the new weather result
                    // arrives through the observer.
                    errorLyt.setVisibility(View.GONE);
                    weatherLyt.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    Object[] weatherInputArr = {crossPointLocation.latitude, crossPointLocation.longitude, Enums.LiveDataMsg.GetWeatherDroppedPinDone};
                    context.scheduleTask(Enums.LiveDataMsg.GetWeather, weatherInputArr);

                    // Weather is always requested again. Address and altitude are requested again
                    // only when their fields show the failure text, and those fields are blanked
                    // while the request is pending.
                    if (address.getText().toString().equals("No connection")) {
                        address.setText("");

                        Object[] addressInputArr = {crossPointLocation, Enums.LiveDataMsg.GetAddressCrossPointDone};
                        context.scheduleTask(Enums.LiveDataMsg.GetAddress, addressInputArr);
                    }

                    if (altitudeTxt.getText().toString().equals("N/A")) {
                        altitudeTxt.setText("");

                        Object[] altitudeInputArr = {crossPointLocation, Enums.LiveDataMsg.GetAltitudeDroppedPinDone};
                        context.scheduleTask(Enums.LiveDataMsg.GetAltitude, altitudeInputArr);
                    }

                    break;
                }
                case R.id.droppedPinInfoShareLyt: {
                    String shareText = prepareText();
                    // The built text goes to the activity as a Share task; this class does not
                    // send it itself.
                    context.scheduleTask(Enums.LiveDataMsg.Share, shareText);
                    break;
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // This Handler binds to the current thread's looper. It re-enables the view after 200
            // ms even when handling threw.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Time">
    private Handler timeHandler = new Handler();
    /**
     * Index 0 of getDayInfo is used for the month-day setting and index 1 otherwise. For time,
     * 24-hour format uses indices 0 and 2 and 12-hour format uses 1 and 3; the first of each pair
     * goes to GMT and the second to local time.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String crDayInfo;
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {
                    crDayInfo = context.methods.getDayInfo()[0];
                } else {
                    crDayInfo = context.methods.getDayInfo()[1];
                }

                String[] crTime;
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.street_view_hour24Time))) {
                    crTime = new String[]{context.methods.getTimeInfo()[0], context.methods.getTimeInfo()[2]};
                } else {
                    crTime = new String[]{context.methods.getTimeInfo()[1], context.methods.getTimeInfo()[3]};
                }

                dayTxt.setText(crDayInfo);
                localTime.setText(crTime[1]);
                gmtTime.setText(crTime[0]);

                dayTxt.setText(crDayInfo);
                localTime.setText(crTime[1]);
                gmtTime.setText(crTime[0]);

                // Re-posts itself every second until onDismiss removes it. An exception earlier in
                // the block skips this line and stops the clock.
                timeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Share info">
    private String prepareText() {
        // Built from the texts on screen at the moment of sharing, so address and altitude may be
        // empty or show failure text if their fetches haven't finished. If an exception occurs
        // part way, whatever was appended so far is returned.
        String finalInfo = "";

        try {
            // The shared location uses UTM, a form the dialog itself does not show.
            String utmInfo = CoordinateConverter.utmFromLatLon(crossPointLocation.latitude, crossPointLocation.longitude);
            String dayInfo;
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {
                dayInfo = context.methods.getDayInfoWithName()[0];
            } else {
                dayInfo = context.methods.getDayInfoWithName()[1];
            }

            finalInfo = address.getText() + "\n";
            finalInfo += "\n";
            finalInfo += "Location " + utmInfo + " UTM" + "\n";
            finalInfo += "Time: GMT " + gmtTime.getText() + " Local " + localTime.getText() + "\n";
            finalInfo += "Date: " + dayInfo + "\n";
            finalInfo += "Altitude: " + altitudeTxt.getText() + "\n";
            finalInfo += "\n";
            finalInfo += "Google maps link:" + "\n";
            // Ends with a map link made from the raw latitude and longitude.
            finalInfo += "https://google.com/maps/place/" + crossPointLocation.latitude + "," + crossPointLocation.longitude;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

        return finalInfo;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Keeps the share layout selected while a finger is down, giving it a pressed look.
        // Returning false lets the touch go on, so the click still reaches onClick.
        switch (view.getId()) {
            case R.id.droppedPinInfoShareLyt: {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setSelected(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        view.setSelected(false);
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }
    //</editor-fold>
}
