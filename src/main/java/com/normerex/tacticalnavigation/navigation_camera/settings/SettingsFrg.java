/*
 * Shows and edits the camera's display settings, reading and writing them through the host
 * activity's configSettings. On first resume each option group (date, time, altitude, visibility,
 * compass) has one of its two tabs highlighted to match the stored value. A tap stores the new
 * choice; altitude and visibility changes also hand a message to the activity's scheduleTask.
 * While resumed, a LocationProvider feeds the coordinate row, and a Handler loop refreshes the
 * date and time shown in the format tabs once a second. The activity's TaskInfo LiveData is
 * observed so the coordinate row is redrawn when the coordinate type changes.
 */
package com.normerex.tacticalnavigation.navigation_camera.settings;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.LocationProvider;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;

public class SettingsFrg extends Fragment implements View.OnClickListener
{

    /**
     * Host activity, set in onAttach. Every other method reaches settings, helper methods,
     * navigation and scheduling through it, so it must be set before onCreateView and onResume
     * run.
     */
    private NavigationCameraPrepareActivity context;
    /**
     * Inflated only once. Later onCreateView calls return the same view, so the cached child views
     * and their click listeners carry over.
     */
    private View rootView;

    private ImageView settingsImg;
    private LinearLayout coordinateLyt, sensorLyt;
    private TextView coordinatesTxt, coordinatesValue;
    private LinearLayout dateMonthDayLyt, dateDayMonthLyt;
    private TextView dateMonthDayTxt, dateDayMonthTxt;
    private LinearLayout time24HourLyt, time12HourLyt;
    private TextView time24HourTxt, time12HourTxt;
    private LinearLayout altitudeMeterLyt, altitudeFeetLyt;
    private LinearLayout visibilityMeterLyt, visibilityFeetLyt;
    private LinearLayout trueNorthLyt, magneticNorthLyt;
    private RadioButton screenBtn;
    private LinearLayout removeAdsLyt;

    /**
     * Null until the first onResume. Its null check also makes observer registration and
     * setSettings happen only once per fragment instance.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    private LocationProvider locationProvider;
    /**
     * Last non-null fix from the location listener. The TaskInfo observer reuses it to redraw the
     * coordinates in a new type without waiting for the next fix.
     */
    private Location savedLocation;

    /**
     * For each group, the tab whose background is currently in the selected state. Each is null
     * until setSettings first runs, and is updated only by the matching *TabAnim method. onClick
     * compares against it to ignore taps on the tab that is already selected.
     */
    private LinearLayout dateFromTab, timeFromTab, altitudeFromTab, visibilityFromTab, compassFromTab;


