/*
 * A settings screen for the waypoint activity that shows the stored choice for units, compass
 * north, date format, time format, screen option, pointer colour and coordinate format. It also
 * lets the user change each one, writing it back through the host activity's configSettings. Unit,
 * screen, pointer and coordinate changes also call scheduleTask with a matching message; compass,
 * date and time changes are only stored. The order of calls is: onAttach caches the host,
 * onCreateView inflates and binds the views once, and the first onResume subscribes to the
 * activity's LiveData and highlights the stored values. Every resume refreshes the sample
 * date/time labels and the last known location shown in seven coordinate formats. Each option
 * group keeps its currently highlighted view in a field, which onClick compares against to ignore
 * taps on the option already chosen.
 */
package com.normerex.tacticalnavigation.waypoint.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.normerex.tacticalnavigation.waypoint.common.CoordinateConverter;
import com.normerex.tacticalnavigation.waypoint.common.Enums;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;

/**
 * Registers itself as the click listener of every option layout, so onClick is the single entry
 * point for user changes.
 */
public class SettingsFrg extends Fragment implements View.OnClickListener {
    /**
     * Host activity cast in onAttach; configSettings, methods and scheduleTask are all reached
     * through it. If the cast fails the field stays null, and each later use throws into that
     * method's own catch.
     */
    private WayPointPrepareActivity context;

    /**
     * Cached so that a repeated onCreateView on the same fragment instance returns the already
     * bound view instead of inflating and binding again.
     */
    private View rootView;
    /**
     * Also serves as a flag: null means not subscribed, so onResume subscribes and runs
     * setSettings only while it is null; onDestroy sets it back to null.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Each *FromTab field holds the option currently highlighted in its two-option group. It is
     * null until the group's anim method first runs.
     */
    private LinearLayout unitsFromTab, metricLyt, imperialLyt; //Units
    private LinearLayout compassFromTab, trueLyt, magneticLyt; //Compass
    private LinearLayout dateFromTab, dateMonthDayLyt, dateDayMonthLyt; //Date
    /**
     * Labels that show the current date or time rendered in each format, filled by setTimeInfo on
     * every resume.
     */
    private Button dateMonthDayBtn, dateDayMonthBtn; //Date info
    private LinearLayout timeFromTab, time24HourLyt, time12HourLyt; //Time
    private Button time24HourBtn, time12HourBtn;//Time info
    private LinearLayout screenFromTab, screenOnLyt, screenOffLyt; //Screen

    /**
     * Highlighted pointer layout; set by setSettings only when the stored pointer type is 0 to 3.
     */
    private LinearLayout currentPonter, yellowPointerLyt, greenPointerLyt, redPointerLyt, bluePointerLyt; //Pointer

    /**
     * Containers, titles and values in the index order 0 to 6 that setSettings reads and onClick
     * writes as the coordinate format.
     */
    private LinearLayout currentCoordinateFrm, decDegsLyt, decDegsMicroLyt, decMinsLyt, degMinSecsLyt, decMinsSecsLyt, utmLyt, mgrsLyt; //Coordinate containers
    /**
     * currentCoordinateFrm and currentCoordinateTxt always change together, so the highlighted
     * container and its title stay paired.
     */
    private TextView currentCoordinateTxt, decDegsTxt, decDegsMicroTxt, decMinsTxt, degMinSecsTxt, decMinsSecsTxt, utmTxt, mgrsTxt; //Coordinate titles
    private TextView decDegsVal, decDegsMicroVal, decMinsVal, degMinSecsVal, decMinsSecsVal, utmVal, mgrsVal; //Coordinate values

    /**
     * Obtained from the activity in onCreateView and read only by getLocation, which runs after
     * onCreateView in the lifecycle.
     */
    private LocationManager locationManager;

