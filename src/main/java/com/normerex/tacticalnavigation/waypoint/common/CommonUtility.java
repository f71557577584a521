/*
 * Builds and shows the waypoint screen's dialogs and short toasts, all bound to the one activity
 * given to the constructor. The add-waypoint dialog leads into the pin-title dialog, whose save
 * button turns the typed title into a LiveDataMsg request passed to the activity's scheduleTask;
 * the GPS dialog sends its request the same way. Each dialog method builds a fresh untitled Dialog
 * with a transparent window background, wires its click listeners, then shows it. Every method
 * catches all exceptions and records them to Crashlytics, so a failure only means nothing appears,
 * and the caller sees no error.
 */
package com.normerex.tacticalnavigation.waypoint.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.google.android.gms.maps.model.LatLng;

public class CommonUtility
{
    private Dialog progressDialog;
    /**
     * The activity that hosts every dialog and toast, receives the scheduleTask requests and
     * supplies configSettings.
     */
    private final WayPointPrepareActivity context;

    public CommonUtility(WayPointPrepareActivity con)
    {
        context = con;
    }

    public void showToast(String message)
    {
        // A toast that fails, for example when called off the main thread, is recorded rather than
        // thrown to the caller.
        try
        {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void showAddWayPointFromDialog()
    {
        try
        {
            Dialog dialog = new Dialog(context);

            // The no-title feature has to be requested before setContentView, because Android
            // rejects feature requests once content is added. The transparent background leaves
            // only the layout's own drawing visible.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.waypoint_add_way_point_dialog);

            LinearLayout currentLocationLyt = (LinearLayout) dialog.findViewById(R.id.addWayPointDlgCurrentLocation);
            LinearLayout mapLyt = (LinearLayout) dialog.findViewById(R.id.addWayPointDlgUseMap);

            currentLocationLyt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // This dialog is dismissed before the title dialog opens, so the two never
                    // stack.
                    dialog.dismiss();

                    // The localized label is passed as the marker of the chosen option, and
                    // showPinTitleDialog compares it against the same resource to choose
                    // PinCurrentLocation. isLongClick is false and there is no position, because
                    // the activity works out where the pin goes.
                    showPinTitleDialog(context.getResources().getString(R.string.waypoint_setPinCurrentLocation)
                            , false
                            , null);
                }
            });

            mapLyt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();

                    // Any label other than the current-location one makes the title dialog send
                    // PinUseMap.
                    showPinTitleDialog(context.getResources().getString(R.string.waypoint_setPinUseMap)
                            , false
                            , null);
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * When isLongClick is false, clickFromInfo must be non-null because equals is called on it,
     * and latLng is ignored. When it is true, only latLng is used, and it is passed along as
     * given.
     */
    public void showPinTitleDialog(final String clickFromInfo, final boolean isLongClick, final LatLng latLng)
    {
        try
        {
            Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.waypoint_add_pin_title_dialog);

            EditText pinTitleEdt = (EditText) dialog.findViewById(R.id.addPinTitleDlgName);
            LinearLayout saveButton = (LinearLayout) dialog.findViewById(R.id.addPinTitleDlgSave);

            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String pinTitle = pinTitleEdt.getText().toString();

                    // Only a truly empty title becomes "Pin"; a title of only spaces is kept as
                    // typed.
                    if(pinTitle.isEmpty())
                        pinTitle = "Pin";

                    if(!isLongClick)
                    {
                        // This compares against the same string resource that
                        // showAddWayPointFromDialog passes, so changing that resource changes both
                        // sides together.
                        if(clickFromInfo.equals(context.getResources().getString(R.string.waypoint_setPinCurrentLocation)))
                            context.scheduleTask(Enums.LiveDataMsg.PinCurrentLocation, pinTitle);
                        else
                            context.scheduleTask(Enums.LiveDataMsg.PinUseMap, pinTitle);
                    }
                    else
                    {
                        // The long-click request carries the title at index 0 and the LatLng at
                        // index 1, and the receiver must unpack it in that order.
                        Object[] message = new Object[]{pinTitle, latLng};
                        context.scheduleTask(Enums.LiveDataMsg.SetLongClickPin, message);
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();

            // This asks for the keyboard to stay visible while the dialog's window has focus, so
            // the title field can be typed into at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Shows the given message, with an OK button and a check control that toggles the save-info
     * notification setting.
     */
    public void showSavePinDialog(String msg)
    {
        try
        {
            Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.waypoint_pin_saved_dialog);

            TextView messageTxt = (TextView) dialog.findViewById(R.id.pinSavedDlgMsgTxt);
            LinearLayout okButton = (LinearLayout) dialog.findViewById(R.id.pinSavedDlgOkLyt);
            RadioButton checkButton = (RadioButton) dialog.findViewById(R.id.pinSavedDlgRadioBtn);

            messageTxt.setText(msg);

            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            checkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The stored flag, not the radio's current state, drives the toggle. A
                    // RadioButton cannot be unchecked by tapping it, so the code sets both the
                    // radio and the setting to the negation on every tap.
                    boolean isSaveInfoNotify = context.configSettings.getSaveInfoNotify();
                    checkButton.setChecked(!isSaveInfoNotify);
                    context.configSettings.setSaveInfoNotify(!isSaveInfoNotify);
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void showGPSEnableDialog()
    {
        try
        {
            Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);

            dialog.setContentView(R.layout.waypoint_gps_enable_dialog);

            Button noButton = (Button) dialog.findViewById(R.id.gpsEnableDlgNoBtn);
            Button yesButton = (Button) dialog.findViewById(R.id.gpsEnableDlgYesBtn);

            noButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            yesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The EnableGps request goes out before the dialog closes; the No button only
                    // dismisses.
                    context.scheduleTask(Enums.LiveDataMsg.EnableGps, null);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
