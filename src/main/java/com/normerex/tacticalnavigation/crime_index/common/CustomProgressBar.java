/*
 * A no-title, transparent-background dialog that shows the progress layout. showProgressBar
 * creates a separate non-cancelable CustomProgressBar, keeps it in mCustomProgressbar, and
 * hideProgressBar dismisses that one. Calling hide before any show does nothing.
 */
package com.normerex.tacticalnavigation.crime_index.common;

import android.app.Dialog;
import android.view.Window;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.crime_index.CrimeIndexPrepareActivity;

public class CustomProgressBar extends Dialog {

    private CustomProgressBar mCustomProgressbar;
    private CrimeIndexPrepareActivity context;

    public CustomProgressBar(CrimeIndexPrepareActivity context) {
        super(context);
        try {
            this.context = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.medical_services_progress_bar_layout);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }


    }

    public void showProgressBar() {
        try {
            // A previous instance still on screen is cancelled before being replaced, so repeated
            // shows leave only one visible.
            if (mCustomProgressbar != null && mCustomProgressbar.isShowing())
                mCustomProgressbar.cancel();
            mCustomProgressbar = new CustomProgressBar(context);
            mCustomProgressbar.setCancelable(false);
            mCustomProgressbar.show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }

    }

    public void hideProgressBar() {
        try {
            // The reference is not cleared here; the next showProgressBar call replaces it.
            if (mCustomProgressbar != null)
                mCustomProgressbar.dismiss();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }

    }
}
