/*
 * Shows short toasts and a dialog with one city's health-care figures, using the prepare activity
 * passed to the constructor as the context. The dialog fills its text fields from a
 * HealthCareCityInfo, colours the care index by one of seven bands 14 points wide, and moves an
 * indicator image along a scale image to the left edge of that band. The scale's width is measured
 * during the first dialog's pre-draw pass and kept in scaleWidth, so later dialogs from the same
 * instance place the indicator straight away. Each method catches exceptions and records them to
 * Crashlytics instead of throwing them.
 */
package com.normerex.tacticalnavigation.medical_services.common;

import android.app.Dialog;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesPrepareActivity;
import com.normerex.tacticalnavigation.medical_services.model.HealthCareCityInfo;

public class CommonUtility {

    /**
     * The activity used as the Context for toasts, dialogs and colour resources.
     */
    private MedicalServicesPrepareActivity context;

    /**
     * Measured width of the scale image in pixels, or -1 until the first pre-draw callback sets
     * it; once set, it is reused by every later dialog from this instance.
     */
    private int scaleWidth = -1;

    public CommonUtility(MedicalServicesPrepareActivity context) {
        try {
            this.context = context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void showToastMsg(String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds a fresh dialog on each call. If any step throws, for example when the index is not
     * numeric, the catch records the exception and the dialog is never shown.
     */
    public void showHealthCareInfoDlg(HealthCareCityInfo healthCareCityInfo) {
        try {

            Dialog dlg = new Dialog(context);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setCancelable(true);
            // The content view must be set before the findViewById calls below, otherwise they
            // find nothing.
            dlg.setContentView(R.layout.medical_services_dialog_healt_care_info);

            // Copies the window's current attributes and changes only the size: full width and
            // wrapped height.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dlg.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dlg.getWindow().setAttributes(lp);

            ImageView scaleImg = dlg.findViewById(R.id.healthCareInfoDlgScaleImg);
            ImageView indicatorImg = dlg.findViewById(R.id.healthCareInfoDlgIndicatorImg);
            TextView cityNameTxt = dlg.findViewById(R.id.healthCareInfoDlgCityName);
            TextView indexTxt = dlg.findViewById(R.id.healthCareInfoDlgIndexTxt);
            TextView staffSkillTxt = dlg.findViewById(R.id.healthCareInfoDlgStaffSkillTxt);
            TextView speedTxt = dlg.findViewById(R.id.healthCareInfoDlgSpeedTxt);
            TextView equipmentTxt = dlg.findViewById(R.id.healthCareInfoDlgEquipmentTxt);
            TextView accuracyTxt = dlg.findViewById(R.id.healthCareInfoDlgAccuracyTxt);
            TextView friendlinessTxt = dlg.findViewById(R.id.healthCareInfoDlgFriendlinessTxt);
            TextView satisfactionResponsivenessTxt = dlg.findViewById(R.id.healthCareInfoDlgSatisfactionResponsivenessTxt);
            TextView satisfactionCostTxt = dlg.findViewById(R.id.healthCareInfoDlgSatisfactionCoastTxt);
            TextView convenienceTxt = dlg.findViewById(R.id.healthCareInfoDlgConvenienceTxt);

            cityNameTxt.setText("Health Care in " + healthCareCityInfo.cityName);
            // careIndex is a String: it is shown here as text and parsed as a number further down.
            indexTxt.setText(healthCareCityInfo.careIndex);
            // Each value is joined to its unit with no separator, so "72.5" and "%" display as
            // "72.5%".
            staffSkillTxt.setText(healthCareCityInfo.competencyTxt + healthCareCityInfo.competencyUnit);
            speedTxt.setText(healthCareCityInfo.speedTxt + healthCareCityInfo.speedUnit);
            equipmentTxt.setText(healthCareCityInfo.equipmentTxt + healthCareCityInfo.equipmentUnit);
            accuracyTxt.setText(healthCareCityInfo.accuracyTxt + healthCareCityInfo.accuracyUnit);
            friendlinessTxt.setText(healthCareCityInfo.friendlinessTxt + healthCareCityInfo.friendlinessUnit);
            satisfactionResponsivenessTxt.setText(healthCareCityInfo.satisfactionResponsivenessTxt + healthCareCityInfo.satisfactionResponsivenessUnit);
            satisfactionCostTxt.setText(healthCareCityInfo.satisfactionCostTxt + healthCareCityInfo.satisfactionCostUnit);
            convenienceTxt.setText(healthCareCityInfo.convenienceTxt + healthCareCityInfo.convenienceUnit);


            // Pick one of the seven scale bands (and its color) from the care index
            double drawIndex = 0;
            // A null or non-numeric careIndex throws here, and the outer catch skips the rest,
            // including dlg.show().
            double healthCareIndex = Double.parseDouble(healthCareCityInfo.careIndex);
            int indexTxtClr;
            // Bands are checked in ascending order, so the first bound the index falls below wins.
            // For example, 50 fails <14, <28 and <42, passes <56, and gives band 3 in yellow.
            // Negative values fall in band 0, and anything from 84 upward, including values over
            // 100, falls in band 6.
            if (healthCareIndex < 14){
                drawIndex = 0;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_red);
            }else if (healthCareIndex < 28){
                drawIndex = 1;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_dark_orange);
            }else if (healthCareIndex < 42){
                drawIndex = 2;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_light_orange);
            }else if (healthCareIndex < 56){
                drawIndex = 3;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_yellow);
            }else if (healthCareIndex < 70){
                drawIndex = 4;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_light_green);
            }else if (healthCareIndex < 84){
                drawIndex = 5;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_green);
            }else {
                drawIndex = 6;
                indexTxtClr = context.getResources().getColor(R.color.medical_services_dark_green);
            }
            indexTxt.setTextColor(indexTxtClr);


            // The scale width is only known after layout; measure it once and reuse it
            if (scaleWidth != -1){
                // The division is between ints, so any remainder is dropped. A 700 px scale gives
                // 100 px per band, and band 3 gives a 300 px left margin; a 703 px scale also
                // gives 100.
                double widthPerColor = scaleWidth/7;
                ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) indicatorImg.getLayoutParams();
                lp2.leftMargin =(int)(drawIndex*widthPerColor);
                indicatorImg.setLayoutParams(lp2);

            }else {
                // Copied into a local that is never reassigned so the anonymous listener below can
                // capture it.
                double finalRang = drawIndex;
                ViewTreeObserver vto = scaleImg.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself on its first call so it runs only once. The
                        // isAlive check is there because calling remove on an observer that is no
                        // longer alive throws.
                        if (scaleImg.getViewTreeObserver().isAlive()) {
                            scaleImg.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // The width is only non-zero after layout, which has already happened by
                        // the time the pre-draw pass runs. Caching it here lets the first branch
                        // above be used next time.
                        scaleWidth = scaleImg.getWidth();

                        double widthPerColor = scaleWidth/7;
                        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) indicatorImg.getLayoutParams();
                        lp2.leftMargin =(int)(widthPerColor * finalRang);
                        indicatorImg.setLayoutParams(lp2);
                        // Returning true lets the current frame draw; setting the layout params
                        // requests a new layout, which applies the margin.
                        return true;
                    }
                });

            }


            // Shown after the listener is registered, so the listener fires on the dialog's first
            // draw.
            dlg.show();

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
