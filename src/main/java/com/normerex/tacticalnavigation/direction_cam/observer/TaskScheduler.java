/*
 * Queues TaskInfo messages and hands them to LiveData observers at the pace of a repeating timer.
 * scheduleTask only appends to pendingTasks. On each tick the timer first publishes one item
 * waiting in pendingValues, then doPendings moves one task from pendingTasks into pendingValues,
 * so a task reaches observers no earlier than the tick after it is moved. The timer starts on
 * resume, is cancelled and flagged paused on pause, and is discarded on destroy, when the LiveData
 * is also replaced.
 */
package com.normerex.tacticalnavigation.direction_cam.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.direction_cam.common.Const;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.direction_cam.model.TaskInfo;

import java.util.LinkedList;
import java.util.Queue;

public class TaskScheduler implements LifecycleObserver {
    /**
     * Set while doPendings runs, so an overlapping call returns without polling.
     */
    private Boolean busy = false;
    private DirectionCamPrepareActivity context;
    private AppTimer appTimer;
    /**
     * Replaced in destroy, so getAppTask returns a fresh instance afterwards while earlier holders
     * keep the old one.
     */
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<>();
    /**
     * Tasks accepted by scheduleTask that doPendings has not yet checked.
     */
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    /**
     * Tasks that passed doPendings and are waiting for a tick to be published.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();

    public TaskScheduler(DirectionCamPrepareActivity context) {
        this.context = context;
    }

    public TaskScheduler() {
    }

    public LiveData<TaskInfo> getAppTask() {
        return isTask;
    }

    //region Lifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        startTimer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if (appTimer != null) {
            appTimer.cancel();
            appTimer.paused = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        isTask = new MutableLiveData<>();
        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }
    //endRegion

    private void startTimer() {
        if (appTimer == null) {
            // The total duration is Long.MAX_VALUE and onFinish calls start again, so ticks every
            // Const.TIMER_REQUEST_DELAY continue until the timer is cancelled.
            appTimer = new AppTimer(Long.MAX_VALUE, Const.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // At most one value is published per tick, which spaces deliveries by the
                    // timer delay.
                    TaskInfo pendingVal = pendingValues.poll();
                    if (pendingVal != null) {
                        isTask.setValue(pendingVal);
                    }
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    start();
                }
            };
        }
        // Only a timer flagged paused is started. pause sets the flag after cancelling, so resume
        // restarts it, and a second resume without a pause does not start it twice.
        if (appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }

    public void scheduleTask(TaskInfo appTaskVal) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void doPendings() {
        synchronized (busy) {
            if (busy) return;
            busy = true;
        }
        try {
            TaskInfo pendingTask;
            synchronized (pendingTasks) {
                pendingTask = pendingTasks.poll();
            }
            if (pendingTask != null) {
                // Only the four listed kinds are forwarded; an Undefined task is removed from the
                // queue and never published.
                switch (pendingTask.liveDataMsg) {
                    case UpdateCoordinates:
                    case Share:
                    case SMS:
                    case GalleryUpdated: {
                        synchronized (pendingValues) {
                            pendingValues.add(pendingTask);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            synchronized (busy) {
                busy = false;
            }
        }
    }
}
