/*
 * Builds and drives the popup dialogs of the GPS test data screen: a progress spinner, a settings
 * panel, a satellite status panel, a GPS enable prompt and a calibration hint. The settings dialog
 * copies config values into fields, its click and radio-group handlers change only those fields,
 * and only its Save button writes them back to the activity's configSettings and schedules a Save
 * task. The satellite dialog binds its views into fields each time it is shown; later updates
 * arrive through a LiveData observer registered in the constructor, which routes each TaskInfo by
 * its message to one of three update methods. The dialog and update methods catch any exception
 * and record it with Crashlytics instead of letting it reach the caller.
 */
package com.normerex.tacticalnavigation.gps_test_data.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so one instance serves the settings dialog: onClick toggles
 * the constellation and screen-on buttons, and onCheckedChanged tracks the unit and north radio
 * groups.
 */
public class CommonUtility implements RadioGroup.OnCheckedChangeListener, View.OnClickListener{
    /**
     * The activity does four jobs here: it is the Context for every dialog, the lifecycle owner
     * for the observer, the holder of configSettings, and the receiver of scheduleTask messages.
     */
    private final GpsTestDataPrepareActivity context;

    /**
     * Every call to showProgressDialog dismisses the dialog still showing here, then replaces it
     * with a new one.
     */
    private Dialog progressDialog;

    /**
     * Per constellation, a ring background and a satellite icon that updateSatelDialogSatelInfo
     * switches between green/on and gray/off drawables; bound by showSatellitesDialog, so they
     * refer to the most recently shown satellite dialog.
     */
    private ImageView satelDlgGpsCycle, satelDlgGpsSatelImg, satelDlgGalCycle, satelDlgGalSatelImg,
            satelDlgQzsCycle, satelDlgQzsSatelImg, satelDlgGloCycle, satelDlgGloSatelImg,
            satelDlgBeiCycle, satelDlgBeiSatelImg, satelDlgSbaCycle, satelDlgSbaSatelImg,
            satelDlgIrnCycle, satelDlgIrnSatelImg, satelDlgUnkCycle, satelDlgUnkSatelImg;

    /**
     * Totals, per-constellation counts, DOP values, accuracy in meters and feet, and declination
     * of the satellite dialog; rebound on every showSatellitesDialog call, so writes after a
     * reshow go to the new dialog's views.
     */
    private TextView satelDlgInView, satelDlgInUse, satelDlgGpsInView, satelDlgGpsInUse,
            satelDlgGalInView, satelDlgGalInUse, satelDlgQzsInView, satelDlgQzsInUse,
            satelDlgGloInView, satelDlgGloInUse, satelDlgBeiInView, satelDlgBeiInUse,
            satelDlgSbaInView, satelDlgSbaInUse, satelDlgIrnInView, satelDlgIrnInUse,
            satelDlgUnkInView, satelDlgUnkInUse, satelDlgHdop, satelDlgVdop,
            satelDlgPdop, satelDlgTdop, satelDlgGdop, accurHorizontalMeter,
            accurHorizontalFoot, accurVerticalMeter, accurVerticalFoot, declination;

    /**
     * Five segments of the signal strength bar, filled left to right; their layout weights and
     * visibility come from the average SNR computed in updateSatelDialogSatelInfo.
     */
    private View redView, orangeView, yellowView, lightGreenView, greenView;

    /**
     * Working copy of the settings toggles: loaded from configSettings when the settings dialog
     * opens, flipped by onClick, and written back only by the Save button, so closing the dialog
     * any other way drops the changes.
     */
    private boolean gpsState, glonasState, galileoState, beidouState, qzssState, sbasState,
                    irnssState, unknownState, keepScreenOnState;
    /**
     * Working copy of the chosen unit and north reference, held as the text of string resources
     * and compared against those same resources when the dialog opens.
     */
    private String units, north;

    /**
     * Replaced with a new Dialog on each showSatellitesDialog call; updateSatelDialogSatelInfo
     * checks that it exists and is showing before touching any satellite view.
     */
    public Dialog satelLiteDialog;

    /**
     * LiveData of TaskInfo messages supplied by the activity; its observer is attached once, in
     * the constructor.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * taskInfoObserver is a field initializer, and Java runs field initializers before the
     * constructor body, so the observer is already non-null when it is registered here. Using the
     * activity as lifecycle owner means LiveData delivers messages only while the activity is
     * started and detaches the observer when the activity is destroyed.
     */
    public CommonUtility(GpsTestDataPrepareActivity context){
        this.context = context;

        if(taskInfoChanged == null){
            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(this.context, taskInfoObserver);
        }
    }

