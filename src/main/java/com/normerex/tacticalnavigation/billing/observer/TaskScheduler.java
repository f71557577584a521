/*
 * Moves app tasks through two queues on a repeating timer and publishes them one at a time through
 * LiveData. scheduleTask appends to pendingTasks. On each tick, the head of pendingValues is first
 * delivered to observers, then doPendings moves at most one task of an accepted name from
 * pendingTasks into pendingValues. So a task reaches observers no earlier than the tick after the
 * one that moved it. Lifecycle callbacks cancel the timer on pause and destroy, and restart it on
 * resume.
 */
package com.normerex.tacticalnavigation.billing.observer;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.model.AppTaskInfo;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queues app tasks and delivers them through LiveData on a timer
 */

public class TaskScheduler implements LifecycleObserver {
    //region PROPERTIES
    private AppCompatActivity context;
    private AppTimer appTimer;
    private Boolean busy = false;
    /**
     * Observers read this through getAppTask. destroy swaps in a fresh instance, so anything still
     * observing the old one gets no further values.
     */
    private MutableLiveData<AppTaskInfo> isTask = new MutableLiveData<>();
    private final Queue<AppTaskInfo> pendingTasks = new LinkedList<>();
    private final Queue<AppTaskInfo> pendingValues = new LinkedList<>();
    //endregion

    //region METHODS
    public TaskScheduler() {
    }

    public TaskScheduler(AppCompatActivity context) {
        this.context = context;
    }

    public LiveData<AppTaskInfo> getAppTask() {
        return isTask;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        isTask = new MutableLiveData<>();
        if (appTimer != null) {
            appTimer.cancel();
            appTimer = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if (appTimer != null) {
            appTimer.cancel();
            // The paused flag lets startTimer restart this same timer on the next resume instead
            // of building a new one.
            appTimer.paused = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        startTimer();
    }


    /**
     * starts timer for app tasks
     */
    private void startTimer() {
        // A timer is built only when none exists, either on first use or after destroy has nulled
        // it; resuming after a pause reuses the existing one.
        if (appTimer == null) {
            appTimer = new AppTimer(Long.MAX_VALUE, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Delivering before doPendings means a task moved on this tick waits for the
                    // next tick, about 100 ms later. For example, a task scheduled before tick 1
                    // is moved on tick 1 and published on tick 2.
                    AppTaskInfo appTaskInfo = pendingValues.poll();
                    if (appTaskInfo != null) {
                        isTask.setValue(appTaskInfo);

                    }
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Restarting on finish keeps the ticks going with no end.
                    start();
                }
            };
        }
        if (appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }



    /*
    sink point from which timer gets a new task to schedule
     */

    public void scheduleTask(AppTaskInfo appTaskVal) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Execute pending tasks
     */
    private void doPendings() {
        // busy stops a second doPendings from running while one is in progress. The flag is
        // cleared in finally even if moving the task throws.
        synchronized (busy) {
            if (busy) return;
            busy = true;
        }
        try {
            AppTaskInfo inf = null;
            inf = pendingTasks.poll();
            if (inf != null) {
                // Only these four names are forwarded. A task with any other name is still polled
                // off pendingTasks, so it is dropped without being delivered.
                switch (inf.appTaskName) {
                    case CheckPurchases:
                    case DoProAccountPurchase:
                    case CheckPurchasesDone:
                    case SubscrToPro:
                        synchronized (pendingValues) {
                            pendingValues.add(inf);
                        }
                        break;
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
    //endregion

}
