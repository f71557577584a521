/*
 * Shows the current position in seven coordinate formats and lets the user copy or share them. The
 * host GpsTestDataPrepareActivity, captured in onAttach, supplies a LiveData of TaskInfo messages,
 * and onResume subscribes to it. Location updates are formatted by CoordinateConverter into the
 * text views. Copy and PrepareShare messages rebuild a text block from those views and send it to
 * the clipboard or back to the activity. Seven radio buttons act as independent toggles whose
 * checked state is read from and written to the activity's configSettings.
 */
package com.normerex.tacticalnavigation.gps_test_data.map.view_pager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataPrepareActivity;
import com.normerex.tacticalnavigation.gps_test_data.common.CoordinateConverter;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

public class CoordinatesFrg extends Fragment implements View.OnClickListener {

    /**
     * Inflated once in onCreateView and kept, so later calls reuse the same view hierarchy and the
     * same view fields.
     */
    private View rootView;
    private RadioButton radioBtnOne, radioBtnTwo, radioBtnThree, radioBtnFour, radioBtnFive, radioBtnSix, radioBtnSeven;
    /**
     * Filled by updateCoordinates and read back by prepareText, so these views are also the only
     * store of the last shown position.
     */
    private TextView decDegsTxt, decDegsMicroTxt, decMinsTxt, degMinSecsTxt, decMinsSecsTxt, utmTxt, mgrsTxt;

