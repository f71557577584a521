/*
 * Fills LocationHostActivity's three hooks with this tool's layout, container id and MainFrg, and
 * creates the shared helpers in initUtilities. Fragments send work through scheduleTask, which
 * wraps a message and its data in a TaskInfo for the TaskScheduler. Observers read the results
 * from the LiveData returned by getTaskInfoForObserve. The scheduler is registered with the
 * activity's lifecycle, so it receives the activity's lifecycle events.
 */
package com.normerex.tacticalnavigation.crime_index;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.crime_index.common.CommonUtility;
import com.normerex.tacticalnavigation.crime_index.common.CustomProgressBar;
import com.normerex.tacticalnavigation.crime_index.main.MainFrg;
import com.normerex.tacticalnavigation.crime_index.model.Enums;
import com.normerex.tacticalnavigation.crime_index.model.TaskInfo;
import com.normerex.tacticalnavigation.crime_index.observer.TaskScheduler;
import com.normerex.tacticalnavigation.crime_index.request.RequestCrimeIndexInfo;
import com.normerex.tacticalnavigation.crime_index.request.RequestCrimeIndexList;
import com.normerex.tacticalnavigation.medical_services.LocationHostActivity;

/**
 * Hosts MainFrg and holds what it and the TaskScheduler share: the spinner, the dialogs, both
 * requests and (from LocationHostActivity) the last known location.
 */
public class CrimeIndexPrepareActivity extends LocationHostActivity {

    /**
     * These public fields are read directly by other classes and stay null until initUtilities
     * creates them.
     */
    public CustomProgressBar customProgressBar;
    public CommonUtility commonUtility;
    public RequestCrimeIndexList requestCrimeIndexList;
    public RequestCrimeIndexInfo requestCrimeIndexInfo;

    /**
     * Created only once; it stays null until initUtilities runs.
     */
    private TaskScheduler taskScheduler;

    /**
     * Does nothing until initUtilities has created the scheduler.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        // Any failure while building or queuing the task is recorded and never reaches the caller.
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, data));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Returns null before initUtilities has run.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        // Callers must handle the null returned here.
        if (taskScheduler != null)
            return taskScheduler.getAppTask();
        return null;
    }

    @Override
    protected int layoutId() {
        return R.layout.crime_index_activity_prepare;
    }

    @Override
    protected int fragmentContainerId() {
        return R.id.crimeIndexFragmentContainer;
    }

    @Override
    protected Fragment createMainFragment() {
        return new MainFrg();
    }

    @Override
    protected void initUtilities() {
        // Each helper is created only while its field is null, so repeated calls keep the existing
        // instances. If a constructor throws, the helpers after it stay null.
        try {
            // The scheduler must exist before the fragment asks for its LiveData in onResume.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                // The null check above ensures the observer is registered only once.
                getLifecycle().addObserver(taskScheduler);
            }
            if (customProgressBar == null)
                customProgressBar = new CustomProgressBar(this);
            if (commonUtility == null)
                commonUtility = new CommonUtility(this);
            if (requestCrimeIndexList == null)
                requestCrimeIndexList = new RequestCrimeIndexList(this);
            if (requestCrimeIndexInfo == null)
                requestCrimeIndexInfo = new RequestCrimeIndexInfo(this);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
