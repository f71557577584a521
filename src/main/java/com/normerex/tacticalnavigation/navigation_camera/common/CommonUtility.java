/*
 * Builds and shows two full-width dialogs over the activity passed in. One collects a text
 * description and reports it through a boolean-and-string callback. The other asks the user to
 * turn on location and can open the system location settings. The location dialog is kept in a
 * field so that a repeat show or an explicit hide can dismiss it, while the description dialog is
 * local to each call. Any failure while building or showing a dialog is recorded to Crashlytics
 * and swallowed, so callers get no exception and, for the description dialog, no callback.
 */
package com.normerex.tacticalnavigation.navigation_camera.common;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.interfaces.IBooleanStringCallback;

public class CommonUtility {
    /**
     * Holds the last location dialog created; null until the first show, and replaced on each
     * later show.
     */
    private Dialog gpsEnableDialog;
    private final NavigationCameraPrepareActivity context;

    public CommonUtility(NavigationCameraPrepareActivity context){
        this.context=context;
    }

    public void showDescriptionDialog(IBooleanStringCallback iBooleanStringCallback){
        try {
            final Dialog dialog = new Dialog(context);
            // Must come before setContentView, since Android rejects window feature requests once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.navigation_camera_dialog_decription);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Starts from the window's current attributes so only the size changes: full screen
            // width, and height fitted to the layout.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
            final Button btnOk = (Button)dialog.findViewById(R.id.descriptionOkBtn);
            Button btnCancel = (Button)dialog.findViewById(R.id.descriptionCancelBtn);
            final EditText editText = (EditText)dialog.findViewById(R.id.descriptionEditText);
            editText.setCursorVisible(true);
            editText.requestFocus();

            // Dismisses first, then passes true and the typed text, which may be empty.
            btnOk.setOnClickListener(view -> {
                dialog.dismiss();
                iBooleanStringCallback.execute(true,editText.getText().toString());
            });
            // Cancel reports false with an empty string; closing by back press or an outside
            // touch, allowed by setCancelable, calls no callback because no cancel listener is
            // set.
            btnCancel.setOnClickListener(view -> {
                dialog.dismiss();
                iBooleanStringCallback.execute(false,"");
            });

            dialog.show();

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    public void showGPSEnableDialog() {
        try {
            // Dismisses any location dialog still showing, so repeated calls leave one on screen
            // and the field points at it.
            hideGPSEnableDialog();
            gpsEnableDialog = new Dialog(context);
            gpsEnableDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gpsEnableDialog.setCancelable(true);
            gpsEnableDialog.setContentView(R.layout.navigation_camera_gps_enable_dialog);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(gpsEnableDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            gpsEnableDialog.getWindow().setAttributes(layoutParams);

            Button btnNo = (Button) gpsEnableDialog.findViewById(R.id.gpsEnableDlgNoBtn);
            Button btnYes = (Button) gpsEnableDialog.findViewById(R.id.gpsEnableDlgYesBtn);

            btnNo.setOnClickListener(v -> gpsEnableDialog.dismiss());

            // Yes closes the dialog and opens the system location source settings screen; nothing
            // here checks whether location was then enabled.
            btnYes.setOnClickListener(v -> {
                gpsEnableDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            });
            gpsEnableDialog.show();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    public void hideGPSEnableDialog() {
        try {
            // Does nothing when the dialog was never created or is already closed.
            if (gpsEnableDialog != null && gpsEnableDialog.isShowing()) {
                gpsEnableDialog.dismiss();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

}
