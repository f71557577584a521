/*
 * Shows full-screen subscription dialogs for a PrepareActivity and turns the user's choice into a
 * scheduled SubscrToPro task. prepareToShowBillingDlg picks a three-plan or a two-plan dialog from
 * the stored subscribe type. Both dialogs are built the same way, and each plan area passes its
 * plan name to scheduleTask, then dismisses. Any exception while choosing or building a dialog is
 * sent to Crashlytics instead of propagating.
 */
package com.normerex.tacticalnavigation.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.PrepareActivity;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.model.Enums;

public class CommonUtility {

    private final PrepareActivity context;

    public CommonUtility(PrepareActivity inContext) {
        context = inContext;
    }

    public void prepareToShowBillingDlg() {
        try {
            // An empty subscribe type offers month, 6_months and annually; any other value offers
            // only 6_months and annually. A null type would throw here, and the catch below would
            // record it.
            if (context.configSettings.getSubscribeType().equals("")) {
                showBillingMainDialog();
            } else {
                showBillingAnnuallyDialog();
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void showBillingMainDialog() {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background leaves only the layout's own drawing visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_billing_main);

            // Copying the window's current attributes before overriding width and height keeps its
            // other settings while making the dialog fill the screen.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);

            LinearLayout billingCloseLyt = dialog.findViewById(R.id.billingCloseLyt);
            // The close area dismisses without scheduling anything.
            billingCloseLyt.setOnClickListener(v -> dialog.dismiss());

            ConstraintLayout billingSubscribeForMonthLyt = dialog.findViewById(R.id.billingSubscribeForMonthLyt);
            ConstraintLayout billingSubscribeFor6MonthsLyt = dialog.findViewById(R.id.billingSubscribeFor6MonthsLyt);
            ConstraintLayout billingSubscribeForAnnuallyLyt = dialog.findViewById(R.id.billingSubscribeForAnnuallyLyt);

            // Each option hands its plan string to scheduleTask and then closes the dialog.
            billingSubscribeForMonthLyt.setOnClickListener(v -> {
                context.scheduleTask(Enums.AppTaskName.SubscrToPro, "month");
                dialog.dismiss();
            });

            billingSubscribeFor6MonthsLyt.setOnClickListener(v -> {
                context.scheduleTask(Enums.AppTaskName.SubscrToPro, "6_months");
                dialog.dismiss();
            });

            billingSubscribeForAnnuallyLyt.setOnClickListener(v -> {
                context.scheduleTask(Enums.AppTaskName.SubscrToPro, "annually");
                dialog.dismiss();
            });

            // show is the last step, so any failure above leaves the dialog unshown; one example
            // is a view id that findViewById does not find.
            dialog.show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Built the same way as showBillingMainDialog, but wires only the 6_months and annually areas.
     */
    private void showBillingAnnuallyDialog() {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_billing_annually);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);

            LinearLayout billingCloseLyt = dialog.findViewById(R.id.billingCloseLyt);
            billingCloseLyt.setOnClickListener(v -> dialog.dismiss());

            ConstraintLayout billingSubscribeFor6MonthsLyt = dialog.findViewById(R.id.billingSubscribeFor6MonthsLyt);
            ConstraintLayout billingSubscribeForAnnuallyLyt = dialog.findViewById(R.id.billingSubscribeForAnnuallyLyt);

            billingSubscribeFor6MonthsLyt.setOnClickListener(v -> {
                context.scheduleTask(Enums.AppTaskName.SubscrToPro, "6_months");
                dialog.dismiss();
            });

            billingSubscribeForAnnuallyLyt.setOnClickListener(v -> {
                context.scheduleTask(Enums.AppTaskName.SubscrToPro, "annually");
                dialog.dismiss();
            });

            dialog.show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }
}
