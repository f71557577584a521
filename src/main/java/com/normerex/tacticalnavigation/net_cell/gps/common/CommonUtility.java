/*
 * Builds and drives the pop-up dialogs for one NetCellMainActivity: a settings panel, a live
 * satellite and accuracy panel, a prompt to turn on location, and a compass calibration notice.
 * The settings panel copies the stored choices into fields, lets the click and radio-group
 * callbacks edit those copies, and writes them back to the activity's configSettings only when
 * Save is pressed, then posts a Save message through scheduleTask. The satellite panel is built by
 * showSatellitesDialog, which binds its views into fields; later updates arrive as TaskInfo
 * messages on the activity's LiveData, and the observer routes each one to the matching update
 * method. The dialog builders and the update methods wrap their work in catch-all blocks, so a
 * missing view or a bad payload leaves a dialog unshown or unchanged instead of ending the app.
 */
package com.normerex.tacticalnavigation.net_cell.gps.common;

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

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.net_cell.NetCellMainActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums.LiveDataMsg;
import com.normerex.tacticalnavigation.direction_compass.models.SatelliteInfo;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

import java.util.ArrayList;

/**
 * One instance is both the click listener for the settings toggles and the change listener for the
 * two settings radio groups, so those callbacks share the pending-state fields below with
 * whichever settings dialog was opened last. Opening the settings dialog again reloads those
 * fields from the config.
 */