    /**
     * Set in onAttach; every other method reaches configSettings, the LiveData and scheduleTask
     * through this field.
     */
    private GpsTestDataPrepareActivity context;

    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Dispatches activity messages. A Location payload refreshes the display, while Copy and
     * PrepareShare act only when the payload is the Integer 0. Any other payload type or value,
     * and any other message, is ignored.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                    case UpdateLocationInfo: {
                        if (taskInfo.data instanceof Location) {
                            Location loc = (Location) taskInfo.data;
                            updateCoordinates(loc);
                        }
                    }
                    break;
                    case Copy: {
                        if (taskInfo.data instanceof Integer) {
                            if ((int) taskInfo.data == 0) {
                                copyInfo();
                            }
                        }
                    }
                    break;
                    case PrepareShare: {
                        if (taskInfo.data instanceof Integer) {
                            if ((int) taskInfo.data == 0) {
                                shareInfo();
                            }
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            // The cast requires the host to be GpsTestDataPrepareActivity; any other host throws,
            // the exception is recorded, and context stays unset.
            this.context = (GpsTestDataPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Subscribe once to the activity's task info messages
            if (taskInfoChanged == null) {
                taskInfoChanged = this.context.getTaskInfoForObserve();
                // The activity, not the fragment, is the lifecycle owner, so delivery follows the
                // activity's lifecycle; the null check on the field prevents a second registration
                // on later resumes.
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached rootView is returned without inflating again, so radio states
        // are restored from configSettings and listeners attached only on the first call.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.gps_test_data_fragment_coordinates, container, false);

                radioBtnOne = rootView.findViewById(R.id.coordinatesRadioBtnOne);
                radioBtnTwo = rootView.findViewById(R.id.coordinatesRadioBtnTwo);
                radioBtnThree = rootView.findViewById(R.id.coordinatesRadioBtnThree);
                radioBtnFour = rootView.findViewById(R.id.coordinatesRadioBtnFour);
                radioBtnFive = rootView.findViewById(R.id.coordinatesRadioBtnFive);
                radioBtnSix = rootView.findViewById(R.id.coordinatesRadioBtnSix);
                radioBtnSeven = rootView.findViewById(R.id.coordinatesRadioBtnSeven);

                // Checked states come from the saved settings rather than the layout, so they
                // match the values that onClick last stored.
                radioBtnOne.setChecked(context.configSettings.getCoordRadioBtnOne());
                radioBtnTwo.setChecked(context.configSettings.getCoordRadioBtnTwo());
                radioBtnThree.setChecked(context.configSettings.getCoordRadioBtnThree());
                radioBtnFour.setChecked(context.configSettings.getCoordRadioBtnFour());
                radioBtnFive.setChecked(context.configSettings.getCoordRadioBtnFive());
                radioBtnSix.setChecked(context.configSettings.getCoordRadioBtnSix());
                radioBtnSeven.setChecked(context.configSettings.getCoordRadioBtnSeven());

                radioBtnOne.setOnClickListener(this);
                radioBtnTwo.setOnClickListener(this);
                radioBtnThree.setOnClickListener(this);
                radioBtnFour.setOnClickListener(this);
                radioBtnFive.setOnClickListener(this);
                radioBtnSix.setOnClickListener(this);
                radioBtnSeven.setOnClickListener(this);

                // The views match the formats by order: One to Seven hold decimal degrees, decimal
                // degrees micro, decimal minutes, degrees-minutes-seconds, decimal
                // minutes-seconds, UTM and MGRS.
                decDegsTxt = rootView.findViewById(R.id.coordinatesOne);
                decDegsMicroTxt = rootView.findViewById(R.id.coordinatesTwo);
                decMinsTxt = rootView.findViewById(R.id.coordinatesThree);
                degMinSecsTxt = rootView.findViewById(R.id.coordinatesFour);
                decMinsSecsTxt = rootView.findViewById(R.id.coordinatesFive);
                utmTxt = rootView.findViewById(R.id.coordinatesSix);
                mgrsTxt = rootView.findViewById(R.id.coordinatesSeven);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    private void updateCoordinates(Location location) {
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // Floor at 6 decimal digits for the values we are displaying
            lat = Math.floor(lat * (10 * 100000)) / (10 * 100000);
            // For example, 12.3456789 becomes floor(12345678.9) / 1000000 = 12.345678. Because
            // floor rounds toward negative infinity, -0.0000005 becomes -0.000001, so negative
            // values move away from zero.
            lon = Math.floor(lon * (10 * 100000)) / (10 * 100000);

            // Each format line is latitude then longitude separated by four spaces. The boolean
            // passed to the converters is true for latitude and false for longitude, while decDegs
            // takes none.
            String decDegsStr = CoordinateConverter.decDegs(lat) + "    " + CoordinateConverter.decDegs(lon);
            String decDegsMicroStr = CoordinateConverter.decDegsMicro(lat, true) + "    " + CoordinateConverter.decDegsMicro(lon, false);
            String decMinStr = CoordinateConverter.decMins(lat, true) + "    " + CoordinateConverter.decMins(lon, false);
            String degMinSecsStr = CoordinateConverter.degMinSecs(lat, true) + "    " + CoordinateConverter.degMinSecs(lon, false);
            String decMinSecsStr = CoordinateConverter.decMinSecs(lat, true) + "    " + CoordinateConverter.decMinSecs(lon, false);
            // UTM and MGRS take both values together and each yields a single string.
            String utmStr = CoordinateConverter.utmFromLatLon(lat, lon);
            String mgrsStr = CoordinateConverter.mgrsFromLatLon(lat, lon);

            decDegsTxt.setText(decDegsStr);
            decDegsMicroTxt.setText(decDegsMicroStr);
            decMinsTxt.setText(decMinStr);
            degMinSecsTxt.setText(degMinSecsStr);
            decMinsSecsTxt.setText(decMinSecsStr);
            utmTxt.setText(utmStr);
            mgrsTxt.setText(mgrsStr);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void copyInfo() {
        try {
            // The text is read back from the text views, so it carries the last displayed
            // position, or only the labels if no location has arrived yet.
            String text = prepareText();

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
            // The toast is requested through the activity's message channel rather than shown
            // here.
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void shareInfo() {
        try {
            String text = prepareText();
            // Sharing itself is left to the activity when it handles the Share message.
            context.scheduleTask(Enums.LiveDataMsg.Share, text);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds a label line followed by a value line for each of the seven formats, in display
     * order. If reading a view throws, the exception is recorded and the text built so far is
     * returned.
     */
    private String prepareText() {
        String text = null;
        try {
            text = "Dec Degs\n";
            text += decDegsTxt.getText() + "\n";
            text += "Dec Degs Micro\n";
            text += decDegsMicroTxt.getText() + "\n";
            text += "Dec Mins\n";
            text += decMinsTxt.getText() + "\n";
            text += "Deg Min Secs\n";
            text += degMinSecsTxt.getText() + "\n";
            text += "Dec Mins Secs\n";
            text += decMinsSecsTxt.getText() + "\n";
            text += "UTM\n";
            text += utmTxt.getText() + "\n";
            text += "MGRS,USNG\n";
            text += mgrsTxt.getText() + "\n";
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return text;
    }

    @Override
    public void onClick(View view) {
        try {
            // Each case flips the saved value instead of trusting the button's own state, because
            // clicking a RadioButton can only check it. Setting the opposite of the stored value
            // lets a second click clear it, and the new value is written back to configSettings.
            switch (view.getId()) {
                case R.id.coordinatesRadioBtnOne: {
                    boolean checked = context.configSettings.getCoordRadioBtnOne();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnOne(!checked);
                }
                break;
                case R.id.coordinatesRadioBtnTwo: {
                    boolean checked = context.configSettings.getCoordRadioBtnTwo();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnTwo(!checked);
                }
                break;
                case R.id.coordinatesRadioBtnThree: {
                    boolean checked = context.configSettings.getCoordRadioBtnThree();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnThree(!checked);
                }
                break;
                case R.id.coordinatesRadioBtnFour: {
                    boolean checked = context.configSettings.getCoordRadioBtnFour();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnFour(!checked);
                }
                break;
                case R.id.coordinatesRadioBtnFive: {
                    boolean checked = context.configSettings.getCoordRadioBtnFive();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnFive(!checked);
                }
                break;
                case R.id.coordinatesRadioBtnSix: {
                    boolean checked = context.configSettings.getCoordRadioBtnSix();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnSix(!checked);
                }
                break;
                case R.id.coordinatesRadioBtnSeven: {
                    boolean checked = context.configSettings.getCoordRadioBtnSeven();
                    ((RadioButton) view).setChecked(!checked);
                    context.configSettings.setCoordRadioBtnSeven(!checked);
                }
                break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
