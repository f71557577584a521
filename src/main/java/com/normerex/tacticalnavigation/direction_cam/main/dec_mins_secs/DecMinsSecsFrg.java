/*
 * Shows one entry of the coordinate list published by the host activity in a single TextView.
 * onAttach keeps the activity, and the first onResume subscribes to its LiveData of TaskInfo. Each
 * UpdateCoordinates message whose data is an ArrayList has its element at index 1 written to the
 * text view, and other messages are ignored. The inflated layout is cached in rootView and handed
 * back on later onCreateView calls. Exceptions in the callbacks are recorded to Crashlytics
 * instead of being thrown.
 */
package com.normerex.tacticalnavigation.direction_cam.main.dec_mins_secs;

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

public class DecMinsSecsFrg extends Fragment implements View.OnClickListener {

    /**
     * Set by the cast in onAttach, so onResume relies on onAttach having run first; if the host is
     * another activity type, this stays null and the onResume access throws and is recorded.
     */
    private DirectionCamPrepareActivity context;

    private View rootView;

    /**
     * Non-null once subscribed, which guards against adding the same observer again on later
     * resumes.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    private TextView value;

    public DecMinsSecsFrg() {
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // A null taskInfo or null liveDataMsg makes this switch throw a
                // NullPointerException, which the catch below records.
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
                // The activity, not the fragment, is the lifecycle owner, so the subscription
                // outlives fragment view recreation and ends when the activity is destroyed.
                taskInfoChanged.observe(context, taskInfoObserver);
            }

        } catch(Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If inflation throws, rootView stays null, null is returned, and the next call tries
        // again.
        if(rootView == null) {
            try{
                rootView = inflater.inflate(R.layout.direction_cam_fragment_dec_mins_secs, container, false);

                value = rootView.findViewById(R.id.decMinsSecsValue);

            }catch(Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;

    }

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // A list with fewer than two entries throws IndexOutOfBoundsException; an update
            // arriving before onCreateView leaves value null; both are caught and the text is left
            // unchanged.
            String coordinate = coordinatesInfo.get(1);

            value.setText(coordinate);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try{
            // The click is debounced: the view is off for 200 ms, then the finally block turns it
            // back on even if the switch throws; the switch has no cases, so this is the only
            // effect.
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
