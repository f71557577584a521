/*
 * Shows the current date, the local time and the GMT time in three text views, refreshed once a
 * second. The constructor finds the views, pins the two GMT formatters to GMT and starts the
 * refresh chain. It also hooks dateTxt's attach and detach events so the chain stops when the view
 * leaves its window and restarts when it returns. Each tick reads the shared isMetric flag from
 * CompassUtmAppManager to pick 24-hour or 12-hour patterns, so a change of units shows on the next
 * tick without restarting anything.
 */
package com.normerex.tacticalnavigation.compass_utm.controllers;

import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmAppManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateController {

    private TextView dateTxt;
    private TextView localTimeTxt;
    private TextView gmtTimeTxt;
    /**
     * The formatters are created once and reused on every tick; all formatting happens inside the
     * posted runnable, on the handler's thread.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
    private SimpleDateFormat sdfTimeMetric = new SimpleDateFormat("HH:mm:ss z", Locale.US);
    private SimpleDateFormat sdfTimeImperial = new SimpleDateFormat("hh:mm:ss a z", Locale.US);
    private SimpleDateFormat sdfTimeGMTMetric = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private SimpleDateFormat sdfTimeGMTImperial = new SimpleDateFormat("hh:mm:ss a", Locale.US);
    private final Handler handler = new Handler();

    public DateController(View self){
        dateTxt = (TextView) self.findViewById(R.id.dateTxt);
        gmtTimeTxt = (TextView) self.findViewById(R.id.gmtTimeTxt);
        localTimeTxt = (TextView) self.findViewById(R.id.localTimeTxt);
        // Without these two calls the GMT formatters would use the device's default zone and show
        // local time.
        sdfTimeGMTMetric.setTimeZone(TimeZone.getTimeZone("GMT"));
        sdfTimeGMTImperial.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateTxt.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Clearing first keeps a single chain alive: the constructor has already posted
                // one, and starting another without clearing would update the views twice a
                // second.
                handler.removeCallbacksAndMessages(null);
                updateTime();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacksAndMessages(null);
            }
        });
        updateTime();
    }

    /**
     * Reposts itself every 1000 ms until dateTxt is detached from its window, and attaching it
     * again restarts the chain. The first text appears one second after construction or attach.
     * The handler is made with the controller and binds to the constructing thread's Looper, which
     * must exist.
     */
    private void updateTime(){
        handler.postDelayed(() -> {
            // Calendar.getInstance is read separately for each text, so near a second boundary the
            // date and the two times can come from instants a few milliseconds apart.
            dateTxt.setText(sdfDate.format(Calendar.getInstance().getTime()).toUpperCase());
            if(CompassUtmAppManager.getInstance().isMetric) {
                localTimeTxt.setText(timeString(sdfTimeMetric.format(Calendar.getInstance().getTime())));
                // The metric GMT pattern "HH:mm:ss" has nothing after index 8, so it is set as
                // plain text without timeString.
                gmtTimeTxt.setText(sdfTimeGMTMetric.format(Calendar.getInstance().getTime()));
            }else {
                localTimeTxt.setText(timeString(sdfTimeImperial.format(Calendar.getInstance().getTime())));
                gmtTimeTxt.setText(timeString(sdfTimeGMTImperial.format(Calendar.getInstance().getTime())));
            }
            updateTime();
        }, 1000);
    }

    /**
     * Shrinks everything after the first eight characters to 70% size, relying on each pattern
     * starting with the eight-character "HH:mm:ss" or "hh:mm:ss". For example, "02:05:09 PM EST"
     * keeps "02:05:09" at full size and shrinks " PM EST". A value shorter than eight characters
     * would make setSpan throw.
     */
    private SpannableString timeString(String value){
        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), 8, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
