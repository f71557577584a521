/*
 * Shows the element at index 2 of the activity's coordinate list in one text view. onAttach keeps
 * the host activity, and the first onResume attaches taskInfoObserver to the activity's TaskInfo
 * LiveData with the activity as owner. Only UpdateCoordinates messages whose data is an ArrayList
 * change the display; others are ignored. The layout is inflated once and cached for reuse. Each
 * callback catches its exceptions and records them to Crashlytics.
 */
package com.normerex.tacticalnavigation.direction_cam.main.utm;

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

public class UtmFrg extends Fragment implements View.OnClickListener {

    /**
     * Cast from the context in onAttach; onResume depends on it being a
     * DirectionCamPrepareActivity.
     */
    private DirectionCamPrepareActivity context;

    private View rootView;

    /**
     * Null until the first successful subscription, which keeps later resumes from adding a
     * duplicate observer.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    private TextView value;

    public UtmFrg() {
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case UpdateCoordinates:
                        if (taskInfo.data instanceof ArrayList) {
                            // Elements are assumed to be Strings; the cast is unchecked, so a
                            // wrong type fails only when read.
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

            // The observer lives on the activity's lifecycle and is removed only when the activity
            // is destroyed.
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

        // Later calls reuse the cached view, so value keeps pointing at the same TextView.
        if(rootView == null) {
            try{
                rootView = inflater.inflate(R.layout.direction_cam_fragment_utm, container, false);

                value = rootView.findViewById(R.id.utmValue);

            }catch(Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }

        return rootView;

    }

    private void setCoordinateValue(ArrayList<String> coordinatesInfo) {
        try {
            // A list with fewer than three entries throws IndexOutOfBoundsException, which is
            // caught, leaving the shown text as it was.
            String coordinate = coordinatesInfo.get(2);

            value.setText(coordinate);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try{
            // Disabling the view, then re-enabling it from the finally block after 200 ms, drops
            // repeat taps within that window.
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
