/*
 * Turns a stream of location fixes into altitude and speed readouts, plus running minimum and
 * maximum altitude and average and maximum speed. Each update adds the distance from the previous
 * fix and tracks the extremes in fields that persist between calls. It then renders every value in
 * metric or imperial units according to CompassUtmAppManager's isMetric flag. reset clears those
 * fields, restarts the clock used for the average and blanks the four views; both methods set
 * TextView text, so they run on the UI thread.
 */
package com.normerex.tacticalnavigation.compass_utm.controllers;

import android.content.Context;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.compass_utm.utils.Typefaces;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;

import java.util.Calendar;
import java.util.Locale;

public class InfoController {

    private TextView txtAlt;
    private TextView txtSpeed;
    private TextView txtMinMaxAlt;
    private TextView txtAvgMaxSpeed;
    /**
     * Metres summed from Location.distanceTo between consecutive fixes since construction or the
     * last reset.
     */
    private float distance;
    private double minAltitude;
    private double maxAltitude;
    private double maxSpeed;
    /**
     * Milliseconds at construction or the last reset; this is the time base for the average speed.
     */
    private long startTime;
    /**
     * Null until the first fix after construction or reset, so that fix adds no distance and shows
     * an average of 0.
     */
    private Location lastLocation;
    private Context ctx;

    public InfoController(View self) {
        ctx = self.getContext();
        startTime = Calendar.getInstance().getTimeInMillis();
        txtAlt = (TextView) self.findViewById(R.id.txtAlt);
        txtSpeed = (TextView) self.findViewById(R.id.txtSpeed);
        txtMinMaxAlt = (TextView) self.findViewById(R.id.txtMinMaxAlt);
        txtAvgMaxSpeed = (TextView) self.findViewById(R.id.txtAvgMaxSpeed);
    }

    public void reset() {
        maxSpeed = 0;
        distance = 0;
        minAltitude = 0;
        maxAltitude = 0;
        lastLocation = null;
        startTime = Calendar.getInstance().getTimeInMillis();
        txtAlt.setText("");
        txtSpeed.setText("");
        txtMinMaxAlt.setText("");
        txtAvgMaxSpeed.setText("");
    }

    public void update(Location location) {
        // A null fix is ignored and leaves all state and text as they were.
        if (null == location)
            return;

        double spd = location.getSpeed();
        double alt = location.getAltitude();
        double avgSpd = 0;
        if (null != lastLocation) {
            distance += location.distanceTo(lastLocation);
            // Distance is in metres and elapsed time in milliseconds, so multiplying by 1000 gives
            // metres per second: 500 m after 100000 ms gives 500000 / 100000 = 5 m/s.
            avgSpd = (distance * 1000) / (float) (Calendar.getInstance().getTimeInMillis() - startTime);
            // The cap compares against the maximum from earlier fixes, because maxSpeed is raised
            // only below. With maxSpeed 3 and a computed average of 4, the average shown is 3.
            if (avgSpd > maxSpeed) {
                avgSpd = maxSpeed;
            }
        }

        lastLocation = location;

        if (spd > maxSpeed) {
            maxSpeed = spd;
        }

        // An altitude of exactly 0 counts as no reading: it changes neither extreme and does not
        // replace txtAlt, though the min/max line is still redrawn.
        if (alt != 0) {
            // Both extremes start at 0, so a positive reading can only raise maxAltitude and
            // minAltitude drops only for a negative one. A reading that lowers the minimum is not
            // also compared with the maximum.
            if (alt < minAltitude) {
                minAltitude = alt;
            } else if (alt > maxAltitude) {
                maxAltitude = alt;
            }
        }

        // While minAltitude is still 0 it takes maxAltitude. A first fix at 120 m sets the maximum
        // to 120 and then the minimum to 120; a later fix at 100 m is below 120 and becomes the
        // new minimum.
        if (minAltitude == 0)
            minAltitude = maxAltitude;

        if (CompassUtmAppManager.getInstance().isMetric) {
            // The int casts truncate rather than round, so 120.9 m shows as 120.
            txtMinMaxAlt.setText(getTwoLinesSpanable(String.valueOf((int) minAltitude), "M", String.valueOf((int) maxAltitude), "M"));
            txtAvgMaxSpeed.setText(getTwoLinesSpanable(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(avgSpd)), "KM/H", String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(maxSpeed)), "KM/H"));
            if (alt != 0) {
                txtAlt.setText(getSpannableString(String.valueOf((int) alt), "M"));
            }
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(spd)), "KM/H"));
        } else {
            txtMinMaxAlt.setText(getTwoLinesSpanable(String.valueOf((int) UnitConverter.meterToFeet(minAltitude)), "FT", String.valueOf((int) UnitConverter.meterToFeet(maxAltitude)), "FT"));
            txtAvgMaxSpeed.setText(getTwoLinesSpanable(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(avgSpd)), "MPH", String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(maxSpeed)), "MPH"));
            if (alt != 0) {
                txtAlt.setText(getSpannableString(String.valueOf((int) UnitConverter.meterToFeet(alt)), "FT"));
            }
            txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(spd)), "MPH"));
        }
    }

    /**
     * Builds "value unit" with the value in bold Arial and the space and unit at 70% size in grey.
     * For ("12.5", "KM/H") the text is "12.5 KM/H": characters 0–3 are bold and 4–8 are small and
     * grey.
     */
    private SpannableString getSpannableString(String value1, String value2) {
        SpannableString spannableString = new SpannableString(value1 + " " + value2);
        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(ctx, ctx.getString(R.string.font_arial_bold))), 0, value1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), value1.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF9A9A9A), value1.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Lays out two rows, "x y\nx y", and derives each offset by adding one for the space or
     * newline between parts. For ("95", "M", "120", "M") the text "95 M\n120 M" gives 0–2 bold,
     * 3–4 small grey, 5–8 bold, and 9 to the end (10) small grey.
     */
    private SpannableString getTwoLinesSpanable(String value1X, String value1Y, String value2X, String value2Y) {
        SpannableString spannableString = new SpannableString(value1X + " " + value1Y + "\n" + value2X + " " + value2Y);
        int value1XStart = 0;
        int value1XEnd = value1XStart + value1X.length();
        int value1YStart = value1XEnd + 1;
        int value1YEnd = value1YStart + value1Y.length();
        int value2XStart = value1YEnd + 1;
        int value2XEnd = value2XStart + value2X.length();
        int value2YStart = value2XEnd + 1;

        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(ctx, ctx.getString(R.string.font_arial_bold))), value1XStart, value1XEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), value1YStart, value1YEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF9A9A9A), value1YStart, value1YEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new CustomTypefaceSpan("", Typefaces.get(ctx, ctx.getString(R.string.font_arial_bold))), value2XStart, value2XEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), value2YStart, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF9A9A9A), value2YStart, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
