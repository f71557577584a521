package com.normerex.tacticalnavigation.gps_test_data.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues tasks from any caller and hands them to observers of getAppTask() through a 150 ms timer
 * that runs while the owner is resumed. At most one task is published per tick, in the order the
 * tasks were scheduled.
 */
public class TaskScheduler implements LifecycleObserver {
    private AppTimer appTimer;
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<TaskInfo>();
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();

    public LiveData<TaskInfo> getAppTask() {return isTask;}

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy(){
        // Observers of the old LiveData get nothing more; the timer is rebuilt on the next resume.
        isTask = new MutableLiveData<TaskInfo>();

        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause(){
        if(appTimer != null) {
            appTimer.cancel();
            // Marks the timer so resume() restarts it.
            appTimer.paused = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume(){
        if(appTimer == null) {
            appTimer = new AppTimer(Long.MAX_VALUE, 150) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        TaskInfo taskInfo;
                        synchronized (pendingTasks) {
                            taskInfo = pendingTasks.poll();
                        }
                        if (taskInfo != null) {
                            isTask.setValue(taskInfo);
                        }
                    } catch (Exception e) {
                        Application.firebaseCrashlytics.recordException(e);
                    }
                }

                @Override
                public void onFinish() {
                    this.start();
                }
            };
        }
        if(appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }

    public void scheduleTask(TaskInfo appTaskVal) {
        synchronized (pendingTasks) {
            pendingTasks.add(appTaskVal);
        }
    }
}
