/*
 * Shows one coordinate string, entry 3 of the list carried by UpdateCoordinates messages, in a
 * single text view. onAttach keeps the host as DirectionCamPrepareActivity, and the first onResume
 * subscribes to its LiveData with the activity as lifecycle owner. onCreateView inflates the
 * layout once and keeps it for later calls. Each callback catches its own exceptions and records
 * them to Crashlytics rather than letting them reach the framework.
 */
package com.normerex.tacticalnavigation.direction_cam.main.dec_degs;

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

public class DecDegsFrg extends Fragment implements View.OnClickListener{

    /**
     * Kept between onCreateView calls, so the same inflated view is returned when the pager
     * rebuilds this page's view.
     */
    private View rootView;
    /**
     * Stays null if the host is not a DirectionCamPrepareActivity; onResume then throws, and that
     * error is recorded.
     */
    private DirectionCamPrepareActivity context;
    /**
     * Null until the first onResume; once set, later resumes skip registering the observer a
     * second time.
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
                // With the activity as owner the subscription lasts as long as the activity, not
                // this page's view, and LiveData hands over its latest value as soon as the owner
                // is active.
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
                rootView = inflater.inflate(R.layout.direction_cam_fragment_dec_degs, container, false);
                value = rootView.findViewById(R.id.decDegsValue);

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        try {
            // The view stays disabled for 200 ms to drop repeated taps, and the finally block
            // turns it back on even if handling throws.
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
     * A null taskInfo or null liveDataMsg makes the switch throw, which is recorded; any message
     * other than UpdateCoordinates is ignored.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {

        @SuppressWarnings("unchecked")
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {

                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
                            // Only the list type is checked, so an element that is not a String
                            // fails later, at the read in setCoordinateValue.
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
            // Reads entry 3, so the list needs at least four entries; a shorter one throws, the
            // error is recorded and the previous text stays on screen.
            String dec_mins_sec = coordinatesInfo.get(3);
            value.setText(dec_mins_sec);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
