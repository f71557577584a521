/*
 * Shows the current position in seven coordinate notations and lets the host activity ask for them
 * to be copied or shared. NetCellMainActivity pushes TaskInfo messages through LiveData. The
 * observer registered in onResume sends location updates to updateCoordinates, which formats the
 * position and writes the seven TextViews. Copy and share requests go to prepareText, which reads
 * those TextViews back. The seven radio buttons act as toggles whose states are stored in the
 * activity's configSettings, and onAttach must run first because every other method uses the
 * activity stored there.
 */
package com.normerex.tacticalnavigation.net_cell.gps.map.view_pager;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.net_cell.NetCellMainActivity;
import com.normerex.tacticalnavigation.net_cell.gps.common.CoordinateConverter;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

public class CoordinatesFrg extends Fragment implements View.OnClickListener {

    //region Privates
    private View rootView;
    /**
     * Set in onAttach; supplies the LiveData, the stored toggle settings and scheduleTask for
     * toasts and sharing.
     */
    private NetCellMainActivity context;
    /**
     * Each button's checked state is loaded from, and written back to, its own configSettings
     * flag.
     */
    private RadioButton radioBtnOne, radioBtnTwo, radioBtnThree, radioBtnFour, radioBtnFive, radioBtnSix, radioBtnSeven;
    /**
     * Written by updateCoordinates and read back by prepareText, so copied or shared text is
     * whatever was last displayed.
     */
    private TextView decDegsTxt, decDegsMicroTxt, decMinsTxt, degMinSecsTxt, decMinsSecsTxt, utmTxt, mgrsTxt;
    /**
     * Non-null once the observer has been added; onResume uses it as a guard so it subscribes only
     * once.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    //endregion

    public CoordinatesFrg() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // The cast throws if the host is another activity type; the exception is swallowed and
            // context stays null, so later uses of it fail inside their own try blocks.
            this.context = (NetCellMainActivity) context;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // onResume runs every time the fragment returns to the foreground; without this check
            // the same observer would be added again.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity, not the fragment, is the lifecycle owner, so updates keep arriving
                // while the activity is started, even when this page's view is off screen.
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception ex) {
        }
    }

    // Observes task info LiveData from NetCellMainActivity
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        // Dispatches on the message type; any other message value matches no case and is ignored.
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateLocationInfo:
                        // Payloads of any other type, including null, are ignored.
                        if (taskInfo.data instanceof Location) {
                            Location location = (Location) taskInfo.data;
                            updateCoordinates(location);
                        }
                        break;

                    case Copy:
                        if (taskInfo.data instanceof Integer) {
                            // Copy requests carry an Integer, and only 0 is acted on, which is the
                            // position FragmentAdapter gives this fragment.
                            if ((int) taskInfo.data == 0) {
                                copyInfo();
                            }
                        }
                        break;

                    case PrepareShare:
                        if (taskInfo.data instanceof Integer) {
                            // Same rule as Copy: only an Integer payload of 0 prepares a share
                            // from this page.
                            if ((int) taskInfo.data == 0) {
                                shareInfo();
                            }
                        }
                        break;


                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The pager can ask for the view again after detaching the fragment; the cached
            // rootView is then returned as is, so lookups, restored states and listeners are set
            // up only on the first call.
            try {
                rootView = inflater.inflate(R.layout.net_cell_fragment_coordinates, container, false);

                radioBtnOne = rootView.findViewById(R.id.coordinatesRadioBtnOne);
                radioBtnTwo = rootView.findViewById(R.id.coordinatesRadioBtnTwo);
                radioBtnThree = rootView.findViewById(R.id.coordinatesRadioBtnThree);
                radioBtnFour = rootView.findViewById(R.id.coordinatesRadioBtnFour);
                radioBtnFive = rootView.findViewById(R.id.coordinatesRadioBtnFive);
                radioBtnSix = rootView.findViewById(R.id.coordinatesRadioBtnSix);
                radioBtnSeven = rootView.findViewById(R.id.coordinatesRadioBtnSeven);

                // Restores each toggle from the stored settings; from then on onClick keeps the
                // button and the setting in step.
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

                // These views map one to one onto the seven strings built in updateCoordinates, in
                // the same order.
                decDegsTxt = rootView.findViewById(R.id.coordinatesOne);
                decDegsMicroTxt = rootView.findViewById(R.id.coordinatesTwo);
                decMinsTxt = rootView.findViewById(R.id.coordinatesThree);
                degMinSecsTxt = rootView.findViewById(R.id.coordinatesFour);
                decMinsSecsTxt = rootView.findViewById(R.id.coordinatesFive);
                utmTxt = rootView.findViewById(R.id.coordinatesSix);
                mgrsTxt = rootView.findViewById(R.id.coordinatesSeven);

            } catch (Exception ex) {
            }
        }

        // Null only if inflation itself threw, because rootView is then never assigned.
        return rootView;
    }

    //region Coordinates
    private void updateCoordinates(Location location) {
        try {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            // Round lat and lon down to 6 decimal places
            lat = Math.floor(lat * 1000000) / 1000000;
            // Math.floor rounds toward negative infinity, so negative values move away from zero:
            // 51.5074219 becomes 51.507421, but -73.1234567 becomes -73.123457.
            lon = Math.floor(lon * 1000000) / 1000000;

            // Four spaces separate the latitude and longitude halves of each two-part line.
            String prSep = "    ";

            String decDegs = CoordinateConverter.decDegs(lat) + prSep + CoordinateConverter.decDegs(lon);
            // The second argument is true for the latitude value and false for the longitude
            // value.
            String decDegsMicro = CoordinateConverter.decDegsMicro(lat, true) + prSep + CoordinateConverter.decDegsMicro(lon, false);
            String decMins = CoordinateConverter.decMins(lat, true) + prSep + CoordinateConverter.decMins(lon, false);
            String degMinSecs = CoordinateConverter.degMinSecs(lat, true) + prSep + CoordinateConverter.degMinSecs(lon, false);
            String decMinsSecs = CoordinateConverter.decMinSecs(lat, true) + prSep + CoordinateConverter.decMinSecs(lon, false);
            // UTM and MGRS take both values together and return one string, so no separator is
            // added.
            String utm = CoordinateConverter.utmFromLatLon(lat, lon);
            String mgrs = CoordinateConverter.mgrsFromLatLon(lat, lon);

            // No text is set until every string above is built, so an exception in a converter
            // leaves all seven fields showing the previous fix.
            decDegsTxt.setText(decDegs);
            decDegsMicroTxt.setText(decDegsMicro);
            decMinsTxt.setText(decMins);
            degMinSecsTxt.setText(degMinSecs);
            decMinsSecsTxt.setText(decMinsSecs);
            utmTxt.setText(utm);
            mgrsTxt.setText(mgrs);

        } catch (Exception ex) {
        }
    }
    //endregion

    //region Copy and Share
    private void copyInfo() {
        try {
            String textToCopy = prepareText();

            // Copy the text to the clipboard.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip holds the same block of text that shareInfo sends.
            ClipData clip = ClipData.newPlainText("label", textToCopy);
            clipboard.setPrimaryClip(clip);
            // The confirmation goes back to the activity as a ShowToastMsg task through
            // scheduleTask instead of being shown here.
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");
        } catch (Exception ex) {
        }
    }

    private void shareInfo() {
        try {
            String textToShare = prepareText();
            // Hands the text to the activity as a Share message; this fragment sends nothing
            // itself.
            context.scheduleTask(Enums.LiveDataMsg.Share, textToShare);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a heading line followed by a value line for each of the seven formats, in display
     * order, for example "Dec Degs", then the latitude, four spaces and the longitude. If a view
     * is null, the text built up to that point is returned. The result is never null, because the
     * first assignment is a literal and cannot throw.
     */
    private String prepareText() {
        String textToBePrepared = null;
        try {
            textToBePrepared = "Dec Degs" + "\n";
            textToBePrepared += decDegsTxt.getText() + "\n";

            textToBePrepared += "Dec Degs Micro" + "\n";
            textToBePrepared += decDegsMicroTxt.getText() + "\n";

            textToBePrepared += "Dec Mins" + "\n";
            textToBePrepared += decMinsTxt.getText() + "\n";

            textToBePrepared += "Deg Min Secs" + "\n";
            textToBePrepared += degMinSecsTxt.getText() + "\n";

            textToBePrepared += "Dec Mins Secs" + "\n";
            textToBePrepared += decMinsSecsTxt.getText() + "\n";

            textToBePrepared += "UTM" + "\n";
            textToBePrepared += utmTxt.getText() + "\n";

            textToBePrepared += "MGRS,USNG" + "\n";
            textToBePrepared += mgrsTxt.getText() + "\n";

        } catch (Exception ex) {
        }

        return textToBePrepared;
    }
    //endregion

