/*
 * Shows the element at index 6 of the coordinate list that the host activity publishes through
 * LiveData. The fragment gets the activity in onAttach and subscribes on its first onResume, using
 * the activity as lifecycle owner. When an UpdateCoordinates TaskInfo holding an ArrayList
 * arrives, setCoordinateValue writes that entry into the text view, and all other message kinds
 * are skipped. The inflated view is created once and cached. Failures in each step are recorded to
 * Crashlytics rather than propagated.
 */
package com.normerex.tacticalnavigation.direction_cam.main.mgrs;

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

public class MgrsFrg extends Fragment implements View.OnClickListener {

    /**
     * Must be set by onAttach before onResume reads it; a failed cast leaves it null.
     */
    private DirectionCamPrepareActivity context;

    private View rootView;

    /**
     * Guards the subscription so it happens once per fragment instance.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    private TextView value;

    public MgrsFrg() {
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // A null message or null liveDataMsg throws here and lands in the catch.
                switch (taskInfo.liveDataMsg) {
                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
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

            if (taskInfoChanged==null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // Bound to the activity's lifecycle, so the observer stays registered while the
                // fragment view is torn down and rebuilt.
                taskInfoChanged.observe(context, taskInfoObserver);
            }

        } catch(Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a failed inflate, rootView and value stay null and the next call retries.
        if(rootView == null) {
            try{
                rootView = inflater.inflate(R.layout.direction_cam_fragment_mgrs, container, false);

                value = rootView.findViewById(R.id.mgrsValue);

            }catch(Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;

    }

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // Needs at least seven entries; a shorter list, a non-String entry or a null value
            // view throws, and the exception is recorded with the display unchanged.
            String coordinate = coordinatesInfo.get(6);

            value.setText(coordinate);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try{
            // Clicks are ignored for 200 ms after each tap; the finally block re-enables the view
            // even after an exception, and the empty switch adds no other behaviour.
            view.setEnabled(false);

            switch (view.getId()){
                default:
            }
        }catch(Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }finally{
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
