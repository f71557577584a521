/*
 * Concrete host for the medical services tool: it names the layout, the container and MainFrg for
 * LocationHostActivity. In initUtilities it creates the task scheduler and the helpers that
 * MainFrg reaches through this activity. Tasks are forwarded to the scheduler, whose LiveData the
 * fragment observes.
 */
package com.normerex.tacticalnavigation.medical_services;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.medical_services.common.CommonUtility;
import com.normerex.tacticalnavigation.medical_services.common.CustomProgressBar;
import com.normerex.tacticalnavigation.medical_services.main.MainFrg;
import com.normerex.tacticalnavigation.medical_services.model.Enums;
import com.normerex.tacticalnavigation.medical_services.model.TaskInfo;
import com.normerex.tacticalnavigation.medical_services.observer.TaskScheduler;
import com.normerex.tacticalnavigation.medical_services.request.RequestHealthCareInfo;
import com.normerex.tacticalnavigation.medical_services.request.RequestHealthCareList;

/**
 * Hosts MainFrg and holds what it and the TaskScheduler share: the spinner, the dialogs, both
 * requests and (from LocationHostActivity) the last known location.
 */
public class MedicalServicesPrepareActivity extends LocationHostActivity {

    /**
     * Public and null until initUtilities runs, which onCreate calls before adding the fragment.
     */
    public CustomProgressBar customProgressBar;
    public CommonUtility commonUtility;
    public RequestHealthCareList requestHealthCareList;
    public RequestHealthCareInfo requestHealthCareInfo;

    /**
     * Private, so other classes reach it only through scheduleTask and getTaskInfoForObserve.
     */
    private TaskScheduler taskScheduler;

    /**
     * Does nothing until initUtilities has created the scheduler.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        // Wraps the message kind and the payload in a TaskInfo before handing them over.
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
        if (taskScheduler != null)
            return taskScheduler.getAppTask();
        return null;
    }

    @Override
    protected int layoutId() {
        return R.layout.medical_services_activity_prepare;
    }

    @Override
    protected int fragmentContainerId() {
        return R.id.medicalServicesFragmentContainer;
    }

    @Override
    protected Fragment createMainFragment() {
        // A new MainFrg on each call; the base class adds it only when there is no saved state.
        return new MainFrg();
    }

    @Override
    protected void initUtilities() {
        try {
            // The scheduler must exist before the fragment asks for its LiveData in onResume.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                // Registered as a lifecycle observer, so the scheduler receives this activity's
                // lifecycle events from now on.
                getLifecycle().addObserver(taskScheduler);
            }
            // The null guards make a repeated call keep the existing helpers instead of replacing
            // them.
            if (customProgressBar == null)
                customProgressBar = new CustomProgressBar(this);
            if (commonUtility == null)
                commonUtility = new CommonUtility(this);
            if (requestHealthCareList == null)
                requestHealthCareList = new RequestHealthCareList(this);
            if (requestHealthCareInfo == null)
                requestHealthCareInfo = new RequestHealthCareInfo(this);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
