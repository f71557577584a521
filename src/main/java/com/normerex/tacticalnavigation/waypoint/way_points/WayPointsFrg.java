/*
 * Shows the host activity's waypoints in a list and drives the edit, select, rename, delete and
 * export actions on them. The fragment reads and changes the activity's pinsArray and pinsHashMap
 * directly and copies pinsArray into the adapter. After each deletion it saves pinsHashMap as JSON
 * through configSettings. Messages named Rename, EditDelete and NavigateRadioBtn reach it through
 * the activity's LiveData and carry the same data the adapter tags on each row; toolbar taps reach
 * it through onClick. The edit and select button labels act as mode state and must stay in step
 * with the adapter's toggled flags.
 */
package com.normerex.tacticalnavigation.waypoint.way_points;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.common.Enums;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;
import com.normerex.tacticalnavigation.waypoint.model.WayPointInfo;
import com.google.gson.Gson;

import java.util.ArrayList;

public class WayPointsFrg extends Fragment implements View.OnClickListener {

    /**
     * Set by the cast in onAttach and null before then; a host that is not a
     * WayPointPrepareActivity throws a ClassCastException, which is recorded and leaves this null.
     */
    private WayPointPrepareActivity context;
    private View rootView;
    private WayPointsRva wayPointsRva;
    private RecyclerView recyclerView;
    /**
     * A non-null value marks that the observer is already registered, which stops onResume from
     * registering it twice.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private TextView edit, select, delete, export;
    private LinearLayout bottomLyt;
    /**
     * The name field now being renamed, paired with the watcher below; removeEditTextFocus resets
     * both to null.
     */
    private EditText editText;
    private TextWatcher textWatcher;
    /**
     * Waypoints ticked in select mode; removals match entries by latLng rather than by object.
     */
    private ArrayList<WayPointInfo> selectedPins = new ArrayList<>();
    private Gson gson;

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (WayPointPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Runs once per fragment instance, so later resumes neither reload the list nor
            // re-observe; the activity is the lifecycle owner, so the observer lives as long as
            // the activity.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                // This relies on onCreateView having built the adapter, which the fragment
                // lifecycle runs before onResume.
                showLocalWayPoints();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Leaving the screen closes the keyboard and ends any rename, so the watcher stops
            // renaming from a hidden field.
            View view = context.getCurrentFocus();
            if (view != null) hideKeyboard(view);
            removeEditTextFocus();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated fragment view reuses the same adapter,
        // listeners and view state.
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.waypoint_fragment_way_points, container, false);
                gson = new Gson();
                wayPointsRva = new WayPointsRva(context);
                recyclerView = rootView.findViewById(R.id.wayPointsRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.hasFixedSize();
                recyclerView.setAdapter(wayPointsRva);
                // Returning false lets the RecyclerView still scroll after the keyboard is hidden.
                recyclerView.setOnTouchListener((v, event) -> {
                    hideKeyboard(v);
                    return false;
                });

                edit = rootView.findViewById(R.id.wayPointsEdit);
                edit.setOnClickListener(this);

                select = rootView.findViewById(R.id.wayPointsSelect);
                select.setOnClickListener(this);

                bottomLyt = rootView.findViewById(R.id.wayPointsBottomView);
                delete = rootView.findViewById(R.id.wayPointsDelete);
                delete.setOnClickListener(this);
                export = rootView.findViewById(R.id.wayPointsExport);
                export.setOnClickListener(this);
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    /**
     * Rebuilds the adapter's own list from pinsArray; the adapter keeps a separate list, so
     * changes to pinsArray show only after a refill like this.
     */
    private void showLocalWayPoints() {
        try {
            wayPointsRva.clear();
            wayPointsRva.addAll(context.pinsArray);
            wayPointsRva.notifyDataSetChanged();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // Message types not listed here are ignored; a null taskInfo throws and is
                // recorded.
                switch (taskInfo.liveDataMsg) {
                    case UpdatePinLocation:
                    case UpdateWayPoints:
                    case UpdateLocationFormat:
                        wayPointsRva.clear();
                        wayPointsRva.addAll(context.pinsArray);
                        wayPointsRva.notifyDataSetChanged();
                        break;
                    case Rename:
                        // Data is expected as {WayPointInfo, EditText}, matching the tag the
                        // adapter puts on each row's rename button.
                        if (taskInfo.data instanceof Object[]) {
                            Object[] objects = (Object[]) taskInfo.data;
                            WayPointInfo wayPointInfo = (WayPointInfo) objects[0];
                            EditText name = (EditText) objects[1];
                            // A one-element array so the anonymous watcher can update it; it holds
                            // the text to restore if the field is emptied.
                            final String[] title = {name.getText().toString()};
                            // Switching to another row's field ends the old rename. Re-using the
                            // same field keeps it enabled but drops its old watcher below, so only
                            // one watcher is ever attached.
                            if (WayPointsFrg.this.editText != null && WayPointsFrg.this.editText != name) {
                                removeEditTextFocus();
                            }
                            if (WayPointsFrg.this.editText != null && WayPointsFrg.this.textWatcher != null) {
                                WayPointsFrg.this.editText.removeTextChangedListener(WayPointsFrg.this.textWatcher);
                            }
                            WayPointsFrg.this.editText = name;
                            name.setEnabled(true);
                            name.requestFocus();
                            name.setSelection(name.getText().length());
                            showKeyboard(name);
                            WayPointsFrg.this.textWatcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    // Takes a snapshot before each single-character deletion.
                                    // Example: deleting the last character of "A" records "A", and
                                    // the empty result is then reset to "A". A multi-character
                                    // deletion takes no snapshot, so the last saved title is
                                    // restored instead.
                                    if (count == 1) title[0] = name.getText().toString();
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (s.length() == 0) {
                                        // This setText runs the watcher again with non-empty text,
                                        // so the restored title is passed to renameLocation as
                                        // well.
                                        name.setText(title[0]);
                                        name.setSelection(name.getText().length());
                                        context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "The title should contain at least one character");
                                    } else {
                                        // Every non-empty change renames at once, one call per
                                        // keystroke.
                                        context.methods.renameLocation(wayPointInfo, name.getText().toString());
                                    }
                                }
                            };
                            name.addTextChangedListener(WayPointsFrg.this.textWatcher);
                        }
                        break;
                    case EditDelete:
                        if (taskInfo.data instanceof WayPointInfo) {
                            WayPointInfo wayPointInfo = (WayPointInfo) taskInfo.data;
                            // Runs backwards so that removing an entry does not skip the next one.
                            for (int i = selectedPins.size() - 1; i >= 0; i--) {
                                if (selectedPins.get(i).latLng.equals(wayPointInfo.latLng)) selectedPins.remove(i);
                            }
                            int index = context.pinsArray.indexOf(wayPointInfo);
                            context.pinsArray.remove(wayPointInfo);
                            context.pinsHashMap.remove(wayPointInfo.latLng);
                            wayPointsRva.notifyItemRemoved(index);
                            // Once the list is empty the edit label and the edit flag are reset.
                            // This assumes edit mode was on, since the flag is toggled rather than
                            // set.
                            if (context.pinsArray.size() == 0) {
                                edit.setText("edit");
                                wayPointsRva.setEditBoolean();
                            }
                            wayPointsRva.clear();
                            wayPointsRva.addAll(context.pinsArray);
                            // Saves the whole map keyed by latLng, not the ordered list.
                            context.configSettings.setLocalWayPoints(gson.toJson(context.pinsHashMap));
                        }
                        break;
                    case NavigateRadioBtn:
                        if (taskInfo.data instanceof WayPointInfo) {
                            WayPointInfo wayPointInfo = (WayPointInfo) taskInfo.data;
                            // Toggles the shared object that both pinsArray and the adapter's list
                            // refer to, so the rebind shows the new state.
                            wayPointInfo.radioBtnStat = !wayPointInfo.radioBtnStat;
                            wayPointsRva.notifyDataSetChanged();
                            if (!wayPointInfo.radioBtnStat) {
                                // Removes only the first entry whose latLng matches.
                                for (int i = 0; i < selectedPins.size(); i++) {
                                    WayPointInfo wayPointInfo1 = selectedPins.get(i);
                                    if (wayPointInfo1.latLng.equals(wayPointInfo.latLng)) {
                                        selectedPins.remove(wayPointInfo1);
                                        break;
                                    }
                                }
                            } else {
                                selectedPins.add(wayPointInfo);
                            }
                            // Labels show the count; for example, two ticked waypoints give
                            // "Delete (2)" and "Export (2)".
                            if (selectedPins.size() == 0) {
                                delete.setText("Delete all");
                                export.setText("Export all");
                            } else {
                                delete.setText("Delete (" + selectedPins.size() + ")");
                                export.setText("Export (" + selectedPins.size() + ")");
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
    public void onClick(final View v) {
        try {
            hideKeyboard(v);
            removeEditTextFocus();
            // Disabling the tapped view ignores quick repeat taps; the finally block turns it back
            // on 200 ms later, even after an exception.
            v.setEnabled(false);
            switch (v.getId()) {
                case R.id.wayPointsDelete:
                    deleteWayPoints();
                    break;
                case R.id.wayPointsEdit:
                    if (context.pinsArray.size() == 0) {
                        context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Nothing to edit");
                    } else {
                        // Opening edit mode first leaves select mode; the toggle turns the radio
                        // flag off only because that flag is on whenever the label reads "cancel".
                        if (select.getText().toString().toLowerCase().equals("cancel")) {
                            select.setText("select");
                            wayPointsRva.setRadioBtnBoolean();
                            wayPointsRva.notifyDataSetChanged();
                            bottomLyt.setVisibility(View.GONE);
                        }
                        if (edit.getText().toString().toLowerCase().equals("edit")) {
                            edit.setText("done");
                        } else {
                            edit.setText("edit");
                        }
                        // The flag is toggled, so it flips together with the label above.
                        wayPointsRva.setEditBoolean();
                        wayPointsRva.notifyDataSetChanged();
                    }
                    break;
                case R.id.wayPointsSelect:
                    if (wayPointsRva != null) {
                        // Cancel hides the bottom bar but keeps selectedPins and radioBtnStat, so
                        // select mode shows the same selection and count again when reopened.
                        if (select.getText().toString().toLowerCase().equals("cancel")) {
                            select.setText("select");
                            bottomLyt.setVisibility(View.GONE);
                            wayPointsRva.setRadioBtnBoolean();
                            wayPointsRva.notifyDataSetChanged();
                        } else {
                            if (context.pinsArray.size() == 0) {
                                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Nothing to select");
                            } else {
                                // Entering select mode first leaves edit mode, toggling its flag
                                // off the same way.
                                if (edit.getText().toString().toLowerCase().equals("done")) {
                                    edit.setText("edit");
                                    wayPointsRva.setEditBoolean();
                                    wayPointsRva.notifyDataSetChanged();
                                }
                                if (select.getText().toString().toLowerCase().equals("select")) {
                                    select.setText("cancel");
                                    bottomLyt.setVisibility(View.VISIBLE);
                                    if (selectedPins.size() == 0) {
                                        delete.setText("Delete all");
                                        export.setText("Export all");
                                    } else {
                                        delete.setText("Delete (" + selectedPins.size() + ")");
                                        export.setText("Export (" + selectedPins.size() + ")");
                                    }
                                }
                                wayPointsRva.setRadioBtnBoolean();
                                wayPointsRva.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case R.id.wayPointsExport:
                    exportWayPoints();
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(() -> v.setEnabled(true), 200);
        }
    }

    /**
     * With nothing selected, deletes every waypoint and leaves select mode. Otherwise it deletes
     * only the selected ones and stays in select mode unless none remain. Either way the map is
     * persisted and the selection emptied.
     */
    private void deleteWayPoints() {
        try {
            // An empty selection means the button reads "Delete all".
            if (selectedPins.size() == 0) {
                context.pinsArray.clear();
                context.pinsHashMap.clear();
                context.configSettings.setLocalWayPoints(gson.toJson(context.pinsHashMap));
                wayPointsRva.clear();
                wayPointsRva.setRadioBtnBoolean();
                wayPointsRva.notifyDataSetChanged();
                select.setText("select");
                bottomLyt.setVisibility(View.GONE);
            } else {
                // selectedPins is only read here; it is cleared after the branch.
                for (int i = 0; i < selectedPins.size(); i++) {
                    WayPointInfo wayPointInfo = selectedPins.get(i);
                    int index = context.pinsArray.indexOf(wayPointInfo);
                    context.pinsArray.remove(wayPointInfo);
                    context.pinsHashMap.remove(wayPointInfo.latLng);
                    wayPointsRva.notifyItemRemoved(index);
                }
                // Select mode is left once no waypoints remain.
                if (context.pinsArray.size() == 0) {
                    select.setText("select");
                    bottomLyt.setVisibility(View.GONE);
                    wayPointsRva.setRadioBtnBoolean();
                }
                wayPointsRva.clear();
                wayPointsRva.addAll(context.pinsArray);
                context.configSettings.setLocalWayPoints(gson.toJson(context.pinsHashMap));

                // The labels go back to their "all" form because the selection is cleared just
                // below.
                delete.setText("Delete all");
                export.setText("Export all");
            }
            selectedPins.clear();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void exportWayPoints() {
        try {
            // Exports the ticked waypoints, or every waypoint when none are ticked.
            if (selectedPins.size() > 0) prepareShareText(selectedPins);
            else prepareShareText(context.pinsArray);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds four lines per waypoint: name, location in the configured format, a map link built
     * from the raw two parts of latLng, and a blank line. latLng must be "lat,lng" with both parts
     * parseable as doubles; otherwise the exception is recorded and nothing is shared.
     */
    private void prepareShareText(ArrayList<WayPointInfo> shareWayPoints) {
        try {
            if (shareWayPoints.size() == 0) {
                context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Nothing to export");
            } else {
                String shareText = "";
                for (int i = 0; i < shareWayPoints.size(); i++) {
                    WayPointInfo wayPointInfo = shareWayPoints.get(i);
                    String[] loc = wayPointInfo.latLng.split(",");
                    double latitude = Double.parseDouble(loc[0]);
                    double longitude = Double.parseDouble(loc[1]);
                    String latLon = context.methods.getCoordinateByFormat(latitude, longitude);
                    shareText = shareText.concat("Name: " + wayPointInfo.name + "\n");
                    shareText = shareText.concat("Location: " + latLon + "\n");
                    shareText = shareText.concat("Google maps link: https://google.com/maps/place/" + loc[0] + "," + loc[1] + "\n");
                    shareText = shareText.concat("\n");
                }
                // The text is passed to the activity under the Share message.
                context.scheduleTask(Enums.LiveDataMsg.Share, shareText);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void hideKeyboard(View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showKeyboard(View view) {
        try {
            InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Ends a rename by detaching the watcher first, so later changes to the field no longer call
     * renameLocation, then disables the field and drops the reference.
     */
    private void removeEditTextFocus() {
        try {
            if (editText != null) {
                if (textWatcher != null) editText.removeTextChangedListener(textWatcher);
                textWatcher = null;
                editText.setEnabled(false);
                editText.clearFocus();
                editText = null;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
