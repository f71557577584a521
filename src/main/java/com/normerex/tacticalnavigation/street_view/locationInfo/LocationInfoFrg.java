/*
 * Shows a top-anchored dialog with two tabs of facts about a place: the point chosen in the street
 * view, called the cross point, and the device's own location. Each tab gets a ticking clock,
 * coordinates in four formats, weather, an address and an altitude, plus Save and Share actions.
 * The host activity calls setInfo before showing the dialog. onCreateDialog builds the views and
 * starts two timers, and onResume then fills the coordinate labels and sends weather, address and
 * altitude requests through the activity's scheduleTask. Each request carries a "Done" tag, and
 * taskInfoObserver routes the result that comes back with that tag to the matching tab. Save
 * appends to the activity's pin library and stores it as JSON in its settings, while onDismiss
 * stops both timers and shows the caller's layout again.
 */
package com.normerex.tacticalnavigation.street_view.locationInfo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.common.CoordinateConverter;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.model.PinInfo;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.model.WeatherInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Acts as the click listener and the touch listener for its own buttons, so onClick and onTouch
 * both tell the sources apart by view id.
 */
public class LocationInfoFrg extends DialogFragment  implements View.OnClickListener, View.OnTouchListener {
    // region Class Members
    private StreetViewPrepareActivity context;
    /**
     * Built in onCreateDialog. The observer checks that it is non-null and showing before it
     * touches any view, so results that arrive before creation or after dismissal are dropped.
     */
    private Dialog dialog;
    /**
     * One-shot flag. setInfo sets it and onResume clears it, so defaults and network requests run
     * once per setInfo call and not on every resume.
     */
    private boolean sendRequests = true;
    /**
     * Loads only drawable resources here: the selected-tab image and the Celsius or Fahrenheit
     * unit icon.
     */
    private Picasso picasso = Picasso.get();
    /**
     * The activity's TaskInfo LiveData. onResume assigns it at most once per instance, so the
     * observer is never registered twice.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Read without null checks in the defaults, the requests, retry, save and share. A null value
     * surfaces as exceptions that the surrounding catch blocks record.
     */
    private LatLng crossPointLocation;
    /**
     * A Location, not a LatLng. It supplies latitude, longitude and also the altitude shown on the
     * your-location tab, which is never requested from the network.
     */
    private Location yourLocationLatLng;
    /**
     * Applied to the close layout's height in onCreateDialog, so setInfo must run before the
     * dialog is created for the value to take effect.
     */
    private int closeLytHeight;
    /**
     * A layout owned by the caller. The 500 ms image runnable hides it after the dialog is
     * created, and onDismiss makes it visible again.
     */
    private LinearLayout locationInfoLyt;
    private LinearLayout closeLyt;
    private LinearLayout closeBtn;
    // Tabs
    private LinearLayout leftTabLyt;
    private LinearLayout rightTabLyt;
    /**
     * Shows which tab is active; onClick swaps between the left and right selected-tab drawables.
     */
    private ImageView selectedTabImg;
    // Cross Point Info
    private LinearLayout crossPointInfoLyt;
    private TextView crossPointDayTxt ;
    private TextView crossPointLocalTime;
    private TextView crossPointGmtTime;
    private TextView crossPointAddress;
    /**
     * The progress bar, weather layout and error layout below form three exclusive states. The
     * start state comes from the layout resource; the observer and the retry button switch between
     * them.
     */
    private ProgressBar crossPointProgressBar;
    private LinearLayout crossPointWeatherLyt;
    private LinearLayout crossPointErrorLyt;
    /**
     * Hidden when the activity's month or year string is empty, and otherwise reads "Street View -
     * <month> <year>".
     */
    private TextView crossPointStreetViewVersion;
    private TextView crossPointCurrentTmp;
    private ImageView crossPointTmpUnitImg;
    private TextView crossPointLowTmp;
    private TextView crossPointHighTmp;
    private TextView crossPointWindTxt;
    private TextView crossPointVisibilityTxt;
    private TextView crossPointSunRiseTxt;
    private TextView crossPointSunSetTxt;
    private TextView crossPointPressureTxt;
    private TextView crossPointAltitudeTxt;
    private TextView crossPointDecDegsTxt;
    private TextView crossPointDecMinsTxt;
    private TextView crossPointDegMinSecsTxt;
    private TextView crossPointMGRSTxt;
    /**
     * Shows the number of pins in pinsInfo.dropPins. After a save with pins it is overwritten with
     * a literal zero text.
     */
    private TextView crossPointInfoPinsCount;
    private LinearLayout crossPointInfoSaveLyt;
    private LinearLayout crossPointInfoShareLyt;
    /**
     * Resends the cross point weather request, and also the address and altitude requests when
     * their labels show a failure text.
     */
    private Button crossPointRetryBtn;
    // My Location Info
    private LinearLayout yourLocationInfoLyt;
    private TextView yourLocationDayTxt;
    private TextView yourLocationLocalTime;
    private TextView yourLocationGmtTime;
    private TextView yourLocationAddress;
    private ProgressBar yourLocationProgressBar;
    private LinearLayout yourLocationWeatherLyt;
    private LinearLayout yourLocationErrorLyt;
    private TextView yourLocationStreetViewVersion;
    private TextView yourLocationCurrentTmp;
    private ImageView yourLocationTmpUnitImg;
    private TextView yourLocationLowTmp;
    private TextView yourLocationHighTmp;
    private TextView yourLocationWindTxt;
    private TextView yourLocationVisibilityTxt;
    private TextView yourLocationSunRiseTxt;
    private TextView yourLocationSunSetTxt;
    private TextView yourLocationPressureTxt;
    private TextView yourLocationAltitudeTxt;
    private TextView yourLocationInfoDecDegsTxt;
    private TextView yourLocationInfoDecMinsTxt;
    private TextView yourLocationInfoDegMinSecsTxt;
    private TextView yourLocationInfoMGRSTxt;
    private LinearLayout yourLocationInfoSaveLyt;
    private LinearLayout yourLocationInfoShareLyt;
    private Button yourLocationRetryBtn;
    // Pins
    private PinsInfo pinsInfo;
    /**
     * Serializes the activity's whole totalPinsInfo list on every save, not just the new entry.
     */
    private Gson gson = new Gson();
    // endregion Class Members