    @Override
    public void onClick(View v) {
        try {
            int btnId = v.getId();
            boolean btnChecked = false;

            // The stored flag, not the button, is the source of truth: it is read, flipped, shown
            // and saved, so a radio button, which tapping alone cannot uncheck, works as an on/off
            // toggle. If the stored value is false, a tap checks the button and stores true, and
            // the next tap unchecks it and stores false. Any other view id matches no case and
            // changes nothing.
            switch (btnId) {
                case R.id.coordinatesRadioBtnOne:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnOne();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnOne(!btnChecked);
                    break;
                case R.id.coordinatesRadioBtnTwo:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnTwo();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnTwo(!btnChecked);
                    break;
                case R.id.coordinatesRadioBtnThree:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnThree();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnThree(!btnChecked);
                    break;
                case R.id.coordinatesRadioBtnFour:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnFour();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnFour(!btnChecked);
                    break;
                case R.id.coordinatesRadioBtnFive:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnFive();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnFive(!btnChecked);
                    break;
                case R.id.coordinatesRadioBtnSix:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnSix();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnSix(!btnChecked);
                    break;
                case R.id.coordinatesRadioBtnSeven:
                    btnChecked = context.configSettings
                            .getCoordRadioBtnSeven();
                    ((RadioButton) v).setChecked(!btnChecked);
                    context.configSettings.setCoordRadioBtnSeven(!btnChecked);
                    break;
            }
        } catch (Exception ex) {
        }
    }
}