public class CommonUtility implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Owning activity; it supplies resources, configSettings, scheduleTask for outgoing messages,
     * the TaskInfo LiveData, and the lifecycle the observer is bound to.
     */
    private final NetCellMainActivity context;
    /**
     * Pending copies of the stored settings. They are loaded each time the settings dialog opens,
     * flipped by onClick, and written back to configSettings only by the Save button, so closing
     * the dialog any other way drops the edits.
     */
    private boolean gpsState, glonasState, galileoState, beidouState, qzssState, sbasState, irnssState, unknownState, keepScreenOnState;
    /**
     * Pending unit and north choices, held as the resource strings themselves. showSettingsDialog
     * compares them with equals, and onCheckedChanged sets them from the checked id.
     */
    private String units,north;
    /**
     * Most recent satellites dialog. It is null until showSatellitesDialog first runs, and
     * updateSatelDialogSatelInfo checks it with isShowing before drawing counts.
     */
    public Dialog satelLiteDialog;
    /**
     * View references into the satellites dialog, rebound by each call to showSatellitesDialog.
     * Until the first call they are null, and any update that reaches them throws inside its own
     * catch block.
     */
    private TextView satelDlgInView,satelDlgInUse,satelDlgGpsInView,satelDlgGpsInUse,satelDlgGalInView,satelDlgGalInUse,satelDlgQzsInView,satelDlgQzsInUse;
    private TextView satelDlgGloInView,satelDlgGloInUse,satelDlgBeiInView,satelDlgBeiInUse,satelDlgSbaInView,satelDlgSbaInUse;
    private TextView satelDlgIrnInView,satelDlgIrnInUse,satelDlgUnkInView,satelDlgUnkInUse,accurHorizontalMeter,accurHorizontalFoot,accurVerticalMeter,accurVerticalFoot;
    private TextView satelDlgGdop,satelDlgPdop,satelDlgHdop,satelDlgVdop,satelDlgTdop,declination;
    /**
     * Per-constellation ring backgrounds and satellite icons. Each pair is switched between
     * green/on and gray/off by whether that constellation has any satellite in view.
     */
    private ImageView satelDlgGpsCycle,satelDlgGpsSatelImg,satelDlgGalCycle,satelDlgGalSatelImg,satelDlgQzsCycle,satelDlgQzsSatelImg, satelDlgGloCycle,satelDlgGloSatelImg,satelDlgBeiCycle;
    private ImageView satelDlgBeiSatelImg,satelDlgSbaCycle,satelDlgSbaSatelImg,satelDlgIrnCycle,satelDlgIrnSatelImg,satelDlgUnkCycle,satelDlgUnkSatelImg;
    /**
     * Five segments of the signal-strength bar, shown in order from red to green according to the
     * mean CNR; updateSatelDialogSatelInfo sets their weights.
     */
    private View redView,orangeView,yellowView,lightGreenView,greenView;

    /**
     * Registers the observer once per instance. Instance field initializers run before this body,
     * so taskInfoObserver already exists here, while taskInfoChanged, which has no initializer, is
     * still null. observe ties delivery to the activity's lifecycle: messages reach the observer
     * only while the activity is started, and the observer is removed when the activity is
     * destroyed.
     */
    public CommonUtility(NetCellMainActivity context) {
        this.context = context;

        if (taskInfoChanged == null) {
            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(context, taskInfoObserver);
        }
    }

    /**
     * Unlike the dialog methods, this has no catch block, so any exception from Toast reaches the
     * caller.
     */
    public void showToast(String msg) {
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the settings panel as a full-width dialog pinned to the top right. triangleTopMargin
     * is the top margin, in pixels, given to the pointer image in the layout.
     */
    public void showSettingsDialog(int triangleTopMargin) {
        try {
            Dialog settingsDialog = new Dialog(context);
            settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the layout's own drawing show in place of the
            // default dialog frame.
            settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            settingsDialog.setCancelable(true);
            Window settingsDialogWindow = settingsDialog.getWindow();
            //Layout -> top right
            WindowManager.LayoutParams layoutParamsSettings = settingsDialogWindow.getAttributes();
            layoutParamsSettings.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParamsSettings.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Clearing FLAG_DIM_BEHIND keeps the screen beneath fully visible while the panel is
            // open.
            layoutParamsSettings.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            settingsDialogWindow.setAttributes(layoutParamsSettings);

            // The content view must be set before the findViewById calls below, or every lookup
            // returns null and the first use throws into the catch.
            settingsDialog.setContentView(R.layout.net_cell_settings_dialog);

            ImageView triangle = settingsDialog.findViewById(R.id.settingsDlgTriangle);
            RelativeLayout.LayoutParams triangleParams = (RelativeLayout.LayoutParams) triangle.getLayoutParams();
            // The params object is changed in place without setLayoutParams; the margin takes
            // effect because the dialog has not been laid out yet.
            triangleParams.setMargins(0,triangleTopMargin,0,0);

            RadioButton gpsBtn = settingsDialog.findViewById(R.id.settingsDlgGPS);
            RadioButton glonasBtn = settingsDialog.findViewById(R.id.settingsDlgGLONAS);
            RadioButton galileoBtn = settingsDialog.findViewById(R.id.settingsDlgGALILEO);
            RadioButton beidouBtn = settingsDialog.findViewById(R.id.settingsDlgBEIDOU);
            RadioButton qzssBtn = settingsDialog.findViewById(R.id.settingsDlgQZSS);
            RadioButton sbasBtn = settingsDialog.findViewById(R.id.settingsDlgSBAS);
            RadioButton irnssBtn = settingsDialog.findViewById(R.id.settingsDlgIRNSS);
            RadioButton unknownBtn = settingsDialog.findViewById(R.id.settingsDlgUnknown);
            RadioButton screenOnBtn = settingsDialog.findViewById(R.id.settingsDlgScreenOn);

            // Reload every pending field from the stored settings, discarding any unsaved edits
            // left from an earlier opening of the panel.
            gpsState = context.configSettings.getGPS();
            glonasState = context.configSettings.getGLONAS();
            galileoState = context.configSettings.getGALILEO();
            beidouState = context.configSettings.getBEIDOU();
            qzssState = context.configSettings.getQZSS();
            sbasState = context.configSettings.getSBAS();
            irnssState = context.configSettings.getIRNSS();
            unknownState = context.configSettings.getUNKNOWN();
            keepScreenOnState = context.configSettings.getKEEPSCREENON();

            // Mirror the pending values in the buttons; from here on, onClick keeps each button
            // and its field in step.
            gpsBtn.setChecked(gpsState);
            glonasBtn.setChecked(glonasState);
            galileoBtn.setChecked(galileoState);
            beidouBtn.setChecked(beidouState);
            qzssBtn.setChecked(qzssState);
            sbasBtn.setChecked(sbasState);
            irnssBtn.setChecked(irnssState);
            unknownBtn.setChecked(unknownState);
            screenOnBtn.setChecked(keepScreenOnState);

            //set Listener all checkBoxes
            gpsBtn.setOnClickListener(this);
            glonasBtn.setOnClickListener(this);
            galileoBtn.setOnClickListener(this);
            beidouBtn.setOnClickListener(this);
            qzssBtn.setOnClickListener(this);
            sbasBtn.setOnClickListener(this);
            irnssBtn.setOnClickListener(this);
            unknownBtn.setOnClickListener(this);
            screenOnBtn.setOnClickListener(this);

            //RadioGroups
            RadioGroup rgUnits = settingsDialog.findViewById(R.id.settingsDlgUnitRadioGroup);
            RadioGroup rgNorth = settingsDialog.findViewById(R.id.settingsDlgNorthRadioGroup);

            //set pref units
            units = context.configSettings.getUnit();
            // Any stored unit other than the metric string selects Imperial, including values this
            // panel never writes.
            if (units.equals(context.getResources().getString(R.string.net_cell_metric)))
            {
                RadioButton radioButton = rgUnits.findViewById(R.id.settingsDlgMetric);
                radioButton.setChecked(true);
            }
            else
            {
                RadioButton radioButton = rgUnits.findViewById(R.id.settingsDlgImperial);
                radioButton.setChecked(true);
            }
            //set pref North
            north = context.configSettings.getNorth();
            // Likewise, any stored north other than the true-north string selects Magnetic.
            if (north.equals(context.getResources().getString(R.string.net_cell_trueNorth))) {
                RadioButton radioButton = rgNorth.findViewById(R.id.settingsDlgTrue);
                radioButton.setChecked(true);
            }
            else
            {
                RadioButton radioButton = rgNorth.findViewById(R.id.settingsDlgMagnetic);
                radioButton.setChecked(true);
            }

            //set Listener both radio groups
            rgUnits.setOnCheckedChangeListener(this);
            // Both groups get their listener only after the stored options are checked above, so
            // that first selection does not run onCheckedChanged. Both groups share one handler,
            // which tells them apart by the checked button's id.
            rgNorth.setOnCheckedChangeListener(this);

            //turn location on button
            LinearLayout turnLocation = settingsDialog.findViewById(R.id.settingsDlgLocService);
            // Posts a LocationService message through scheduleTask and leaves the panel open.
            turnLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.scheduleTask(LiveDataMsg.LocationService,null);
                }
            });
            //save button
            LinearLayout save = settingsDialog.findViewById(R.id.settingsDlgSave);
            // Copies every pending value into configSettings, closes the panel, and only then
            // posts a Save message. Back or an outside touch cancels the dialog without running
            // any of this.
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.configSettings.setGPS(gpsState);
                    context.configSettings.setGLONAS(glonasState);
                    context.configSettings.setGALILEO(galileoState);
                    context.configSettings.setBEIDOU(beidouState);
                    context.configSettings.setQZSS(qzssState);
                    context.configSettings.setSBAS(sbasState);
                    context.configSettings.setIRNSS(irnssState);
                    context.configSettings.setUNKNOWN(unknownState);
                    context.configSettings.setKEEPSCREENON(keepScreenOnState);
                    context.configSettings.setUnit(units);
                    context.configSettings.setNorth(north);
                    settingsDialog.dismiss();
                    context.scheduleTask(LiveDataMsg.Save,null);

                }
            });

            // An exception anywhere above, such as a missing view id or a failed layout-params
            // cast, leaves the dialog unshown with no message to the user.
            settingsDialog.show();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Stores the newly checked option as its resource string, so later equals comparisons against
     * the same resources match. The four ids span both radio groups, so the group argument is not
     * consulted, and ids outside these four are ignored. The values reach configSettings only on
     * Save.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        switch(checkedId){
            // metric units
            case R.id.settingsDlgMetric:
                try{
                    units = context.getResources().getString(R.string.net_cell_metric);
                }catch (Exception e){
                    //ignore
                }
                break;
            // imperial units
            case R.id.settingsDlgImperial:
                try{
                    units = context.getResources().getString(R.string.net_cell_imperial);
                }catch (Exception e){
                    //ignore
                }
                break;
            // true north
            case R.id.settingsDlgTrue:
                try{
                    north = context.getResources().getString(R.string.net_cell_trueNorth);
                }catch (Exception e){
                    //ignore
                }
                break;
            // magnetic north
            case R.id.settingsDlgMagnetic:
                try{
                    north = context.getResources().getString(R.string.net_cell_magneticNorth);
                }catch (Exception e){
                    //ignore
                }
                break;
        }
    }

    /**
     * Each toggle is a RadioButton. A RadioButton's own click can check it but never uncheck it,
     * so this handler flips the pending field and forces the button to match, which gives checkbox
     * behaviour. Example: with gpsState false, a click sets it true and checks the button; a
     * second click sets it false and unchecks it. Views other than these nine ids fall through
     * untouched.
     */
    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()) {
                case R.id.settingsDlgGPS:
                    //true will be checked else unchecked
                    gpsState = (!gpsState);
                    ((RadioButton)v).setChecked(gpsState);
                    break;
                case R.id.settingsDlgGLONAS:
                    //true will be checked else unchecked
                    glonasState = (!glonasState);
                    ((RadioButton)v).setChecked(glonasState);
                    break;
                case R.id.settingsDlgGALILEO:
                    //true will be checked else unchecked
                    galileoState = (!galileoState);
                    ((RadioButton)v).setChecked(galileoState);
                    break;
                case R.id.settingsDlgBEIDOU:
                    //true will be checked else unchecked
                    beidouState = (!beidouState);
                    ((RadioButton)v).setChecked(beidouState);
                    break;
                case R.id.settingsDlgQZSS:
                    //true will be checked else unchecked
                    qzssState = (!qzssState);
                    ((RadioButton)v).setChecked(qzssState);
                    break;
                case R.id.settingsDlgSBAS:
                    //true will be checked else unchecked
                    sbasState = (!sbasState);
                    ((RadioButton)v).setChecked(sbasState);
                    break;
                case R.id.settingsDlgIRNSS:
                    //true will be checked else unchecked
                    irnssState = (!irnssState);
                    ((RadioButton)v).setChecked(irnssState);
                    break;
                case R.id.settingsDlgUnknown:
                    //true will be checked else unchecked
                    unknownState = (!unknownState);
                    ((RadioButton) v).setChecked(unknownState);
                    break;
                case R.id.settingsDlgScreenOn:
                    //true will be checked else unchecked
                    keepScreenOnState = (!keepScreenOnState);
                    ((RadioButton) v).setChecked(keepScreenOnState);
                    break;
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Builds the satellite panel pinned to the top left, binds every view it later updates into
     * fields, and fills in the accuracy, declination and DOP values passed in. Satellite counts
     * and the CNR bar are not set here; they arrive later through an UpdateSatelDialogSatelInfo
     * message. Each call replaces satelLiteDialog and all view fields, so later updates reach only
     * the newest dialog.
     */
    public void showSatellitesDialog(String declinationStr, float horizontalAccuracy ,float verticalAccuracy ,String hdop, String vdop, String pdop, int triangleTopMargin) {

        try {
            // The field is assigned before show, but satellite updates check isShowing, so any
            // that arrive before show completes are dropped.
            satelLiteDialog = new Dialog(context);
            satelLiteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            satelLiteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            satelLiteDialog.setCancelable(true);
            Window satelLiteDialogWindow = satelLiteDialog.getWindow();
            //Layout -> top left
            WindowManager.LayoutParams layoutParamsSatelLities = satelLiteDialogWindow.getAttributes();
            layoutParamsSatelLities.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParamsSatelLities.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParamsSatelLities.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            satelLiteDialogWindow.setAttributes(layoutParamsSatelLities);

            satelLiteDialog.setContentView(R.layout.net_cell_satellites_dialog);


            ImageView triangle = satelLiteDialog.findViewById(R.id.satellitesDlgTriangle);
            RelativeLayout.LayoutParams triangleParams = (RelativeLayout.LayoutParams) triangle.getLayoutParams();
            triangleParams.setMargins(0,triangleTopMargin,0,0);

            LinearLayout verAccuracy = satelLiteDialog.findViewById(R.id.satellitesDlgVerAccuracy);
            // The vertical accuracy row is shown only from Android 8.0 (API 26), the level from
            // which the platform Location reports vertical accuracy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                verAccuracy.setVisibility(View.VISIBLE);
            }else
                {
                    verAccuracy.setVisibility(View.GONE);
                }

            // Every field must be bound before the update calls below, which write through these
            // fields.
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
            declination = satelLiteDialog.findViewById(R.id.satelLitesDlgDeclination);
            satelDlgHdop = satelLiteDialog.findViewById(R.id.satelLitesDlgHdop);
            satelDlgVdop = satelLiteDialog.findViewById(R.id.satelLitesDlgVdop);
            satelDlgPdop = satelLiteDialog.findViewById(R.id.satelLitesDlgPdop);
            satelDlgTdop = satelLiteDialog.findViewById(R.id.satelLitesDlgTdop);
            satelDlgGdop = satelLiteDialog.findViewById(R.id.satelLitesDlgGdop);

            redView = satelLiteDialog.findViewById(R.id.satelLitesDlgRedView);
            orangeView = satelLiteDialog.findViewById(R.id.satelLitesDlgOrangeView);
            yellowView = satelLiteDialog.findViewById(R.id.satelLitesDlgYellowView);
            lightGreenView = satelLiteDialog.findViewById(R.id.satelLitesDlgLightGreenView);
            greenView = satelLiteDialog.findViewById(R.id.satelLitesDlgGreenView);

            // Initial values go through the same methods the observer uses, so the first display
            // is formatted the same way as later updates.
            updateSatelDialogDeclinAccurInfo(horizontalAccuracy,verticalAccuracy,declinationStr);
            updateSatelDialogDopInfo(hdop,vdop,pdop);

            satelLiteDialog.show();

        } catch (Exception e) {
            //ignore
        }

    }

    /**
     * Counts satellites in view and in use (isFixed) for each constellation and averages their snr
     * into a CNR value that drives the bar. It then writes the counts and colours into the dialog.
     * It does nothing unless the satellites dialog exists and is showing. The overall in-view
     * figure is the list size, and the overall in-use figure counts every isFixed entry across all
     * constellations.
     */
    private void updateSatelDialogSatelInfo(ArrayList<SatelliteInfo> satellitesInfo){
        try{
            if((satelLiteDialog!=null) && (satelLiteDialog.isShowing())) {
                int visibleSatellites = satellitesInfo.size();
                int gpsVisibleSatellites = 0;
                int gpsUseSatellites = 0;
                int galVisibleSatellites = 0;
                int galUseSatellites = 0;
                int qzsVisibleSatellites = 0;
                int qzsUseSatellites = 0;
                int gloVisibleSatellites = 0;
                int gloUseSatellites = 0;
                int beiVisibleSatellites = 0;
                int beiUseSatellites = 0;
                int sbaVisibleSatellites = 0;
                int sbaUseSatellites = 0;
                int irnVisibleSatellites = 0;
                int irnUseSatellites = 0;
                int unknownVisibleSatellites = 0;
                int unknownUseSatellites = 0;
                int useSatellites = 0;

                int totalSatellites = 0;
                float totalSatellitesSnr = 0;
                float cnr = 0;
                for (int i = 0; i < satellitesInfo.size(); i++) {
                    SatelliteInfo inVSatel = satellitesInfo.get(i);
                    totalSatellites++;
                    totalSatellitesSnr = totalSatellitesSnr + inVSatel.snr;

                    if (inVSatel.isFixed)
                        useSatellites++;

                    // Constellation values the switch does not name share the Unknown bucket with
                    // CONSTELLATION_UNKNOWN. Each satellite raises exactly one in-view counter, so
                    // the eight in-view counts always add up to the list size.
                    switch (inVSatel.type) {
                        case GnssStatus.CONSTELLATION_QZSS:
                            qzsVisibleSatellites++;
                            if (inVSatel.isFixed)
                                qzsUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_GLONASS:
                            gloVisibleSatellites++;
                            if (inVSatel.isFixed)
                                gloUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_BEIDOU:
                            beiVisibleSatellites++;
                            if (inVSatel.isFixed)
                                beiUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_GALILEO:
                            galVisibleSatellites++;
                            if (inVSatel.isFixed)
                                galUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_SBAS:
                            sbaVisibleSatellites++;
                            if (inVSatel.isFixed)
                                sbaUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_GPS:
                            gpsVisibleSatellites++;
                            if (inVSatel.isFixed)
                                gpsUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_IRNSS:
                            irnVisibleSatellites++;
                            if (inVSatel.isFixed)
                                irnUseSatellites++;
                            break;
                        case GnssStatus.CONSTELLATION_UNKNOWN:
                            unknownVisibleSatellites++;
                            if (inVSatel.isFixed)
                                unknownUseSatellites++;
                            break;
                        default:
                            unknownVisibleSatellites++;
                            if (inVSatel.isFixed)
                                unknownUseSatellites++;
                            break;
                    }
                }
                // Mean snr over all satellites. For an empty list this is 0f/0, which is NaN in
                // float arithmetic; NaN fails every range test below, so the final else hides the
                // whole bar.
                cnr = totalSatellitesSnr / totalSatellites;

                // CNR bar: segments below the current range get full weight,
                // the current segment is weighted by cnr divided by its upper bound
                if (0 <= cnr && cnr < 10) {
                    // Example: a cnr of 5 gives red a weight of 0.5 and hides the other four
                    // segments.
                    LinearLayout.LayoutParams redViewParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    redViewParams.weight = cnr / 10;
                    redView.setLayoutParams(redViewParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.GONE);
                    yellowView.setVisibility(View.GONE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);
                } else if (10 <= cnr && cnr < 20) {
                    // Example: a cnr of 15 gives red 1 and orange 15/20 = 0.75. At exactly 10,
                    // orange starts at 0.5, not 0.
                    LinearLayout.LayoutParams redViewParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    redViewParams.weight = 1;
                    redView.setLayoutParams(redViewParams);

                    LinearLayout.LayoutParams orangeViewParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    orangeViewParams.weight = cnr / 20;
                    orangeView.setLayoutParams(orangeViewParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.GONE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);

                } else if (20 <= cnr && cnr < 30) {
                    // Example: a cnr of 25 gives red and orange 1 each and yellow 25/30, about
                    // 0.83.
                    LinearLayout.LayoutParams
                            redViewParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    redViewParams.weight = 1;
                    redView.setLayoutParams(redViewParams);

                    LinearLayout.LayoutParams orangeViewParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    orangeViewParams.weight = 1;
                    orangeView.setLayoutParams(orangeViewParams);

                    LinearLayout.LayoutParams yellowViewParams = (LinearLayout.LayoutParams) yellowView.getLayoutParams();
                    yellowViewParams.weight = cnr / 30;
                    yellowView.setLayoutParams(yellowViewParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.VISIBLE);
                    lightGreenView.setVisibility(View.GONE);
                    greenView.setVisibility(View.GONE);
                } else if (30 <= cnr && cnr < 50) {
                    // Example: a cnr of 40 gives the first three segments 1 each and light green
                    // 40/50 = 0.8.
                    LinearLayout.LayoutParams redViewParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    redViewParams.weight = 1;
                    redView.setLayoutParams(redViewParams);

                    LinearLayout.LayoutParams orangeViewParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    orangeViewParams.weight = 1;
                    orangeView.setLayoutParams(orangeViewParams);

                    LinearLayout.LayoutParams yellowViewParams = (LinearLayout.LayoutParams) yellowView.getLayoutParams();
                    yellowViewParams.weight = 1;
                    yellowView.setLayoutParams(yellowViewParams);

                    LinearLayout.LayoutParams lightGreenViewParams = (LinearLayout.LayoutParams) lightGreenView.getLayoutParams();
                    lightGreenViewParams.weight = cnr / 50;

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.VISIBLE);
                    lightGreenView.setVisibility(View.VISIBLE);
                    greenView.setVisibility(View.GONE);

                } else if (50 <= cnr && cnr < 100) {
                    // Example: a cnr of 75 gives four full segments and green 75/100 = 0.75.
                    LinearLayout.LayoutParams redViewParams = (LinearLayout.LayoutParams) redView.getLayoutParams();
                    redViewParams.weight = 1;
                    redView.setLayoutParams(redViewParams);

                    LinearLayout.LayoutParams orangeViewParams = (LinearLayout.LayoutParams) orangeView.getLayoutParams();
                    orangeViewParams.weight = 1;
                    orangeView.setLayoutParams(orangeViewParams);

                    LinearLayout.LayoutParams yellowViewParams = (LinearLayout.LayoutParams) yellowView.getLayoutParams();
                    yellowViewParams.weight = 1;
                    yellowView.setLayoutParams(yellowViewParams);

                    LinearLayout.LayoutParams lightGreenViewParams = (LinearLayout.LayoutParams) lightGreenView.getLayoutParams();
                    lightGreenViewParams.weight = 1;
                    lightGreenView.setLayoutParams(lightGreenViewParams);

                    LinearLayout.LayoutParams greenViewParams = (LinearLayout.LayoutParams) greenView.getLayoutParams();
                    greenViewParams.weight = cnr / 100;
                    greenView.setLayoutParams(greenViewParams);

                    redView.setVisibility(View.VISIBLE);
                    orangeView.setVisibility(View.VISIBLE);
                    yellowView.setVisibility(View.VISIBLE);
                    lightGreenView.setVisibility(View.VISIBLE);
                    greenView.setVisibility(View.VISIBLE);

                } else
                    {
                        // Negative means, means of 100 or more, and NaN all land here and hide
                        // every segment. Segments set to GONE take no space, so the visible
                        // weights share the bar.
                        redView.setVisibility(View.GONE);
                        orangeView.setVisibility(View.GONE);
                        yellowView.setVisibility(View.GONE);
                        lightGreenView.setVisibility(View.GONE);
                        greenView.setVisibility(View.GONE);
                    }

                // In-use text turns white when at least one satellite is used and gray when none
                // is. Each constellation row below repeats this rule for its own count.
                satelDlgInView.setText(String.valueOf(visibleSatellites));
                satelDlgInUse.setText(String.valueOf(useSatellites));

                if (useSatellites > 0) {
                    satelDlgInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }

                satelDlgGpsInView.setText(String.valueOf(gpsVisibleSatellites));
                satelDlgGpsInUse.setText(String.valueOf(gpsUseSatellites));

                if (gpsUseSatellites > 0) {
                    satelDlgGpsInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgGpsInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                // The ring and icon follow the in-view count, not the in-use count, so a
                // constellation that is seen but not used still shows green with the on icon.
                if (gpsVisibleSatellites > 0) {
                    satelDlgGpsCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgGpsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgGpsCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgGpsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                satelDlgGalInView.setText(String.valueOf(galVisibleSatellites));
                satelDlgGalInUse.setText(String.valueOf(galUseSatellites));

                if (galUseSatellites > 0) {
                    satelDlgGalInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgGalInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (galVisibleSatellites > 0) {
                    satelDlgGalCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgGalSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgGalCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgGalSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                satelDlgQzsInView.setText(String.valueOf(qzsVisibleSatellites));
                satelDlgQzsInUse.setText(String.valueOf(qzsUseSatellites));

                if (qzsUseSatellites > 0) {
                    satelDlgQzsInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgQzsInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (qzsVisibleSatellites > 0) {
                    satelDlgQzsCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgQzsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgQzsCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgQzsSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                satelDlgGloInView.setText(String.valueOf(gloVisibleSatellites));
                satelDlgGloInUse.setText(String.valueOf(gloUseSatellites));

                if (gloUseSatellites > 0) {
                    satelDlgGloInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgGloInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (gloVisibleSatellites > 0) {
                    satelDlgGloCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgGloSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgGloCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgGloSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                satelDlgBeiInView.setText(String.valueOf(beiVisibleSatellites));
                satelDlgBeiInUse.setText(String.valueOf(beiUseSatellites));

                if (beiUseSatellites > 0) {
                    satelDlgBeiInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {

                    satelDlgBeiInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (beiVisibleSatellites > 0) {
                    satelDlgBeiCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgBeiSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgBeiCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgBeiSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                satelDlgSbaInView.setText(String.valueOf(sbaVisibleSatellites));
                satelDlgSbaInUse.setText(String.valueOf(sbaUseSatellites));

                if (sbaUseSatellites > 0) {
                    satelDlgSbaInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgSbaInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (sbaVisibleSatellites > 0) {
                    satelDlgSbaCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgSbaSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgSbaCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgSbaSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                satelDlgIrnInView.setText(String.valueOf(irnVisibleSatellites));
                satelDlgIrnInUse.setText(String.valueOf(irnUseSatellites));

                if (irnUseSatellites > 0) {
                    satelDlgIrnInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgIrnInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (irnVisibleSatellites > 0) {
                    satelDlgIrnCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgIrnSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgIrnCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgIrnSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }

                // The Unknown row also holds satellites of any constellation value not matched in
                // the switch above.
                satelDlgUnkInView.setText(String.valueOf(unknownVisibleSatellites));
                satelDlgUnkInUse.setText(String.valueOf(unknownUseSatellites));

                if (unknownUseSatellites > 0) {
                    satelDlgUnkInUse.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    satelDlgUnkInUse.setTextColor(context.getResources().getColor(R.color.net_cell_satellite_dialog_gray));
                }
                if (unknownVisibleSatellites > 0) {
                    satelDlgUnkCycle.setBackgroundResource(R.drawable.net_cell_green_cycle);
                    satelDlgUnkSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_on_icon));
                } else {
                    satelDlgUnkCycle.setBackgroundResource(R.drawable.net_cell_gray_cycle);
                    satelDlgUnkSatelImg.setImageDrawable(context.getResources().getDrawable(R.drawable.net_cell_satteliete_off_icon));
                }
            }
        }catch(Exception e) {
            //ignore
        }
    }
    /**
     * Shows horizontal and vertical accuracy in metres and in feet (factor 3.28), each cut to one
     * decimal place, plus the declination followed by a degree sign. The cut works on the decimal
     * string: for 3.456 the text "3.456" has its dot at index 1, so substring(0, 3) gives "3.4";
     * in feet, 3.456 * 3.28 = 11.33... gives "11.3". Values are truncated, not rounded, so 2.99
     * shows as "2.9". Text without a dot, such as "NaN", is shown whole.
     */
    private void updateSatelDialogDeclinAccurInfo(float accHorizontal,float accVertical,String declination) {
        // Unlike the satellite count update, this makes no isShowing check. Before any satellites
        // dialog exists the view fields are null and the NullPointerException is dropped; after a
        // dialog is closed, the text goes to that dialog's hidden views.
        try {

            String hAccuracyMeter = String.valueOf(accHorizontal);
            if (hAccuracyMeter.contains(".")) {
                int indexof = hAccuracyMeter.indexOf(".");
                int indexTo = indexof + 2;
                hAccuracyMeter = hAccuracyMeter.substring(0, indexTo);
            }

            // The float is widened to double for the multiplication, so the string is the double
            // form of the product.
            String hAccuracyFoot = String.valueOf((accHorizontal * 3.28));
            if (hAccuracyFoot.contains(".")) {
                int indexof = hAccuracyFoot.indexOf(".");
                int indexTo = indexof + 2;
                hAccuracyFoot = hAccuracyFoot.substring(0, indexTo);
            }

            String vAccuracyMeter = String.valueOf(accVertical);
            if (vAccuracyMeter.contains(".")) {
                int indexof = vAccuracyMeter.indexOf(".");
                int indexTo = indexof + 2;
                vAccuracyMeter = vAccuracyMeter.substring(0, indexTo);
            }

            String vAccuracyFoot = String.valueOf((accVertical * 3.28));
            if (vAccuracyFoot.contains(".")) {
                int indexof = vAccuracyFoot.indexOf(".");
                int indexTo = indexof + 2;
                vAccuracyFoot = vAccuracyFoot.substring(0, indexTo);
            }

            accurHorizontalMeter.setText(hAccuracyMeter + " M");
            accurHorizontalFoot.setText(hAccuracyFoot + " F");

            accurVerticalMeter.setText(vAccuracyMeter + " M");
            accurVerticalFoot.setText(vAccuracyFoot + " F");

            // this.declination is the TextView field; the bare name is the string parameter.
            this.declination.setText(declination + " " + "\u00B0");
        }catch(Exception e) {
            //ignore
        }
    }
    /**
     * Writes the three DOP strings exactly as given, with no formatting. With no satellites dialog
     * yet, the null views throw and the catch drops the update.
     */
    private void updateSatelDialogDopInfo(String hdop,String vdop,String pdop) {
        try {
            satelDlgHdop.setText(hdop);
            satelDlgVdop.setText(vdop);
            satelDlgPdop.setText(pdop);
        }catch(Exception e){
            //ignore
        }
    }
    /**
     * Routes each TaskInfo by its liveDataMsg to one of the three update methods; all other
     * messages are ignored. Payloads are checked only by their outer type. A satellite update
     * needs an ArrayList of SatelliteInfo; an accuracy update needs an Object[] of {Float
     * horizontal, Float vertical, String declination}; a DOP update needs an Object[] of {String
     * hdop, String vdop, String pdop}. A wrong element type, a short array, or a null message or
     * liveDataMsg throws, and the catch drops it.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateSatelDialogSatelInfo:
                        if (taskInfo.data instanceof ArrayList) {
                            // The cast is unchecked. A wrong element type fails only when
                            // updateSatelDialogSatelInfo reads an element, inside that method's
                            // own catch.
                            ArrayList<SatelliteInfo> satellitesInfo = (ArrayList<SatelliteInfo>)taskInfo.data;
                            updateSatelDialogSatelInfo(satellitesInfo);
                        }
                        break;
                    case UpdateSatelDialogDeclinAccurInfo:
                        if (taskInfo.data instanceof Object[]) {
                            Object[] data = (Object[]) taskInfo.data;
                             // Casting an Object to float unboxes it, so these elements must be
                             // Float; a Double, for example, throws ClassCastException.
                             float accuracyHorizontal = (float) data[0];
                             float accuracyVertical = (float) data[1];
                             String declination = (String) data[2];
                            updateSatelDialogDeclinAccurInfo(accuracyHorizontal,accuracyVertical,declination);
                        }
                        break;
                    case UpdateSatelDialogDopInfo:
                        if (taskInfo.data instanceof Object[]) {
                            Object[] data = (Object[]) taskInfo.data;
                            String hdop = (String) data[0];
                            String vdop = (String) data[1];
                             String pdop = (String) data[2];
                            updateSatelDialogDopInfo(hdop,vdop,pdop);
                        }
                        break;
                }
            } catch (Exception e){
                //ignore
            }
        }
    };
    /**
     * Task stream taken from the activity in the constructor; the observer is registered only
     * while this is still null.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Asks the user to turn on location. The dialog cannot be cancelled by back or an outside
     * touch, so it ends only through its two buttons, each of which posts a message through
     * scheduleTask.
     */
    public void showGPSEnableDialog() {
        try {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.net_cell_gps_enable_dialog);

            Button noBtn = dialog.findViewById(R.id.gpsEnableDlgNoBtn);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No dismisses first and then posts GPSDisabled; Yes, below, posts
                    // LocationService and then dismisses.
                    dialog.dismiss();
                    context.scheduleTask(LiveDataMsg.GPSDisabled,null);
                }
            });

            Button yesBtn = dialog.findViewById(R.id.gpsEnableDlgYesBtn);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.scheduleTask(LiveDataMsg.LocationService,null);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Shows the compass calibration notice. It can be cancelled, and its Close and OK controls
     * only dismiss it.
     */
    public void showCalibrationDlg() {
        try {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.net_cell_calibration_dialog);

            LinearLayout close = dialog.findViewById(R.id.calibrationDlgClose);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button dontShowAgain = dialog.findViewById(R.id.calibrationDlgDontShowAgainLyt);
            dontShowAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the calibration flag in configSettings and closes the notice. Unlike
                    // the settings Save button, this posts no Save message.
                    context.configSettings.setCalibration(false);
                    dialog.dismiss();
                }
            });

            Button okBtn = dialog.findViewById(R.id.calibrationDlgOk);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            //ignore
        }
    }

}
