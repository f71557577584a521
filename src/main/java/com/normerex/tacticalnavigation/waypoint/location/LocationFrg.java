/*
 * Shows the device's current position, altitude and accuracy, along with a ticking local and GMT
 * clock and the date, inside WayPointPrepareActivity, and lets the user share that position as
 * text. onAttach captures the host activity. onCreateView inflates and caches the view and gets
 * the LocationManager. onResume loads display settings, seeds the screen from the newest
 * last-known fix, subscribes to GPS updates and starts a one-second clock loop; onPause and onStop
 * cancel both. Each fix goes through onLocationChanged, which formats it into the text views and
 * keeps the raw coordinates in latitudeGlob and longitudeGlob for the share text built by
 * prepareShareTxt.
 */
package com.normerex.tacticalnavigation.waypoint.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.common.Enums;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;

/**
 * Acts as both the share button's click listener and the GPS LocationListener, so
 * removeUpdates(this) in onPause and onStop stops the subscription made in initLocationListener.
 */
public class LocationFrg extends Fragment implements View.OnClickListener, LocationListener {
    /**
     * Host activity, set in onAttach; settings, helpers and the LiveData are all reached through
     * it, so if the cast fails it stays null and later calls throw into their catch blocks.
     */
    private WayPointPrepareActivity context;
    /**
     * Null until the first onResume; once set, it keeps the observer from being registered again
     * on later resumes.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private View rootView;
    private LocationManager locationManager;
    private TextView coordinateTypeTxt, coordinateTxt, altitudeTxt, accuracyTxt, hourLocalTxt,hourGmtTxt, dayTxt;
    private LinearLayout shareLyt;
    private String unitType, hourType,dayType;
    private int coordinateType;
    /**
     * Unrounded coordinates of the last fix, kept for the share link while the screen shows
     * floored values.
     */
    private double latitudeGlob, longitudeGlob;

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // The cast ties this fragment to WayPointPrepareActivity; attached anywhere else it
            // throws ClassCastException, which is only recorded.
            this.context = (WayPointPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
                context.showNavigationView();
            }

