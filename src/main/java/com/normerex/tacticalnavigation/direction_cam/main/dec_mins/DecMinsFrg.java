/*
 * Shows one coordinate string, entry 5 of the list sent in UpdateCoordinates messages, in a single
 * text view. onAttach stores the host as DirectionCamPrepareActivity, and the first onResume
 * observes that activity's LiveData, with the activity as lifecycle owner. onCreateView keeps the
 * inflated layout for reuse. Exceptions from each callback are caught and recorded to Crashlytics,
 * so no failure propagates to the framework.
 */
package com.normerex.tacticalnavigation.direction_cam.main.dec_mins;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.direction_cam.model.TaskInfo;

import java.util.ArrayList;

public class DecMinsFrg extends Fragment implements View.OnClickListener{

    /**
     * Cached so repeated onCreateView calls return the view inflated the first time.
     */
    private View rootView;
    /**
     * Null when the host is not a DirectionCamPrepareActivity; onResume then fails, and that
     * failure is recorded.
     */
    private DirectionCamPrepareActivity context;
    /**
     * Stays null until the first onResume; afterwards it stops the observer from being registered
     * twice.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private TextView value;

    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            this.context = (DirectionCamPrepareActivity) context;

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // Tied to the activity's lifecycle rather than this page's, and LiveData passes
                // its stored value on at once when the owner is active.
                taskInfoChanged.observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            try {
                rootView = inflater.inflate(R.layout.direction_cam_fragment_dec_mins, container, false);
                // Set before onResume registers the observer, so no update can arrive while this
                // is still null.
                value = rootView.findViewById(R.id.decMinsValue);

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        try {
            // The clicked view is locked for 200 ms against repeat taps and reopened from the
            // finally block whether or not handling throws.
            v.setEnabled(false);
            switch (v.getId()) {

            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 200L);
        }
    }

    /**
     * Messages other than UpdateCoordinates are ignored, as is UpdateCoordinates data that is not
     * an ArrayList; a null message throws and is recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {

        @SuppressWarnings("unchecked")
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
                            // Only the ArrayList type is verified, so a non-String element fails
                            // at the read in setCoordinateValue rather than here.
                            ArrayList<String> data = (ArrayList<String>) taskInfo.data;
                            setCoordinateValue(data);
                        }
                        break;
                }

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // Index 5 means the list must hold six or more items; a five-item list throws here,
            // the error is recorded and the text view keeps its earlier value.
            String dec_mins_sec = coordinatesInfo.get(5);
            value.setText(dec_mins_sec);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
