/*
 * Fills a weather panel's text views from a WeatherInfo object, converting units according to
 * CompassUtmAppManager's isMetric flag. setWeather hides the "not available" view and writes every
 * field, and reset blanks the fields and shows that view again. Labels come from string resources,
 * and getValueBold styles the value part after each label. Sunrise and sunset come from epoch
 * seconds through two public helpers: a 24-hour one for metric mode and a 12-hour one for imperial
 * mode.
 */
package com.normerex.tacticalnavigation.compass_utm.controllers;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.compass_utm.utils.Typefaces;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;
import com.normerex.tacticalnavigation.compass_utm.weather.WeatherInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherController {

    private Context ctx;
    private TextView cityTxt;
    private TextView windTxt;
    private TextView tempTxt;
    private TextView chillTxt;
    private TextView humidTxt;
    private TextView sunsetTxt;
    private TextView sunriseTxt;
    private TextView lowTempTxt;
    private TextView highTempTxt;
    private TextView pressureTxt;
    private TextView visibilityTxt;
    private TextView updatedTimeTxt;
    private TextView weatherInfoTxt;
    private TextView weatherNotAvailableTxt;
    private SimpleDateFormat sunsetSunriseDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    private SimpleDateFormat sunsetSunriseMetricDateFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public WeatherController(View self) {
        ctx = self.getContext();
        cityTxt = (TextView) self.findViewById(R.id.cityTxt);
        windTxt = (TextView) self.findViewById(R.id.windTxt);
        tempTxt = (TextView) self.findViewById(R.id.tempTxt);
        chillTxt = (TextView) self.findViewById(R.id.chillTxt);
        humidTxt = (TextView) self.findViewById(R.id.humidTxt);
        sunsetTxt = (TextView) self.findViewById(R.id.sunsetTxt);
        sunriseTxt = (TextView) self.findViewById(R.id.sunriseTxt);
        lowTempTxt = (TextView) self.findViewById(R.id.lowTempTxt);
        highTempTxt = (TextView) self.findViewById(R.id.highTempTxt);
        pressureTxt = (TextView) self.findViewById(R.id.pressureTxt);
        visibilityTxt = (TextView) self.findViewById(R.id.visibilityTxt);
        updatedTimeTxt = (TextView) self.findViewById(R.id.updatedTimeTxt);
        weatherInfoTxt = (TextView) self.findViewById(R.id.weatherInfoTxt);
        weatherNotAvailableTxt = (TextView) self.findViewById(R.id.weatherNotAvailableTxt);
    }

    public void reset() {
        cityTxt.setText("");
        windTxt.setText("");
        tempTxt.setText("");
        chillTxt.setText("");
        humidTxt.setText("");
        sunsetTxt.setText("");
        lowTempTxt.setText("");
        sunriseTxt.setText("");
        highTempTxt.setText("");
        pressureTxt.setText("");
        visibilityTxt.setText("");
        updatedTimeTxt.setText("");
        weatherInfoTxt.setText("");
        weatherNotAvailableTxt.setVisibility(View.VISIBLE);
    }

    public void setWeather(WeatherInfo weather) {
        // A null weather object leaves the previous text and the not-available view unchanged.
        if (null == weather)
            return;

        weatherNotAvailableTxt.setVisibility(View.GONE);
        String temparature = "";
        String thl;
        String thh;
        SpannableString pressure, visibility, wind;
        // -9999 marks a missing current temperature
        if (weather.conditionTemp != -9999) {
            // Metric mode passes the value through fahrenheitToCelcius, while imperial mode prints
            // it unchanged with °F.
            if (CompassUtmAppManager.getInstance().isMetric) {
                temparature = String.format(Locale.US, "%d°C", UnitConverter.fahrenheitToCelcius(weather.conditionTemp));
            } else {
                temparature = String.format(Locale.US, "%s°F", weather.conditionTemp);
            }
        }
        if (CompassUtmAppManager.getInstance().isMetric) {
            // The forecast low and high use the same conversion, but they have no -9999 check and
            // no unit letter, giving for example "L 12°".
            thl = String.format(Locale.US, "L %d°", UnitConverter.fahrenheitToCelcius(weather.forecastLow));
            thh = String.format(Locale.US, "H %d°", UnitConverter.fahrenheitToCelcius(weather.forecastHigh));
            // Pressure, visibility and wind are rounded to whole numbers by %.0f, so 1013.4 mb
            // shows as "1013". Imperial pressure is converted by millibarsToPoundsPerInch and
            // labelled "in".
            pressure = getValueBold(ctx.getString(R.string.compass_utm_pressure), String.format(Locale.US, "%.0f", weather.atmospherePressure), "mb");
            visibility = getValueBold(ctx.getString(R.string.compass_utm_visibility), String.format(Locale.US, "%.0f", UnitConverter.meterToKm(weather.atmosphereVisibility)), "km");
            wind = getValueBold(ctx.getString(R.string.compass_utm_wind), String.format(Locale.US, "%.0f", UnitConverter.milTokm(weather.windSpeed)), "km/h");
        } else {
            thl = String.format(Locale.US, "L %s°", weather.forecastLow);
            thh = String.format(Locale.US, "H %s°", weather.forecastHigh);
            pressure = getValueBold(ctx.getString(R.string.compass_utm_pressure), String.format(Locale.US, "%.0f", UnitConverter.millibarsToPoundsPerInch(weather.atmospherePressure)), "in");
            // 0.000621371 is miles per metre, so 16093 m gives 9.99965 and shows as "10 mil".
            visibility = getValueBold(ctx.getString(R.string.compass_utm_visibility), String.format(Locale.US, "%.0f", weather.atmosphereVisibility * 0.000621371), "mil");
            wind = getValueBold(ctx.getString(R.string.compass_utm_wind), String.format(Locale.US, "%.0f", weather.windSpeed), "mph");
        }

        // A new formatter is built on each call, using the device's default time zone, with its
        // pattern chosen by the unit mode.
        SimpleDateFormat dateformat;
        if (CompassUtmAppManager.getInstance().isMetric) {
            dateformat = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US);
        } else {
            dateformat = new SimpleDateFormat("MMM dd hh:mm:ss a", Locale.US);
        }

        // locationCity and conditionText are dereferenced directly, so both must be non-null.
        cityTxt.setText(weather.locationCity.toUpperCase());
        humidTxt.setText(getValueBold(ctx.getString(R.string.compass_utm_humidity), weather.atmosphereHumidity, "%"));
        updatedTimeTxt.setText(getValueBold(ctx.getString(R.string.compass_utm_updated), dateformat.format(weather.updatedDate), ""));

        String sunrise24Hour = "";
        String sunset24Hour = "";
        // Only the 24-hour conversion is guarded; if it fails, the metric sunrise and sunset texts
        // keep an empty value.
        try {
            // The 1000L literal keeps the product in long arithmetic, turning epoch seconds into
            // the milliseconds Date expects.
            String[] sunriseSunsetTimes24Hour = getSunriseSunSetTime24Hour(weather.astronomySunrise * 1000L, weather.astronomySunset * 1000L);
            sunrise24Hour = sunriseSunsetTimes24Hour[0];
            sunset24Hour = sunriseSunsetTimes24Hour[1];
        } catch (Exception e) {
            // the 24-hour times stay empty
        }
        // Both 12-hour and 24-hour strings are computed on every call, and the unit mode then
        // picks one per view.
        String[] sunriseSunsetTimes12Hour = getSunriseSunSetTime12Hour(weather.astronomySunrise * 1000L, weather.astronomySunset * 1000L);
        String sunriseTime12Hour = sunriseSunsetTimes12Hour[0];
        String sunsetTime12Hour = sunriseSunsetTimes12Hour[1];
        sunsetTxt.setText(getValueBold(ctx.getString(R.string.compass_utm_sunset), CompassUtmAppManager.getInstance().isMetric ? sunset24Hour : sunsetTime12Hour, ""));
        sunriseTxt.setText(getValueBold(ctx.getString(R.string.compass_utm_sunrise), CompassUtmAppManager.getInstance().isMetric ? sunrise24Hour : sunriseTime12Hour, ""));
        tempTxt.setText(temparature);
        windTxt.setText(wind);
        lowTempTxt.setText(thl);
        highTempTxt.setText(thh);
        pressureTxt.setText(pressure);
        visibilityTxt.setText(visibility);
        weatherInfoTxt.setText(weather.conditionText.toUpperCase());

    }

    /**
     * Builds "label value unit" and styles from the first occurrence of value2 to the end in bold,
     * light grey, so the unit shares the style. ("Humidity", "65", "%") gives "Humidity 65 %" with
     * "65 %" styled. If value2 also appears in the label, styling starts there, and an empty
     * value2 gives position 0, which styles the whole string.
     */
    private SpannableString getValueBold(String value1, String value2, String value3) {
        SpannableString spannableString = new SpannableString(value1 + " " + value2 + " " + value3);
        int pos = spannableString.toString().indexOf(value2);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(ctx, ctx.getString(R.string.font_arial_bold))), pos, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFFD2D2D2), pos, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * The Long arguments are unboxed for new Date, so null throws. The formatter uses the device's
     * default locale and time zone, and "h:mm a" has no leading zero, as in "6:05 AM".
     */
    public String[] getSunriseSunSetTime12Hour(Long sunRise, Long sunSet) {
        String[] result = new String[2];
        Date sunriseTime = new Date(sunRise);
        Date sunsetTime = new Date(sunSet);
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("h:mm a");
        String sunrise = simpleDateformat.format(sunriseTime);
        String sunset = simpleDateformat.format(sunsetTime);
        result[0] = sunrise;
        result[1] = sunset;
        return result;
    }

    /**
     * Pins Locale.US but, like the 12-hour helper, uses the device's time zone; "HH:mm" gives
     * zero-padded times such as "06:05" and "18:40".
     */
    public String[] getSunriseSunSetTime24Hour(Long sunRise, Long sunSet) {
        String[] result = new String[2];
        Date sunriseTime = new Date(sunRise);
        Date sunsetTime = new Date(sunSet);
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("HH:mm", Locale.US);
        String sunrise = simpleDateformat.format(sunriseTime);
        String sunset = simpleDateformat.format(sunsetTime);
        result[0] = sunrise;
        result[1] = sunset;
        return result;
    }
}