            // Settings load first because onLocationChanged and timeRunnable read unitType,
            // hourType and dayType.
            setSettings();
            initLocationListener();
            initTimer();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // an empty result means the request was cancelled
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Only the first permission's result is checked; a denial opens this app's system
            // details page, addressed by a package URI built from the package name.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Stops GPS callbacks and the clock loop while the fragment is not visible; onResume
            // restarts both.
            locationManager.removeUpdates(this);
            timeHandler.removeCallbacks(timeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            locationManager.removeUpdates(this);
            timeHandler.removeCallbacks(timeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated fragment view reuses the same rootView and
        // bound fields, and the GPS-enabled check runs once per fragment instance.
        if(rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.waypoint_fragment_location, container, false);
                dayTxt = rootView.findViewById(R.id.locationDayTxt);
                hourLocalTxt = rootView.findViewById(R.id.locationHourLocalTxt);
                hourGmtTxt = rootView.findViewById(R.id.locationHourGmtTxt);
                coordinateTypeTxt = rootView.findViewById(R.id.locationCoordinateTypeTxt);
                coordinateTxt = rootView.findViewById(R.id.locationCoordinateTxt);
                altitudeTxt = rootView.findViewById(R.id.locationAltitudeTxt);
                accuracyTxt = rootView.findViewById(R.id.locationAccuracyTxt);
                shareLyt = rootView.findViewById(R.id.locationShareLyt);
                shareLyt.setOnClickListener(this);

                //GPS
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                //check is gps enable
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Only prompts; setup carries on and updates are still requested in onResume.
                    context.commonUtility.showGPSEnableDialog();
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private void initLocationListener() {
        try {
            // Without fine location permission nothing is seeded or subscribed, and this method
            // never requests the permission itself.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A missing fix counts as time 0, and GPS wins only when strictly newer: GPS 5000
                // vs network 4000 picks GPS, while equal times or both missing pass
                // networkLocation, which may be null and is then ignored by onLocationChanged.
                long gpsTime = 0, networkTime = 0;
                if(gpsLocation != null)gpsTime = gpsLocation.getTime();
                if(networkLocation != null)networkTime = networkLocation.getTime();

                if (gpsTime - networkTime > 0)onLocationChanged(gpsLocation);
                else onLocationChanged(networkLocation);

                // Asks for GPS fixes at most every 3000 ms with no minimum distance, delivered to
                // onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private Handler timeHandler = new Handler();
    /**
     * Each run refreshes the clock and date texts and reposts itself 1000 ms later, forming a loop
     * that only removeCallbacks in onPause or onStop breaks.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            String hour24,hour12, mstHour24, mstHour12;
            // getHourInfo is read in fixed order: local 24-hour, local 12-hour, then the mst
            // 24-hour and 12-hour values shown under the GMT label.
            String[] hour = context.methods.getHourInfo();
            hour24 = hour[0];
            hour12 = hour[1];
            mstHour24 = hour[2];
            mstHour12 = hour[3];

            //hour
            if (hourType.equals(context.getResources().getString(R.string.waypoint_hour24Time))) {
                hourLocalTxt.setText("LOCAL " + hour24);
                hourGmtTxt.setText("GMT " + mstHour24);
            }else {
                hourLocalTxt.setText("LOCAL " + hour12);
                hourGmtTxt.setText("GMT " + mstHour12);
            }

            //date
            String weekDay, date_MonthDayDate, date_MonthDayMonth;
            weekDay = context.methods.getWeekDay();
            String[] date = context.methods.getDayInfo();
            date_MonthDayDate = date[0];
            date_MonthDayMonth = date[1];

            // Any dayType other than the month-day-date setting uses date[1].
            if (dayType.equals(context.getResources().getString(R.string.waypoint_monthDayDate))) {
                dayTxt.setText(weekDay + " " + date_MonthDayDate);
            }else {
                dayTxt.setText(weekDay + " " + date_MonthDayMonth);
            }
            timeHandler.postDelayed(timeRunnable, 1000);
        }
    };

    private void initTimer() {
        // post rather than postDelayed shows the time as soon as the fragment resumes instead of
        // one second later.
        timeHandler.post(timeRunnable);
    }

    private void setSettings() {
        try {
            unitType = context.configSettings.getUnit();
            dayType = context.configSettings.getDateFormat();
            hourType = context.configSettings.getTimeFormat();
            coordinateType = context.configSettings.getCoordinateFormat();
            // Values 0 to 6 pick the label; any other value leaves the label's previous text.
            if (coordinateType == 0) coordinateTypeTxt.setText("Dec Degs");
            else if (coordinateType == 1) coordinateTypeTxt.setText("Dec Degs Micro");
            else if (coordinateType == 2) coordinateTypeTxt.setText("Dec Mins");
            else if (coordinateType == 3) coordinateTypeTxt.setText("Deg Min Secs");
            else if (coordinateType == 4) coordinateTypeTxt.setText("Dec Mins Secs");
            else if (coordinateType == 5) coordinateTypeTxt.setText("UTM");
            else if (coordinateType == 6) coordinateTypeTxt.setText("MGRS, USNG");
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null arrives from initLocationListener when no suitable last-known fix existed.
        if (location == null) return;

        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();
            double accuracy = location.getAccuracy();

            latitudeGlob = latitude;
            longitudeGlob = longitude;

            // Floors to six decimals, toward negative infinity: 12.3456789 becomes 12.345678 but
            // -12.3456789 becomes -12.345679.
            latitude = Math.floor(latitude * 1e6) / 1e6;
            longitude = Math.floor(longitude * 1e6) / 1e6;
            String latlng = context.methods.getCoordinateByFormat(latitude, longitude);
            coordinateTxt.setText(latlng);

            int altitudeint = 0, accuracyint = 0;
            String unitTypeTxt = "";
            // Anything but the metric setting is shown in feet, and the int cast truncates: 100 m
            // altitude gives (int) 328.084 = 328 FEET.
            if (unitType.equals(context.getResources().getString(R.string.waypoint_metric))) {
                altitudeint = (int) altitude;
                accuracyint = (int) accuracy;
                unitTypeTxt = "METER";
            } else {
                altitudeint = (int) (altitude * 3.28084);
                accuracyint = (int) (accuracy * 3.28084);
                unitTypeTxt = "FEET";
            }
            altitudeTxt.setText(altitudeint + " " + unitTypeTxt);
            accuracyTxt.setText(accuracyint + " " + unitTypeTxt);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onClick(final View view) {
        try {
            // Disabled while handling and re-enabled 200 ms later in finally, even if sharing
            // throws, so rapid repeat taps are dropped.
            view.setEnabled(false);
            if (view.getId() == R.id.locationShareLyt) {
                String txt = prepareShareTxt();
                // The text is handed to the host as a Share message; this fragment does not send
                // it itself.
                context.scheduleTask(Enums.LiveDataMsg.Share, txt);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Reads what the views currently display, so the text matches the last fix and clock tick; the
     * map link uses the unrounded latitudeGlob and longitudeGlob, which are 0,0 before any fix.
     */
    private String prepareShareTxt() {
        String txt = "";
        try {
            txt += "";
            txt += "Name: Current Location" + "\n";
            txt += "Accuracy: " + accuracyTxt.getText().toString() + "\n";
            txt += "Location: " + coordinateTxt.getText().toString() + "\n";
            txt += "Time: " + dayTxt.getText().toString() + "\n";
            txt += "Google maps link: " + "https://google.com/maps/place/" + latitudeGlob + "," + longitudeGlob;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return txt;
    }

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
