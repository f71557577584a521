/*
 * Shows a screen of time, sun and motion data for the device's position: the day, GMT and local
 * time, sunrise and sunset under four definitions, altitude, speed and barometric pressure.
 * Location fixes drive one listener. The first is the newer last-known fix, then GPS updates every
 * two seconds while the fragment is resumed. The listener recomputes the sun times, converts
 * altitude and speed to metric or imperial units, recolors label prefixes and sends the
 * coordinates to the host activity for a weather request. Results come back through an observer on
 * the activity's shared task stream, which fills in pressure and triggers copy or share. Both copy
 * and share build a plain text report from what the views currently show.
 */
package com.normerex.tacticalnavigation.net_cell.gps.map.view_pager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import ca.rmen.sunrisesunset.SunriseSunset;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.net_cell.NetCellMainActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

import java.util.Calendar;

/**
 * All view references and the location manager are fields, so the listener, observer and report
 * builder can share them. Each lifecycle method and helper swallows its own exceptions, so a
 * failed step leaves the screen partly filled rather than stopping the others.
 */
public class GPSInfoFrg extends Fragment {

    /**
     * Host activity cast in onAttach; it supplies the formatting helpers (methods), the unit
     * setting (configSettings), the observable task stream and scheduleTask for weather, toast and
     * share requests.
     */
    private NetCellMainActivity context;
    private View rootView;
    private TextView currentDay;
    private TextView gMTInfo;
    private TextView localInfo;
    private TextView sunsetOfficial;
    private TextView sunsetCivil;
    private TextView sunsetNautic;
    private TextView sunsetAstron;
    private TextView sunRiseOfficial;
    private TextView sunRiseCivil;
    private TextView sunRiseNautic;
    private TextView sunRiseAstron;
    private TextView altitude;
    private TextView speedTxt;
    private TextView pressure;
    private TextView density;
    /**
     * Set in onCreateView and null before it, which is why onResume checks it before requesting
     * updates.
     */
    private LocationManager locationManager;
    /**
     * Kept so the observer is registered only once, although onResume runs on every return to the
     * screen.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Gate for the weather request: set true when a fix sends coordinates, cleared only when the
     * weather result is negative, so the next fix asks again; a non-negative result leaves it true
     * and no further request is made.
     */
    private boolean isPressureDefined = false;



    @Override
    public void onAttach(Context context){
        try {
            super.onAttach(context);
            // If the host is not a NetCellMainActivity the cast throws, the exception is ignored
            // and context stays null, so each later step that uses it fails inside its own try
            // block.
            this.context = (NetCellMainActivity) context;

        } catch (Exception ignored){}
    }