    // region Set Info
    public void setInfo(LatLng crossPointLocation, Location yourLocationLatLng, int closeLytHeight, LinearLayout locationInfoLyt, PinsInfo pinsInfo) {
        // Stores the inputs by reference. pinsInfo is the caller's object, and a save with pins
        // stamps its date and puts that same object into the library.
        try {
            this.crossPointLocation = crossPointLocation;
            this.yourLocationLatLng = yourLocationLatLng;
            this.closeLytHeight = closeLytHeight;
            this.locationInfoLyt = locationInfoLyt;
            this.pinsInfo = pinsInfo;

            // Re-arms the one-shot flag, so calling setInfo again on a reused instance makes the
            // next onResume repeat the defaults and all requests.
            sendRequests = true;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    // endregion Set Info

    // region DialogFragment Methods
    @Override
    public void onAttach(@NonNull Context context) {
        // The fragment depends on being hosted by StreetViewPrepareActivity, because it uses that
        // activity's scheduleTask, methods, configSettings, totalPinsInfo and task LiveData.
        try {
            super.onAttach(context);
            // If the host is another activity, the cast throws, the exception is recorded, and
            // context keeps its previous value.
            this.context = (StreetViewPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        // Runs after onCreateDialog, so every view field is already looked up when defaults are
        // written here.
        try {
            super.onResume();

            // The null check keeps the observer from being added again on later resumes of the
            // same instance.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity is the lifecycle owner, so the subscription outlives a dismissal
                // and ends with the activity. This is why every result branch checks that the
                // dialog is showing.
                taskInfoChanged.observe(context, taskInfoObserver);
            }


            // The flag is cleared before the work starts. An exception in the defaults therefore
            // does not cause a retry on the next resume.
            if (sendRequests) {
                sendRequests = false;

                // Set Defaults
                setCrossPointDefaults();
                // Defaults come before the requests, so the coordinate labels are filled at once
                // while weather, address and altitude are still pending.
                setYourLocationDefaults();

                // Request For Details
                prepareToGetInfo();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Cancels a pending hide of the caller's layout and restores its visibility. It also stops
        // the clock loop, which otherwise reposts itself every second without end.
        try {
            super.onDismiss(dialog);

            // First Clear the Handler
            locationInfoImgHandler.removeCallbacks(locationInfoImgRunnable);
            // The hide runnable is removed first. Without that, a dismissal within 500 ms of
            // creation would restore the layout and then have the pending runnable hide it again.
            if (locationInfoLyt != null) locationInfoLyt.setVisibility(View.VISIBLE);


            // Clear Time Handler...
            timeHandler.removeCallbacks(timeRunnable);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds a plain Dialog instead of inflating a fragment view: no title, transparent
     * background, no dimming, full width, content height, pinned to the top. It uses context, so
     * onAttach must already have run.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is created from the activity and stored in the field that the observer's
        // isShowing guard reads.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shapes show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This Line (FLAG_DIM_BEHIND) Tell Us We Want Dim Background But We Need To Remove It.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.street_view_fragment_location_info);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current attributes first, so the flags already set, such as the cleared dim
        // flag, survive when only width, height and gravity are replaced.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        dialog.getWindow().setAttributes(params);

        // Every lookup below expects the ids to exist in street_view_fragment_location_info. A
        // missing id leaves a null field, and the next call on it throws into this catch, skipping
        // the rest, including the timer posts.
        try {
            // region Tabs
            leftTabLyt = dialog.findViewById(R.id.locationInfoLeftTabLyt);
            rightTabLyt = dialog.findViewById(R.id.locationInfoRightTabLyt);
            selectedTabImg = dialog.findViewById(R.id.locationInfoSelectedTabImg);
            crossPointInfoLyt = dialog.findViewById(R.id.locationInfoCrossPointLyt);
            yourLocationInfoLyt = dialog.findViewById(R.id.locationInfoMyLocationLyt);
            closeLyt = dialog.findViewById(R.id.locationInfoCloseLyt);
            closeBtn = dialog.findViewById(R.id.locationInfoCloseBtn);
            // Set Close Lyt Height
            LinearLayout.LayoutParams closeLytParams = (LinearLayout.LayoutParams) closeLyt.getLayoutParams();
            // Changes the existing params object in place before the first layout pass, so the
            // height from setInfo is used when the dialog is first measured.
            closeLytParams.height = closeLytHeight;
            // Set ClickListener
            leftTabLyt.setOnClickListener(this);
            // The tab layouts and the close button share onClick, where the view id picks the
            // branch.
            rightTabLyt.setOnClickListener(this);
            closeBtn.setOnClickListener(this);
            // endregion Tabs

            // region Cross Point Info
            // Time Info
            crossPointDayTxt  = dialog.findViewById(R.id.crossPointInfoDayTxt );
            crossPointLocalTime = dialog.findViewById(R.id.crossPointInfoLocalTimeTxt);
            crossPointGmtTime = dialog.findViewById(R.id.crossPointInfoGMTTimeTxt);
            // Address
            crossPointAddress = dialog.findViewById(R.id.crossPointInfoAddress);
            // Street View
            crossPointStreetViewVersion = dialog.findViewById((R.id.crossPointInfoStreetViewVersion));
            // Current Temp
            crossPointCurrentTmp = dialog.findViewById(R.id.crossPointInfoCurrentTmp);
            // Low State
            crossPointLowTmp = dialog.findViewById(R.id.crossPointInfoLowTmp);
            // High State
            crossPointHighTmp = dialog.findViewById(R.id.crossPointInfoHighTmp);
            // Wind State
            crossPointWindTxt = dialog.findViewById(R.id.crossPointInfoWind);
            // Visibility State
            crossPointVisibilityTxt = dialog.findViewById(R.id.crossPointInfoVisibility);
            // Sun Set State
            crossPointSunSetTxt = dialog.findViewById(R.id.crossPointInfoSunSetTxt);
            // Sun Rise State
            crossPointSunRiseTxt = dialog.findViewById(R.id.crossPointInfoSunRiseTxt);
            // Temp > Unit
            crossPointTmpUnitImg = dialog.findViewById((R.id.crossPointInfoTmpUnitImg));
            // Pressure Txt
            crossPointPressureTxt = dialog.findViewById(R.id.crossPointInfoPressureTxt);
            // Altitude Txt
            crossPointAltitudeTxt = dialog.findViewById(R.id.crossPointInfoAltitudeTxt);
            // Info Lat Lng
            crossPointDecDegsTxt = dialog.findViewById(R.id.crossPointInfoDecDegsTxt);
            crossPointDecMinsTxt = dialog.findViewById(R.id.crossPointInfoDecMinsTxt);
            crossPointDegMinSecsTxt = dialog.findViewById(R.id.crossPointInfoDegMinSecsTxt);
            crossPointMGRSTxt = dialog.findViewById(R.id.crossPointInfoMGRSTxt);
            // Main Weather State
            crossPointWeatherLyt = dialog.findViewById(R.id.crossPointInfoWeatherLyt);
            // Main Error State
            crossPointErrorLyt = dialog.findViewById(R.id.crossPointInfoErrorLyt);
            // Main Progress State
            crossPointProgressBar = dialog.findViewById(R.id.crossPointInfoWeatherProgressBar);
            // Cross Point Info Pins Count
            crossPointInfoPinsCount = dialog.findViewById(R.id.crossPointInfoPinsCount);
            // Save Btn
            crossPointInfoSaveLyt = dialog.findViewById(R.id.crossPointInfoSaveLyt);
            // Share Btn
            crossPointInfoShareLyt = dialog.findViewById(R.id.crossPointInfoShareLyt);
            // Retry Btn
            crossPointRetryBtn = dialog.findViewById(R.id.crossPointInfoRetryBtn);
            // Set ClickListener
            crossPointRetryBtn.setOnClickListener(this);
            // The save and share layouts get both listeners. onTouch only toggles the selected
            // state and returns false, so the click still fires.
            crossPointInfoSaveLyt.setOnClickListener(this);
            crossPointInfoShareLyt.setOnClickListener(this);
            crossPointInfoSaveLyt.setOnTouchListener(this);
            crossPointInfoShareLyt.setOnTouchListener(this);
            // endregion Cross Point Info

            // region Your Location Info
            // Time Info
            yourLocationDayTxt  = dialog.findViewById(R.id.yourLocationInfoDayTxt );
            yourLocationLocalTime = dialog.findViewById(R.id.yourLocationInfoLocalTimeTxt);
            yourLocationGmtTime = dialog.findViewById(R.id.yourLocationInfoGMTTimeTxt);
            // Address
            yourLocationAddress = dialog.findViewById(R.id.yourLocationInfoAddress);
            // Street View
            yourLocationStreetViewVersion = dialog.findViewById((R.id.yourLocationInfoStreetViewVersion));
            // Current Temp
            yourLocationCurrentTmp = dialog.findViewById(R.id.yourLocationInfoCurrentTmp);
            // Low State
            yourLocationLowTmp = dialog.findViewById(R.id.yourLocationInfoLowTmp);
            // High State
            yourLocationHighTmp = dialog.findViewById(R.id.yourLocationInfoHighTmp);
            // Wind State
            yourLocationWindTxt = dialog.findViewById(R.id.yourLocationInfoWind);
            // Visibility State
            yourLocationVisibilityTxt = dialog.findViewById(R.id.yourLocationInfoVisibility);
            // Sun Set State
            yourLocationSunSetTxt = dialog.findViewById(R.id.yourLocationInfoSunSetTxt);
            // Sun Rise State
            yourLocationSunRiseTxt = dialog.findViewById(R.id.yourLocationInfoSunRiseTxt);
            // Temp > Unit
            yourLocationTmpUnitImg = dialog.findViewById((R.id.yourLocationInfoTmpUnitImg));
            // Pressure Txt
            yourLocationPressureTxt = dialog.findViewById(R.id.yourLocationInfoPressureTxt);
            // Altitude Txt
            yourLocationAltitudeTxt = dialog.findViewById(R.id.yourLocationInfoAltitudeTxt);
            // Dec Degs
            yourLocationInfoDecDegsTxt = dialog.findViewById(R.id.yourLocationInfoDecDegsTxt);
            // Dec Mins
            yourLocationInfoDecMinsTxt = dialog.findViewById(R.id.yourLocationInfoDecMinsTxt);
            // Deg Min Sec
            yourLocationInfoDegMinSecsTxt = dialog.findViewById(R.id.yourLocationInfoDegMinSecsTxt);
            // MGRS
            yourLocationInfoMGRSTxt = dialog.findViewById(R.id.yourLocationInfoMGRSTxt);
            // Save
            yourLocationInfoSaveLyt = dialog.findViewById(R.id.yourLocationInfoSaveLyt);
            // Share
            yourLocationInfoShareLyt = dialog.findViewById(R.id.yourLocationInfoShareLyt);
            // Main Weather State
            yourLocationWeatherLyt = dialog.findViewById(R.id.yourLocationInfoWeatherLyt);
            // Main Error State
            yourLocationErrorLyt = dialog.findViewById(R.id.yourLocationInfoErrorLyt);
            // Main Progress State
            yourLocationProgressBar = dialog.findViewById(R.id.yourLocationInfoWeatherProgressBar);
            // Retry Btn
            yourLocationRetryBtn = dialog.findViewById(R.id.yourLocationInfoRetryBtn);
            // Set ClickListener
            yourLocationRetryBtn.setOnClickListener(this);
            // Same pairing as the cross point tab, again with onTouch for the pressed look and
            // onClick for the action.
            yourLocationInfoSaveLyt.setOnClickListener(this);
            yourLocationInfoShareLyt.setOnClickListener(this);
            yourLocationInfoSaveLyt.setOnTouchListener(this);
            yourLocationInfoShareLyt.setOnTouchListener(this);
            // endregion Your Location Info

            // Manage Time
            timeHandler.post(timeRunnable);
            // Manage Img
            locationInfoImgHandler.postDelayed(locationInfoImgRunnable , 500);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

        // The dialog is returned even when a lookup above threw. In that case the clock loop and
        // the delayed hide were never posted, because both posts sit at the end of the try block.
        return dialog;
    }
    // endregion DialogFragment Methods


    private void prepareToGetInfo() {
        // Sends five requests. Each payload array ends with the LiveDataMsg that the result should
        // carry, and that tag is what taskInfoObserver switches on to pick the tab and the field.
        try {
            // Requests
            Object[] cLatLng = {crossPointLocation.latitude, crossPointLocation.longitude, Enums.LiveDataMsg.GetWeatherCrossPointDone};
            // The weather payload is latitude, longitude and the reply tag, so the same GetWeather
            // task serves both tabs and only the tag tells the answers apart.
            context.scheduleTask(Enums.LiveDataMsg.GetWeather , cLatLng);


            // Uses the Location getters. The reply tag GetWeatherYourLocationDone sends the result
            // to the your-location tab.
            Object[] bLatLng = {yourLocationLatLng.getLatitude(), yourLocationLatLng.getLongitude(), Enums.LiveDataMsg.GetWeatherYourLocationDone};
            context.scheduleTask(Enums.LiveDataMsg.GetWeather , bLatLng);


            Object[] cAddress = {crossPointLocation, Enums.LiveDataMsg.GetAddressCrossPointDone};
            context.scheduleTask(Enums.LiveDataMsg.GetAddress , cAddress);


            // The address task takes a LatLng, as in the cross point payload, so the Location is
            // converted first.
            LatLng ll = new LatLng(yourLocationLatLng.getLatitude() , yourLocationLatLng.getLongitude());
            Object[] bAddress = {ll, Enums.LiveDataMsg.GetAddressYourLocationDone};
            context.scheduleTask(Enums.LiveDataMsg.GetAddress , bAddress);


            // Only the cross point altitude is requested; the your-location altitude comes from
            // the Location fix in setYourLocationDefaults.
            Object[] altitude = {crossPointLocation, Enums.LiveDataMsg.GetAltitudeCrossPointDone};
            context.scheduleTask(Enums.LiveDataMsg.GetAltitude , altitude);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // region Defaults
    private void setCrossPointDefaults() {
        // Writes the request-independent parts of the cross point tab: the street view version
        // label, four coordinate formats and the dropped-pin count.
        try {
            // Set Street View Version
            String month = context.methods.getMonth();
            String year = context.methods.getYear();
            // If either part is empty the label is hidden rather than shown half filled.
            if (month.equals("") || year.equals("")) {
                // Hide it
                crossPointStreetViewVersion.setVisibility(View.GONE);
            }
            else {
                crossPointStreetViewVersion.setText("Street View - " + month + " " + year);
            }

            // Set Lat Lng
            String decDegs = CoordinateConverter.decDegs(crossPointLocation.latitude) + "    " + CoordinateConverter.decDegs(crossPointLocation.longitude);
            String decMins = CoordinateConverter.decMins(crossPointLocation.latitude, true) + "    " + CoordinateConverter.decMins(crossPointLocation.longitude, false);
            String degMinSecs = CoordinateConverter.degMinSecs(crossPointLocation.latitude, true) + "    " + CoordinateConverter.degMinSecs(crossPointLocation.longitude, false);
            // MGRS gives a single string for the pair, so it is not split into latitude and
            // longitude like the other formats.
            String MGRS = CoordinateConverter.mgrsFromLatLon(crossPointLocation.latitude, crossPointLocation.longitude);
            crossPointDecDegsTxt.setText(decDegs);
            crossPointDecMinsTxt.setText(decMins);
            crossPointDegMinSecsTxt.setText(degMinSecs);
            crossPointMGRSTxt.setText(MGRS);

            // Set Count Of Pins Info
            if (pinsInfo.dropPins.size() == 1) {
                crossPointInfoPinsCount.setText(pinsInfo.dropPins.size() + "  Dropped Pin");
            }
            else {
                crossPointInfoPinsCount.setText(pinsInfo.dropPins.size() + "  Dropped Pins");
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same layout as the cross point defaults, plus an altitude label taken from the Location fix.
     * There is no pin count on this tab.
     */
    private void setYourLocationDefaults() {
        try {
            // Set Street View Version
            String month = context.methods.getMonth();
            String year = context.methods.getYear();
            if (month.equals("") || year.equals("")) {
                // Hide it
                yourLocationStreetViewVersion.setVisibility(View.GONE);
            }
            else {
                yourLocationStreetViewVersion.setText("Street View - " + month + " " + year);
            }

            // Set Lat Lng
            double lat = yourLocationLatLng.getLatitude();
            double lng = yourLocationLatLng.getLongitude();
            // Taken straight from the Location. A fix without altitude data reports 0.0, which
            // then shows as "0.0 M" or its converted form.
            double altitude = yourLocationLatLng.getAltitude();
            String decDegs = CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lng);
            String decMins = CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lng, false);
            String degMinSecs = CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lng, false);
            String MGRS = CoordinateConverter.mgrsFromLatLon(lat, lng);
            yourLocationInfoDecDegsTxt.setText(decDegs);
            yourLocationInfoDecMinsTxt.setText(decMins);
            yourLocationInfoDegMinSecsTxt.setText(degMinSecs);
            yourLocationInfoMGRSTxt.setText(MGRS);

            // Set Altitude
            String unit, altitudeValue;
            // Three-way unit choice: the metric setting keeps meters, the imperial setting
            // multiplies by 3.28084 for feet, and any other value multiplies by 1.09361 for yards.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                altitudeValue = String.valueOf(altitude);
                unit = "M";
            }
            else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {
                // Example: 100 m under the imperial setting becomes 328.084, which the truncation
                // below turns into "328.0 FT".
                altitudeValue = String.valueOf(altitude * 3.28084);
                unit = "FT";
            }
            else {
                altitudeValue = String.valueOf(altitude * 1.09361);
                unit = "YD";
            }
            // Cuts the decimal string to one digit after the dot, truncating rather than rounding.
            // For example, 12.99 becomes "12.9".
            if (altitudeValue.contains(".")) {
                int indexOfDot = altitudeValue.indexOf(".");
                altitudeValue = altitudeValue.substring(0, indexOfDot + 2);
            }
            String altitudeStr = altitudeValue + " " + unit;
            SpannableString ss = new SpannableString(altitudeStr);
            // Shrinks the last two characters to 60 percent. For "FT" and "YD" that is the unit,
            // and for "M" it is the space plus the letter.
            ss.setSpan(new RelativeSizeSpan(0.6f), ss.length() - 2, ss.length(), 0);
            yourLocationAltitudeTxt.setText(ss) ;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    // endregion Defaults

    // region ClickListener
    @Override
    public void onClick(View view) {
        // Each branch is chosen by view id. The view is disabled for the duration, and a finally
        // block re-enables it 200 ms later.
        try {
            // Disabling first blocks a quick second tap from firing the same save, share or retry
            // twice.
            view.setEnabled(false);

            switch (view.getId()) {
                // region Close
                case R.id.locationInfoCloseBtn:
                    // Dismissing runs onDismiss, which stops the clock loop and restores the
                    // caller's layout.
                    dialog.dismiss();
                    break;
                // endregion Close

                // region Tabs
                case R.id.locationInfoLeftTabLyt:
                    if (true) {
                        // The left tab shows the cross point panel and hides the your-location
                        // panel; the right tab does the reverse, and the selected-tab image
                        // changes with it.
                        picasso.load(R.drawable.street_view_selected_left_tab_icon).into(selectedTabImg);
                        crossPointInfoLyt.setVisibility(View.VISIBLE);
                        yourLocationInfoLyt.setVisibility(View.GONE);
                    }
                    break;
                case R.id.locationInfoRightTabLyt:
                    if (true) {
                        picasso.load(R.drawable.street_view_selected_right_tab_icon).into(selectedTabImg);
                        crossPointInfoLyt.setVisibility(View.GONE);
                        yourLocationInfoLyt.setVisibility(View.VISIBLE);
                    }
                    break;
                // endregion Tabs

                // region Cross Point Info
                case R.id.crossPointInfoRetryBtn:
                    // Puts the weather area back into its loading state, then always resends the
                    // weather request; the observer will leave this state for either the weather
                    // or the error layout.
                    if (true) {
                        crossPointErrorLyt.setVisibility(View.GONE);
                        crossPointWeatherLyt.setVisibility(View.INVISIBLE);
                        crossPointProgressBar.setVisibility(View.VISIBLE);

                        // Send Weather Request Again
                        Object[] cLatLng = {crossPointLocation.latitude, crossPointLocation.longitude, Enums.LiveDataMsg.GetWeatherCrossPointDone};
                        context.scheduleTask(Enums.LiveDataMsg.GetWeather , cLatLng);

                        // The address is resent only when the label text equals "No connection"
                        // exactly. Other texts, including an empty label or a longer message that
                        // only contains that phrase, are not re-requested.
                        if (crossPointAddress.getText().toString().equals("No connection")) {
                            // Clearing the label means a second retry tap before the answer
                            // arrives no longer matches, so the address request is not sent twice.
                            crossPointAddress.setText("");
                            // Send Address Request Again
                            Object[] cAddress = {crossPointLocation, Enums.LiveDataMsg.GetAddressCrossPointDone};
                            context.scheduleTask(Enums.LiveDataMsg.GetAddress, cAddress);
                        }

                        // The altitude is re-requested only when the label reads "N/A", which is
                        // how setAltitudeInfo shows a NaN result, or contains "nan" in any case.
                        if (crossPointAltitudeTxt.getText().toString().equals("N/A") || crossPointAltitudeTxt.getText().toString().toLowerCase().contains("nan")) {
                            // Clearing the label means later retries will not match "N/A" again
                            // until a new NaN result writes it back.
                            crossPointAltitudeTxt.setText("");
                            Object[] altitude = {crossPointLocation, Enums.LiveDataMsg.GetAltitudeCrossPointDone};
                            context.scheduleTask(Enums.LiveDataMsg.GetAltitude , altitude);
                        }


                    }
                    break;

                case R.id.crossPointInfoSaveLyt:
                    if (true) {
                        // Cross point save has two paths, depending on whether any dropped pins
                        // are pending; see saveCrossPointToLibrary.
                        saveCrossPointToLibrary();
                    }
                    break;

                case R.id.crossPointInfoShareLyt:
                    if (true) {
                        // Builds the share text from whatever the labels show at tap time, so a
                        // pending or failed address or altitude is shared as it stands.
                        String shareTxt = prepareText(crossPointAddress, crossPointGmtTime, crossPointLocalTime ,
                                crossPointAltitudeTxt, crossPointLocation.latitude, crossPointLocation.longitude);
                        context.scheduleTask(Enums.LiveDataMsg.Share, shareTxt);
                    }
                    break;
                // endregion Cross Point Info

                // region Your Location Info
                case R.id.yourLocationInfoRetryBtn:
                    if (true) {
                        // Unlike the cross point retry, there is no altitude branch here, because
                        // this tab's altitude comes from the Location fix and never from a
                        // request.
                        yourLocationErrorLyt.setVisibility(View.GONE);
                        yourLocationWeatherLyt.setVisibility(View.INVISIBLE);
                        yourLocationProgressBar.setVisibility(View.VISIBLE);

                        // Send Weather Request Again
                        Object[] bLatLng = {yourLocationLatLng.getLatitude(), yourLocationLatLng.getLongitude(),  Enums.LiveDataMsg.GetWeatherYourLocationDone};
                        context.scheduleTask(Enums.LiveDataMsg.GetWeather, bLatLng);

                        // Uses the same exact-match rule on "No connection" as the cross point
                        // retry, and clears the label for the same reason.
                        if (yourLocationAddress.getText().toString().equals("No connection")) {
                            yourLocationAddress.setText("");
                            // Send Address Request Again
                            LatLng ll = new LatLng(yourLocationLatLng.getLatitude(), yourLocationLatLng.getLongitude());
                            Object[] bAddress = {ll, Enums.LiveDataMsg.GetAddressYourLocationDone};
                            context.scheduleTask(Enums.LiveDataMsg.GetAddress, bAddress);
                        }
                    }
                    break;

                case R.id.yourLocationInfoSaveLyt:
                    if (true) {
                        saveYourLocationToLibrary();
                    }
                    break;

                case R.id.yourLocationInfoShareLyt:
                    if (true) {
                        // Uses this tab's labels with the Location coordinates; the resulting text
                        // goes to the activity as a Share task.
                        String shareTxt = prepareText(yourLocationAddress, yourLocationGmtTime, yourLocationLocalTime ,
                                yourLocationAltitudeTxt, yourLocationLatLng.getLatitude(), yourLocationLatLng.getLongitude());
                        context.scheduleTask(Enums.LiveDataMsg.Share, shareTxt);
                    }
                    break;
                // endregion Your Location Info

            }


        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        finally {
            // A new Handler on the current (main) thread re-enables the view after 200 ms, whether
            // the branch succeeded or threw.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    /**
     * With pending dropped pins, saves them as one library entry. Without them, saves the cross
     * point itself as a one-pin entry, but only once an address label is filled.
     */
    private void saveCrossPointToLibrary() {
        try {
            if (pinsInfo.dropPins.size() != 0) {
                // Stamps the current time on the caller's pinsInfo object, the same instance that
                // setInfo stored.
                pinsInfo.date = System.currentTimeMillis();
                // That same instance goes into totalPinsInfo. The whole list is then serialized to
                // one JSON string, stored through configSettings.setPins, and the count label is
                // set to the zero text directly rather than recounted.
                context.totalPinsInfo.add(pinsInfo);
                // Serialize And Save It
                String serializedTotalPinsInfo = gson.toJson(context.totalPinsInfo);
                // Save To Pref
                context.configSettings.setPins(serializedTotalPinsInfo);
                // Update Pins Count
                crossPointInfoPinsCount.setText("0  Dropped Pins");
                // Remove from map
                context.scheduleTask(Enums.LiveDataMsg.RemovePinsFromMap, null);
                // Show Saved Toast
                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Saved");
            }
            else {
                // There Is no pins...
                if (crossPointAddress.getText().toString().equals("")) {
                    // An empty address label means the address has not arrived yet or was cleared
                    // by retry, so the save is refused with a toast.
                    context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Your address is not determined.");
                }
                else {
                    // Pin From Cross Point
                    ArrayList<PinInfo> tmpList = new ArrayList<>();
                    // Wraps the cross point in a single PinInfo with its coordinates and the
                    // current address text.
                    PinInfo pinInfo = new PinInfo();
                    pinInfo.lat = crossPointLocation.latitude;
                    pinInfo.lng = crossPointLocation.longitude;
                    pinInfo.address = crossPointAddress.getText().toString();
                    tmpList.add(pinInfo);

                    // Create Pins
                    PinsInfo pinsInfo = new PinsInfo();
                    // This local pinsInfo shadows the field, so the caller's pending pins are left
                    // untouched on this path.
                    pinsInfo.dropPins.addAll(tmpList);
                    pinsInfo.date = System.currentTimeMillis();
                    // The entry's address repeats the pin's address, because this entry holds only
                    // the one pin.
                    pinsInfo.address = crossPointAddress.getText().toString();

                    // Add to library
                    context.totalPinsInfo.add(pinsInfo);

                    // Serialize And Save It
                    String serializedTotalPinsInfo = gson.toJson(context.totalPinsInfo);

                    // Save To Pref
                    context.configSettings.setPins(serializedTotalPinsInfo);

                    // Remove from map
                    context.scheduleTask(Enums.LiveDataMsg.RemovePinsFromMap, null);

                    // Show Saved Toast
                    context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Saved");
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Always saves a one-pin entry for the device location, after the same empty-address check as
     * the cross point path.
     */
    private void saveYourLocationToLibrary() {
        try {
            // The label is empty until the address result arrives, and again after a retry clears
            // a failure text.
            if (yourLocationAddress.getText().toString().equals("")) {
                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Your address is not determined.");
            }
            else {
                // Pin From Your Location
                ArrayList<PinInfo> tmpList = new ArrayList<>();
                PinInfo pinInfo = new PinInfo();

                // Coordinates come from the Location stored by setInfo, not from a fresh fix.
                pinInfo.lat = yourLocationLatLng.getLatitude();
                pinInfo.lng = yourLocationLatLng.getLongitude();
                pinInfo.address = yourLocationAddress.getText().toString();
                tmpList.add(pinInfo);

                // Create Pins
                PinsInfo pinsInfo = new PinsInfo();
                // A new PinsInfo holding just this pin; the field pinsInfo is read only by the
                // map-removal check below.
                pinsInfo.dropPins.addAll(tmpList);
                pinsInfo.date = System.currentTimeMillis();
                pinsInfo.address = yourLocationAddress.getText().toString();

                // Add to library
                context.totalPinsInfo.add(pinsInfo);

                // Serialize And Save It
                String serializedTotalPinsInfo = gson.toJson(context.totalPinsInfo);

                // Save To Pref
                context.configSettings.setPins(serializedTotalPinsInfo);

                // Remove from map, unless dropped pins wait there unsaved
                if (this.pinsInfo.dropPins.size() == 0) {
                    context.scheduleTask(Enums.LiveDataMsg.RemovePinsFromMap, null);
                }

                // Show Saved Toast
                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Saved");
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    // endregion ClickListener

    // region Cross Point Weather Info
    private void setCrossPointWeatherInfo(WeatherInfo weatherInfo) {
        // Fills the cross point weather area. The conversions treat the incoming temperatures as
        // Fahrenheit, wind as mph, visibility as meters and pressure as millibars.
        try {
            // Current Temp
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                picasso.load(R.drawable.street_view_celsius_icon).into(crossPointTmpUnitImg);
                // Fahrenheit to Celsius. For example, 77 gives (77 - 32) * 5 / 9 = 25.
                crossPointCurrentTmp.setText(String.valueOf((weatherInfo.currTemp - 32) * 5 / 9));
                crossPointLowTmp.setText((weatherInfo.lowTemp - 32) * 5 / 9 + "°");
                crossPointHighTmp.setText((weatherInfo.highTemp - 32) * 5 / 9  + "°");
                // Converts mph with a factor of 1.6 and drops the fraction through the int cast.
                // For example, 10 mph gives 16 "kmh".
                int windSpeed = (int) (weatherInfo.windSpeed * 1.6);
                crossPointWindTxt.setText(windSpeed + " kmh");
                // Meters divided by 1000. For example, 10000 gives 10 km; the number's exact form
                // depends on the field's type.
                crossPointVisibilityTxt.setText(weatherInfo.visibility / 1000 + " km");

                // Prepare Pressure
                String pressure = String.valueOf((double) weatherInfo.pressure);
                // The value is cast to double, so the string always has a dot and is cut to one
                // decimal. For example, 1013 becomes "1013.0 mbar".
                if (pressure.contains(".")) {
                    int indexOfDot = pressure.indexOf(".");
                    pressure = pressure.substring(0, indexOfDot + 2);
                }
                pressure = pressure + " mbar";
                SpannableString ss = new SpannableString(pressure);
                // Scales the last four characters, which are exactly "mbar".
                ss.setSpan(new RelativeSizeSpan(0.8f), ss.length() - 4, ss.length(), 0);
                crossPointPressureTxt.setText(ss);
            }
            else {
                // Any unit setting other than metric lands here, including the third setting that
                // altitude shows in yards; values are shown unconverted in Fahrenheit and mph.
                picasso.load(R.drawable.street_view_fahrenheit_icon).into(crossPointTmpUnitImg);
                crossPointCurrentTmp.setText(String.valueOf(weatherInfo.currTemp));
                crossPointLowTmp.setText(weatherInfo.lowTemp + "°");
                crossPointHighTmp.setText(weatherInfo.highTemp  + "°");
                String windInfo = weatherInfo.windSpeed + " mph";
                crossPointWindTxt.setText(windInfo);

                // Prepare Distance
                String tmpVisibility = String.valueOf(weatherInfo.visibility * 0.000621371);
                // Meters to miles, truncated to one decimal. For example, 10000 × 0.000621371 =
                // 6.21371 becomes "6.2 mil".
                if (tmpVisibility.contains(".")) {
                    int indexOfDot = tmpVisibility.indexOf(".");
                    tmpVisibility = tmpVisibility.substring(0, indexOfDot + 2);
                }
                tmpVisibility = tmpVisibility + " mil";
                crossPointVisibilityTxt.setText(tmpVisibility);

                // Prepare Pressure
                String pressure = String.valueOf(weatherInfo.pressure * 0.02953);
                // Millibars to inches of mercury, truncated to one decimal. For example, 1013 ×
                // 0.02953 = 29.91389 becomes "29.9 inch hg".
                if (pressure.contains(".")) {
                    int indexOfDot = pressure.indexOf(".");
                    pressure = pressure.substring(0, indexOfDot + 2);
                }
                pressure = pressure + " inch hg";
                SpannableString ss = new SpannableString(pressure);
                // The last seven characters are "inch hg", so the leading space stays at full
                // size.
                ss.setSpan(new RelativeSizeSpan(0.8f), ss.length() - 7, ss.length(), 0);
                crossPointPressureTxt.setText(ss);
            }

            // Update Label While Changing Txt for wind and visibility
            SpannableString ss = new SpannableString(crossPointWindTxt.getText());
            // Re-wraps the text already set and shrinks its last three characters: "kmh", "mph",
            // "mil", or " km" with its space.
            ss.setSpan(new RelativeSizeSpan(0.6f), ss.length() - 3, ss.length(), 0);
            crossPointWindTxt.setText(ss);

            // Runs for both unit branches, so the visibility suffix must stay three characters
            // long in each of them.
            SpannableString ss1 = new SpannableString(crossPointVisibilityTxt.getText());
            ss1.setSpan(new RelativeSizeSpan(0.6f), ss1.length() - 3, ss1.length(), 0);
            crossPointVisibilityTxt.setText(ss1);

            // Sun Rise Sun Set Time
            String[] sunRiseSunSet = context.methods.getSunriseSunSetTime(weatherInfo.sunRise * 1000L, weatherInfo.sunSet * 1000L);

            // Multiplying the seconds by 1000L keeps the product in long arithmetic, because
            // present-day epoch seconds times 1000 exceed the int range. Index 1 of the result is
            // shown as sunset and index 0 as sunrise.
            SpannableString sunSetString = new SpannableString(sunRiseSunSet[1]);
            // The last two characters of each time string are shrunk to 70 percent.
            sunSetString.setSpan(new RelativeSizeSpan(0.7f), sunSetString.length() - 2 ,sunSetString.length(), 0);
            crossPointSunSetTxt.setText(sunSetString);

            SpannableString sunRiseString = new SpannableString(sunRiseSunSet[0]);
            sunRiseString.setSpan(new RelativeSizeSpan(0.7f), sunRiseString.length() - 2 ,sunRiseString.length(), 0);
            crossPointSunRiseTxt.setText(sunRiseString);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    // endregion Cross Point Weather Info

    // region My Location Weather Info
    private void setYourLocationWeatherInfo(WeatherInfo weatherInfo) {
        // Mirrors setCrossPointWeatherInfo for the your-location views. A change to the
        // conversions or suffix lengths in one must be copied to the other for the tabs to match.
        try {
            // Current Temp
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                // The same metric test as the cross point tab; every other unit setting falls to
                // the Fahrenheit and mph branch.
                picasso.load(R.drawable.street_view_celsius_icon).into(yourLocationTmpUnitImg);
                yourLocationCurrentTmp.setText(String.valueOf((weatherInfo.currTemp - 32) * 5 / 9));
                yourLocationLowTmp.setText((weatherInfo.lowTemp - 32) * 5 / 9 + "°");
                yourLocationHighTmp.setText((weatherInfo.highTemp - 32) * 5 / 9  + "°");
                int windSpeed = (int) (weatherInfo.windSpeed * 1.6);
                yourLocationWindTxt.setText(windSpeed + " kmh");
                yourLocationVisibilityTxt.setText(weatherInfo.visibility / 1000 + " km");

                // Prepare Pressure
                String pressure = String.valueOf((double) weatherInfo.pressure);
                if (pressure.contains(".")) {
                    int indexOfDot = pressure.indexOf(".");
                    pressure = pressure.substring(0, indexOfDot + 2);
                }
                pressure = pressure + " mbar";
                SpannableString ss = new SpannableString(pressure);
                ss.setSpan(new RelativeSizeSpan(0.8f), ss.length() - 4, ss.length(), 0);
                yourLocationPressureTxt.setText(ss);
            }
            else {
                picasso.load(R.drawable.street_view_fahrenheit_icon).into(yourLocationTmpUnitImg);
                yourLocationCurrentTmp.setText(String.valueOf(weatherInfo.currTemp));
                yourLocationLowTmp.setText(weatherInfo.lowTemp + "°");
                yourLocationHighTmp.setText(weatherInfo.highTemp  + "°");
                String windInfo = weatherInfo.windSpeed + " mph";
                yourLocationWindTxt.setText(windInfo);

                // Prepare Distance
                String tmpVisibility = String.valueOf(weatherInfo.visibility * 0.000621371);
                if (tmpVisibility.contains(".")) {
                    int indexOfDot = tmpVisibility.indexOf(".");
                    tmpVisibility = tmpVisibility.substring(0, indexOfDot + 2);
                }
                tmpVisibility = tmpVisibility + " mil";
                yourLocationVisibilityTxt.setText(tmpVisibility);

                // Prepare Pressure
                String pressure = String.valueOf(weatherInfo.pressure * 0.02953);
                if (pressure.contains(".")) {
                    int indexOfDot = pressure.indexOf(".");
                    pressure = pressure.substring(0, indexOfDot + 2);
                }
                pressure = pressure + " inch hg";
                SpannableString ss = new SpannableString(pressure);
                ss.setSpan(new RelativeSizeSpan(0.8f), ss.length() - 7, ss.length(), 0);
                yourLocationPressureTxt.setText(ss);
            }

            // Update Label While Changing Txt for wind and visibility
            SpannableString ss = new SpannableString(yourLocationWindTxt.getText());
            ss.setSpan(new RelativeSizeSpan(0.6f), ss.length() - 3, ss.length(), 0);
            yourLocationWindTxt.setText(ss);

            SpannableString ss1 = new SpannableString(yourLocationVisibilityTxt.getText());
            ss1.setSpan(new RelativeSizeSpan(0.6f), ss1.length() - 3, ss1.length(), 0);
            yourLocationVisibilityTxt.setText(ss1);

            // Sun Rise Sun Set Time
            String[] sunRiseSunSet = context.methods.getSunriseSunSetTime(weatherInfo.sunRise * 1000L, weatherInfo.sunSet * 1000L);
            SpannableString sunSetString = new SpannableString(sunRiseSunSet[1]);
            sunSetString.setSpan(new RelativeSizeSpan(0.7f), sunSetString.length() - 2 ,sunSetString.length(), 0);
            yourLocationSunSetTxt.setText(sunSetString);

            SpannableString sunRiseString = new SpannableString(sunRiseSunSet[0]);
            sunRiseString.setSpan(new RelativeSizeSpan(0.7f), sunRiseString.length() - 2 ,sunRiseString.length(), 0);
            yourLocationSunRiseTxt.setText(sunRiseString);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    // endregion My Location Weather Info

    // region Cross Point Altitude Info
    private void setAltitudeInfo(double altitude) {
        // Receives the cross point altitude from the observer, in meters, since the metric branch
        // shows it unconverted.
        try {
            if (Double.isNaN(altitude)) {
                crossPointAltitudeTxt.setText("N/A");
            }
            else {
                // Set Altitude
                String unit, altitudeValue;
                // Uses the same three-way unit choice as the your-location altitude. For example,
                // 50 m under the third setting gives 54.6805, shown as "54.6 YD".
                if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_metric))) {
                    altitudeValue = String.valueOf(altitude);
                    unit = "M";
                }
                else if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.street_view_imperial))) {
                    altitudeValue = String.valueOf(altitude * 3.28084);
                    unit = "FT";
                }
                else {
                    altitudeValue = String.valueOf(altitude * 1.09361);
                    unit = "YD";
                }
                // A NaN altitude never reaches this branch; it is shown as "N/A" above. The cross
                // point retry handler finds a failed altitude by looking for that label.
                if (altitudeValue.contains(".")) {
                    int indexOfDot = altitudeValue.indexOf(".");
                    altitudeValue = altitudeValue.substring(0, indexOfDot + 2);
                }
                String altitudeStr = altitudeValue + " " + unit;
                SpannableString ss = new SpannableString(altitudeStr);
                // The span covers the last two characters, the same as on the your-location tab.
                ss.setSpan(new RelativeSizeSpan(0.6f), ss.length() - 2, ss.length(), 0);
                crossPointAltitudeTxt.setText(ss) ;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    // endregion Cross Point Altitude Info

    // region Share
    private String prepareText(TextView address, TextView gmtTime, TextView localTime, TextView altitude, double latitude, double longitude) {
        // Builds the share message line by line. If something throws midway, the catch lets the
        // method return the text built so far, which may be the starting empty string.
        String text = "";

        try {
            // The shared location uses UTM, while the dialog itself shows MGRS and the decimal
            // forms.
            String utm = CoordinateConverter.utmFromLatLon(latitude, longitude);
            String date;
            // The date format setting picks index 0 or 1 of getDayInfoWithName, the same index
            // choice the clock loop makes with getDayInfo.
            if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {
                date = context.methods.getDayInfoWithName()[0];
            }
            else {
                date = context.methods.getDayInfoWithName()[1];
            }

            // Layout of the message: address, a blank line, the UTM location, GMT and local time,
            // the date, the altitude, a blank line, then a maps place link.
            text = address.getText() + "\n";
            text = text + "\n";
            text = text + "Location " + utm + " UTM\n";
            text = text + "Time: GMT " + gmtTime.getText() + " Local " + localTime.getText() + "\n";
            text = text + "Date: " + date + "\n";
            text = text + "Altitude: " + altitude.getText() + "\n";
            text = text + "\n";
            text = text + "Google maps link:\n";
            // The link takes the raw coordinates in Java's default double-to-text form, so it
            // keeps full precision and is not tied to the shown formats.
            text = text + "https://google.com/maps/place/" + latitude + "," + longitude;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

        return text;
    }
    // endregion Share

    // region TouchListener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()) {
            case R.id.crossPointInfoSaveLyt:
            case R.id.crossPointInfoShareLyt:
            case R.id.yourLocationInfoSaveLyt:
            case R.id.yourLocationInfoShareLyt:
                // ACTION_MASK removes the pointer index bits, so only the basic action is
                // compared. Down marks the view selected and up clears it.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        v.setSelected(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setSelected(false);
                        break;
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the same view's click listener still
        // receives the tap.
        return false;
    }
    // endregion TouchListener

    // region TaskInfoObserver
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            // Receives every TaskInfo the activity posts. Only the five "Done" tags handled below
            // touch this dialog, and any other tag falls through the switch without effect.
            try {
                switch (taskInfo.liveDataMsg) {
                    // Weather results check the dialog first, then treat any data that is not a
                    // WeatherInfo as a failure and show the error layout with its retry button.
                    case GetWeatherCrossPointDone:
                        // First Check If Dialog Is Exist
                        if (dialog != null && dialog.isShowing()) {
                            // Was a Successful Request Or Not.
                            if (taskInfo.data instanceof WeatherInfo) {
                                // Yeah, we got weather info
                                // First Dismiss Progress bar
                                crossPointProgressBar.setVisibility(View.GONE);
                                crossPointWeatherLyt.setVisibility(View.VISIBLE);
                                // Cast Data to WeatherInfo
                                WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                                // Set Weather Info
                                setCrossPointWeatherInfo(weatherInfo);
                            }
                            else {
                                // Weather is set INVISIBLE rather than GONE, so it still holds its
                                // space while the error layout shows.
                                crossPointProgressBar.setVisibility(View.GONE);
                                crossPointWeatherLyt.setVisibility(View.INVISIBLE);
                                crossPointErrorLyt.setVisibility(View.VISIBLE);
                            }
                        }
                    break;
                    case GetWeatherYourLocationDone:
                        // First Check If Dialog Is Exist
                        if (dialog != null && dialog.isShowing()) {
                            // Was a Successful Request Or Not.
                            if (taskInfo.data instanceof WeatherInfo) {
                                // Yeah, we got weather info
                                // First Dismiss Progress bar
                                yourLocationProgressBar.setVisibility(View.GONE);
                                yourLocationWeatherLyt.setVisibility(View.VISIBLE);
                                // Cast Data to WeatherInfo
                                WeatherInfo weatherInfo = (WeatherInfo) taskInfo.data;
                                // Set Weather Info
                                setYourLocationWeatherInfo(weatherInfo);
                            }
                            else {
                                yourLocationProgressBar.setVisibility(View.GONE);
                                yourLocationWeatherLyt.setVisibility(View.INVISIBLE);
                                yourLocationErrorLyt.setVisibility(View.VISIBLE);
                            }
                        }
                    break;
                    case GetAltitudeCrossPointDone:
                        // Data that is not a Double is ignored, so the altitude label keeps its
                        // current text, which is empty after a retry.
                        if (taskInfo.data instanceof Double) {
                            // First Check If Dialog Is Exist
                            if (dialog != null && dialog.isShowing()) {
                                // Unboxes the Double. NaN is passed on, and setAltitudeInfo shows
                                // it as "N/A".
                                double altitude = (double) taskInfo.data;
                                setAltitudeInfo(altitude);
                            }
                        }
                    break;
                    case GetAddressCrossPointDone:
                        // Any address string is shown, including failure messages; only its colour
                        // marks a failure.
                        if (taskInfo.data instanceof String) {
                            // First Check If Dialog Is Exist
                            if (dialog != null && dialog.isShowing()) {
                                String address = (String) taskInfo.data;

                                // Any text containing "No connection" turns red, but the retry
                                // button resends only when the text equals it exactly.
                                if (address.contains("No connection")) {
                                    crossPointAddress.setTextColor(Color.RED);
                                }
                                else {
                                    crossPointAddress.setTextColor(context.getResources().getColor(R.color.white));
                                }
                                // The text and colour update together each time, so a successful
                                // retry also turns a red label back to white.
                                crossPointAddress.setText(address);
                            }
                        }
                    break;
                    case GetAddressYourLocationDone:
                        if (taskInfo.data instanceof String) {
                            // First Check If Dialog Is Exist
                            if (dialog != null && dialog.isShowing()) {
                                String address = (String) taskInfo.data;

                                if (address.contains("No connection")) {
                                    yourLocationAddress.setTextColor(Color.RED);
                                }
                                else {
                                    yourLocationAddress.setTextColor(context.getResources().getColor(R.color.white));
                                }
                                yourLocationAddress.setText(address);
                            }
                        }
                    break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    // endregion TaskInfoObserver

    // region ImgHandler
    Handler locationInfoImgHandler = new Handler();
    /**
     * Posted 500 ms after the dialog is built to hide the caller's layout while the dialog covers
     * the top of the screen. onDismiss cancels it and restores visibility.
     */
    Runnable locationInfoImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The null check allows the dialog to be shown when setInfo passed no layout.
                if (locationInfoLyt != null) {
                    locationInfoLyt.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    // endregion ImgHandler

    // region Time Handler
    private Handler timeHandler = new Handler();
    /**
     * Clock loop started from onCreateDialog. Each tick recomputes the day and both times and
     * writes the same values to both tabs.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String getDayInfo;
                String[] getTimeInfo = new String[2];
                // The date format setting picks index 0 or 1 of getDayInfo, the same choice
                // prepareText makes.
                if (context.configSettings.getDateFormat().equals(context.getResources().getString(R.string.street_view_monthDayDate))) {
                    getDayInfo = context.methods.getDayInfo()[0];
                }
                else {
                    getDayInfo = context.methods.getDayInfo()[1];
                }


                // Under the 24-hour setting, getTimeInfo indices 0 and 2 are used; otherwise
                // indices 1 and 3. The first of each pair goes to the GMT labels and the second to
                // the local labels.
                if (context.configSettings.getTimeFormat().equals(context.getResources().getString(R.string.street_view_hour24Time))) {
                    getTimeInfo[0] = context.methods.getTimeInfo()[0];
                    getTimeInfo[1] = context.methods.getTimeInfo()[2];
                }
                else {
                    getTimeInfo[0] = context.methods.getTimeInfo()[1];
                    getTimeInfo[1] = context.methods.getTimeInfo()[3];
                }

                // Set Text
                crossPointDayTxt.setText(getDayInfo);
                // Both tabs show the device clock, not a time computed for the cross point.
                crossPointLocalTime.setText(getTimeInfo[1]);
                crossPointGmtTime.setText(getTimeInfo[0]);

                yourLocationDayTxt.setText(getDayInfo);
                yourLocationLocalTime.setText(getTimeInfo[1]);
                yourLocationGmtTime.setText(getTimeInfo[0]);

                // Reposts itself every 1000 ms until onDismiss removes it. The repost sits inside
                // the try, so an exception earlier in a tick ends the loop.
                timeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
    // endregion Time Handler
}
