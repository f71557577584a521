/*
 * Shows one coordinate string, entry 4 of the list sent with UpdateCoordinates messages, in a
 * single text view. The host is cast to DirectionCamPrepareActivity in onAttach, and on the first
 * onResume the fragment observes that activity's task-info LiveData, using the activity as
 * lifecycle owner. The layout is inflated only once and reused afterwards. Each callback wraps its
 * work in a try block that sends any exception to Crashlytics.
 */
package com.normerex.tacticalnavigation.direction_cam.main.dec_degs_micro;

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

public class DecDegsMicroFrg extends Fragment implements View.OnClickListener{

    /**
     * Reused across onCreateView calls, so the page's layout is inflated only the first time.
     */
    private View rootView;
    /**
     * Set in onAttach; a host of another type leaves it null, so onResume throws and records the
     * failure.
     */
    private DirectionCamPrepareActivity context;
    /**
     * Checked in onResume so the observer is added only once, however often the page resumes.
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
                // The activity's lifecycle, not the fragment's, controls delivery, and LiveData
                // sends its current value as soon as the owner is active.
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
                rootView = inflater.inflate(R.layout.direction_cam_fragment_dec_degs_micro, container, false);
                // Assigned here, before onResume adds the observer, so updates always find the
                // text view set.
                value = rootView.findViewById(R.id.decDegsMircoValue);

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        try {
            // Disabling and re-enabling after 200 ms blocks double taps; the finally block
            // restores the view even after an exception.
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
     * Reacts only to UpdateCoordinates whose data is an ArrayList; a null message or a null
     * liveDataMsg throws inside the try and is recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {

        @SuppressWarnings("unchecked")
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
                            // The cast is unchecked, so a non-String element surfaces as an
                            // exception at the read in setCoordinateValue.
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
            // Entry 4 needs a list of at least five items; with four items, indices 0 to 3 exist,
            // get throws, the error is recorded and the old text remains.
            String value_str = coordinatesInfo.get(4);
            value.setText(value_str);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
