/*
 * Shows three subscription plans and a try-free option, and turns each tap into a request to the
 * host activity. The host is kept as a SplashActivity from onAttach. Plan taps become SubscrToPro
 * tasks tagged with a plan key, while the try-free image tells the host to close this screen. The
 * inflated layout is kept in rootView and reused when the fragment's view is created again.
 */
package com.normerex.tacticalnavigation.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.BillingAdapterSplash;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.SplashActivity;
import com.normerex.tacticalnavigation.model.Enums;

public class BillingFrg extends Fragment implements View.OnClickListener {

    //region PROPERTIES
    private BillingAdapterSplash billingAdapterSplash = null;
    private ConstraintLayout monthSubscription;
    private ConstraintLayout halfYearSubscription;
    private ConstraintLayout annuallySubscription;
    private ImageView tryFreeApps;
    /**
     * Set in onAttach. It stays null if the host is not a SplashActivity; the cast failure is
     * recorded, and later taps then throw inside onClick and are recorded too.
     */
    private SplashActivity context;

    private View rootView;
    //endregion

    //region METHODS

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (SplashActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflates the layout and wires the listeners once; later calls return the same view
            // without inflating again.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_billing, container, false);
                monthSubscription = rootView.findViewById(R.id.billingSubscribeForMonthLyt);
                halfYearSubscription = rootView.findViewById(R.id.billingSubscribeFor6MonthsLyt);
                annuallySubscription = rootView.findViewById(R.id.billingSubscribeForAnnuallyLyt);
                tryFreeApps = rootView.findViewById(R.id.billingTryFreeAppsImg);
                monthSubscription.setOnClickListener(this);
                halfYearSubscription.setOnClickListener(this);
                annuallySubscription.setOnClickListener(this);
                tryFreeApps.setOnClickListener(this);
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        try {
            // Disabling the view before the dispatch stops a second tap on it from scheduling a
            // duplicate task during the 200 ms window.
            v.setEnabled(false);//disabling button
            switch (v.getId()) {
                case R.id.billingTryFreeAppsImg: {
                    context.billingFrgClosed();
                }
                break;
                // The string is the plan key sent with SubscrToPro: "month", "6_months" or
                // "annually", one per plan layout.
                case R.id.billingSubscribeForMonthLyt:
                    context.scheduleTask(Enums.AppTaskName.SubscrToPro, "month");
                    break;
                case R.id.billingSubscribeFor6MonthsLyt:
                    context.scheduleTask(Enums.AppTaskName.SubscrToPro, "6_months");
                    break;
                case R.id.billingSubscribeForAnnuallyLyt:
                    context.scheduleTask(Enums.AppTaskName.SubscrToPro, "annually");
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // Runs in finally so the view is re-enabled even when the dispatch throws. The Handler
            // is bound to the looper of the thread running onClick, so the re-enable is posted
            // back to that thread.
            new Handler().postDelayed(() -> v.setEnabled(true), 200);//return button to proper state after some delay
        }
    }

    //endregion
}
