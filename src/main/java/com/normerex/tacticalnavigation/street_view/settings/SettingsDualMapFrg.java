/*
 * Shows a transparent, undimmed settings dialog pinned to the top of the screen where the user
 * picks a distance unit, a date format and a time format, or triggers a tell-a-friend task.
 * onCreateDialog looks up the views, starts a clock that refreshes the sample date and time labels
 * every second, and after half a second hides the host's settings bar. onResume subscribes once to
 * the activity's task LiveData and syncs the highlighted choices with the stored config. Each
 * click saves the choice through the activity's configSettings and, for units, schedules an
 * UpdateUnits task. onDismiss stops both handlers and restores the host's settings bar and icon.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;

public class SettingsDualMapFrg extends DialogFragment implements View.OnClickListener
{
    /**
     * Host activity captured in onAttach; every settings read, write and task schedule goes
     * through it, so it must be a StreetViewPrepareActivity.
     */
    private StreetViewPrepareActivity context;
    private LinearLayout settingsLyt;
    private ImageView settingsImg;
    private Dialog dialog;
    private TextView dateMonthDayTxt, dateDayMonthTxt, time24HourTxt, time12HourTxt;
    private Button metricLyt, imperialLyt, yardLyt;
    private LinearLayout dateMonthDayLyt, dateDayMonthLyt, time24HourLyt, time12HourLyt,  tellFriendLyt, settingsDlgLyt;
    private ImageView  dateMonthDayChecked, dateDayMonthChecked, time24HourChecked, time12HourChecked;
    /**
     * Unit button whose container background is currently transitioned to the selected state; null
     * means nothing is highlighted yet.
     */
    private Button fromTab;

    /**
     * Kept so the observer is registered only once, even though onResume runs on every return to
     * the foreground.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    Observer taskInfoObserver= new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) { }
            }
            catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };



    public SettingsDualMapFrg()
    {
    }


    /**
     * The bar and icon passed in belong to the host screen; they are hidden and deselected while
     * the dialog is open. With the no-argument constructor both stay null and every use of them is
     * skipped.
     */
    public SettingsDualMapFrg(LinearLayout settingsLyt, ImageView settingsImg)
    {
        this.settingsLyt = settingsLyt;
        this.settingsImg = settingsImg;
    }


    @Override
    public void onAttach(@NonNull Context context)
    {
        try {
            super.onAttach(context);
            // A host of any other type makes this cast throw; the exception is recorded and
            // context stays null, so later calls through it fail.
            this.context = (StreetViewPrepareActivity) context;
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onResume()
    {
        try {
            super.onResume();
            if (taskInfoChanged == null)
            {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            // Runs on every resume, after onCreateDialog has bound the views, so the highlights
            // reflect settings that may have changed elsewhere.
            setDefaults();
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        try
        {
            super.onDismiss(dialog);
            // Cancels the pending hide so a dismiss within the first 500 ms does not leave the
            // host bar invisible after the line below shows it.
            settingsLytHandler.removeCallbacks(settingsLytRunnable);
            if (settingsImg != null) settingsImg.setSelected(false);
            if (settingsLyt != null) settingsLyt.setVisibility(View.VISIBLE);
            // Stops the once-per-second label refresh, which would otherwise keep reposting itself
            // after the dialog is gone.
            timeHandler.removeCallbacks(timeRunnable);
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Removing the dim flag keeps the map behind fully visible under the transparent dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.street_view_fragment_settings_dual_map);

        // Copies the current window attributes, then overrides only size and gravity so the dialog
        // spans the full width at the top.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        dialog.getWindow().setAttributes(params);

        // Reset so the first selectTab call after the dialog is created always animates, since it
        // has no previous tab to compare with.
        fromTab=null;

        try
        {
            settingsDlgLyt=dialog.findViewById(R.id.settingsDualMapSettingsLyt);
            metricLyt=dialog.findViewById(R.id.settingsDualMapMetricLyt);
            imperialLyt=dialog.findViewById(R.id.settingsDualMapImperialLyt);
            yardLyt=dialog.findViewById(R.id.settingsDualMapYardsLyt);
            dateMonthDayLyt =dialog.findViewById(R.id.settingsDualMapDateMonthDayLyt);
            dateDayMonthLyt =dialog.findViewById(R.id.settingsDualMapDateDayMonthLyt);
            time24HourLyt =dialog.findViewById(R.id.settingsDualMapTime24HourLyt);
            time12HourLyt =dialog.findViewById(R.id.settingsDualMapTime12HourLyt);
            dateMonthDayTxt=dialog.findViewById(R.id.settingsDualMapDateMonthDayTxt);
            dateDayMonthTxt=dialog.findViewById(R.id.settingsDualMapDateDayMonthTxt);
            time24HourTxt=dialog.findViewById(R.id.settingsDualMapTime24HourTxt);
            time12HourTxt=dialog.findViewById(R.id.settingsDualMapTime12HourTxt);
            dateMonthDayChecked=dialog.findViewById(R.id.settingsDualMapDateMonthDayChecked);
            dateDayMonthChecked=dialog.findViewById(R.id.settingsDualMapDateDayMonthChecked);
            time24HourChecked=dialog.findViewById(R.id.settingsDualMapTime24HourChecked);
            time12HourChecked=dialog.findViewById(R.id.settingsDualMapTime12HourChecked);
            tellFriendLyt =dialog.findViewById(R.id.settingsDualMapTellFriendLyt);

            settingsDlgLyt.setOnClickListener(this);
            metricLyt.setOnClickListener(this);
            imperialLyt.setOnClickListener(this);
            yardLyt.setOnClickListener(this);
            dateMonthDayLyt.setOnClickListener(this);
            dateDayMonthLyt.setOnClickListener(this);
            time24HourLyt.setOnClickListener(this);
            time12HourLyt.setOnClickListener(this);
            tellFriendLyt.setOnClickListener(this);

            // The first post runs immediately; timeRunnable then reposts itself every second.
            timeHandler.post(timeRunnable);
            // Hides the host settings bar half a second after the dialog is built.
            settingsLytHandler.postDelayed(settingsLytRunnable, 500);
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return dialog;
    }


    private void setDefaults()
    {
        try
        {
            // Any stored unit other than the metric or imperial strings, including an unexpected
            // one, highlights the yards button.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric)))
                selectTab(fromTab,metricLyt);
            else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial)))
                selectTab(fromTab,imperialLyt);
            else selectTab(fromTab,yardLyt);

            // Only the month-day string ticks month-day; any other value ticks day-month. The time
            // block below follows the same rule for 24-hour versus 12-hour.
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate)))
            {
                dateMonthDayChecked.setVisibility(View.VISIBLE);
                dateDayMonthChecked.setVisibility(View.INVISIBLE);
            }
            else
            {
                dateMonthDayChecked.setVisibility(View.INVISIBLE);
                dateDayMonthChecked.setVisibility(View.VISIBLE);
            }

            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.street_view_hour24Time)))
            {
                time24HourChecked.setVisibility(View.VISIBLE);
                time12HourChecked.setVisibility(View.INVISIBLE);
            }
            else
            {
                time24HourChecked.setVisibility(View.INVISIBLE);
                time12HourChecked.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onClick(final View view)
    {
        try
        {
            // Disabling the tapped view ignores repeat taps until the finally block re-enables it
            // 200 ms later.
            view.setEnabled(false);
            switch (view.getId())
            {
                case R.id.settingsDualMapSettingsLyt:
                    // A tap on the dialog's root layout closes the dialog; onDismiss then restores
                    // the host bar.
                    dialog.dismiss();
                    break;

                case R.id.settingsDualMapMetricLyt:
                    selectTab(fromTab,metricLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.street_view_metric));
                    // Saves first, then asks the activity to refresh units, so whatever handles
                    // UpdateUnits reads the new value. Re-tapping the current unit skips the
                    // animation but still saves and schedules.
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits,null);
                    break;

                case R.id.settingsDualMapImperialLyt:
                    selectTab(fromTab,imperialLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.street_view_imperial));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits,null);
                    break;

                case R.id.settingsDualMapYardsLyt:
                    selectTab(fromTab,yardLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.street_view_yard));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits,null);
                    break;

                case R.id.settingsDualMapDateMonthDayLyt:
                    dateMonthDayChecked.setVisibility(View.VISIBLE);
                    dateDayMonthChecked.setVisibility(View.INVISIBLE);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.street_view_monthDayDate));
                    break;

                case R.id.settingsDualMapDateDayMonthLyt:
                    dateMonthDayChecked.setVisibility(View.INVISIBLE);
                    dateDayMonthChecked.setVisibility(View.VISIBLE);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.street_view_dayMonthDate));
                    break;

                case R.id.settingsDualMapTime24HourLyt:
                    time24HourChecked.setVisibility(View.VISIBLE);
                    time12HourChecked.setVisibility(View.INVISIBLE);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.street_view_hour24Time));
                    break;

                case R.id.settingsDualMapTime12HourLyt:
                    time24HourChecked.setVisibility(View.INVISIBLE);
                    time12HourChecked.setVisibility(View.VISIBLE);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.street_view_hour12Time));
                    break;

                case R.id.settingsDualMapTellFriendLyt:
                    // Only schedules a task on the activity; no setting is changed.
                    context.scheduleTask(Enums.LiveDataMsg.TellFriend,null);
                    break;
            }
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        finally {
            // Runs even when a case throws, so the view is never left disabled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            },200);
        }
    }


    private void selectTab(Button fromTab,final Button toTab)
    {
        // Locks on the target button, so concurrent selections of the same button run one at a
        // time.
        synchronized(toTab)
        {
            try
            {
                toTab.setEnabled(false);
                // Animates only on a real change: with fromTab as metric, tapping imperial
                // animates, while tapping metric again only disables and re-enables the button.
                if (fromTab == null || toTab.getId() != fromTab.getId()) tabAnim(toTab);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
            finally {
                // Re-enables the target 600 ms later, after the 300 ms transition started in
                // tabAnim has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toTab.setEnabled(true);
                    }
                },600);
            }
        }
    }


    /**
     * Each button's parent must be a LinearLayout whose background is a TransitionDrawable;
     * otherwise the cast throws, the error is recorded and fromTab stays unchanged.
     */
    private void tabAnim(final View view)
    {
        try
        {
            ((TransitionDrawable) ((LinearLayout) view.getParent()).getBackground()).startTransition(300);
            // The new tab fades in over 300 ms while the previous one snaps back at once (duration
            // 0), so only one highlight remains.
            if (fromTab != null) ((TransitionDrawable) ((LinearLayout) this.fromTab.getParent()).getBackground()).reverseTransition(0);
            // Remembered so the next selectTab can compare ids and reverse this highlight.
            fromTab=(Button) view;
        }
        catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Posted once from onCreateDialog; onDismiss removes it if it has not run yet.
     */
    Handler settingsLytHandler= new Handler();
    Runnable settingsLytRunnable = new Runnable() {
        @Override
        public void run()
        {
            try {
                if (settingsLyt != null) settingsLyt.setVisibility(View.INVISIBLE);
            }
            catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };


    /**
     * Drives the live sample labels so each format option shows the current date and time in its
     * own style.
     */
    private Handler timeHandler= new Handler();
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run()
        {
            try
            {
                // Each label reads its own index from the arrays returned by the activity's
                // methods helper: indexes 0 and 1 for dates, 2 and 3 for times.
                dateMonthDayTxt.setText(context.methods.getDayInfo()[0]);
                dateDayMonthTxt.setText(context.methods.getDayInfo()[1]);
                time24HourTxt.setText(context.methods.getTimeInfo()[2]);
                time12HourTxt.setText(context.methods.getTimeInfo()[3]);
                // Reposting is the last step, so if any label update throws, the refresh stops
                // until the dialog is created again.
                timeHandler.postDelayed(this,1000);
            }
            catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
