/*
 * Runs crime index requests from a queue on a repeating timer and hands their results to observers
 * through LiveData. On each tick the timer publishes at most one finished result from
 * pendingValues to isTask, then doPendings takes one entry from pendingTasks. A request kind
 * starts a call on the activity's request objects, whose callback passes the matching Done kind
 * and result to the activity's scheduleTask; a Done kind moves to pendingValues for a later tick.
 * Resume starts the timer, pause cancels it, and destroy drops it and swaps in a fresh LiveData.
 * Caught failures become Done entries with null data.
 */
package com.normerex.tacticalnavigation.crime_index.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.crime_index.common.Const;
import com.normerex.tacticalnavigation.crime_index.CrimeIndexPrepareActivity;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.crime_index.model.CrimeIndexInfo;
import com.normerex.tacticalnavigation.crime_index.model.CrimeIndexItemInfo;
import com.normerex.tacticalnavigation.crime_index.model.Enums;
import com.normerex.tacticalnavigation.crime_index.model.TaskInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TaskScheduler implements LifecycleObserver {

    /**
     * Supplies the request objects and receives Done results through its scheduleTask; only the
     * one-argument constructor sets it, and both request methods need it.
     */
    private CrimeIndexPrepareActivity context;
    /**
     * Set while doPendings handles an entry, so a tick that overlaps a still-running doPendings
     * skips its turn instead of taking a second entry.
     */
    private Boolean busy = false;
    private AppTimer appTimer;
    /**
     * Result stream returned by getAppTask; destroy replaces it, so observers of the old instance
     * receive nothing further.
     */
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<>();
    /**
     * Entries added by scheduleTask, first in first out; doPendings removes at most one per tick.
     */
    private final Queue<TaskInfo> pendingTasks = new LinkedList<>();
    /**
     * Done entries waiting for publication; a tick publishes one before calling doPendings, so a
     * result moved here appears on the next tick at the earliest.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList<>();

    public TaskScheduler(CrimeIndexPrepareActivity context)
    {
        this.context=context;
    }
    public TaskScheduler(){}

    public LiveData<TaskInfo> getAppTask(){ return isTask; }

    /**
     * Cancels and clears the timer so a later resume builds a new one, and swaps isTask so callers
     * must call getAppTask again to observe results.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy()
    {
        isTask = new MutableLiveData<>();
        if(appTimer!=null)
        {
            appTimer.cancel();
            appTimer = null;
        }
    }

    /**
     * Cancels ticking but keeps the timer object, flagged paused, so resume restarts the same
     * timer rather than creating another.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause()
    {
        if(appTimer!=null)
        {
            appTimer.cancel();
            appTimer.paused=true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume()
    {
        startTimer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop()
    {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create() {

    }

    /**
     * Creates the timer only when none exists and starts it only when its paused flag is set, so
     * repeated resumes do not restart a timer that is already ticking.
     */
    private void startTimer()
    {
        if(appTimer==null)
        {
            // The Long.MAX_VALUE duration together with the restart in onFinish keeps ticking
            // every Const.TIMER_REQUEST_DELAY for as long as the timer is not cancelled.
            appTimer = new AppTimer(Long.MAX_VALUE, Const.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Publishes via setValue, which LiveData only accepts on the main thread;
                    // taking one result per tick spaces results by the tick interval.
                    TaskInfo pendingValue =  pendingValues.poll();
                    if(pendingValue!=null)
                        isTask.setValue(pendingValue);
                    doPendings();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    this.start();
                }
            };
        }
        if(appTimer.paused)
        {
            appTimer.start();
            appTimer.paused=false;
        }

    }

    /**
     * Only enqueues, and the entry is handled on a later tick; request kinds and Done kinds both
     * arrive here, and the lock matches the one doPendings takes when polling.
     */
    public void scheduleTask(TaskInfo appTaskVal)
    {
        try{
            synchronized (pendingTasks)
            {
                pendingTasks.add(appTaskVal);
            }
        }
        catch (Exception ex)
        {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Handles at most one queued entry per call. Example: with pendingTasks holding
     * GetCrimeIndexList, one tick starts the request; once GetCrimeIndexListDone is queued and
     * reaches the head, a tick moves it to pendingValues and the following tick publishes it, so a
     * result reaches observers on the second tick after its Done entry is queued at the earliest.
     */
    private void doPendings()
    {
        synchronized(busy)
        {
            if(busy)
                return;
            busy=true;
        }

        try
        {
            TaskInfo pendingTask;
            synchronized (pendingTasks) { pendingTask=pendingTasks.poll(); }
            // Returning here still runs the finally block, so busy is cleared when the queue is
            // empty.
            if(pendingTask==null) {return;}
            switch(pendingTask.liveDataMsg)
            {
                // Results are not published here but moved to pendingValues, so the next tick
                // publishes them through isTask.
                case GetCrimeIndexListDone:
                case GetCrimeIndexInfoDone: {
                    synchronized (pendingValues)
                    {
                        pendingValues.add(pendingTask);
                    }
                    break;
                }
                // Only starts the request; its result comes back later as a separate
                // GetCrimeIndexListDone entry.
                case GetCrimeIndexList: {
                    getCrimeIndexList();
                    break;
                }
                case GetCrimeIndexInfo:{
                    // Expects data as an Object[] holding the request key at index 0 and the
                    // display name at index 1; any other data drops the entry without a Done
                    // result, and non-String elements throw ClassCastException, which is recorded
                    // below.
                    if(pendingTask.data instanceof Object[]) {
                        Object[] civ = (Object[]) pendingTask.data;
                        String cityName = (String) civ[0];
                        String cityFullName = (String) civ[1];
                        getCrimeIndexInfo(cityName, cityFullName);
                    }
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Application.firebaseCrashlytics.recordException(ex);
        }
        finally {
            // Cleared in finally so an exception or an early return does not leave later ticks
            // locked out.
            synchronized (busy) {
                busy = false;
            }
        }
    }

    /**
     * Requests the list and turns the JSON array reply into CrimeIndexItemInfo objects delivered
     * as GetCrimeIndexListDone.
     */
    private void getCrimeIndexList()
    {
        try
        {
            // Each branch of the callback schedules exactly one GetCrimeIndexListDone: a list when
            // the reply parses, and null when the reply is null or fails to parse.
            context.requestCrimeIndexList.getCrimeIndexList(response -> {
                if(response != null)
                {
                    try
                    {
                        List<CrimeIndexItemInfo> list= new ArrayList<>();
                        JSONArray array = new JSONArray(response);
                        for (int i=0;i<array.length();i++)
                        {
                            JSONObject object=array.getJSONObject(i);
                            // Entries missing any of the four keys are skipped, so
                            // [{"lat":1,"lon":2,"color":"red","name":"A"},{"lat":3}] yields a
                            // one-item list, and a valid array with no complete entries yields an
                            // empty list, not null; a present key of the wrong type, such as a
                            // non-numeric lat, throws and fails the whole reply.
                            if(object.has("lat") && object.has("lon") && object.has("color") && object.has("name"))
                            {
                                CrimeIndexItemInfo item=new CrimeIndexItemInfo();
                                item.lat=object.getDouble("lat");
                                item.lon=object.getDouble("lon");
                                item.color=object.getString("color");
                                item.name=object.getString("name");
                                list.add(item);
                            }
                        }
                        context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexListDone,list);
                    }
                    catch (Exception e)
                    {
                        Application.firebaseCrashlytics.recordException(e);
                        context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexListDone,null);
                    }
                }
                else
                    context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexListDone,null);
            });
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
            // A failure to start the request also reports null, so observers get a Done result
            // instead of waiting.
            context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexListDone,null);
        }
    }

    /**
     * Requests one city's page by cityName and reads fixed positions in its HTML tables into a
     * CrimeIndexInfo labeled with cityFullName.
     */
    private void getCrimeIndexInfo(String cityName, String cityFullName)
    {
        try
        {
            // Each callback branch schedules exactly one GetCrimeIndexInfoDone, carrying the
            // filled info, or null when the reply is null or any table, row or cell is missing.
            context.requestCrimeIndexInfo.getCrimeIndexInfo(cityName, response -> {
                if(response != null)
                {
                    try
                    {
                        String crimeIndex;
                        String levelOfCrimeTxt;
                        String crimeIncreasingTxt;
                        String thingsStolenTxt;
                        String robbedTxt;
                        String carStolenTxt;
                        String fromCarStolenTxt;
                        String attackedTxt;
                        String insultedTxt;
                        String physicalAttackTxt;
                        String drugsTxt;
                        String vandalismTxt;
                        String armedRobberyTxt;
                        String corruptionTxt;
                        String walkingDaylightTxt;
                        String walkingNightTxt;

                        String levelOfCrimeUnit;
                        String crimeIncreasingUnit;
                        String thingsStolenUnit;
                        String robbedUnit;
                        String carStolenUnit;
                        String fromCarStolenUnit;
                        String attackedUnit;
                        String insultedUnit;
                        String physicalAttackUnit;
                        String drugsUnit;
                        String vandalismUnit;
                        String armedRobberyUnit;
                        String corruptionUnit;
                        String walkingDaylightUnit;
                        String walkingNightUnit;

                        // Tables 1..3 of the page: crime index, crime details, safety
                        Document html =Jsoup.parse(response);
                        // tbody positions are fixed: index 0 is skipped, and a page with fewer
                        // than four tbody elements throws IndexOutOfBoundsException, which is
                        // caught below as a null result.
                        Elements tbodies = html.select("tbody");
                        Element tlCrimeIndexBody= tbodies.get(1);
                        Element tlCrimeDetailsBody= tbodies.get(2);
                        Element tlSafetyBody= tbodies.get(3);
                        Elements tlCrimeIndexRows=tlCrimeIndexBody.select("tr");
                        Elements tlCrimeDetailsRows=tlCrimeDetailsBody.select("tr");
                        Elements tlSafetyRows=tlSafetyBody.select("tr");
                        // Row 0 of the crime index table is skipped; the index value is the second
                        // cell of row 1.
                        Element tlCrimeIndexRow=tlCrimeIndexRows.get(1);
                        // The thirteen detail rows are mapped by position alone, with no label
                        // check, so a page that reorders or inserts rows shifts values into the
                        // wrong fields without any error.
                        Element tlLevelOfCrimeRow=tlCrimeDetailsRows.get(0);
                        Element tlCrimeIncreasingRow=tlCrimeDetailsRows.get(1);
                        Element tlThingsStolenRow=tlCrimeDetailsRows.get(2);
                        Element tlRobbedRow=tlCrimeDetailsRows.get(3);
                        Element tlCarStolenRow=tlCrimeDetailsRows.get(4);
                        Element tlFromCarStolenRow=tlCrimeDetailsRows.get(5);
                        Element tlAttackedRow=tlCrimeDetailsRows.get(6);
                        Element tlInsultedRow=tlCrimeDetailsRows.get(7);
                        Element tlPhysicalAttackRow=tlCrimeDetailsRows.get(8);
                        Element tlDrugsRow=tlCrimeDetailsRows.get(9);
                        Element tlVandalismRow=tlCrimeDetailsRows.get(10);
                        Element tlArmedRobberyRow=tlCrimeDetailsRows.get(11);
                        Element tlCorruptionRow=tlCrimeDetailsRows.get(12);
                        // Only the first two rows of the safety table are read, daylight and then
                        // night walking.
                        Element tlWalkingDaylightRow=tlSafetyRows.get(0);
                        Element tlWalkingNightRow=tlSafetyRows.get(1);
                        crimeIndex=tlCrimeIndexRow.select("td").get(1).text();
                        // For each detail and safety row, the third cell (index 2) goes to the Txt
                        // field.
                        levelOfCrimeTxt=tlLevelOfCrimeRow.select("td").get(2).text();
                        crimeIncreasingTxt=tlCrimeIncreasingRow.select("td").get(2).text();
                        thingsStolenTxt=tlThingsStolenRow.select("td").get(2).text();
                        robbedTxt=tlRobbedRow.select("td").get(2).text();
                        carStolenTxt=tlCarStolenRow.select("td").get(2).text();
                        fromCarStolenTxt=tlFromCarStolenRow.select("td").get(2).text();
                        attackedTxt=tlAttackedRow.select("td").get(2).text();
                        insultedTxt=tlInsultedRow.select("td").get(2).text();
                        physicalAttackTxt=tlPhysicalAttackRow.select("td").get(2).text();
                        drugsTxt=tlDrugsRow.select("td").get(2).text();
                        vandalismTxt=tlVandalismRow.select("td").get(2).text();
                        armedRobberyTxt=tlArmedRobberyRow.select("td").get(2).text();
                        corruptionTxt=tlCorruptionRow.select("td").get(2).text();
                        walkingDaylightTxt=tlWalkingDaylightRow.select("td").get(2).text();
                        walkingNightTxt=tlWalkingNightRow.select("td").get(2).text();

                        // The fourth cell (index 3) of the same rows goes to the Unit field; no
                        // unit is read for the crime index row.
                        levelOfCrimeUnit=tlLevelOfCrimeRow.select("td").get(3).text();
                        crimeIncreasingUnit=tlCrimeIncreasingRow.select("td").get(3).text();
                        thingsStolenUnit=tlThingsStolenRow.select("td").get(3).text();
                        robbedUnit=tlRobbedRow.select("td").get(3).text();
                        carStolenUnit=tlCarStolenRow.select("td").get(3).text();
                        fromCarStolenUnit=tlFromCarStolenRow.select("td").get(3).text();
                        attackedUnit=tlAttackedRow.select("td").get(3).text();
                        insultedUnit=tlInsultedRow.select("td").get(3).text();
                        physicalAttackUnit=tlPhysicalAttackRow.select("td").get(3).text();
                        drugsUnit=tlDrugsRow.select("td").get(3).text();
                        vandalismUnit=tlVandalismRow.select("td").get(3).text();
                        armedRobberyUnit=tlArmedRobberyRow.select("td").get(3).text();
                        corruptionUnit=tlCorruptionRow.select("td").get(3).text();
                        walkingDaylightUnit=tlWalkingDaylightRow.select("td").get(3).text();
                        walkingNightUnit=tlWalkingNightRow.select("td").get(3).text();
                        CrimeIndexInfo info=new CrimeIndexInfo();
                        // cityName holds the full display name, not the key used for the request.
                        info.cityName=cityFullName;
                        info.crimeIndex=crimeIndex;
                        info.levelOfCrimeTxt=levelOfCrimeTxt;
                        info.crimeIncreasingTxt=crimeIncreasingTxt;
                        info.thingsStolenTxt=thingsStolenTxt;
                        info.robbedTxt=robbedTxt;
                        info.carStolenTxt=carStolenTxt;
                        info.fromCarStolenTxt=fromCarStolenTxt;
                        info.attackedTxt=attackedTxt;
                        info.insultedTxt=insultedTxt;
                        info.physicalAttackTxt=physicalAttackTxt;
                        info.drugsTxt=drugsTxt;
                        info.vandalismTxt=vandalismTxt;
                        info.armedRobberyTxt=armedRobberyTxt;
                        info.corruptionTxt=corruptionTxt;
                        info.walkingDaylightTxt=walkingDaylightTxt;
                        info.walkingNightTxt=walkingNightTxt;
                        info.levelOfCrimeUnit=levelOfCrimeUnit;
                        info.crimeIncreasingUnit=crimeIncreasingUnit;
                        info.thingsStolenUnit=thingsStolenUnit;
                        info.robbedUnit=robbedUnit;
                        info.carStolenUnit=carStolenUnit;
                        info.fromCarStolenUnit=fromCarStolenUnit;
                        info.attackedUnit=attackedUnit;
                        info.insultedUnit=insultedUnit;
                        info.physicalAttackUnit=physicalAttackUnit;
                        info.drugsUnit=drugsUnit;
                        info.vandalismUnit=vandalismUnit;
                        info.armedRobberyUnit=armedRobberyUnit;
                        info.corruptionUnit=corruptionUnit;
                        info.walkingDaylightUnit=walkingDaylightUnit;
                        info.walkingNightUnit=walkingNightUnit;
                        context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexInfoDone,info);
                    }
                    catch (Exception e)
                    {
                        Application.firebaseCrashlytics.recordException(e);
                        // A failure from any get or cast reports null instead of partial data,
                        // because info is scheduled only after every field has been read.
                        context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexInfoDone,null);
                    }
                }
                else
                    context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexInfoDone,null);
            });
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
            // As in getCrimeIndexList, a failure to start the request still yields a Done entry
            // with null data.
            context.scheduleTask(Enums.LiveDataMsg.GetCrimeIndexInfoDone,null);
        }
    }
}
