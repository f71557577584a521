/*
 * Shows the current date and time, sunrise and sunset at four sun levels, altitude, speed and
 * barometric pressure, all worked out from the device location. onCreateView inflates the layout
 * once, seeds the display from the newer of the two last known fixes and subscribes to GPS updates
 * every two seconds. The location listener computes the sun times, converts units by the host's
 * unit setting and, on the first fix, asks the host for weather through scheduleTask. Results and
 * copy or share requests come back through the host's LiveData into taskInfoObserver.
 * isPressureDefined is shared between the listener and the observer.
 */
package com.normerex.tacticalnavigation.gps_test_data.map.view_pager;

import static com.normerex.tacticalnavigation.Application.firebaseCrashlytics;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import ca.rmen.sunrisesunset.SunriseSunset;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

import java.util.Calendar;

public class GPSInfoFrg extends Fragment {

  private View rootView;
  /**
   * Host activity cast in onAttach; it supplies methods, configSettings, scheduleTask and the
   * LiveData. If the host is another type, the cast throws, the exception is recorded and this
   * stays null.
   */
  private GpsTestDataPrepareActivity context;
  private LocationManager locationManager;

  private TextView currentDay, gMTInfo, localInfo, sunsetOfficial, sunsetCivil,
      sunsetNautic, sunsetAstron, sunRiseOfficial, sunRiseCivil, sunRiseNautic, sunRiseAstron, altitude, speedTxt, pressure, density;

  /**
   * Kept so that onResume subscribes only once. The observer is bound to the activity as lifecycle
   * owner, so the subscription follows the activity's lifecycle rather than the fragment view's.
   */
  private LiveData<TaskInfo> taskInfoChanged;

  /**
   * Set to true by the location listener just before it requests weather. The observer sets it
   * back to false on a negative result, so the next location fix sends the request again.
   */
  private boolean isPressureDefined = false;

