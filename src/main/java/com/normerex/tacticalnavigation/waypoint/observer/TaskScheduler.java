/*
 * Delivers queued TaskInfo messages to LiveData observers on a repeating timer tied to an activity
 * lifecycle. Callers queue tasks with scheduleTask. On each AppTimer tick, at most one task
 * already staged in pendingValues is published, then doPendings moves at most one task from
 * pendingTasks into pendingValues. Resume starts the timer, pause cancels it and marks it paused,
 * and destroy drops both the timer and the LiveData.
 */
package com.normerex.tacticalnavigation.waypoint.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.waypoint.common.Consts;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;

import java.util.LinkedList;
import java.util.Queue;

public class TaskScheduler implements LifecycleObserver {
    private WayPointPrepareActivity context;
    private AppTimer appTimer;
    /**
     * Set while doPendings runs so that an overlapping call returns at once; the finally block
     * clears it.
     */
    private Boolean busy = false;
    /**
     * Destroy replaces this with a fresh instance, so an observer attached to the earlier instance
     * receives no later tasks.
     */
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<TaskInfo>();

    public TaskScheduler(WayPointPrepareActivity activity) {this.context = activity;}
    public TaskScheduler() {}
    public LiveData<TaskInfo> getAppTask() {return isTask;}


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create(){
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy(){
        isTask = new MutableLiveData<TaskInfo>();

        if (appTimer != null) {
            appTimer.cancel();
            // Clearing the reference makes the next resume build a new timer.
            appTimer = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause(){
        if(appTimer != null) {
            appTimer.cancel();
            // The paused flag lets startTimer call start again on resume instead of leaving the
            // cancelled timer idle.
            appTimer.paused = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume(){
        startTimer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop(){}

    private void startTimer(){
        if(appTimer == null) {
            // Long.MAX_VALUE as the total duration keeps the countdown ticking every
            // Consts.TIMER_REQUEST_DELAY for as long as it runs.
            appTimer = new AppTimer(Long.MAX_VALUE, Consts.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);

                    // Publishing comes before staging, so a task takes two ticks: one scheduled
                    // before tick 1 is moved to pendingValues on tick 1 and reaches observers on
                    // tick 2.
                    TaskInfo taskInfo = pendingValues.poll();
                    if (taskInfo != null) {
                        isTask.setValue(taskInfo);
                    }
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Restarting keeps ticks coming if the countdown ever ends.
                    this.start();
                }
            };
        }
        // Only a paused timer is restarted, so a resume while it is running does not start it
        // twice.
        if(appTimer.paused) {
            appTimer.start();
            appTimer.paused = false;
        }
    }
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();
    public void scheduleTask(TaskInfo appTaskVal) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.add(appTaskVal);
            }
        }catch (Exception e) {}
    }

    private void doPendings() {
        synchronized (busy) {
            if (busy)
                return;
            busy = true;
        }

        try {
            TaskInfo appTaskVal;
            synchronized (pendingTasks) {
                appTaskVal = pendingTasks.poll();
            }
            if(appTaskVal == null)
                return;

            // Only tasks whose message matches one of these cases are staged; any other task has
            // already been polled and is dropped. A null message throws here and is recorded to
            // Crashlytics.
            switch (appTaskVal.liveDataMsg) {
                case ShowToastMsg:
                case Share:
                case AddMark:
                case PinCurrentLocation:
                case PinUseMap:
                case SetLongClickPin:
                case UpdateUnits:
                case UpdateWayPoints:
                case UpdatePinColor:
                case NavigatePin:
                case NavigateRadioBtn:
                case Rename:
                case EditDelete:
                case UpdatePinLocation:
                case UpdateScreenTimeOut:
                case UpdateLocationFormat:
                case IntroFinished:
                case NextPage:
                case PreviousPage:
                case ShowInterstitialAd:
                case EnableGps:
                case GoToMyLocation:
                case AdsRemoved:
                    synchronized (pendingValues) {
                        pendingValues.add(appTaskVal);
                    }
                    break;
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // Runs on every exit, including the early return on an empty queue, so the next tick
            // can process again.
            synchronized (busy) {
                busy = false;
            }
        }
    }
}
