/*
 * Builds and shows a crime-statistics dialog for one CrimeIndexInfo record. It fills each text
 * view from the record and colors every rating label by its level word. It also places an
 * indicator along a seven-band scale according to the numeric index. The activity passed to the
 * constructor is the context for toasts, dialogs, resources and colors. The scale image width is
 * measured once, on the first dialog's pre-draw pass, and kept in scaleWidth so later dialogs from
 * the same instance position the indicator at once. Every method catches any exception and records
 * it to Crashlytics instead of throwing.
 */
package com.normerex.tacticalnavigation.crime_index.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.crime_index.CrimeIndexPrepareActivity;
import com.normerex.tacticalnavigation.crime_index.model.CrimeIndexInfo;

public class CommonUtility {

    private CrimeIndexPrepareActivity context;
    /**
     * Width in pixels of the scale image, where -1 means not yet measured; it is set inside the
     * pre-draw listener and reused by every later dialog shown from this instance.
     */
    private int scaleWidth = -1;

    public CommonUtility(CrimeIndexPrepareActivity context) {
        try {
            this.context = context;
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Shows msg as a short toast against the stored activity.
     */
    public void showToastMsg(String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Any exception aborts the method before show(), so nothing appears. A null record throws on
     * the first setText, and a crimeIndex that is null or not numeric makes Double.parseDouble
     * throw after all labels are filled.
     */
    public void showHealthCareInfoDlg(CrimeIndexInfo crimeIndexInfo) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the inflated layout's own drawing
            // visible around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.crime_index_dialog_healt_care_info);

            // Starts from the window's current attributes and overrides only the size, so the
            // dialog spans the screen width while its height follows the content; nothing changes
            // until setAttributes applies the copy.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialog.getWindow().setAttributes(lp);

            final ImageView scaleImg = dialog.findViewById(R.id.crimeIndexInfoDlgScaleImg);
            final ImageView indicatorImg = dialog.findViewById(R.id.crimeIndexInfoDlgIndicatorImg);

            TextView cityNameTxt = dialog.findViewById(R.id.crimeIndexInfoDlgCityName);
            TextView indexTxt = dialog.findViewById(R.id.crimeIndexInfoDlgIndexTxt);
            TextView levelOfCrimeTxt = dialog.findViewById(R.id.crimeIndexInfoDlgLevelOfCrimeTxt);
            TextView crimeIncreasingTxt = dialog.findViewById(R.id.crimeIndexInfoDlgCrimeIncreasingTxt);
            TextView thingsStolenTxt = dialog.findViewById(R.id.healthCareInfoDlgThingsStolenTxt);
            TextView robbedTxt = dialog.findViewById(R.id.healthCareInfoDlgRobbedTxt);
            TextView carStolenTxt = dialog.findViewById(R.id.healthCareInfoDlgCarStolenTxt);
            TextView fromCarStolenTxt = dialog.findViewById(R.id.healthCareInfoDlgFromCarStolenTxt);
            TextView attackedTxt = dialog.findViewById(R.id.healthCareInfoDlgAttackedTxt);
            TextView insultedTxt = dialog.findViewById(R.id.healthCareInfoDlgInsultedTxt);
            TextView physicalAttackTxt = dialog.findViewById(R.id.healthCareInfoDlgPhysicalAttackTxt);
            TextView drugsTxt = dialog.findViewById(R.id.healthCareInfoDlgDrugsTxt);
            TextView vandalismTxt = dialog.findViewById(R.id.healthCareInfoDlgVandalismTxt);
            TextView armedRobberyTxt = dialog.findViewById(R.id.healthCareInfoDlgArmedRobberyTxt);
            TextView corruptionTxt = dialog.findViewById(R.id.healthCareInfoDlgCorruptionTxt);
            TextView walkingDaylightTxt = dialog.findViewById(R.id.healthCareInfoDlgWalkingDaylightTxt);
            TextView walkingNightTxt = dialog.findViewById(R.id.healthCareInfoDlgWalkingNightTxtTxt);

            TextView levelOfCrimeUnitTxt = dialog.findViewById(R.id.crimeIndexInfoDlgLevelOfCrimeUnit);
            TextView crimeIncreasingUnitTxt = dialog.findViewById(R.id.crimeIndexInfoDlgCrimeIncreasingUnit);
            TextView thingsStolenUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgThingsStolenUnit);
            TextView robbedUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgRobbedUnit);
            TextView carStolenUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgCarStolenUnit);
            TextView fromCarStolenUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgFromCarStolenUnit);
            TextView attackedUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgAttackedUnit);
            TextView insultedUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgInsultedUnit);
            TextView physicalAttackUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgPhysicalAttackUnit);
            TextView drugsUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgDrugsUnit);
            TextView vandalismUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgVandalismUnit);
            TextView armedRobberyUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgArmedRobberyUnit);
            TextView corruptionUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgCorruptionUnit);
            TextView walkingDaylightUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgWalkingDaylightUnit);
            TextView walkingNightUnitTxt = dialog.findViewById(R.id.healthCareInfoDlgWalkingNightUnit);


            // The index is set bare, while each value below gets a trailing space appended.
            cityNameTxt.setText("Crime in " + crimeIndexInfo.cityName);
            indexTxt.setText(crimeIndexInfo.crimeIndex);
            levelOfCrimeTxt.setText(crimeIndexInfo.levelOfCrimeTxt + " ");
            crimeIncreasingTxt.setText(crimeIndexInfo.crimeIncreasingTxt + " ");
            thingsStolenTxt.setText(crimeIndexInfo.thingsStolenTxt + " ");
            robbedTxt.setText(crimeIndexInfo.robbedTxt + " ");
            carStolenTxt.setText(crimeIndexInfo.carStolenTxt + " ");
            fromCarStolenTxt.setText(crimeIndexInfo.fromCarStolenTxt + " ");
            attackedTxt.setText(crimeIndexInfo.attackedTxt + " ");
            insultedTxt.setText(crimeIndexInfo.insultedTxt + " ");
            physicalAttackTxt.setText(crimeIndexInfo.physicalAttackTxt + " ");
            drugsTxt.setText(crimeIndexInfo.drugsTxt + " ");
            vandalismTxt.setText(crimeIndexInfo.vandalismTxt + " ");
            armedRobberyTxt.setText(crimeIndexInfo.armedRobberyTxt + " ");
            corruptionTxt.setText(crimeIndexInfo.corruptionTxt + " ");
            walkingDaylightTxt.setText(crimeIndexInfo.walkingDaylightTxt + " ");
            walkingNightTxt.setText(crimeIndexInfo.walkingNightTxt + " ");

            // Unit strings are shown as received; the color helpers below match these same strings
            // exactly.
            levelOfCrimeUnitTxt.setText(crimeIndexInfo.levelOfCrimeUnit);
            crimeIncreasingUnitTxt.setText(crimeIndexInfo.crimeIncreasingUnit);
            thingsStolenUnitTxt.setText(crimeIndexInfo.thingsStolenUnit);
            robbedUnitTxt.setText(crimeIndexInfo.robbedUnit);
            carStolenUnitTxt.setText(crimeIndexInfo.carStolenUnit);
            fromCarStolenUnitTxt.setText(crimeIndexInfo.fromCarStolenUnit);
            attackedUnitTxt.setText(crimeIndexInfo.attackedUnit);
            insultedUnitTxt.setText(crimeIndexInfo.insultedUnit);
            physicalAttackUnitTxt.setText(crimeIndexInfo.physicalAttackUnit);
            drugsUnitTxt.setText(crimeIndexInfo.drugsUnit);
            vandalismUnitTxt.setText(crimeIndexInfo.vandalismUnit);
            armedRobberyUnitTxt.setText(crimeIndexInfo.armedRobberyUnit);
            corruptionUnitTxt.setText(crimeIndexInfo.corruptionUnit);
            walkingDaylightUnitTxt.setText(crimeIndexInfo.walkingDaylightUnit);
            walkingNightUnitTxt.setText(crimeIndexInfo.walkingNightUnit);

            // Crime categories use the direct mapping, where "Very High" gets the very-high color.
            // The two walking rows use setWalkingUnitTextColor, which maps the same words to the
            // opposite end of the palette, so "High" there gets the low color.
            setUnitTextColor(levelOfCrimeUnitTxt, crimeIndexInfo.levelOfCrimeUnit);
            setUnitTextColor(crimeIncreasingUnitTxt, crimeIndexInfo.crimeIncreasingUnit);
            setUnitTextColor(thingsStolenUnitTxt, crimeIndexInfo.thingsStolenUnit);
            setUnitTextColor(robbedUnitTxt, crimeIndexInfo.robbedUnit);
            setUnitTextColor(carStolenUnitTxt, crimeIndexInfo.carStolenUnit);
            setUnitTextColor(fromCarStolenUnitTxt, crimeIndexInfo.fromCarStolenUnit);
            setUnitTextColor(attackedUnitTxt, crimeIndexInfo.attackedUnit);
            setUnitTextColor(insultedUnitTxt, crimeIndexInfo.insultedUnit);
            setUnitTextColor(physicalAttackUnitTxt, crimeIndexInfo.physicalAttackUnit);
            setUnitTextColor(drugsUnitTxt, crimeIndexInfo.drugsUnit);
            setUnitTextColor(vandalismUnitTxt, crimeIndexInfo.vandalismUnit);
            setUnitTextColor(armedRobberyUnitTxt, crimeIndexInfo.armedRobberyUnit);
            setUnitTextColor(corruptionUnitTxt, crimeIndexInfo.corruptionUnit);
            setWalkingUnitTextColor(walkingDaylightUnitTxt, crimeIndexInfo.walkingDaylightUnit);
            setWalkingUnitTextColor(walkingNightUnitTxt, crimeIndexInfo.walkingNightUnit);


            // The index falls into seven bands, each 14 wide. For example, 45.3 fails the test
            // below 42 but passes the test below 56, giving range 3 and yellow. Anything at 84 or
            // above gets range 6, and negative values get range 0.
            double indexDouble = Double.parseDouble(crimeIndexInfo.crimeIndex);
            int color;
            final int range;
            if (indexDouble < 14) {
                color = context.getResources().getColor(R.color.medical_services_dark_green);
                range = 0;
            } else if (indexDouble < 28) {
                color = context.getResources().getColor(R.color.medical_services_green);
                range = 1;
            } else if (indexDouble < 42) {
                range = 2;
                color = context.getResources().getColor(R.color.medical_services_light_green);
            } else if (indexDouble < 56) {
                range = 3;
                color = context.getResources().getColor(R.color.medical_services_yellow);
            } else if (indexDouble < 70) {
                range = 4;
                color = context.getResources().getColor(R.color.medical_services_light_orange);
            } else if (indexDouble < 84) {
                range = 5;
                color = context.getResources().getColor(R.color.medical_services_dark_orange);
            } else {
                range = 6;
                color = context.getResources().getColor(R.color.medical_services_red);
            }

            indexTxt.setTextColor(color);

            // On the first call the image has not been laid out, so its width is unknown;
            // measuring is deferred to the pre-draw pass, when the width is valid.
            if (scaleWidth == -1) {
                scaleImg.getViewTreeObserver().
                        addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        // Remove after the first run so it doesn't fire forever
                                        if (scaleImg.getViewTreeObserver().isAlive()) {
                                            // Removing a listener from an observer that is no
                                            // longer alive throws IllegalStateException, hence the
                                            // isAlive guard.
                                            scaleImg.getViewTreeObserver().removeOnPreDrawListener(this);
                                        }
                                        scaleWidth = scaleImg.getWidth();
                                        // This is integer division before widening to double. A
                                        // 700 px scale gives 100 per band, so range 3 puts the
                                        // indicator's left margin at 300; a 705 px scale also
                                        // gives 100 because the remainder is dropped.
                                        double diff = scaleWidth / 7;

                                        ConstraintLayout.LayoutParams ll = (ConstraintLayout.LayoutParams) indicatorImg.getLayoutParams();
                                        ll.leftMargin = (int) (diff * range);
                                        indicatorImg.setLayoutParams(ll);
                                        // Returning true lets the current frame draw, while
                                        // setLayoutParams has already requested a new layout
                                        // carrying the margin.
                                        return true;
                                    }
                                });
            } else {
                // The cached width is used with the same arithmetic, so the margin is set before
                // the dialog is shown.
                double diff = scaleWidth / 7;
                ConstraintLayout.LayoutParams ll = (ConstraintLayout.LayoutParams) indicatorImg.getLayoutParams();
                ll.leftMargin = (int) (diff * range);
                indicatorImg.setLayoutParams(ll);
            }

            // Shown only after every view is filled, colored and positioned, so any earlier
            // exception leaves no half-filled dialog on screen.
            dialog.show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Matching is two-step: an exact word becomes an index 0 to 4, and the index picks a color.
     * Any other string, including one with different case or extra spaces, leaves i at -1, so the
     * view keeps its current color. A null unitStr throws in the string switch and is recorded by
     * the catch.
     */
    private void setUnitTextColor(TextView unitTextView, String unitStr) {
        try {
            int i = -1;
            switch (unitStr) {
                case "Very High":
                    i = 0;
                    break;
                case "High":
                    i = 1;
                    break;
                case "Moderate":
                    i = 2;
                    break;
                case "Low":
                    i = 3;
                    break;
                case "Very Low":
                    i = 4;
                    break;


            }
            switch (i) {
                case 0:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_very_high_clr));
                    break;
                case 1:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_high_clr));
                    break;
                case 2:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_moderate_clr));
                    break;
                case 3:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_low_clr));
                    break;
                case 4:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_very_low_clr));
                    break;
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Same word matching as setUnitTextColor with the palette reversed: "Very High" gets the
     * very-low color, "Very Low" gets the very-high color, and "Moderate" keeps the moderate
     * color.
     */
    private void setWalkingUnitTextColor(TextView unitTextView, String unitStr) {
        try {
            int i = -1;
            switch (unitStr) {
                case "Very High":
                    i = 0;
                    break;
                case "High":
                    i = 1;
                    break;
                case "Moderate":
                    i = 2;
                    break;
                case "Low":
                    i = 3;
                    break;
                case "Very Low":
                    i = 4;
                    break;


            }
            switch (i) {
                case 0:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_very_low_clr));
                    break;
                case 1:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_low_clr));
                    break;
                case 2:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_moderate_clr));
                    break;
                case 3:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_high_clr));
                    break;
                case 4:
                    unitTextView.setTextColor(ContextCompat.getColor(context, R.color.crime_index_very_high_clr));
                    break;
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }
}