  @Override
  public void onAttach(@NonNull Context context) {
    try {
      super.onAttach(context);
      this.context = (GpsTestDataPrepareActivity) context;
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  /**
   * Handles only three messages, and each needs a payload of a given type: GetWhetherDone needs a
   * Double, while Copy and PrepareShare need the Integer 1. Any other message or payload is
   * ignored.
   */
  Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
    @Override
    public void onChanged(TaskInfo taskInfo) {
      try {
        switch (taskInfo.liveDataMsg) {
          case GetWhetherDone:
            if (taskInfo.data instanceof Double) {
              double res = (double) taskInfo.data;
              // A negative value counts as a failed lookup, so the text is left alone and the
              // request is re-armed.
              if (res >= 0) {
                setPressure(res);
              } else {
                isPressureDefined = false;
              }
            }
            break;
          case Copy:
            if (taskInfo.data instanceof Integer && 1 == (int) taskInfo.data) {
              copyInfo();
            }
            break;
          case PrepareShare:
            if (taskInfo.data instanceof Integer && 1 == (int) taskInfo.data) {
              shareInfo();
            }
            break;
        }
      } catch (Exception ex) {
        firebaseCrashlytics.recordException(ex);
      }
    }
  };

  @Override
  public void onResume() {
    try {
      super.onResume();

      // The null check stops the same observer from being registered again each time the fragment
      // resumes.
      if (taskInfoChanged == null) {
        taskInfoChanged = context.getTaskInfoForObserve();
        taskInfoChanged.observe(context, taskInfoObserver);
      }

      // Date and time refresh only here, on each resume, and not on location updates.
      getCurrentDayInfo();
      getCurrentTimeInfo();
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {

    // The view is cached, so later calls return the same view and skip re-registering location
    // updates.
    if (rootView == null) {

      try {
        rootView = inflater.inflate(R.layout.gps_test_data_fragment_gpsinfo, container, false);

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

        // Location manager to receive GPS location updates
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without fine location permission no fix is read and no updates are requested, so the
        // location-based fields keep their layout text.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

          Location location1 = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          Location location2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

          // A missing fix counts as time 0. Example: GPS null and network at 1000 gives diff
          // -1000, so the network fix is used. With both null, diff is 0 and null is passed, which
          // the listener ignores. When the times are equal, the network fix wins.
          long locationTime1 = 0;
          long locationTime2 = 0;

          if (location1 != null) {
            locationTime1 = location1.getTime();
          }
          if (location2 != null) {
            locationTime2 = location2.getTime();
          }

          long diff = locationTime1 - locationTime2;

          // use the latest of the two last known locations
          if (diff > 0) {
            locationListener.onLocationChanged(location1);
          } else {
            locationListener.onLocationChanged(location2);
          }

          // Only the GPS provider is subscribed. With a minimum distance of 0, updates keep coming
          // every two seconds even when the device is still.
          locationManager.requestLocationUpdates(
              LocationManager.GPS_PROVIDER,           // Location provider
              2000,             // Location updates interval (in ms)
              0,                                      // Minimum distance (in meters)
              locationListener                        // Listener of GPS updates
          );
        }
      } catch (Exception ex) {
        firebaseCrashlytics.recordException(ex);
      }
    }

    return rootView;
  }

  /**
   * Expects at least two entries; the second is upper-cased and joined after the first with a
   * space.
   */
  private void getCurrentDayInfo() {
    try {
      String[] info = context.methods.getCurrentDayInfo();
      String d = info[0];
      String f = info[1];
      currentDay.setText(d + " " + f.toUpperCase());
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  /**
   * Entries 0 and 2 go into the GMT line and entries 1 and 3 into the local line, so all four
   * indices must be present.
   */
  private void getCurrentTimeInfo() {
    try {
      String[] info = context.methods.getCurrentTimeInfo();
      String gt = info[0];
      String lt = info[1];
      String gd = info[2];
      String ld = info[3];

      gMTInfo.setText("GMT  " + gt + "/ " + gd);
      localInfo.setText("LOC  " + lt + "/ " + ld);

      SpannableString gmtString = new SpannableString(gMTInfo.getText());
      SpannableString localString = new SpannableString(localInfo.getText());

      // The empty onClick means the span is used only to recolor and un-underline the prefix.
      // LinkMovementMethod lets the span take effect, and the transparent highlight hides the tap
      // highlight. One span instance is set on both strings.
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
          super.updateDrawState(ds);
          ds.setUnderlineText(false);
          ds.setColor(context.getResources().getColor(R.color.gps_test_data_blue_gps_info));
        }

        @Override
        public void onClick(View widget) {

        }
      };

      // Characters 0 to 3 cover the "GMT" prefix, and in the second string the "LOC" prefix.
      gmtString.setSpan(clickableSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      gMTInfo.setText(gmtString);
      gMTInfo.setMovementMethod(LinkMovementMethod.getInstance());
      gMTInfo.setHighlightColor(Color.TRANSPARENT);

      localString.setSpan(clickableSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      localInfo.setText(localString);
      localInfo.setMovementMethod(LinkMovementMethod.getInstance());
      localInfo.setHighlightColor(Color.TRANSPARENT);
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  /**
   * Rebuilds each sun label from its current text, so it must run after the listener has set the
   * "SUNSET: " and "SUNRISE: " prefixes. Span end 7 covers "SUNSET:" and end 8 covers "SUNRISE:".
   */
  private void setBlueColor() {
    try {
      SpannableString sunSetOfficial = new SpannableString(sunsetOfficial.getText());
      SpannableString sunSetCivil = new SpannableString(sunsetCivil.getText());
      SpannableString sunSetNautic = new SpannableString(sunsetNautic.getText());
      SpannableString sunSetAstron = new SpannableString(sunsetAstron.getText());

      SpannableString sunRiseOff = new SpannableString(sunRiseOfficial.getText());
      SpannableString sunRiseCi = new SpannableString(sunRiseCivil.getText());
      SpannableString sunRiseNa = new SpannableString(sunRiseNautic.getText());
      SpannableString sunRiseAs = new SpannableString(sunRiseAstron.getText());

      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
          super.updateDrawState(ds);
          ds.setUnderlineText(false);
          ds.setColor(context.getResources().getColor(R.color.gps_test_data_blue_gps_info));
        }

        @Override
        public void onClick(View widget) {
        }
      };

      sunSetOfficial.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunsetOfficial.setText(sunSetOfficial);
      sunsetOfficial.setMovementMethod(LinkMovementMethod.getInstance());
      sunsetOfficial.setHighlightColor(Color.TRANSPARENT);

      sunRiseOff.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunRiseOfficial.setText(sunRiseOff);
      sunRiseOfficial.setMovementMethod(LinkMovementMethod.getInstance());
      sunRiseOfficial.setHighlightColor(Color.TRANSPARENT);

      sunSetCivil.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunsetCivil.setText(sunSetCivil);
      sunsetCivil.setMovementMethod(LinkMovementMethod.getInstance());
      sunsetCivil.setHighlightColor(Color.TRANSPARENT);

      sunRiseCi.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunRiseCivil.setText(sunRiseCi);
      sunRiseCivil.setMovementMethod(LinkMovementMethod.getInstance());
      sunRiseCivil.setHighlightColor(Color.TRANSPARENT);

      sunSetNautic.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunsetNautic.setText(sunSetNautic);
      sunsetNautic.setMovementMethod(LinkMovementMethod.getInstance());
      sunsetNautic.setHighlightColor(Color.TRANSPARENT);

      sunRiseNa.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunRiseNautic.setText(sunRiseNa);
      sunRiseNautic.setMovementMethod(LinkMovementMethod.getInstance());
      sunRiseNautic.setHighlightColor(Color.TRANSPARENT);

      sunSetAstron.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunsetAstron.setText(sunSetAstron);
      sunsetAstron.setMovementMethod(LinkMovementMethod.getInstance());
      sunsetAstron.setHighlightColor(Color.TRANSPARENT);

      sunRiseAs.setSpan(clickableSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sunRiseAstron.setText(sunRiseAs);
      sunRiseAstron.setMovementMethod(LinkMovementMethod.getInstance());
      sunRiseAstron.setHighlightColor(Color.TRANSPARENT);
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  /**
   * Takes pressure in mbar, judging by the metric suffix. Both branches keep one digit after the
   * point by cutting, not rounding: 1013.27 shows as "1013.2".
   */
  private void setPressure(double data) {
    // The unit comes from the host's settings at call time, so changing the setting takes effect
    // on the next weather result.
    if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.gps_test_data_metric))) {

      String t = String.valueOf(data);
      if (t.contains(".")) {
        t = t.substring(0, t.indexOf(".") + 2);
      }

      SpannableString spannableString = new SpannableString(t + " mbar");
      spannableString.setSpan(new RelativeSizeSpan(0.8f), spannableString.length() - 4, spannableString.length(), 0);

      pressure.setText(spannableString);
    } else {

      // 0.02953 is the mbar-to-inHg factor. For example, 1013 mbar gives about 29.91.
      String t = String.valueOf(data * 0.02953);
      if (t.contains(".")) {
        t = t.substring(0, t.indexOf(".") + 2);
      }

      // The last 7 characters are "inch hg", which the span shrinks. With the truncation, 1013
      // mbar (29.91389) is shown as "29.9".
      SpannableString spannableString = new SpannableString(t + " inch hg");
      spannableString.setSpan(new RelativeSizeSpan(0.8f), spannableString.length() - 7, spannableString.length(), 0);

      pressure.setText(spannableString);
    }
  }

  /**
   * Used both for the seed fix in onCreateView and for live GPS updates, so the same formatting
   * applies to both.
   */
  private final LocationListener locationListener = new LocationListener() {

    @Override
    public void onLocationChanged(final Location location) {

      // Null arrives when neither provider had a last known fix.
      if (location == null) return;

      try {
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        float horizontalAccuracy = location.getAccuracy();
        double altitudeVal = location.getAltitude();
        double speedVal = location.getSpeed();
        // -1 marks speed accuracy as unknown, which is the case below API 26, and is checked by
        // exact comparison further down.
        double speedAccuracy = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
        }

        // Calendar.getInstance() gives today in the device's default time zone. In each returned
        // array, index 0 is read as sunrise and index 1 as sunset.
        Calendar[] SSOff = SunriseSunset.getSunriseSunset(Calendar.getInstance(), latitude, longitude);
        String sunRiseOffStr = sunTime(SSOff, 0);
        String sunSetOffStr = sunTime(SSOff, 1);

        Calendar[] SSCivil = SunriseSunset.getCivilTwilight(Calendar.getInstance(), latitude, longitude);

        String sunRiseCivilStr = sunTime(SSCivil, 0);
        String sunSetCivilStr = sunTime(SSCivil, 1);

        Calendar[] SSNautic = SunriseSunset.getNauticalTwilight(Calendar.getInstance(), latitude, longitude);
        String sunRiseNauticStr = sunTime(SSNautic, 0);
        String sunSetNauticStr = sunTime(SSNautic, 1);

        Calendar[] SSAstro = SunriseSunset.getAstronomicalTwilight(Calendar.getInstance(), latitude, longitude);
        String sunRiseAstroStr = sunTime(SSAstro, 0);
        String sunSetAstroStr = sunTime(SSAstro, 1);

        sunsetOfficial.setText("SUNSET: " + sunSetOffStr.toLowerCase());
        sunsetCivil.setText("SUNSET: " + sunSetCivilStr.toLowerCase());
        sunsetNautic.setText("SUNSET: " + sunSetNauticStr.toLowerCase());
        sunsetAstron.setText("SUNSET: " + sunSetAstroStr.toLowerCase());

        sunRiseOfficial.setText("SUNRISE: " + sunRiseOffStr.toLowerCase());
        sunRiseCivil.setText("SUNRISE: " + sunRiseCivilStr.toLowerCase());
        sunRiseNautic.setText("SUNRISE: " + sunRiseNauticStr.toLowerCase());
        sunRiseAstron.setText("SUNRISE: " + sunRiseAstroStr.toLowerCase());

        int altitudeInt = 0;
        int horizontalAccuracyInt = 0;
        String altitudeStr = "";
        String speedStr = "";

        String unitSpeed = "";
        double speedDouble = 0;
        double speedAcDouble = 0;

        String unitAltitude = "";

        if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.gps_test_data_metric))) {
          // The factor 3.6 turns m/s into km/h: 10 m/s shows as 36.0 KPH. The -1 marker for
          // accuracy is passed through unchanged.
          speedDouble = speedVal * 3.6;
          speedAcDouble = speedAccuracy != -1 ? speedAccuracy * 3.6 : -1;
          altitudeInt = (int) altitudeVal;
          horizontalAccuracyInt = (int) horizontalAccuracy;

          unitSpeed = "KPH";
          unitAltitude = "M";
        } else {
          // The factor 2.237 turns m/s into mph and 3.28084 turns metres into feet. The (int) cast
          // truncates, so an altitude of 100 m shows as 328 FT.
          speedDouble = speedVal * 2.237;
          altitudeInt = (int) (altitudeVal * 3.28084);
          horizontalAccuracyInt = (int) (horizontalAccuracy * 3.28084);
          speedAcDouble = speedAccuracy != -1 ? speedAccuracy * 2.237 : -1;
          unitSpeed = "MPH";
          unitAltitude = "FT";
        }

        // Example: "328 FT ± 16 FT". The span shrinks the last two characters, which are "FT" in
        // imperial or " M" in metric.
        altitudeStr = altitudeInt + " " + unitAltitude + " \u00B1 " + horizontalAccuracyInt + " " + unitAltitude;
        SpannableString spannableString = new SpannableString(altitudeStr);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), spannableString.length() - 2, spannableString.length(), 0);

        altitude.setText(spannableString);

        // Same one-digit truncation as in setPressure: 36.04 shows as "36.0".
        String tt = String.valueOf(speedDouble);
        if (tt.contains(".")) {
          tt = tt.substring(0, tt.indexOf(".") + 2);
        }

        String aa = "";

        if (speedAcDouble != -1) {
          aa = String.valueOf(speedAcDouble);

          if (aa.contains(".")) {
            aa = aa.substring(0, aa.indexOf(".") + 2);
          }
        }

        // The span covers the last three characters, the trailing "KPH" or "MPH". It is only shown
        // when an accuracy exists; otherwise the speed is shown without the ± part.
        speedStr = tt + " " + unitSpeed + " \u00B1 " + aa + " " + unitSpeed;

        SpannableString spannableStr = new SpannableString(speedStr);
        spannableStr.setSpan(new RelativeSizeSpan(0.8f), spannableStr.length() - 3, spannableStr.length(), 0);

        if (!aa.isEmpty()) {
          speedTxt.setText(spannableStr);
        } else {
          speedTxt.setText(tt + " " + unitSpeed);
        }

        // The setText calls above replaced the sun labels with plain strings, so the colored
        // prefixes are re-applied on every fix.
        setBlueColor();

        // Weather is requested only once per armed state, with latitude and longitude passed as an
        // Object array.
        if (!isPressureDefined) {
          isPressureDefined = true;
          Object data[] = {latitude, longitude};
          context.scheduleTask(Enums.LiveDataMsg.GetWhether, data);
        }
      } catch (Exception ex) {
        firebaseCrashlytics.recordException(ex);
      }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
  };


  // The library returns null when the sun does not cross the given level today.
  private String sunTime(Calendar[] times, int index) {
    // With no times, the label becomes "--" and formatting is skipped. Otherwise the host's
    // methods format the chosen entry.
    if (times == null) {
      return "--";
    }
    return context.methods.getSunRiseSetTime(times[index].getTime());
  }

  @Override
  public void onDestroy() {
    try {
      if (locationManager != null) {
        // Removing the listener stops GPS updates from writing into this fragment's views after it
        // is destroyed.
        locationManager.removeUpdates(locationListener);
      }
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
    super.onDestroy();
  }

  /**
   * Copies whatever the views show at that moment, then asks the host to show a "Copied" toast.
   */
  private void copyInfo() {
    try {
      String final_txt = prepareText();

      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("label", final_txt);
      clipboard.setPrimaryClip(clip);

      context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  /**
   * The host does the actual sharing on receiving the Share message with the built text.
   */
  private void shareInfo() {

    try {
      String final_txt = prepareText();
      context.scheduleTask(Enums.LiveDataMsg.Share, final_txt);
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }
  }

  /**
   * Joins the views' current text into labelled lines; string concatenation keeps only the plain
   * text of the spans. If a step throws, the text built so far is returned, and an empty string if
   * the first line fails.
   */
  private String prepareText() {
    String final_txt = "";
    try {
      final_txt = currentDay.getText() + " " + gMTInfo.getText() + "\n";
      final_txt += "EXACT TIME " + localInfo.getText() + "\n\n";
      final_txt += "OFFICIAL " + sunsetOfficial.getText() + " " + sunRiseOfficial.getText() + "\n";
      final_txt += "CIVIL " + sunsetCivil.getText() + " " + sunRiseCivil.getText() + "\n";
      final_txt += "NAUTIC. " + sunsetNautic.getText() + " " + sunRiseNautic.getText() + "\n";
      final_txt += "ASTRON. " + sunsetAstron.getText() + " " + sunRiseAstron.getText() + "\n\n";

      final_txt += "ALTITUDE " + altitude.getText() + "\n";
      final_txt += "SPEED " + speedTxt.getText() + "\n\n";
      final_txt += "BAROMETRIC PRESSURE --> " + pressure.getText() + "\n";
      // Includes whatever the density view shows, even if nothing in this class has set it.
      final_txt += "DENSITY OF AIR --> " + density.getText() + "\n";
    } catch (Exception ex) {
      firebaseCrashlytics.recordException(ex);
    }

    return final_txt;
  }
}
