/*
 * Shows a settings dialog pinned to the top of the street view prepare activity, where the user
 * picks a distance unit, a date order and a clock format, each stored in the activity's
 * configSettings. onAttach keeps the host activity, and onCreateDialog builds the window, binds
 * the option views and starts a one-second loop that refreshes the sample date and time labels.
 * onResume then marks the current choices. Unit choices act as tabs whose parent backgrounds
 * cross-fade, with the fromTab field remembering the lit one, and a change of unit also schedules
 * an UpdateUnits task on the activity. Dismissal stops the label loop and clears the selected
 * state of the image passed in.
 */
package com.normerex.tacticalnavigation.street_view.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;

/**
 * The host must be a StreetViewPrepareActivity, since onAttach casts to it and the handlers read
 * its configSettings, resources, methods and scheduleTask; if the cast fails, the exception is
 * recorded and context stays null.
 */
public class SettingsGPSInfoFrg extends DialogFragment implements View.OnClickListener {private StreetViewPrepareActivity context;
    private Dialog dialog;
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * fromTab holds the unit button whose background is currently lit, or null before any has been
     * lit; only tabAnim moves it forward.
     */
    private Button fromTab, metricLyt, imperialLyt, yardLyt;
    private LinearLayout removeAdsLyt, dateMonthDayLyt, dateDayMonthLyt, time24HourLyt, time12HourLyt, tellFriendLyt;
    private TextView dateMonthDayTxt, dateDayMonthTxt, time24HourTxt, time12HourTxt;
    private ImageView dateMonthDayChecked, dateDayMonthChecked, time24HourChecked, time12HourChecked;
    private ImageView settingsImg;

    public SettingsGPSInfoFrg() { }

    /**
     * settingsImg is set only by this constructor, and onDismiss clears its selected state.
     */
    public SettingsGPSInfoFrg(ImageView settingsImg) { this.settingsImg = settingsImg; }

