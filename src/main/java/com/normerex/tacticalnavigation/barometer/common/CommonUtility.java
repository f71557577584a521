/*
 * Shows short toasts and custom-layout dialogs for one BarometerPrepareActivity, and sends any
 * exception thrown while doing so to Crashlytics instead of letting it escape. The message dialog
 * also lets the user toggle the no-sensor-pressure notification flag stored in the activity's
 * configSettings. The weather dialog is kept in a field so that closeWeatherDialog can dismiss it
 * later. Until showMessageDialogForWeather has created that dialog, closing does nothing.
 */
package com.normerex.tacticalnavigation.barometer.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;

public class CommonUtility {
    private final BarometerPrepareActivity context;
    /**
     * Set only by showMessageDialogForWeather; each call replaces the reference, so
     * closeWeatherDialog acts on the most recent one.
     */
    private Dialog weatherDialog;

    public CommonUtility(BarometerPrepareActivity context) {
        this.context = context;
    }

    public void showToast(String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    public void showMessageDialog(String msg) {
        try {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves visible only what the dialog layout itself
            // draws.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.barometer_message_dialog);

            TextView tvTextMsg = dialog.findViewById(R.id.msgDialogText);
            tvTextMsg.setText(msg);

            Button btnOkMsg = dialog.findViewById(R.id.msgDialogOkBtn);
            btnOkMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // A RadioButton cannot be unchecked by clicking it again, so the listener sets the
            // checked state itself from the inverse of the stored flag. This turns the button into
            // an on/off toggle that writes straight to configSettings.
            RadioButton radioButton = dialog.findViewById(R.id.msgDialogRadioBtn);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bChecked = context.configSettings.getNoSensorPressureNotify();
                    if (bChecked) {
                        radioButton.setChecked(false);
                        context.configSettings.setNoSensorPressureNotify(false);
                    } else {
                        radioButton.setChecked(true);
                        context.configSettings.setNoSensorPressureNotify(true);
                    }
                }
            });

            dialog.show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    public void showMessageDialogForWeather() {
        try {
            weatherDialog = new Dialog(context);
            weatherDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            weatherDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            weatherDialog.setCancelable(true);
            weatherDialog.setContentView(R.layout.barometer_message_dialog_weather);

            weatherDialog.show();
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    public void closeWeatherDialog(){
        try{
            // The field is null before the first weather dialog is shown, and the isShowing check
            // lets repeated calls pass without a second dismiss.
            if(weatherDialog!=null && weatherDialog.isShowing()){
                weatherDialog.dismiss();
            }
        }catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

}
