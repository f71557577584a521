/*
 * A transparent, untitled dialog built from the progress layout that also manages a second
 * instance of itself. showProgressBar cancels any inner dialog that is still showing and shows a
 * new one that cannot be cancelled. hideProgressBar dismisses the most recent inner dialog. These
 * methods never show the outer instance itself, and errors are recorded to Crashlytics rather than
 * thrown.
 */
package com.normerex.tacticalnavigation.medical_services.common;

import android.app.Dialog;
import android.view.Window;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesPrepareActivity;

public class CustomProgressBar extends Dialog {

    private MedicalServicesPrepareActivity context;
    /**
     * Set only by showProgressBar, and replaced on each call, so hideProgressBar reaches only the
     * latest inner dialog.
     */
    private CustomProgressBar mCustomProgressbar = null;

    public CustomProgressBar(MedicalServicesPrepareActivity context) {
        super(context);
        try {

            this.context = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.medical_services_progress_bar_layout);
            // A transparent window background, so only the layout's own content is visible.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void showProgressBar() {
        try {
            if (mCustomProgressbar != null)
                if (mCustomProgressbar.isShowing())
                    mCustomProgressbar.cancel();
            mCustomProgressbar = new CustomProgressBar(context);
            // Not cancelable, so the back key or an outside touch cannot dismiss it; only
            // hideProgressBar can.
            mCustomProgressbar.setCancelable(false);
            mCustomProgressbar.show();

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void hideProgressBar(){
        try {
            // Safe to call before any show: a null inner dialog is simply skipped.
            if (mCustomProgressbar != null)
                mCustomProgressbar.dismiss();
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