    /**
     * Casts the context to the host activity type. A host of another type throws
     * ClassCastException; it is recorded and context stays null.
     */
    @Override
    public void onAttach(Context context) {
        try
        {
            super.onAttach(context);

            this.context = (NavigationCameraPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The observer and setSettings run only on the first resume. The location provider is created
     * once but started on every resume, and the clock loop is posted on every resume; onPause
     * undoes both.
     */
    @Override
    public void onResume() {
        try
        {
            super.onResume();


            if (taskInfoChanged == null)
            {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity, not the fragment, is passed as lifecycle owner, so the observer
                // stays registered for as long as the activity lives.
                taskInfoChanged.observe(context, taskInfoObserver);

                // Relies on the views found in onCreateView, which the fragment lifecycle runs
                // before onResume.
                setSettings();
            }


            if (locationProvider == null)
            {
                locationProvider = new LocationProvider(context);

                //set listener
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }
            // Paired with stop() in onPause, so location updates arrive only while the fragment is
            // resumed.
            locationProvider.start();

            // post runs the runnable on the next loop pass; from then on the runnable reposts
            // itself every second.
            currentTimeHandler.post(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try
        {
            super.onPause();


            // Stops location updates and drops the pending clock repost, so neither runs while the
            // screen is paused.
            locationProvider.stop();

            currentTimeHandler.removeCallbacks(currentTimeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {
            // Only the first call inflates and wires views. A recreated view hierarchy reuses
            // rootView instead of building new views.
            if (rootView == null)
            {
                rootView= inflater.inflate(R.layout.navigation_camera_fragment_settings, container, false);

                //init page views
                settingsImg = rootView.findViewById(R.id.settingsSettingsImg);
                coordinateLyt = rootView.findViewById(R.id.settingsCoordinateLyt);
                sensorLyt = rootView.findViewById(R.id.settingsSensorLyt);
                coordinatesTxt = rootView.findViewById(R.id.settingsCoordinatesTxt);
                coordinatesValue = rootView.findViewById(R.id.settingsCoordinatesValue);
                dateMonthDayLyt = rootView.findViewById(R.id.settingsDateMonthDayLyt);
                dateDayMonthLyt = rootView.findViewById(R.id.settingsDateDayMonthLyt);
                dateMonthDayTxt = rootView.findViewById(R.id.settingsDateMonthDayTxt);
                dateDayMonthTxt = rootView.findViewById(R.id.settingsDateDayMonthTxt);
                altitudeMeterLyt = rootView.findViewById(R.id.settingsAltitudeMeterLyt);
                altitudeFeetLyt = rootView.findViewById(R.id.settingsAltitudeFeetLyt);
                visibilityMeterLyt = rootView.findViewById(R.id.settingsVisibilityMeterLyt);
                visibilityFeetLyt = rootView.findViewById(R.id.settingsVisibilityFeetLyt);
                trueNorthLyt = rootView.findViewById(R.id.settingsTrueNorthLyt);
                magneticNorthLyt = rootView.findViewById(R.id.settingsMagneticNorthLyt);
                screenBtn = rootView.findViewById(R.id.settingsScreenBtn);
                time24HourLyt = rootView.findViewById(R.id.settingsTime24HourLyt);
                time12HourLyt = rootView.findViewById(R.id.settingsTime12HourLyt);
                time24HourTxt = rootView.findViewById(R.id.settingsTime24HourTxt);
                time12HourTxt = rootView.findViewById(R.id.settingsTime12HourTxt);


                //on click
                settingsImg.setOnClickListener(this);
                coordinateLyt.setOnClickListener(this);
                sensorLyt.setOnClickListener(this);
                dateMonthDayLyt.setOnClickListener(this);
                dateDayMonthLyt.setOnClickListener(this);
                time24HourLyt.setOnClickListener(this);
                time12HourLyt.setOnClickListener(this);
                altitudeMeterLyt.setOnClickListener(this);
                altitudeFeetLyt.setOnClickListener(this);
                visibilityMeterLyt.setOnClickListener(this);
                visibilityFeetLyt.setOnClickListener(this);
                trueNorthLyt.setOnClickListener(this);
                magneticNorthLyt.setOnClickListener(this);
                screenBtn.setOnClickListener(this);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

        return rootView;
    }

    /**
     * Only CoordinateTypeChanged is acted on; every other message falls through the switch. If no
     * fix has arrived yet, savedLocation is null and setCoordinates returns without touching the
     * text.
     */
    Observer taskInfoObserver = (Observer<TaskInfo>) info -> {
        try
        {
            switch (info.liveDataMsg)
            {
                case CoordinateTypeChanged:
                    setCoordinates(savedLocation);
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    };

    /**
     * Each group compares the stored string with one resource string and highlights the first tab
     * on a match, else the second. For example, a date format equal to
     * navigation_camera_monthDayDate selects dateMonthDayLyt. Any other value, whether the
     * day-month string or an unexpected one, selects dateDayMonthLyt.
     */
    private void setSettings()
    {
        try
        {
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.navigation_camera_monthDayDate)))
            {
                dateTabAnim(dateMonthDayLyt);
            } else {
                dateTabAnim(dateDayMonthLyt);
            }

            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.navigation_camera_hour24Time)))
            {
                timeTabAnim(time24HourLyt);
            } else {
                timeTabAnim(time12HourLyt);
            }

            if (context.configSettings.getAltitudeUnit().equals(context.getResources().getString(R.string.navigation_camera_meter)))
            {
                altitudeTabAnim(altitudeMeterLyt);
            } else {
                altitudeTabAnim(altitudeFeetLyt);
            }

            if (context.configSettings.getVisibilityUnit().equals(context.getResources().getString(R.string.navigation_camera_meter)))
            {
                visibilityTabAnim(visibilityMeterLyt);
            } else {
                visibilityTabAnim(visibilityFeetLyt);
            }

            if (context.configSettings.getNorth().equals(context.getResources().getString(R.string.navigation_camera_trueNorth)))
            {
                compassTabAnim(trueNorthLyt);
            } else {
                compassTabAnim(magneticNorthLyt);
            }

            // The screen toggle simply mirrors the stored boolean.
            boolean screen = context.configSettings.getScreen();
            screenBtn.setChecked(screen);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Null locations are dropped before savedLocation is set, so savedLocation always holds the
     * last real fix.
     */
    private LocationProvider.LocationProviderListener getLocationProviderListener()
    {
        return location -> {
            try
            {
                if (location == null)
                    return;

                savedLocation = location;

                setCoordinates(location);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        };
    }

    /**
     * The activity returns a pair of strings: index 0 is written to the label and index 1 to the
     * value. An array of any other length leaves both texts unchanged.
     */
    private void setCoordinates(Location location)
    {
        try
        {
            if (location == null)
                return;

            String[] coordinateTypeData = context.methods.getCorrectCoordinateType(location);

            if (coordinateTypeData.length != 2)
                return;

            coordinatesTxt.setText(coordinateTypeData[0]);
            coordinatesValue.setText(coordinateTypeData[1]);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * The clicked view is disabled at once and re-enabled 200 ms later in the finally block, so
     * repeat taps in that window are ignored even if a case throws. In each tab case, the break
     * inside the if leaves the whole switch, so tapping the already selected tab neither stores
     * the value again nor replays the transition.
     */
    @Override
    public void onClick(final View view)
    {
        try
        {
            view.setEnabled(false);
            switch (view.getId())
            {
                case R.id.settingsSettingsImg:
                    context.onBackPressed();
                    break;

                case R.id.settingsCoordinateLyt:
                    // Navigation goes through the activity by tag string; this fragment does no
                    // fragment transaction itself.
                    context.commitFragment("coordinatesFrg");
                    break;

                case R.id.settingsSensorLyt:
                    context.commitFragment("sensorFrg");
                    break;

                case R.id.settingsDateMonthDayLyt:
                    if (dateFromTab == dateMonthDayLyt)
                        break;

                    dateTabAnim(dateMonthDayLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.navigation_camera_monthDayDate));

                    break;

                case R.id.settingsDateDayMonthLyt:
                    if (dateFromTab == dateDayMonthLyt)
                        break;

                    dateTabAnim(dateDayMonthLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.navigation_camera_dayMonthDate));

                    break;

                case R.id.settingsTime24HourLyt:
                    if (timeFromTab == time24HourLyt)
                        break;

                    timeTabAnim(time24HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.navigation_camera_hour24Time));
                    break;

                case R.id.settingsTime12HourLyt:
                    if (timeFromTab == time12HourLyt)
                        break;

                    timeTabAnim(time12HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.navigation_camera_hour12Time));
                    break;

                case R.id.settingsAltitudeMeterLyt:
                    if (altitudeFromTab == altitudeMeterLyt)
                        break;

                    altitudeTabAnim(altitudeMeterLyt);
                    context.configSettings.setAltitudeUnit(context.getResources().getString(R.string.navigation_camera_meter));
                    // Date, time and north choices are only stored. Altitude and visibility
                    // choices also send their LiveDataMsg through scheduleTask with a null
                    // payload.
                    context.scheduleTask(Enums.LiveDataMsg.AltitudeUnitChanged, null);
                    break;

                case R.id.settingsAltitudeFeetLyt:
                    if (altitudeFromTab == altitudeFeetLyt)
                        break;

                    altitudeTabAnim(altitudeFeetLyt);
                    context.configSettings.setAltitudeUnit(context.getResources().getString(R.string.navigation_camera_feet));
                    context.scheduleTask(Enums.LiveDataMsg.AltitudeUnitChanged, null);
                    break;

                case R.id.settingsVisibilityMeterLyt:
                    if (visibilityFromTab == visibilityMeterLyt)
                        break;

                    visibilityTabAnim(visibilityMeterLyt);
                    context.configSettings.setVisibilityUnit(context.getResources().getString(R.string.navigation_camera_meter));
                    context.scheduleTask(Enums.LiveDataMsg.VisibilityUnitChanged, null);
                    break;

                case R.id.settingsVisibilityFeetLyt:
                    if (visibilityFromTab == visibilityFeetLyt)
                        break;

                    visibilityTabAnim(visibilityFeetLyt);
                    context.configSettings.setVisibilityUnit(context.getResources().getString(R.string.navigation_camera_feet));
                    context.scheduleTask(Enums.LiveDataMsg.VisibilityUnitChanged, null);
                    break;

                case R.id.settingsTrueNorthLyt:
                    if (compassFromTab == trueNorthLyt)
                        break;

                    compassTabAnim(trueNorthLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.navigation_camera_trueNorth));
                    break;

                case R.id.settingsMagneticNorthLyt:
                    if (compassFromTab == magneticNorthLyt)
                        break;

                    compassTabAnim(magneticNorthLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.navigation_camera_magneticNorth));
                    break;

                case R.id.settingsScreenBtn:
                    updateScreenState();
                    break;

            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // new Handler() binds to the looper of the thread running onClick, which for click
            // events is the main thread.
            new Handler().postDelayed(() -> view.setEnabled(true), 200);
        }
    }

    /**
     * The new tab's TransitionDrawable runs forward over 200 ms while the previous tab snaps back
     * at once with reverseTransition(0), and then the field is updated. The backgrounds must be
     * TransitionDrawable; any other type throws ClassCastException, which is recorded and leaves
     * dateFromTab unchanged. On the first call dateFromTab is null, so only the forward transition
     * runs.
     */
    private void dateTabAnim(final LinearLayout toTabView)
    {
        try
        {
            TransitionDrawable transition = (TransitionDrawable) toTabView.getBackground();
            transition.startTransition(200);

            if (dateFromTab != null)
            {
                transition = (TransitionDrawable) dateFromTab.getBackground();
                transition.reverseTransition(0);
            }

            dateFromTab = toTabView;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same two-step highlight swap as dateTabAnim, tracked in timeFromTab.
     */
    private void timeTabAnim(final LinearLayout toTabView)
    {
        try
        {
            TransitionDrawable transition = (TransitionDrawable) toTabView.getBackground();
            transition.startTransition(200);

            if (timeFromTab != null)
            {
                transition = (TransitionDrawable) timeFromTab.getBackground();
                transition.reverseTransition(0);
            }

            timeFromTab = toTabView;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same two-step highlight swap as dateTabAnim, tracked in altitudeFromTab.
     */
    private void altitudeTabAnim(final LinearLayout toTabView)
    {
        try
        {
            TransitionDrawable transition = (TransitionDrawable) toTabView.getBackground();
            transition.startTransition(200);

            if (altitudeFromTab != null)
            {
                transition = (TransitionDrawable) altitudeFromTab.getBackground();
                transition.reverseTransition(0);
            }

            altitudeFromTab = toTabView;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same two-step highlight swap as dateTabAnim, tracked in visibilityFromTab.
     */
    private void visibilityTabAnim(final LinearLayout toTabView)
    {
        try
        {
            TransitionDrawable transition = (TransitionDrawable) toTabView.getBackground();
            transition.startTransition(200);

            if (visibilityFromTab != null)
            {
                transition = (TransitionDrawable) visibilityFromTab.getBackground();
                transition.reverseTransition(0);
            }

            visibilityFromTab = toTabView;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same two-step highlight swap as dateTabAnim, tracked in compassFromTab.
     */
    private void compassTabAnim(final LinearLayout toTabView)
    {
        try
        {
            TransitionDrawable transition = (TransitionDrawable) toTabView.getBackground();
            transition.startTransition(200);

            if (compassFromTab != null)
            {
                transition = (TransitionDrawable) compassFromTab.getBackground();
                transition.reverseTransition(0);
            }

            compassFromTab = toTabView;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The new state is the inverse of the stored flag, not whatever the RadioButton shows after
     * the tap. For example, stored true becomes false: the button is unchecked, false is saved,
     * and the activity is asked to apply it. Setting the button explicitly keeps the control in
     * step with configSettings.
     */
    private void updateScreenState()
    {
        try
        {
            // The stored flag, not the widget, is the source of truth for the toggle.
            boolean screen = !context.configSettings.getScreen();

            screenBtn.setChecked(screen);
            context.configSettings.setScreen(screen);

            // Called after setScreen, so the activity reads the value just saved.
            context.updateScreenState();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    /**
     * Created when the fragment is constructed and bound to that thread's looper. onResume posts
     * to it and onPause clears it.
     */
    private Handler currentTimeHandler = new Handler();
    /**
     * Fills each format tab with the current date or time in that tab's own format.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        @Override
        public void run()
        {
            try
            {
                // getDayInfo puts the month-day string at index 0 and the day-month string at
                // index 1.
                String[] dayInfo = context.methods.getDayInfo();

                String monthDayDate = dayInfo[0];
                String dayMonthDate = dayInfo[1];

                // getLocalHourInfo uses the opposite order to getDayInfo: index 0 is the 12-hour
                // string and index 1 is the 24-hour string.
                String[] hourInfo = context.methods.getLocalHourInfo();

                String hour24Hour = hourInfo[1];
                String hour12Hour = hourInfo[0];

                dateMonthDayTxt.setText(monthDayDate);
                dateDayMonthTxt.setText(dayMonthDate);
                time24HourTxt.setText(hour24Hour);
                time12HourTxt.setText(hour12Hour);


                // The repost happens only after a successful update. If any step above throws, the
                // exception is recorded and the loop stays stopped until the next onResume posts
                // it again.
                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