    @Override
    public void onResume() {
        try {
            super.onResume();
            if(taskInfoChanged == null){
                // The activity is passed as lifecycle owner, so the observer follows the
                // activity's lifecycle rather than this fragment's.
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // Day and time labels are refreshed only here, so they show the moment of the last
            // resume, not a running clock.
            getCurrentDayInfo();
            getCurrentTimeInfo();
            if (locationManager != null && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Requests GPS fixes with a 2000 ms interval and no minimum distance, so a device
                // standing still still gets updates; onPause removes this listener again.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
            }
        } catch (Exception ignored){}
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // Removing the listener stops GPS updates while paused; onResume registers it again.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception ignored){}
    }

    // <Observer>
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // A null taskInfo or a null message throws on the switch and is swallowed, so such
                // events are simply ignored.
                switch (taskInfo.liveDataMsg) {
                    case Copy:
                        // Copy and share act only when data is the Integer 1; any other payload on
                        // these messages does nothing.
                        if(taskInfo.data instanceof Integer && (Integer)taskInfo.data == 1) {
                            copyInfo();
                        }
                        break;
                    case PrepareShare:
                        if(taskInfo.data instanceof Integer && (Integer)taskInfo.data == 1) {
                            shareInfo();
                        }
                        break;
                    case GetWhetherDone:
                        // The weather result arrives as a Double; a negative value is treated as
                        // no pressure, and clearing the flag lets the next location fix request
                        // weather again.
                        if(taskInfo.data instanceof Double){
                            double pressure = (double)taskInfo.data;
                            if(pressure >= 0){
                                setPressure(pressure);
                            } else {
                                isPressureDefined = false;
                            }
                        }
                        break;
                }
            }catch (Exception ignored){}
        }
    };
    //  </Observer>



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached, so inflating and the first-fix read happen only on the first
        // call. Later calls return the same view; location updates are requested again on every
        // resume and removed on pause.
        if(rootView == null){
            try {
                rootView = inflater.inflate(R.layout.net_cell_fragment_gpsinfo, container, false);
                currentDay = rootView.findViewById(R.id.gpsInfoDay);
                gMTInfo = rootView.findViewById(R.id.gpsInfoGMTInfo);
                localInfo = rootView.findViewById(R.id.gpsInfoLocalInfo);
                sunsetOfficial = rootView.findViewById(R.id.gpsInfoSunsetOfficial);
                sunsetCivil = rootView.findViewById(R.id.gpsInfoSunsetCivil);
                sunsetNautic = rootView.findViewById(R.id.gpsInfoSunsetNautic);
                sunsetAstron = rootView.findViewById(R.id.gpsInfoSunsetAstron);

                sunRiseOfficial = rootView.findViewById(R.id.gpsInfoSunRiseOfficial);
                sunRiseCivil = rootView.findViewById(R.id.gpsInfoSunRiseCivil);
                sunRiseNautic = rootView.findViewById(R.id.gpsInfoSunRiseNautic);
                sunRiseAstron = rootView.findViewById(R.id.gpsInfoSunRiseAstron);

                altitude = rootView.findViewById(R.id.gpsInfoAltitude);
                speedTxt = rootView.findViewById(R.id.gpsInfoSpeed);
                pressure = rootView.findViewById(R.id.gpsInfoPressure);
                density = rootView.findViewById(R.id.gpsInfoDensity);

                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Without fine location permission the screen is returned with no location data;
                // updates start on a later resume once permission is granted.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return rootView;
                }

                Location location = null;
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // A missing fix counts as time 0, so any real fix wins the comparison below.
                long GPSLocationTime = gpsLocation != null ? gpsLocation.getTime() : 0;
                long networkLocationTime = networkLocation != null ? networkLocation.getTime() : 0;
                long diff = GPSLocationTime - networkLocationTime;
                // GPS is used only when strictly newer, e.g. GPS time 1000 against network 900
                // gives diff 100. Ties go to the network fix, including both fixes missing (0 - 0
                // = 0). That fix may be null, and the listener then returns without changes.
                if(diff > 0){
                    location = gpsLocation;
                    // Calling the listener directly fills the screen at once from the cached fix
                    // instead of waiting for the first GPS update.
                    locationListener.onLocationChanged(location);

                } else {
                    location = networkLocation;
                    locationListener.onLocationChanged(location);
                }

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
                return rootView;

            } catch (Exception ignored){}
        }
        return rootView;
    }



    private void getCurrentDayInfo(){
        try {
            // Expects day name then date; a shorter array throws and the label keeps its previous
            // text.
            String[] dayTime = context.methods.getCurrentDayInfo();
            String dayName = dayTime[0];
            String date = dayTime[1];
            String dayInfo =  dayName +" "+ date.toUpperCase();
            currentDay.setText(dayInfo);
        } catch (Exception ignored){}
    }


    private void getCurrentTimeInfo(){
        try {
            String[] gmtLocTime = context.methods.getCurrentTimeInfo(); // gmt date, local date, gmt time, local time
            String gmtDate = gmtLocTime[0];
            String locDate = gmtLocTime[1];
            String gmtTime = gmtLocTime[2];
            String locTime = gmtLocTime[3];
            // Plain texts are set first so the SpannableStrings below are built from the finished
            // label text.
            gMTInfo.setText("GMT"+"  "+gmtDate+"/ "+gmtTime);
            localInfo.setText("LOC"+"  "+locDate+"/ "+locTime);

            SpannableString spannableGMTInfo = new SpannableString(gMTInfo.getText());
            SpannableString spannableLocalInfo = new SpannableString(localInfo.getText());
            // The span's click does nothing. It only colors the first three characters, the GMT
            // and LOC prefixes, with the blue color resource and no underline.
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(context.getResources().getColor(R.color.net_cell_blue_gps_info));
                }
                public void onClick(View textView){ }
            };
            spannableGMTInfo.setSpan(clickableSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            gMTInfo.setText(spannableGMTInfo);
            // LinkMovementMethod lets the clickable span act as a link, and the transparent
            // highlight hides the tap highlight.
            gMTInfo.setMovementMethod(LinkMovementMethod.getInstance());
            gMTInfo.setHighlightColor(Color.TRANSPARENT);
            spannableLocalInfo.setSpan(clickableSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            localInfo.setText(spannableLocalInfo);
            localInfo.setMovementMethod(LinkMovementMethod.getInstance());
            localInfo.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception ignored){}
    }



    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            try {

                // The first-fix path in onCreateView passes null when neither provider has a
                // last-known location.
                if(location == null) {
                    return;
                }

                // GETTING LOCATION
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                float horizontalAccuracy = location.getAccuracy();
                double altede = location.getAltitude();
                double speed = location.getSpeed();
                // -1 marks the accuracy as unavailable; below Android O it stays -1, and the speed
                // label then shows no ± part.
                double verticalAccuracy = -1;
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
                    // This reads the fix's speed accuracy in metres per second, which is why it
                    // goes through the same conversion factors as speed.
                    verticalAccuracy = location.getSpeedAccuracyMetersPerSecond();
                }

                // <SUNRISE SUNSET>
                //getting suncal for official information
                Calendar today = Calendar.getInstance();
                // Each call uses the current date and the fix coordinates; index 0 of each
                // returned array is shown as sunrise and index 1 as sunset.
                Calendar[] sunCal = SunriseSunset.getSunriseSunset(today, latitude, longitude);
                String sunRiseOff = sunTime(sunCal, 0);
                String sunSetOff = sunTime(sunCal, 1);
                //getting suncal for civil information
                Calendar[] sunCalCivil = SunriseSunset.getCivilTwilight(Calendar.getInstance(), latitude, longitude);
                String sunRiseCiv = sunTime(sunCalCivil, 0);
                String sunSetCivil = sunTime(sunCalCivil, 1);
                //getting suncal for Nautical information
                Calendar[] sunCalNaut = SunriseSunset.getNauticalTwilight(Calendar.getInstance(), latitude, longitude);
                String sunRiseNaut = sunTime(sunCalNaut, 0);
                String sunSetNaut = sunTime(sunCalNaut, 1);
                //getting suncal for Astronomical information
                Calendar[] sunCalAstr = SunriseSunset.getAstronomicalTwilight(Calendar.getInstance(), latitude, longitude);
                String sunRiseAstr = sunTime(sunCalAstr, 0);
                String sunSetAstr = sunTime(sunCalAstr, 1);
                // SETTING SUNSET SUNRISE INFO
                sunsetOfficial.setText("SUNSET: " + sunSetOff.toLowerCase());
                sunsetCivil.setText("SUNSET: " + sunSetCivil.toLowerCase());
                sunsetNautic.setText("SUNSET: " + sunSetNaut.toLowerCase());
                sunsetAstron.setText("SUNSET: " + sunSetAstr.toLowerCase());

                sunRiseOfficial.setText("SUNRISE: " + sunRiseOff.toLowerCase());
                sunRiseCivil.setText("SUNRISE: " + sunRiseCiv.toLowerCase());
                sunRiseNautic.setText("SUNRISE: " + sunRiseNaut.toLowerCase());
                sunRiseAstron.setText("SUNRISE: " + sunRiseAstr.toLowerCase());

                // SETTING ALTITUDE AND SPEED
                String units = "";
                String unitsH = "";
                String unitsV = "";
                int altedeConverted = 0;
                int horizontalAccuracyConverted = 0;
                double speedConverted = 0;
                double verticalAccuracyConverted = -1;
                // The unit setting is compared with the metric string resource; any other value
                // takes the imperial branch.
                if(context.configSettings.getUnit().equals(context.getResources().getString(R.string.net_cell_metric))){
                    //Metric
                    units = "M";
                    // Location speed is in metres per second; 3.6 gives km/h, e.g. 10 m/s becomes
                    // 36.0.
                    speedConverted = speed * 3.6; // kph
                    if(verticalAccuracy != -1) {
                        verticalAccuracyConverted = verticalAccuracy * 3.6; // kph
                    }
                    altedeConverted = (int) altede;
                    horizontalAccuracyConverted = (int) horizontalAccuracy;
                    unitsH = "KPH";
                    unitsV = "KPH";
                } else {
                    //NonMetric ->  FT  MPH
                    units = "FT";
                    speedConverted = speed * 2.237; // (mile per hour // mph)
                    // 3.28084 converts metres to feet, and the int cast truncates, e.g. 100 m
                    // gives 328.084 and shows as 328 FT; the 2.237 factor above turns 10 m/s into
                    // 22.37 mph.
                    altedeConverted = (int) (altede * 3.28084);
                    horizontalAccuracyConverted = (int) (horizontalAccuracy * 3.28084);
                    if(verticalAccuracy != -1) {
                        verticalAccuracyConverted = verticalAccuracy * 2.237;
                    }
                    unitsH = "MPH";
                    unitsV = "MPH";
                }
                // Altitude is followed by the horizontal accuracy after ±, both in one unit, e.g.
                // "120 M ± 5 M". The span shrinks the last two characters: " M" in metric, "FT" in
                // imperial.
                SpannableString spannableAltede = new SpannableString(altedeConverted + " "+units + " ± " + horizontalAccuracyConverted + " "+units); // M/ FT
                spannableAltede.setSpan(new RelativeSizeSpan(0.8f), spannableAltede.length()-2, spannableAltede.length(), 0); // shrink the end of the string to 0.8 relative size
                altitude.setText(spannableAltede);
                //setSpeed TO-----> KPH   OR -----> MPH
                String speedConv = String.valueOf(speedConverted);
                // Keeps one digit after the point by cutting, not rounding: "36.72" becomes
                // "36.7". Double.toString always writes a digit after the point, so index + 2
                // never runs past the end.
                if(speedConv.contains(".")){
                    int index = speedConv.indexOf(".");
                    speedConv = speedConv.substring(0, index + 2);
                }
                String verticalAccuracyConv = "";
                // The ± value is built only when an accuracy was read; otherwise it stays empty
                // and the plain speed text is used below.
                if(verticalAccuracyConverted != -1) {
                    verticalAccuracyConv = String.valueOf(verticalAccuracyConverted);
                    if (verticalAccuracyConv.contains(".")) {
                        int index = verticalAccuracyConv.indexOf(".");
                        verticalAccuracyConv = verticalAccuracyConv.substring(0, index + 2);
                    }
                }
                SpannableString spannableSpeed =  new SpannableString(speedConv +" "+unitsH+" ± "+verticalAccuracyConv+" "+unitsV);
                // The last three characters are the KPH or MPH unit.
                spannableSpeed.setSpan(new RelativeSizeSpan(0.8f), spannableSpeed.length()-3, spannableSpeed.length(), 0); // shrink the end of the string to 0.8 relative size
                if(!verticalAccuracyConv.isEmpty()) {
                    speedTxt.setText(spannableSpeed);
                } else {
                    speedTxt.setText(speedConv + " " + unitsH);
                }
                // Must follow the text updates above, since the spans are built from the labels'
                // current text.
                setBlueColor();

                // PRESSURE
                if(!isPressureDefined) {
                    isPressureDefined = true;
                    Object[] coordinates = new Object[2];
                    coordinates[0] = latitude;
                    coordinates[1] = longitude;
                    context.scheduleTask(Enums.LiveDataMsg.GetWhether, coordinates);
                }

            } catch (Exception ignored){}
        }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };



    /**
     * Index 0 is sunrise and 1 sunset for each caller; a null array is shown as "-", otherwise the
     * activity's formatter turns the time into text.
     */
    private String sunTime(Calendar[] cal, int index){
        if(cal == null){
            return "-";
        }
        return context.methods.getSunRiseSetTime(cal[index].getTime());
    }



    private void setBlueColor(){
        try {
            SpannableString spannableSetOFF = new SpannableString(sunsetOfficial.getText());
            SpannableString spannableSetCIV = new SpannableString(sunsetCivil.getText());
            SpannableString spannableSetNAUT = new SpannableString(sunsetNautic.getText());
            SpannableString spannableSetASTR = new SpannableString(sunsetAstron.getText());

            SpannableString spannableSRiseOFF = new SpannableString(sunRiseOfficial.getText());
            SpannableString spannableSRiseCIV = new SpannableString(sunRiseCivil.getText());
            SpannableString spannableSRiseNAUT = new SpannableString(sunRiseNautic.getText());
            SpannableString spannableSRiseASTR = new SpannableString(sunRiseAstron.getText());

            // One span instance colors the prefix of all eight labels; its click does nothing.
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(context.getResources().getColor(R.color.net_cell_blue_gps_info));
                }
                public void onClick(View textView){ }
            };

            // 7 characters cover "SUNSET:" and 8 cover "SUNRISE:", matching the prefixes the
            // location listener writes.
            spannableSetOFF.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetOfficial.setText(spannableSetOFF);
            sunsetOfficial.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetOfficial.setHighlightColor(Color.TRANSPARENT);
            spannableSRiseOFF.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseOfficial.setText(spannableSRiseOFF);
            sunRiseOfficial.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseOfficial.setHighlightColor(Color.TRANSPARENT);

            spannableSetCIV.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetCivil.setText(spannableSetCIV);
            sunsetCivil.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetCivil.setHighlightColor(Color.TRANSPARENT);
            spannableSRiseCIV.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseCivil.setText(spannableSRiseCIV);
            sunRiseCivil.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseCivil.setHighlightColor(Color.TRANSPARENT);

            spannableSetNAUT.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetNautic.setText(spannableSetNAUT);
            sunsetNautic.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetNautic.setHighlightColor(Color.TRANSPARENT);
            spannableSRiseNAUT.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseNautic.setText(spannableSRiseNAUT);
            sunRiseNautic.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseNautic.setHighlightColor(Color.TRANSPARENT);

            spannableSetASTR.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunsetAstron.setText(spannableSetASTR);
            sunsetAstron.setMovementMethod(LinkMovementMethod.getInstance());
            sunsetAstron.setHighlightColor(Color.TRANSPARENT);
            spannableSRiseASTR.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sunRiseAstron.setText(spannableSRiseASTR);
            sunRiseAstron.setMovementMethod(LinkMovementMethod.getInstance());
            sunRiseAstron.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception ignored){}
    }



    /**
     * Called from the observer with a non-negative value; it has no try block of its own, so an
     * exception here is caught and dropped by the observer.
     */
    private void setPressure(double pressureVal){
        if(context.configSettings.getUnit().equals(context.getResources().getString(R.string.net_cell_metric))){
            // The value is treated as inches of mercury and 33.864 converts it to millibars, e.g.
            // 29.92 becomes 1013.21088, shown as "1013.210 mbar".
            pressureVal = pressureVal * 33.864;
            String pressureText = String.valueOf(pressureVal);
            if(pressureText.contains(".")){
                int index = pressureText.indexOf(".");
                // keep at most three decimals
                pressureText = pressureText.substring(0, Math.min(index + 4, pressureText.length()));
            }
            SpannableString spannablePres = new SpannableString(pressureText + " mbar");
            // length - 4 covers exactly "mbar".
            spannablePres.setSpan(new RelativeSizeSpan(0.8f), spannablePres.length()-4, spannablePres.length(), 0); // shrink the unit to 0.8 relative size
            pressure.setText(spannablePres);
        } else {
            // The imperial branch shows the value unformatted, with every digit String.valueOf
            // produces.
            String pres = String.valueOf(pressureVal);
            SpannableString spannablePres = new SpannableString(pres + " inch hg");
            // length - 7 covers exactly "inch hg".
            spannablePres.setSpan(new RelativeSizeSpan(0.8f), spannablePres.length()-7, spannablePres.length(), 0); // shrink the unit to 0.8 relative size
            pressure.setText(spannablePres);
        }
    }


    private void copyInfo(){
        try {

            String text = prepareText();
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the report as plain text, then asks the activity through its task stream to
            // show a "Copied" toast.
            ClipData clipData = ClipData.newPlainText("label", text);
            clipboardManager.setPrimaryClip(clipData);
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");

        } catch (Exception ignored){}
    }


    private void shareInfo(){
        try {
            String text = prepareText();
            // Sharing itself is left to the activity; this fragment only builds the text.
            context.scheduleTask(Enums.LiveDataMsg.Share, text);
        } catch (Exception ignored){}
    }

    /**
     * Reads back what the labels display, so before any fix the sun, altitude and speed lines
     * carry whatever the labels held. If reading any label throws, the result is an empty string.
     */
    private String prepareText(){
        String text = "";
        try {
            String day = currentDay.getText().toString();
            String currentTime = gMTInfo.getText().toString();
            String localTime = localInfo.getText().toString();
            String setOf = sunsetOfficial.getText().toString();
            String setCiv = sunsetCivil.getText().toString();
            String setNaut = sunsetNautic.getText().toString();
            String setAstr = sunsetAstron.getText().toString();
            String setOfR = sunRiseOfficial.getText().toString();
            String setCivR = sunRiseCivil.getText().toString();
            String SetNautR = sunRiseNautic.getText().toString();
            String setAstrR = sunRiseAstron.getText().toString();
            String altedeTxt = altitude.getText().toString();
            String speed = speedTxt.getText().toString();
            String pres = pressure.getText().toString();
            String density_ = density.getText().toString();
            // The GMT line follows the day, the local time is labeled EXACT TIME, and blank lines
            // separate the time, sun, motion and air sections.
            text += day + " " + currentTime + "\n";
            text += "EXACT TIME " + localTime + "\n" + "\n";
            text += "OFFICIAL " + setOf + " " + setOfR + "\n";
            text += "CIVIL " + setCiv + " " + setCivR + "\n";
            text += "NAUTIC. " + setNaut + " " +  SetNautR + "\n";
            text += "ASTRON. " + setAstr + " " + setAstrR + "\n" + "\n";
            text += "ALTITUDE " + altedeTxt + "\n";
            text += "SPEED " + speed + "\n" + "\n";
            text += "BAROMETRIC PRESSURE --> " + pres + "\n";
            text += "DENSITY OF AIR --> " + density_ + "\n";
        } catch (Exception ignored){}
        return text;
    }




}