    /**
     * Short-duration toast shown against the activity context.
     */
    public void showToast(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a modal spinner with no title; the previous instance is dismissed first, so at most
     * one spinner from this object stays on screen.
     */
    public void showProgressDialog(){
        try{
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            progressDialog = new Dialog(context);
            // Android requires window features to be requested before setContentView, so this call
            // must stay ahead of the layout being set.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets only the layout's own drawn shape show instead
            // of the default dialog frame.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so Back and taps outside leave the spinner up until code dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.gps_test_data_progress_dialog);
            progressDialog.show();
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Opens the settings panel anchored to the top-right of the screen at full width. marginTop is
     * the top margin, in pixels, of the pointer triangle in the layout, e.g. 120 places the
     * triangle 120 px below the top of the dialog content so it can line up with the control that
     * opened it.
     */
    public void showSettingsDialog(int marginTop){
        try{
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            windowAttributes.gravity = Gravity.TOP | Gravity.RIGHT;
            windowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Clearing FLAG_DIM_BEHIND keeps the screen behind the panel at full brightness.
            windowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowAttributes);
            dialog.setContentView(R.layout.gps_test_data_settings_dialog);

            ImageView settingsDlgTriangle = dialog.findViewById(R.id.settingsDlgTriangle);
            // The cast assumes the triangle sits in a RelativeLayout; a ClassCastException here is
            // caught below and the dialog is then not shown. The margin is changed on the live
            // params object before show(), so the first layout pass already uses it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) settingsDlgTriangle.getLayoutParams();
            lp.setMargins(0, marginTop, 0, 0);

            RadioButton settingsDlgGPS = dialog.findViewById(R.id.settingsDlgGPS);
            RadioButton settingsDlgGLONAS = dialog.findViewById(R.id.settingsDlgGLONAS);
            RadioButton settingsDlgGALILEO = dialog.findViewById(R.id.settingsDlgGALILEO);
            RadioButton settingsDlgBEIDOU = dialog.findViewById(R.id.settingsDlgBEIDOU);
            RadioButton settingsDlgQZSS = dialog.findViewById(R.id.settingsDlgQZSS);
            RadioButton settingsDlgSBAS = dialog.findViewById(R.id.settingsDlgSBAS);
            RadioButton settingsDlgIRNSS = dialog.findViewById(R.id.settingsDlgIRNSS);
            RadioButton settingsDlgUnknown = dialog.findViewById(R.id.settingsDlgUnknown);
            RadioButton settingsDlgScreenOn = dialog.findViewById(R.id.settingsDlgScreenOn);

            // Reloaded from configSettings on every open, which discards toggles left over from a
            // previous dialog that was closed without Save.
            gpsState = context.configSettings.getGPS();
            glonasState = context.configSettings.getGLONAS();
            galileoState = context.configSettings.getGALILEO();
            beidouState = context.configSettings.getBEIDOU();
            qzssState = context.configSettings.getQZSS();
            sbasState = context.configSettings.getSBAS();
            irnssState = context.configSettings.getIRNSS();
            unknownState = context.configSettings.getUNKNOWN();
            keepScreenOnState = context.configSettings.getKEEPSCREENON();

            settingsDlgGPS.setChecked(gpsState);
            settingsDlgGLONAS.setChecked(glonasState);
            settingsDlgGALILEO.setChecked(galileoState);
            settingsDlgBEIDOU.setChecked(beidouState);
            settingsDlgQZSS.setChecked(qzssState);
            settingsDlgSBAS.setChecked(sbasState);
            settingsDlgIRNSS.setChecked(irnssState);
            settingsDlgUnknown.setChecked(unknownState);
            settingsDlgScreenOn.setChecked(keepScreenOnState);

            // Click listeners are used instead of checked-change listeners because tapping a
            // checked RadioButton outside a group leaves it checked; onClick flips the state and
            // sets the button explicitly so these behave as on/off toggles.
            settingsDlgGPS.setOnClickListener(this);
            settingsDlgGLONAS.setOnClickListener(this);
            settingsDlgGALILEO.setOnClickListener(this);
            settingsDlgBEIDOU.setOnClickListener(this);
            settingsDlgQZSS.setOnClickListener(this);
            settingsDlgSBAS.setOnClickListener(this);
            settingsDlgIRNSS.setOnClickListener(this);
            settingsDlgUnknown.setOnClickListener(this);
            settingsDlgScreenOn.setOnClickListener(this);

            // The two groups hold exclusive choices (metric or imperial, true or magnetic north)
            // and report changes through onCheckedChanged.
            RadioGroup units = dialog.findViewById(R.id.settingsDlgUnitRadioGroup);
            RadioGroup north = dialog.findViewById(R.id.settingsDlgNorthRadioGroup);

            this.units = context.configSettings.getUnit();
            // Any stored unit other than the metric resource text selects Imperial. A null stored
            // value throws here, which the catch records, and the dialog is then not shown.
            if(this.units.equals(context.getResources().getString(R.string.gps_test_data_metric))){
                ((RadioButton) units.findViewById(R.id.settingsDlgMetric)).setChecked(true);
            }else{
                ((RadioButton) units.findViewById(R.id.settingsDlgImperial)).setChecked(true);
            }
            this.north = context.configSettings.getNorth();
            // Same rule for north: only the true-north resource text selects True; anything else
            // selects Magnetic.
            if(this.north.equals(context.getResources().getString(R.string.gps_test_data_trueNorth))){
                ((RadioButton)north.findViewById(R.id.settingsDlgTrue)).setChecked(true);
            }else{
                ((RadioButton)north.findViewById(R.id.settingsDlgMagnetic)).setChecked(true);
            }

            // Attached after the initial selection is set, so that setup does not call back into
            // onCheckedChanged.
            units.setOnCheckedChangeListener(this);
            north.setOnCheckedChangeListener(this);

            LinearLayout locService = dialog.findViewById(R.id.settingsDlgLocService);
            locService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks the activity to handle the location service request through its task
                    // queue; the settings dialog stays open.
                    context.scheduleTask(Enums.LiveDataMsg.LocationService, null);
                }
            });

            LinearLayout save = dialog.findViewById(R.id.settingsDlgSave);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes the working copy back field by field; this is the only path that
                    // persists changes made in the dialog.
                    context.configSettings.setGPS(gpsState);
                    context.configSettings.setGLONAS(glonasState);
                    context.configSettings.setGALILEO(galileoState);
                    context.configSettings.setBEIDOU(beidouState);
                    context.configSettings.setQZSS(qzssState);
                    context.configSettings.setSBAS(sbasState);
                    context.configSettings.setIRNSS(irnssState);
                    context.configSettings.setUNKNOWN(unknownState);
                    context.configSettings.setKEEPSCREENON(keepScreenOnState);

                    // CommonUtility.this is needed because the local RadioGroup variables named
                    // units and north shadow the String fields of the same names inside this
                    // method.
                    context.configSettings.setUnit(CommonUtility.this.units);
                    context.configSettings.setNorth(CommonUtility.this.north);

                    // The dialog is dismissed before the Save task is scheduled, so the activity
                    // handles the saved settings with the panel already gone.
                    dialog.dismiss();
                    context.scheduleTask(Enums.LiveDataMsg.Save, null);
                }
            });

            dialog.show();
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * i is the id of the newly checked button in either group; it stores the matching resource
     * string in units or north. Ids not listed leave both fields unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        try{
            switch(i){
                case R.id.settingsDlgImperial:
                    this.units = context.getResources().getString(R.string.gps_test_data_imperial);
                    break;

                case R.id.settingsDlgMetric:
                    this.units = context.getResources().getString(R.string.gps_test_data_metric);
                    break;

                case R.id.settingsDlgMagnetic:
                    this.north = context.getResources().getString(R.string.gps_test_data_magneticNorth);
                    break;

                case R.id.settingsDlgTrue:
                    this.north = context.getResources().getString(R.string.gps_test_data_trueNorth);
                    break;
            }
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Handles taps on the nine toggle buttons of the settings dialog; each tap inverts the
     * matching state field and forces the button's checked mark to agree with it.
     */
    @Override
    public void onClick(View view) {
        try{
            switch(view.getId()) {
                case R.id.settingsDlgGPS:
                    // Example: gpsState true, tap GPS, gpsState becomes false and the button is
                    // unchecked explicitly; without setChecked the RadioButton would stay checked.
                    this.gpsState = !this.gpsState;
                    ((RadioButton) view).setChecked(this.gpsState);
                    break;

                case R.id.settingsDlgGLONAS:
                    this.glonasState = !this.glonasState;
                    ((RadioButton) view).setChecked(this.glonasState);
                    break;

                case R.id.settingsDlgGALILEO:
                    this.galileoState = !this.galileoState;
                    ((RadioButton) view).setChecked(this.galileoState);
                    break;

                case R.id.settingsDlgBEIDOU:
                    this.beidouState = !this.beidouState;
                    ((RadioButton) view).setChecked(this.beidouState);
                    break;

                case R.id.settingsDlgQZSS:
                    this.qzssState = !this.qzssState;
                    ((RadioButton) view).setChecked(this.qzssState);
                    break;

                case R.id.settingsDlgSBAS:
                    this.sbasState = !this.sbasState;
                    ((RadioButton) view).setChecked(this.sbasState);
                    break;

                case R.id.settingsDlgIRNSS:
                    this.irnssState = !this.irnssState;
                    ((RadioButton) view).setChecked(this.irnssState);
                    break;

                case R.id.settingsDlgUnknown:
                    this.unknownState = !this.unknownState;
                    ((RadioButton) view).setChecked(this.unknownState);
                    break;

                case R.id.settingsDlgScreenOn:
                    this.keepScreenOnState = !this.keepScreenOnState;
                    ((RadioButton) view).setChecked(this.keepScreenOnState);
                    break;
            }
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows the satellite panel anchored top-left at full width, binds all its views, and fills
     * accuracy, declination and DOP from the arguments at once. Satellite counts and the signal
     * bar stay at their layout defaults until the first UpdateSatelDialogSatelInfo message
     * arrives. marginTop positions the pointer triangle as in showSettingsDialog.
     */
    public void showSatellitesDialog(String declination, float horizontalAccuracy, float verticalAccuracy, String hdop,
                                     String vdop, String pdop, int marginTop){
        try{
            // Each call creates a new dialog and overwrites the field; every later update goes to
            // this new instance.
            satelLiteDialog = new Dialog(context);
            satelLiteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            satelLiteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            satelLiteDialog.setCancelable(true);
            Window window = satelLiteDialog.getWindow();
            WindowManager.LayoutParams windowAttributes = window.getAttributes();
            windowAttributes.gravity = Gravity.TOP | Gravity.LEFT;
            windowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowAttributes);
            satelLiteDialog.setContentView(R.layout.gps_test_data_satellites_dialog);

            ImageView satellitesDlgTriangle = satelLiteDialog.findViewById(R.id.satellitesDlgTriangle);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) satellitesDlgTriangle.getLayoutParams();
            lp.setMargins(0, marginTop, 0, 0);

            LinearLayout verticalLyt = satelLiteDialog.findViewById(R.id.satellitesDlgVerAccuracy);
            // The vertical accuracy row is shown only on Android 8.0 (API 26) and later; on older
            // versions it is GONE and takes no space, though its text is still written below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                verticalLyt.setVisibility(View.VISIBLE);
            } else{
                verticalLyt.setVisibility(View.GONE);
            }

            // Every view is looked up by id and kept in a field so that the update methods, which
            // are called later from the observer, can reach them.
            satelDlgInView = satelLiteDialog.findViewById(R.id.satellitesDlgInView);
            satelDlgInUse = satelLiteDialog.findViewById(R.id.satellitesDlgInUse);
            satelDlgGpsCycle = satelLiteDialog.findViewById(R.id.satellitesDlgGpsCycle);
            satelDlgGpsSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgGpsSatelImg);
            satelDlgGpsInView = satelLiteDialog.findViewById(R.id.satellitesDlgGpsInView);
            satelDlgGpsInUse = satelLiteDialog.findViewById(R.id.satellitesDlgGpsInUse);
            satelDlgGalCycle = satelLiteDialog.findViewById(R.id.satellitesDlgGalCycle);
            satelDlgGalSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgGalSatelImg);
            satelDlgGalInView = satelLiteDialog.findViewById(R.id.satellitesDlgGalInView);
            satelDlgGalInUse = satelLiteDialog.findViewById(R.id.satellitesDlgGalInUse);
            satelDlgQzsCycle = satelLiteDialog.findViewById(R.id.satellitesDlgQzsCycle);
            satelDlgQzsSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgQzsSatelImg);
            satelDlgQzsInView = satelLiteDialog.findViewById(R.id.satellitesDlgQzsInView);
            satelDlgQzsInUse = satelLiteDialog.findViewById(R.id.satellitesDlgQzsInUse);
            satelDlgGloCycle = satelLiteDialog.findViewById(R.id.satellitesDlgGloCycle);
            satelDlgGloSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgGloSatelImg);
            satelDlgGloInView = satelLiteDialog.findViewById(R.id.satellitesDlgGloInView);
            satelDlgGloInUse = satelLiteDialog.findViewById(R.id.satellitesDlgGloInUse);
            satelDlgBeiCycle = satelLiteDialog.findViewById(R.id.satellitesDlgBeiCycle);
            satelDlgBeiSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgBeiSatelImg);
            satelDlgBeiInView = satelLiteDialog.findViewById(R.id.satellitesDlgBeiInView);
            satelDlgBeiInUse = satelLiteDialog.findViewById(R.id.satellitesDlgBeiInUse);
            satelDlgSbaCycle = satelLiteDialog.findViewById(R.id.satellitesDlgSbaCycle);
            satelDlgSbaSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgSbaSatelImg);
            satelDlgSbaInView = satelLiteDialog.findViewById(R.id.satellitesDlgSbaInView);
            satelDlgSbaInUse = satelLiteDialog.findViewById(R.id.satellitesDlgSbaInUse);
            satelDlgIrnCycle = satelLiteDialog.findViewById(R.id.satellitesDlgIrnCycle);
            satelDlgIrnSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgIrnSatelImg);
            satelDlgIrnInView = satelLiteDialog.findViewById(R.id.satellitesDlgIrnInView);
            satelDlgIrnInUse = satelLiteDialog.findViewById(R.id.satellitesDlgIrnInUse);
            satelDlgUnkCycle = satelLiteDialog.findViewById(R.id.satellitesDlgUnkCycle);
            satelDlgUnkSatelImg = satelLiteDialog.findViewById(R.id.satellitesDlgUnkSatelImg);
            satelDlgUnkInView = satelLiteDialog.findViewById(R.id.satellitesDlgUnkInView);
            satelDlgUnkInUse = satelLiteDialog.findViewById(R.id.satellitesDlgUnkInUse);
            accurHorizontalMeter = satelLiteDialog.findViewById(R.id.satellitesDlgAccurHorizontalMeter);
            accurHorizontalFoot = satelLiteDialog.findViewById(R.id.satellitesDlgAccurHorizontalFoot);
            accurVerticalMeter = satelLiteDialog.findViewById(R.id.satellitesDlgAccurVerticalMeter);
            accurVerticalFoot = satelLiteDialog.findViewById(R.id.satellitesDlgAccurVerticalFoot);
            satelDlgHdop = satelLiteDialog.findViewById(R.id.satelLitesDlgHdop);
            satelDlgVdop = satelLiteDialog.findViewById(R.id.satelLitesDlgVdop);
            satelDlgPdop = satelLiteDialog.findViewById(R.id.satelLitesDlgPdop);
            satelDlgTdop = satelLiteDialog.findViewById(R.id.satelLitesDlgTdop);
            satelDlgGdop = satelLiteDialog.findViewById(R.id.satelLitesDlgGdop);
            this.declination = satelLiteDialog.findViewById(R.id.satelLitesDlgDeclination);

            redView = satelLiteDialog.findViewById(R.id.satelLitesDlgRedView);
            orangeView = satelLiteDialog.findViewById(R.id.satelLitesDlgOrangeView);
            yellowView = satelLiteDialog.findViewById(R.id.satelLitesDlgYellowView);
            lightGreenView = satelLiteDialog.findViewById(R.id.satelLitesDlgLightGreenView);
            greenView = satelLiteDialog.findViewById(R.id.satelLitesDlgGreenView);

            // Must run after all views are bound, since both update methods write into the fields
            // just assigned.
            updateSatelDialogDeclinAccurInfo(horizontalAccuracy, verticalAccuracy, declination);
            updateSatelDialogDopInfo(hdop, vdop, pdop);

            satelLiteDialog.show();
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Counts satellites in view and in use, in total and per constellation, averages their SNR
     * into the signal bar, then writes counts, colors and icons. It does nothing unless the
     * satellite dialog exists and is showing. A null list throws inside the try and is recorded.
     */
    private void updateSatelDialogSatelInfo(ArrayList<SatelliteInfo> satellitesInfoList){
        try{
            int inView = 0, inUse = 0, gpsInView = 0, gpsInUse = 0, gloInView = 0, gloInUse = 0,
                    qzsInView = 0, qzsInUse = 0, beiInView = 0, beiInUse = 0, sbaInView = 0, sbaInUse = 0,
                    irnInView = 0, irnInUse = 0, unkInView = 0, unkInUse = 0,  galInView = 0, galInUse = 0; float signal_total = 0;

            if(satelLiteDialog != null && satelLiteDialog.isShowing()){
                // Every satellite in the list counts as in view; isFixed marks one as in use.
                inView = satellitesInfoList.size();
                for(int i = 0; i < satellitesInfoList.size(); i++){
                    SatelliteInfo satelInfo = satellitesInfoList.get(i);
                    signal_total += satelInfo.snr;
                    if(satelInfo.isFixed){
                        inUse++;
                    }

                    // Each satellite lands in exactly one bucket; any constellation type not
                    // matched here, including unknown values, is counted in the unknown bucket.
                    if(satelInfo.type == GnssStatus.CONSTELLATION_GPS){
                        gpsInView++;
                        if(satelInfo.isFixed){
                            gpsInUse++;
                        }
                    }else if(satelInfo.type == GnssStatus.CONSTELLATION_SBAS){
                        sbaInView++;
                        if(satelInfo.isFixed){
                            sbaInUse++;
                        }
                    }else if(satelInfo.type == GnssStatus.CONSTELLATION_GLONASS){
                        gloInView++;
                        if(satelInfo.isFixed){
                            gloInUse++;
                        }
                    }else if(satelInfo.type == GnssStatus.CONSTELLATION_QZSS){
                        qzsInView++;
                        if(satelInfo.isFixed){
                            qzsInUse++;
                        }
                    }else if(satelInfo.type == GnssStatus.CONSTELLATION_BEIDOU){
                        beiInView++;
                        if(satelInfo.isFixed){
                            beiInUse++;
                        }
                    }else if(satelInfo.type == GnssStatus.CONSTELLATION_GALILEO){
                        galInView++;
                        if(satelInfo.isFixed){
                            galInUse++;
                        }
                    }else if(satelInfo.type == GnssStatus.CONSTELLATION_IRNSS){
                        irnInView++;
                        if(satelInfo.isFixed){
                            irnInUse++;
                        }
                    }else{
                        unkInView++;
                        if(satelInfo.isFixed){
                            unkInUse++;
                        }
                    }
                }

                // Average SNR across all satellites. Example: SNRs 15, 25 and 35 give a total of
                // 75 and an average of 25, which falls in the 20 to 30 band: red and orange get
                // weight 1 and yellow gets 25/30, about 0.83. An empty list gives 0f/0 = NaN,
                // every comparison below is false, and the last branch hides all segments.
                float singleSignal = signal_total / satellitesInfoList.size();
                // Below 10 only red shows, with weight avg/10, e.g. an average of 4 gives 0.4.
                if(0 <= singleSignal && singleSignal < 10) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    layoutParams.weight = singleSignal / 10;
                    redView.setLayoutParams(layoutParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.GONE);
                    yellowView.setVisibility(View.GONE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);
                }else if(10 <= singleSignal && singleSignal < 20){
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    layoutParams.weight = 1;
                    redView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    layoutParams.weight = singleSignal / 20;
                    orangeView.setLayoutParams(layoutParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.GONE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);
                }else if(20 <= singleSignal && singleSignal < 30){
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    layoutParams.weight = 1;
                    redView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    layoutParams.weight = 1;
                    orangeView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) yellowView.getLayoutParams();
                    layoutParams.weight = singleSignal / 30;
                    yellowView.setLayoutParams(layoutParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.VISIBLE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);
                }else if(30 <= singleSignal && singleSignal < 50){
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    layoutParams.weight = 1;
                    redView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    layoutParams.weight = 1;
                    orangeView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) yellowView.getLayoutParams();
                    layoutParams.weight = 1;
                    yellowView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) lightGreenView.getLayoutParams();
                    layoutParams.weight = singleSignal / 50;

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.VISIBLE);
                    lightGreenView.setVisibility(View.VISIBLE);
                    greenView.setVisibility(View.GONE);
                }else if(50 <= singleSignal && singleSignal < 100){
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    layoutParams.weight = 1;
                    redView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    layoutParams.weight = 1;
                    orangeView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) yellowView.getLayoutParams();
                    layoutParams.weight = 1;
                    yellowView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) lightGreenView.getLayoutParams();
                    layoutParams.weight = 1;
                    lightGreenView.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) greenView.getLayoutParams();
                    layoutParams.weight = singleSignal / 100;
                    greenView.setLayoutParams(layoutParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.VISIBLE);
                    lightGreenView.setVisibility(View.VISIBLE);
                    greenView.setVisibility(View.VISIBLE);
                }else{
                    redView.setVisibility(View.GONE);
                    orangeView.setVisibility(View.GONE);
                    yellowView.setVisibility(View.GONE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);
                }

                // The in-use count turns white when at least one satellite is in use and gray when
                // none is; the same rule applies to each constellation below.
                satelDlgInView.setText(String.valueOf(inView));
                satelDlgInUse.setText(String.valueOf(inUse));
                if(inUse > 0){
                    satelDlgInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                satelDlgGpsInView.setText(String.valueOf(gpsInView));
                satelDlgGpsInUse.setText(String.valueOf(gpsInUse));
                if(gpsInUse > 0){
                    satelDlgGpsInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgGpsInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                // The ring and icon turn on when the constellation has any satellite in view,
                // whether or not any of them is in use.
                if(gpsInView > 0){
                    satelDlgGpsCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgGpsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgGpsCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgGpsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgGalInView.setText(String.valueOf(galInView));
                satelDlgGalInUse.setText(String.valueOf(galInUse));
                if(galInUse > 0){
                    satelDlgGalInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgGalInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(galInView > 0){
                    satelDlgGalCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgGalSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgGalCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgGalSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgQzsInView.setText(String.valueOf(qzsInView));
                satelDlgQzsInUse.setText(String.valueOf(qzsInUse));
                if(qzsInUse > 0){
                    satelDlgQzsInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgQzsInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(qzsInView > 0){
                    satelDlgQzsCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgQzsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgQzsCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgQzsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgGloInView.setText(String.valueOf(gloInView));
                satelDlgGloInUse.setText(String.valueOf(gloInUse));
                if(gloInUse > 0){
                    satelDlgGloInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgGloInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(gloInView > 0){
                    satelDlgGloCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgGloSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgGloCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgGloSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgBeiInView.setText(String.valueOf(beiInView));
                satelDlgBeiInUse.setText(String.valueOf(beiInUse));
                if(beiInUse > 0){
                    satelDlgBeiInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgBeiInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(beiInView > 0){
                    satelDlgBeiCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgBeiSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgBeiCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgBeiSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgSbaInView.setText(String.valueOf(sbaInView));
                satelDlgSbaInUse.setText(String.valueOf(sbaInUse));
                if(sbaInUse > 0){
                    satelDlgSbaInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgSbaInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(sbaInView > 0){
                    satelDlgSbaCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgSbaSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgSbaCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgSbaSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgIrnInView.setText(String.valueOf(irnInView));
                satelDlgIrnInUse.setText(String.valueOf(irnInUse));
                if(irnInUse > 0){
                    satelDlgIrnInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgIrnInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(irnInView > 0){
                    satelDlgIrnCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgIrnSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgIrnCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgIrnSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }

                satelDlgUnkInView.setText(String.valueOf(unkInView));
                satelDlgUnkInUse.setText(String.valueOf(unkInUse));
                if(unkInUse > 0){
                    satelDlgUnkInUse.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    satelDlgUnkInUse.setTextColor(context.getResources().getColor(R.color.gps_test_data_satellite_dialog_gray));
                }

                if(unkInView > 0){
                    satelDlgUnkCycle.setBackgroundResource(R.drawable.gps_test_data_green_cycle);
                    satelDlgUnkSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_on_icon));
                }else{
                    satelDlgUnkCycle.setBackgroundResource(R.drawable.gps_test_data_gray_cycle);
                    satelDlgUnkSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.gps_test_data_satteliete_off_icon));
                }
            }
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Formats accuracy to one decimal by cutting the text one character after the point, so it
     * truncates rather than rounds. Example: 4.87f prints as 4.87 and shows 4.8 M. In feet, the
     * float is widened to double and multiplied by 3.28 to about 15.97, which shows as 15.9 F.
     * Text without a point, such as NaN, is shown unchanged.
     */
    private void updateSatelDialogDeclinAccurInfo(float horizontalAccuracy, float verticalAccuracy, String declination){
        try{
            String horizontal4Meter = String.valueOf(horizontalAccuracy);
            if(horizontal4Meter.contains(".")){
                horizontal4Meter = horizontal4Meter.substring(0, horizontal4Meter.indexOf(".") + 2);
            }

            String horizontal4Foot = String.valueOf(horizontalAccuracy * 3.28);
            if(horizontal4Foot.contains(".")){
                horizontal4Foot = horizontal4Foot.substring(0, horizontal4Foot.indexOf(".") + 2);
            }

            String vertical4Meter = String.valueOf(verticalAccuracy);
            if(vertical4Meter.contains(".")){
                vertical4Meter = vertical4Meter.substring(0, vertical4Meter.indexOf(".") + 2);
            }

            String vertical4Foot = String.valueOf(verticalAccuracy * 3.28);
            if(vertical4Foot.contains(".")){
                vertical4Foot = vertical4Foot.substring(0, vertical4Foot.indexOf(".") + 2);
            }

            accurHorizontalMeter.setText(horizontal4Meter + " M");
            accurHorizontalFoot.setText(horizontal4Foot + " F");
            accurVerticalMeter.setText(vertical4Meter + " M");
            accurVerticalFoot.setText(vertical4Foot + " F");
            // The declination string from the caller is shown as given, followed by a space and a
            // degree sign.
            this.declination.setText(declination + " \u00b0");
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * DOP values arrive already formatted as strings and are written unchanged to the HDOP, VDOP
     * and PDOP views.
     */
    private void updateSatelDialogDopInfo(String hdop, String vdop, String pdop){
        try{
            satelDlgHdop.setText(hdop);
            satelDlgVdop.setText(vdop);
            satelDlgPdop.setText(pdop);
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Asks the user to turn on GPS. The dialog is not cancelable, so it closes only through one of
     * its two buttons: No dismisses and reports GPSDisabled, Yes requests the location service and
     * then dismisses.
     */
    public void showGPSEnableDialog(){
        try{
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.gps_test_data_gps_enable_dialog);

            Button gpsEnableDlgNoBtn = dialog.findViewById(R.id.gpsEnableDlgNoBtn);
            gpsEnableDlgNoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    context.scheduleTask(Enums.LiveDataMsg.GPSDisabled, null);
                }
            });

            Button gpsEnableDlgYesBtn = dialog.findViewById(R.id.gpsEnableDlgYesBtn);
            gpsEnableDlgYesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.scheduleTask(Enums.LiveDataMsg.LocationService, null);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows the calibration hint. Close and OK only dismiss it; the don't-show-again button also
     * stores false through setCalibration before dismissing.
     */
    public void showCalibrationDlg(){
        try{
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.gps_test_data_calibration_dialog);

            LinearLayout close = dialog.findViewById(R.id.calibrationDlgClose);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button dontShowAgainLyt = dialog.findViewById(R.id.calibrationDlgDontShowAgainLyt);
            dontShowAgainLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.configSettings.setCalibration(false);
                    dialog.dismiss();
                }
            });

            Button ok = dialog.findViewById(R.id.calibrationDlgOk);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Routes LiveData messages to the satellite dialog updates; any other message type is ignored.
     * The instanceof checks also reject null data, so such a message does nothing. A null taskInfo
     * or a payload of the wrong element types throws inside the try and is recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try{
                switch(taskInfo.liveDataMsg) {
                    case UpdateSatelDialogSatelInfo:
                        if(taskInfo.data instanceof ArrayList) {
                            // The cast is unchecked; the payload must be a list of SatelliteInfo,
                            // otherwise reading its elements inside updateSatelDialogSatelInfo
                            // throws, and that method catches and records the exception.
                            ArrayList<SatelliteInfo> satellitesInfoList = (ArrayList<SatelliteInfo>) taskInfo.data;
                            updateSatelDialogSatelInfo(satellitesInfoList);
                        }
                        break;

                    case UpdateSatelDialogDeclinAccurInfo:
                        if(taskInfo.data instanceof Object[]){
                            Object[] data = (Object[]) taskInfo.data;

                            // Expected payload is {Float horizontal, Float vertical, String
                            // declination}; casting an Object to float casts to Float and unboxes,
                            // so a boxed Double here throws ClassCastException.
                            float horizontalAccuracy = (float) data[0];
                            float verticalAccuracy = (float) data[1];
                            String declination = (String) data[2];

                            updateSatelDialogDeclinAccurInfo(horizontalAccuracy, verticalAccuracy, declination);
                        }
                        break;

                    case UpdateSatelDialogDopInfo:
                        if(taskInfo.data instanceof Object[]){
                            Object[] data = (Object[]) taskInfo.data;

                            // Expected payload is three Strings in the order HDOP, VDOP, PDOP.
                            String hdop = (String) data[0];
                            String vdop = (String) data[1];
                            String pdop = (String) data[2];

                            updateSatelDialogDopInfo(hdop, vdop, pdop);
                        }
                        break;
                }
            }catch(Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