    /**
     * Registered in onResume with this fragment as lifecycle owner and switches on each TaskInfo's
     * liveDataMsg; any exception is recorded rather than thrown.
     */
    Observer<TaskInfo> taskInfoObserver =  new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                }
            } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
        }
    };

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);

            // Kept as the typed activity because onCreateDialog builds the dialog on it, so this
            // has to run before the dialog is created.
            this.context = (StreetViewPrepareActivity) context;
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // The null check registers the observer only once across repeated resumes. Its owner
            // is this fragment, so it is removed when the dialog is destroyed.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
            }

            // Runs on every resume, not only the first, so the marks are re-read from
            // configSettings each time.
            setDefaults();
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);

            // Stops the one-second label refresh; without it, timeRunnable would keep reposting
            // itself after the dialog is gone.
            timeHandler.removeCallbacks(timeRunnable);

            settingsImg.setSelected(false);
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(context);

        // Dialog Init
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background with no dim behind means only the layout's own drawing
        // shows and the screen under it keeps full brightness.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.street_view_fragment_settings_gps_info);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current attributes first so that only width, height and gravity change: full
        // width, height of the content, pinned to the top edge.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP;
        dialog.getWindow().setAttributes(layoutParams);

        // Reset here, before onResume calls setDefaults, so the first selectTab sees null and
        // animates the stored unit's tab.
        fromTab = null; // No tab selected by default

        try {
            metricLyt = dialog.findViewById(R.id.settingsGPSInfoMetricLyt);
            imperialLyt = dialog.findViewById(R.id.settingsGPSInfoImperialLyt);
            yardLyt = dialog.findViewById(R.id.settingsGPSInfoYardsLyt);
            dateMonthDayLyt = dialog.findViewById(R.id.settingsGPSInfoDateMonthDayLyt);
            dateDayMonthLyt = dialog.findViewById(R.id.settingsGPSInfoDateDayMonthLyt);
            time24HourLyt = dialog.findViewById(R.id.settingsGPSInfoTime24HourLyt);
            time12HourLyt = dialog.findViewById(R.id.settingsGPSInfoTime12HourLyt);
            dateMonthDayTxt = dialog.findViewById(R.id.settingsGPSInfoDateMonthDayTxt);
            dateDayMonthTxt = dialog.findViewById(R.id.settingsGPSInfoDateDayMonthTxt);
            time24HourTxt = dialog.findViewById(R.id.settingsGPSInfoTime24HourTxt);
            time12HourTxt = dialog.findViewById(R.id.settingsGPSInfoTime12HourTxt);
            dateMonthDayChecked = dialog.findViewById(R.id.settingsGPSInfoDateMonthDayChecked);
            dateDayMonthChecked = dialog.findViewById(R.id.settingsGPSInfoDateDayMonthChecked);
            time24HourChecked = dialog.findViewById(R.id.settingsGPSInfoTime24HourChecked);
            time12HourChecked = dialog.findViewById(R.id.settingsGPSInfoTime12HourChecked);
            tellFriendLyt = dialog.findViewById(R.id.settingsGPSInfoTellFriendLyt);

            metricLyt.setOnClickListener(this);
            imperialLyt.setOnClickListener(this);
            yardLyt.setOnClickListener(this);
            dateMonthDayLyt.setOnClickListener(this);
            dateDayMonthLyt.setOnClickListener(this);
            time24HourLyt.setOnClickListener(this);
            time12HourLyt.setOnClickListener(this);
            tellFriendLyt.setOnClickListener(this);

            // Uses post rather than a direct call, so the first label refresh runs on the next
            // pass of the handler's looper and then repeats every second.
            timeHandler.post(timeRunnable);
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }

        return dialog;
    }

    private void setDefaults() {
        try {
            // Matches the stored unit against resource strings, and anything that is neither
            // metric nor imperial falls through to the yard tab. Passing fromTab means a later
            // resume with the same unit skips the animation.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) { selectTab(fromTab, metricLyt); }
            else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {  selectTab(fromTab, imperialLyt); }
            else { selectTab(fromTab, yardLyt); }

            // Only one check mark in each pair is visible: any date format other than month-day
            // shows day-month, and any time format other than 24-hour shows 12-hour.
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) { dateMonthDayChecked.setVisibility(View.VISIBLE); dateDayMonthChecked.setVisibility(View.INVISIBLE); }
            else { dateMonthDayChecked.setVisibility(View.INVISIBLE); dateDayMonthChecked.setVisibility(View.VISIBLE); }

            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.street_view_hour24Time))) { time24HourChecked.setVisibility(View.VISIBLE); time12HourChecked.setVisibility(View.INVISIBLE); }
            else { time24HourChecked.setVisibility(View.INVISIBLE); time12HourChecked.setVisibility(View.VISIBLE); }
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
    }

    @Override
    public void onClick(final View view) {
        try {
            // Disabled for 200 ms to absorb repeated taps; the finally block re-enables it even
            // when a case throws.
            view.setEnabled(false);

            switch (view.getId()) {
                case R.id.settingsGPSInfoMetricLyt: {
                    selectTab(fromTab, metricLyt);

                    context.configSettings.setUnit(context.getResources().getString(R.string.street_view_metric));
                    // Unit changes are pushed to the activity at once, while the date and time
                    // cases below only store the new format.
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);

                    break;
                }
                case R.id.settingsGPSInfoImperialLyt: {
                    selectTab(fromTab, imperialLyt);

                    context.configSettings.setUnit(context.getResources().getString(R.string.street_view_imperial));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);

                    break;
                }
                case R.id.settingsGPSInfoYardsLyt: {
                    selectTab(fromTab, yardLyt);

                    context.configSettings.setUnit(context.getResources().getString(R.string.street_view_yard));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits, null);

                    break;
                }
                case R.id.settingsGPSInfoDateMonthDayLyt: {
                    dateMonthDayChecked.setVisibility(View.VISIBLE);
                    dateDayMonthChecked.setVisibility(View.INVISIBLE);

                    context.configSettings.setDateFormat(context.getResources().getString(R.string.street_view_monthDayDate));

                    break;
                }
                case R.id.settingsGPSInfoDateDayMonthLyt: {
                    dateMonthDayChecked.setVisibility(View.INVISIBLE);
                    dateDayMonthChecked.setVisibility(View.VISIBLE);

                    context.configSettings.setDateFormat(context.getResources().getString(R.string.street_view_dayMonthDate));

                    break;
                }
                case R.id.settingsGPSInfoTime24HourLyt: {
                    time24HourChecked.setVisibility(View.VISIBLE);
                    time12HourChecked.setVisibility(View.INVISIBLE);

                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.street_view_hour24Time));

                    break;
                }
                case R.id.settingsGPSInfoTime12HourLyt: {
                    time24HourChecked.setVisibility(View.INVISIBLE);
                    time12HourChecked.setVisibility(View.VISIBLE);

                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.street_view_hour12Time));

                    break;
                }
                case R.id.settingsGPSInfoTellFriendLyt: {
                    // Hands the request to the activity; nothing is stored in the settings.
                    context.scheduleTask(Enums.LiveDataMsg.TellFriend, null);

                    break;
                }
            }
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
        finally { new Handler().postDelayed(new Runnable() { @Override public void run() { view.setEnabled(true); } }, 200); }
    }

    /**
     * Disables the target for 600 ms, three times the click guard and twice the 300 ms fade. The
     * animation runs when nothing is lit or the ids differ; for example, tapping metric while
     * metric is lit leaves the backgrounds as they are, but onClick still stores the unit.
     */
    private void selectTab(Button fromTab, final Button toTab) {
        synchronized (toTab) {
            try {
                toTab.setEnabled(false);

                if(fromTab == null || (toTab.getId() != fromTab.getId())) {
                    tabAnim(toTab);
                }
            } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
            finally {  new Handler().postDelayed(new Runnable() { @Override public void run() { toTab.setEnabled(true); } }, 600); }
        }
    }

    private void tabAnim(final View view) {
        try {
            ((TransitionDrawable)((LinearLayout) view.getParent()).getBackground()).startTransition(300);
            if (fromTab != null) { ((TransitionDrawable)((LinearLayout) fromTab.getParent()).getBackground()).reverseTransition( 0); }

            // Updated only after both transitions start, so the next call reverses this tab.
            fromTab = (Button) view;
        } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private Handler timeHandler = new Handler();
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Rewrites the four sample labels from entries zero and one of getDayInfo and
                // entries two and three of getTimeInfo, calling the method again for each label.
                dateMonthDayTxt.setText(context.methods.getDayInfo()[0]);
                dateDayMonthTxt.setText(context.methods.getDayInfo()[1]);
                time24HourTxt.setText(context.methods.getTimeInfo()[2]);
                time12HourTxt.setText(context.methods.getTimeInfo()[3]);

                // Reposts itself each second until onDismiss removes it; an exception before this
                // line is recorded and ends the loop.
                timeHandler.postDelayed(this, 1000);
            } catch (Exception e) { Application.firebaseCrashlytics.recordException(e);  }
        }
    };
}