    @Override
    public void onAttach(@NonNull Context context) {
        // The cast requires the host to be a WayPointPrepareActivity; any failure is sent to
        // Crashlytics and swallowed rather than crashing the attach.
        try {
            super.onAttach(context);
            this.context = (WayPointPrepareActivity) context;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Subscribing only while the field is null keeps a second resume from adding a
            // duplicate observer or re-running setSettings over the user's current highlights.
            if(taskInfoChanged==null){
                taskInfoChanged = context.getTaskInfoForObserve();
                // Observes with the activity as the lifecycle owner, so the observer outlives this
                // fragment unless onDestroy removes it explicitly.
                taskInfoChanged.observe(context, taskInfoObserver);
                setSettings();
            }
            // Runs on every resume, not just the first, so the date/time samples and coordinates
            // are current whenever the user comes back to the screen.
            setTimeInfo();
            getLocation();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Removing the observer and clearing the field lets a new subscription happen if
            // onResume runs again on this instance.
            if(taskInfoChanged!=null){
                taskInfoChanged.removeObserver(taskInfoObserver);
                taskInfoChanged = null;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        // Kept outside the try so the superclass teardown runs even if removing the observer
        // throws.
        super.onDestroy();
    }

    // +++ Observer
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(@Nullable final TaskInfo taskInfo) {
            try {
                // The switch has only a default branch, so no message is acted on here. A null
                // taskInfo throws on the field access, and the exception is recorded by the catch.
                switch (taskInfo.liveDataMsg) {
                    default:
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // On later calls the bind step is skipped and the same rootView is returned.
        if (rootView == null) {
            try {
                // attachToRoot is false because the fragment framework adds the returned view to
                // the container itself.
                rootView = inflater.inflate(R.layout.waypoint_fragment_settings, container, false);

                metricLyt  = rootView.findViewById(R.id.settingsMetric);
                imperialLyt = rootView.findViewById(R.id.settingsImperial);
                trueLyt  = rootView.findViewById(R.id.settingsTrue);
                magneticLyt = rootView.findViewById(R.id.settingsMagnetic);
                dateMonthDayLyt  = rootView.findViewById(R.id.settingsDateMonthDayLyt);
                dateDayMonthLyt = rootView.findViewById(R.id.settingsDateDayMonthLyt);
                dateMonthDayBtn = rootView.findViewById(R.id.settingsDateMonthDayBtn);
                dateDayMonthBtn = rootView.findViewById(R.id.settingsDateDayMonthBtn);
                time24HourLyt  = rootView.findViewById(R.id.settingsTime24HourLyt);
                time12HourLyt = rootView.findViewById(R.id.settingsTime12HourLyt);
                time24HourBtn = rootView.findViewById(R.id.settingsTime24HourBtn);
                time12HourBtn = rootView.findViewById(R.id.settingsTime12HourBtn);
                screenOnLyt = rootView.findViewById(R.id.settingsScreenOnLyt);
                screenOffLyt = rootView.findViewById(R.id.settingsScreenOffLyt);
                yellowPointerLyt  = rootView.findViewById(R.id.settingsYellowPointerLyt);
                greenPointerLyt = rootView.findViewById(R.id.settingsGreenPointerLyt);
                redPointerLyt  = rootView.findViewById(R.id.settingsRedPointerLyt);
                bluePointerLyt = rootView.findViewById(R.id.settingsBluePointerLyt);
                //+++ Coordinate
                decDegsLyt  = rootView.findViewById(R.id.settingsDecDegsLyt);
                decDegsMicroLyt = rootView.findViewById(R.id.settingsDecDegsMicroLyt);
                decMinsLyt  = rootView.findViewById(R.id.settingsDecMinsLyt);
                degMinSecsLyt = rootView.findViewById(R.id.settingsDegMinSecsLyt);
                decMinsSecsLyt  = rootView.findViewById(R.id.settingsDecMinsSecsLyt);
                utmLyt = rootView.findViewById(R.id.settingsUTMLyt);
                mgrsLyt  = rootView.findViewById(R.id.settingsMGRSLyt);
                //+++ Txt
                decDegsTxt  = rootView.findViewById(R.id.settingsDecDegsTxt);
                decDegsMicroTxt = rootView.findViewById(R.id.settingsDecDegsMicroTxt);
                decMinsTxt  = rootView.findViewById(R.id.settingsDecMinsTxt);
                degMinSecsTxt = rootView.findViewById(R.id.settingsDegMinSecsTxt);
                decMinsSecsTxt  = rootView.findViewById(R.id.settingsDecMinsSecsTxt);
                utmTxt = rootView.findViewById(R.id.settingsUTMTxt);
                mgrsTxt  = rootView.findViewById(R.id.settingsMGRSTxt);
                //+++ Values
                decDegsVal  = rootView.findViewById(R.id.settingsDecDegsValue);
                decDegsMicroVal = rootView.findViewById(R.id.settingsDecDegsMicroValue);
                decMinsVal  = rootView.findViewById(R.id.settingsDecMinsValue);
                degMinSecsVal = rootView.findViewById(R.id.settingsDegMinSecsValue);
                decMinsSecsVal  = rootView.findViewById(R.id.settingsDecMinsSecsValue);
                utmVal = rootView.findViewById(R.id.settingsUtmValue);
                mgrsVal  = rootView.findViewById(R.id.settingsMgrsValue);

                //Listener
                metricLyt.setOnClickListener(this);
                // All option layouts share this fragment as listener; onClick tells them apart by
                // view id.
                imperialLyt.setOnClickListener(this);
                trueLyt.setOnClickListener(this);
                magneticLyt.setOnClickListener(this);
                dateMonthDayLyt.setOnClickListener(this);
                dateDayMonthLyt.setOnClickListener(this);
                time24HourLyt.setOnClickListener(this);
                time12HourLyt.setOnClickListener(this);
                screenOnLyt.setOnClickListener(this);
                screenOffLyt.setOnClickListener(this);
                yellowPointerLyt.setOnClickListener(this);
                greenPointerLyt.setOnClickListener(this);
                redPointerLyt.setOnClickListener(this);
                bluePointerLyt.setOnClickListener(this);
                //+++ Coordinate Listener
                decDegsLyt.setOnClickListener(this);
                decDegsMicroLyt.setOnClickListener(this);
                decMinsLyt.setOnClickListener(this);
                degMinSecsLyt.setOnClickListener(this);
                decMinsSecsLyt.setOnClickListener(this);
                utmLyt.setOnClickListener(this);
                mgrsLyt.setOnClickListener(this);

                //+++ Init Location Manager
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    //--- Methods
    private void setSettings(){
        // Compares each stored setting with the resource string of the first option. Any other
        // value, including an unexpected one, highlights the second option; for example, a stored
        // unit that differs from the metric string selects imperialLyt. Because each anim method
        // starts from a null *FromTab, nothing is faded back on this first pass. An exception at
        // any step stops the steps after it.
        try{
            //+++ Units
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.waypoint_metric))) {
                // The stored value was written from the same resource strings in onClick, so the
                // comparison matches as long as both read the same locale's resources.
                unitsTabAnim(metricLyt);
            } else {
                unitsTabAnim(imperialLyt);
            }
            //+++ Compass
            if (context.configSettings.getNorth().equals(context.getResources().getString(R.string.waypoint_trueNorth))) {
                compassTabAnim(trueLyt);
            } else {
                compassTabAnim(magneticLyt);
            }
            //+++ Date
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.waypoint_monthDayDate))) {
                dateTabAnim(dateMonthDayLyt);
            } else {
                dateTabAnim(dateDayMonthLyt);
            }
            //+++ Time
            if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.waypoint_hour24Time))) {
                timeTabAnim(time24HourLyt);
            } else {
                timeTabAnim(time12HourLyt);
            }
            //+++ Screen
            if (context.configSettings.getScreen()) {
                screenTabAnim(screenOnLyt);
            } else {
                screenTabAnim(screenOffLyt);
            }
            //+++ Pointer
            int pointerID = context.configSettings.getPointerType();
            // Pointer indices 0 yellow, 1 green, 2 red, 3 blue match the setPointerType calls in
            // onClick. Any other value highlights nothing and leaves currentPonter null.
            if(pointerID==0){
                yellowPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_selected_pointer_bck));
                currentPonter = yellowPointerLyt;
            }else if(pointerID==1){
                greenPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_selected_pointer_bck));
                currentPonter = greenPointerLyt;
            }else if(pointerID==2){
                redPointerLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_selected_pointer_bck));
                currentPonter = redPointerLyt;
            }else if(pointerID==3){
                bluePointerLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_selected_pointer_bck));
                currentPonter = bluePointerLyt;
            }
            //+++ Coordinate
            int coordinateType = context.configSettings.getCoordinateFormat();
            // Indices 0 to 6 map to the same layouts onClick stores via setCoordinateFormat. Any
            // other value leaves both current coordinate fields null.
            if(coordinateType==0){
                decDegsLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                decDegsTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = decDegsLyt;
                currentCoordinateTxt = decDegsTxt;
            }else if(coordinateType==1){
                decDegsMicroLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                decDegsMicroTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = decDegsMicroLyt;
                currentCoordinateTxt = decDegsMicroTxt;
            }else if(coordinateType==2){
                decMinsLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                decMinsTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = decMinsLyt;
                currentCoordinateTxt = decMinsTxt;
            }else if(coordinateType==3){
                degMinSecsLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                degMinSecsTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = degMinSecsLyt;
                currentCoordinateTxt = degMinSecsTxt;
            }else if(coordinateType==4){
                decMinsSecsLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                decMinsSecsTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = decMinsSecsLyt;
                currentCoordinateTxt = decMinsSecsTxt;
            }else if(coordinateType==5){
                utmLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                utmTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = utmLyt;
                currentCoordinateTxt = utmTxt;
            }else if(coordinateType==6){
                mgrsLyt.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
                mgrsTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));
                currentCoordinateFrm = mgrsLyt;
                currentCoordinateTxt = mgrsTxt;
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Expects getDayInfo to return month-day then day-month text, and getHourInfo to return
     * 24-hour then 12-hour text. An array shorter than two throws before any setText runs, so all
     * four labels keep their previous text.
     */
    private void setTimeInfo(){
        try{
            String[] dayInfo = context.methods.getDayInfo();
            String monthDaytext = dayInfo[0];
            String dayMonthText = dayInfo[1];

            String[] timeInfo = context.methods.getHourInfo();
            String time24text = timeInfo[0];
            String time12text = timeInfo[1];

            // Texts are applied only after both arrays were read, so a failure in either call
            // leaves all four buttons unchanged.
            dateMonthDayBtn.setText(monthDaytext);
            dateDayMonthBtn.setText(dayMonthText);
            time24HourBtn.setText(time24text);
            time12HourBtn.setText(time12text);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Reads only the last cached fix of the GPS and network providers; no new location updates are
     * requested. Without fine location permission the method does nothing, and the value labels
     * keep whatever they showed before.
     */
    private void getLocation() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // A missing fix counts as time 0, so it loses to any present fix in the comparison
                // below.
                long GPSLocationTime = 0;
                if (null != locationGPS) {
                    GPSLocationTime = locationGPS.getTime();
                }

                long NetLocationTime = 0;
                if (null != locationNet) {
                    NetLocationTime = locationNet.getTime();
                }

                //+++ Use the newer of the two fixes
                if (0 < GPSLocationTime - NetLocationTime) {
                    // Worked cases: GPS at 1000 and network at 900 gives 100 > 0, so GPS is used.
                    // GPS present and network missing gives GPS time minus 0, so GPS. Equal times,
                    // including both missing, fall to the network fix. When both are null,
                    // setLocation returns early.
                    setLocation(locationGPS);
                } else {
                    setLocation(locationNet);
                }
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void setLocation(Location location){
        try{
            // Null means neither provider had a cached fix, and the current labels are kept.
            if(location==null)  return;

            //++++ Get Latitude
            double latVal = location.getLatitude();
            //++++ Get longitude
            double lonVal = location.getLongitude();
            //+++ Keep 6 decimal places
            latVal = Math.floor(latVal * 1000000) / 1000000;
            // Both values are cut to six decimals with Math.floor, which rounds toward negative
            // infinity. So 12.3456789 becomes 12.345678, but -12.3456789 becomes -12.345679,
            // moving away from zero. The result is a double, so it may not be exactly six decimals
            // in binary.
            lonVal = Math.floor(lonVal * 1000000) / 1000000;

            // Latitude and longitude are joined with four spaces; each two-part converter is
            // called with true for the latitude and false for the longitude.
            String DecDegsVal = CoordinateConverter.decDegs(latVal) + "    " + CoordinateConverter.decDegs(lonVal);
            String DecDegsMicroVal = CoordinateConverter.decDegsMicro(latVal,true) + "    " + CoordinateConverter.decDegsMicro(lonVal,false);
            String DecMinsVal = CoordinateConverter.decMins(latVal,true) + "    " + CoordinateConverter.decMins(lonVal,false);
            String DegMinSecsVal = CoordinateConverter.degMinSecs(latVal,true) + "    " + CoordinateConverter.degMinSecs(lonVal,false);

            String DecMinSecsVal = CoordinateConverter.decMinSecs(latVal,true) + "    " + CoordinateConverter.decMinSecs(lonVal,false);
            // UTM and MGRS take both values in one call and return a single string.
            String UTMVal = CoordinateConverter.utmFromLatLon(latVal,lonVal);
            String MgrsVal = CoordinateConverter.mgrsFromLatLon(latVal,lonVal);

            // All seven values are filled whatever the stored format, so the user can see each
            // format before choosing one.
            decDegsVal.setText(DecDegsVal);
            decDegsMicroVal.setText(DecDegsMicroVal);
            decMinsVal.setText(DecMinsVal);
            degMinSecsVal.setText(DegMinSecsVal);
            decMinsSecsVal.setText(DecMinSecsVal);
            utmVal.setText(UTMVal);
            mgrsVal.setText(MgrsVal);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Disables the tapped view, applies the highlight and stores the choice, and may schedule a
     * task on the activity. The finally block re-enables the view 200 ms later on every path,
     * including the early returns inside the switch, because a return inside try still runs
     * finally.
     */
    @Override
    public void onClick(final View view) {
        try {
            // Blocks repeated taps on the same view until the delayed re-enable, a window equal to
            // the 200 ms tab fade.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.settingsMetric:{ //Units
                    // Tapping the option already chosen stores nothing and schedules nothing; the
                    // view is still re-enabled by finally.
                    if(unitsFromTab==metricLyt)  return;
                    unitsTabAnim(metricLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.waypoint_metric));
                    // UpdateUnits is sent after the new unit is stored, so whatever handles it
                    // reads the updated setting.
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits,null);
                    break;
                }
                case R.id.settingsImperial:{ //Units
                    if(unitsFromTab==imperialLyt)  return;
                    unitsTabAnim(imperialLyt);
                    context.configSettings.setUnit(context.getResources().getString(R.string.waypoint_imperial));
                    context.scheduleTask(Enums.LiveDataMsg.UpdateUnits,null);
                    break;
                }
                //--++ Compass ----------------------------------------------------
                case R.id.settingsTrue:{ //Compass
                    // Compass changes are only stored; no task is scheduled for them.
                    if(compassFromTab==trueLyt)    return;
                    compassTabAnim(trueLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.waypoint_trueNorth));
                    break;
                }
                case R.id.settingsMagnetic:{ //Compass
                    if(compassFromTab==magneticLyt)    return;
                    compassTabAnim(magneticLyt);
                    context.configSettings.setNorth(context.getResources().getString(R.string.waypoint_magneticNorth));
                    break;
                }
                //--++ Date ------------------------------------------------------
                case R.id.settingsDateMonthDayLyt:{ //Date
                    // Date format changes are only stored; the sample button texts do not change,
                    // since both formats are always shown.
                    if(dateFromTab==dateMonthDayLyt)   return;
                    dateTabAnim(dateMonthDayLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.waypoint_monthDayDate));
                    break;
                }
                case R.id.settingsDateDayMonthLyt:{ //Date
                    if(dateFromTab==dateDayMonthLyt)  return;
                    dateTabAnim(dateDayMonthLyt);
                    context.configSettings.setDateFormat(context.getResources().getString(R.string.waypoint_dayMonthDate));
                    break;
                }
                //--++ Time ------------------------------------------------------
                case R.id.settingsTime24HourLyt:{
                    // Time format changes are also only stored, with no scheduled task.
                    if(timeFromTab==time24HourLyt)   return;
                    timeTabAnim(time24HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.waypoint_hour24Time));
                    break;
                }
                case R.id.settingsTime12HourLyt:{
                    if(timeFromTab==time12HourLyt)   return;
                    timeTabAnim(time12HourLyt);
                    context.configSettings.setTimeFormat(context.getResources().getString(R.string.waypoint_hour12Time));
                    break;
                }
                //--++ Screen ----------------------------------------------------
                case R.id.settingsScreenOnLyt:{
                    // The screen option is a boolean, true for the on layout. Both screen branches
                    // schedule UpdateScreenTimeOut after storing it.
                    if(screenFromTab==screenOnLyt)   return;
                    screenTabAnim(screenOnLyt);
                    context.configSettings.setScreen(true);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateScreenTimeOut,null);
                    break;
                }
                case R.id.settingsScreenOffLyt:{
                    if(screenFromTab==screenOffLyt)   return;
                    screenTabAnim(screenOffLyt);
                    context.configSettings.setScreen(false);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateScreenTimeOut,null);
                    break;
                }
                //--++ Pointer ---------------------------------------------------

                case R.id.settingsYellowPointerLyt:{
                    // Pointer indices written here must stay in step with the pointerID checks in
                    // setSettings.
                    if(currentPonter==yellowPointerLyt)   return;
                    setPointerLytBck(yellowPointerLyt);
                    context.configSettings.setPointerType(0);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor,null);
                    break;
                }
                case R.id.settingsGreenPointerLyt:{
                    if(currentPonter==greenPointerLyt)   return;
                    setPointerLytBck(greenPointerLyt);
                    context.configSettings.setPointerType(1);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor,null);
                    break;
                }
                case R.id.settingsRedPointerLyt:{
                    if(currentPonter==redPointerLyt)   return;
                    setPointerLytBck(redPointerLyt);
                    context.configSettings.setPointerType(2);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor,null);
                    break;
                }
                case R.id.settingsBluePointerLyt:{
                    if(currentPonter==bluePointerLyt)   return;
                    setPointerLytBck(bluePointerLyt);
                    context.configSettings.setPointerType(3);
                    context.scheduleTask(Enums.LiveDataMsg.UpdatePinColor,null);
                    break;
                }
                //--++ Coordinate Screen ------------------------------------------------
                case R.id.settingsDecDegsLyt:{
                    // Coordinate format indices written here must stay in step with the
                    // coordinateType checks in setSettings.
                    if(currentCoordinateFrm==decDegsLyt)   return;
                    setCoordinateLytBck(decDegsLyt,decDegsTxt);
                    context.configSettings.setCoordinateFormat(0);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
                case R.id.settingsDecDegsMicroLyt:{
                    if(currentCoordinateFrm==decDegsMicroLyt)   return;
                    setCoordinateLytBck(decDegsMicroLyt,decDegsMicroTxt);
                    context.configSettings.setCoordinateFormat(1);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
                case R.id.settingsDecMinsLyt:{
                    if(currentCoordinateFrm==decMinsLyt)   return;
                    setCoordinateLytBck(decMinsLyt,decMinsTxt);
                    context.configSettings.setCoordinateFormat(2);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
                case R.id.settingsDegMinSecsLyt:{
                    if(currentCoordinateFrm==degMinSecsLyt)   return;
                    setCoordinateLytBck(degMinSecsLyt,degMinSecsTxt);
                    context.configSettings.setCoordinateFormat(3);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
                case R.id.settingsDecMinsSecsLyt:{
                    if(currentCoordinateFrm==decMinsSecsLyt)   return;
                    setCoordinateLytBck(decMinsSecsLyt,decMinsSecsTxt);
                    context.configSettings.setCoordinateFormat(4);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
                case R.id.settingsUTMLyt:{
                    if(currentCoordinateFrm==utmLyt)   return;
                    setCoordinateLytBck(utmLyt,utmTxt);
                    context.configSettings.setCoordinateFormat(5);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
                case R.id.settingsMGRSLyt:{
                    if(currentCoordinateFrm==mgrsLyt)   return;
                    setCoordinateLytBck(mgrsLyt,mgrsTxt);
                    context.configSettings.setCoordinateFormat(6);
                    context.scheduleTask(Enums.LiveDataMsg.UpdateLocationFormat,null);
                    break;
                }
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }finally {
            // The Handler is created on the thread running onClick, which for click events is the
            // main thread. So the re-enable runs there after 200 ms, and it runs even if the
            // fragment has been destroyed in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * Start animation for the selected view
     */
    //--++ Units
    private void unitsTabAnim(final LinearLayout toTabView){
        // The background must be a TransitionDrawable. startTransition(200) fades the new option
        // into its second layer over 200 ms, and reverseTransition(0) on the previous option
        // returns it to its first layer at once. A background of another type throws
        // ClassCastException into the catch, and unitsFromTab keeps its old value.
        try{
            TransitionDrawable transitionShow = ((TransitionDrawable) toTabView.getBackground());
            transitionShow.startTransition(200);
            if(unitsFromTab!=null) {
                TransitionDrawable transitionHide = ((TransitionDrawable) unitsFromTab.getBackground());
                transitionHide.reverseTransition(0);
            }
            // Updated last so onClick's already-selected check and the next fade-back both use the
            // new option.
            unitsFromTab = toTabView;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //--++ Compass
    private void compassTabAnim(final LinearLayout toTabView){
        // Same fade pattern as the units group, with its own field, so selections in different
        // groups do not affect each other.
        try{
            TransitionDrawable transitionShow = ((TransitionDrawable) toTabView.getBackground());
            transitionShow.startTransition(200);
            if(compassFromTab!=null) {
                TransitionDrawable transitionHide = ((TransitionDrawable) compassFromTab.getBackground());
                transitionHide.reverseTransition(0);
            }
            compassFromTab = toTabView;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //--++ Date
    private void dateTabAnim(final LinearLayout toTabView){
        // Same fade pattern for the date group, tracked by dateFromTab.
        try{
            TransitionDrawable transitionShow = ((TransitionDrawable) toTabView.getBackground());
            transitionShow.startTransition(200);
            if(dateFromTab!=null) {
                TransitionDrawable transitionHide = ((TransitionDrawable) dateFromTab.getBackground());
                transitionHide.reverseTransition(0);
            }
            dateFromTab = toTabView;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //--++ Time
    private void timeTabAnim(final LinearLayout toTabView){
        // Same fade pattern for the time group, tracked by timeFromTab.
        try{
            TransitionDrawable transitionShow = ((TransitionDrawable) toTabView.getBackground());
            transitionShow.startTransition(200);
            if(timeFromTab!=null) {
                TransitionDrawable transitionHide = ((TransitionDrawable) timeFromTab.getBackground());
                transitionHide.reverseTransition(0);
            }
            timeFromTab = toTabView;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //--++ Screen
    private void screenTabAnim(final LinearLayout toTabView){
        // Same fade pattern for the screen group, tracked by screenFromTab.
        try{
            TransitionDrawable transitionShow = ((TransitionDrawable) toTabView.getBackground());
            transitionShow.startTransition(200);
            if(screenFromTab!=null) {
                TransitionDrawable transitionHide = ((TransitionDrawable) screenFromTab.getBackground());
                transitionHide.reverseTransition(0);
            }
            screenFromTab = toTabView;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //--++ Pointer
    private void setPointerLytBck(LinearLayout selectedPointer){
        // Highlights the new pointer first, then sets the gray drawable on the previous one. It
        // expects currentPonter to have been set by setSettings: if it is null, the second call
        // throws, and the new pointer keeps its highlight while currentPonter stays null.
        try{
            selectedPointer.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_selected_pointer_bck));
            currentPonter.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_gray));
            currentPonter = selectedPointer;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //--++ Coordinate
    private void setCoordinateLytBck(LinearLayout selectedView, TextView selectedTxt){
        // The new option is highlighted before the previous one is reset. This is only correct
        // because onClick returns early when selectedView is already current; otherwise the reset
        // would undo the highlight just applied. The previous container loses its background and
        // its title goes back to the blue colour.
        try{
            selectedView.setBackground(context.getResources().getDrawable(R.drawable.waypoint_box_layout_coordinate_bck));
            selectedTxt.setTextColor(context.getResources().getColor(R.color.waypoint_green));

            currentCoordinateFrm.setBackground(null);
            currentCoordinateTxt.setTextColor(context.getResources().getColor(R.color.blue));

            // Both trackers are updated only after the visual swap succeeded; if the swap throws,
            // they keep pointing at the previous selection.
            currentCoordinateFrm = selectedView;
            currentCoordinateTxt = selectedTxt;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

}
