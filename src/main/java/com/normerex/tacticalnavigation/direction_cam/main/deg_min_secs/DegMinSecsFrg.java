/*
 * Mirrors the other coordinate fragments but shows the element at index 0 of the activity's
 * coordinate list. onAttach stores the host activity, and the first onResume subscribes this
 * fragment's observer to the activity's TaskInfo LiveData. UpdateCoordinates messages carrying an
 * ArrayList update the text view, and any other message is dropped. The layout is inflated once
 * into rootView and reused. Every callback catches its own exceptions and records them to
 * Crashlytics.
 */
package com.normerex.tacticalnavigation.direction_cam.main.deg_min_secs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.direction_cam.model.TaskInfo;

import java.util.ArrayList;

public class DegMinSecsFrg extends Fragment implements View.OnClickListener {

    /**
     * Assigned only by the cast in onAttach; any context that is not a DirectionCamPrepareActivity
     * leaves it null, so the later onResume call fails and is recorded.
     */
    private DirectionCamPrepareActivity context;

    private View rootView;

    /**
     * Serves as the once-only flag for the subscription in onResume.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    private TextView value;

    public DegMinSecsFrg() {
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
                            // Unchecked cast: a non-String element only fails when it is read as a
                            // String in setCoordinateValue, where it is caught.
                            ArrayList<String> coordinatesInfo = (ArrayList<String>) taskInfo.data;
                            setCoordinateValue(coordinatesInfo);
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (DirectionCamPrepareActivity) context;
        } catch(Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // Without this check, each resume would register taskInfoObserver again on the
            // activity-owned LiveData.
            if (taskInfoChanged==null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }

        } catch(Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning the cached view keeps the value reference valid across repeated onCreateView
        // calls.
        if(rootView == null) {
            try{
                rootView = inflater.inflate(R.layout.direction_cam_fragment_deg_min_secs, container, false);

                value = rootView.findViewById(R.id.degMinSecsValue);

            }catch(Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;

    }

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // An empty list throws IndexOutOfBoundsException, caught below; the text then keeps
            // its previous value.
            String coordinate = coordinatesInfo.get(0);

            value.setText(coordinate);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try{
            view.setEnabled(false);

            switch (view.getId()){
                default:
            }
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }finally{
            // The no-argument Handler posts to the current thread's looper, which is the main
            // thread for click callbacks, so re-enabling after 200 ms runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
