/*
 * Runs health-care requests one at a time on a repeating timer and publishes their results through
 * LiveData, tied to an activity's lifecycle. Callers queue TaskInfo entries with scheduleTask. On
 * each timer tick, at most one finished result moves from pendingValues to isTask, and then at
 * most one entry is taken from pendingTasks. A request entry starts an asynchronous fetch through
 * the activity, whose callback parses the response and sends a Done message back through the
 * activity's scheduleTask. A Done entry found in the task queue is moved to pendingValues so a
 * later tick publishes it. Pause cancels the timer, and resume restarts it.
 */
package com.normerex.tacticalnavigation.medical_services.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.medical_services.common.Const;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesPrepareActivity;
import com.normerex.tacticalnavigation.common.AppTimer;
import com.normerex.tacticalnavigation.medical_services.model.Enums;
import com.normerex.tacticalnavigation.medical_services.model.HealthCareCityInfo;
import com.normerex.tacticalnavigation.medical_services.model.HealthCareItemInfo;
import com.normerex.tacticalnavigation.medical_services.model.TaskInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TaskScheduler implements LifecycleObserver {

    /**
     * Supplies the two request helpers and receives Done results through its scheduleTask; the
     * no-argument constructor leaves it null.
     */
    private MedicalServicesPrepareActivity context;
    /**
     * Created lazily by startTimer, cancelled on pause and dropped on destroy.
     */
    private AppTimer appTimer;
    /**
     * Marks a doPendings pass in progress; a call that finds it set returns at once.
     */
    private Boolean busy = false;

    /**
     * Each value published here is a Done TaskInfo whose data is the parsed result, or null on
     * failure.
     */
    private MutableLiveData<TaskInfo> isTask = new MutableLiveData<>();
    /**
     * Holds queued requests and Done messages, taken one per tick by doPendings; additions and
     * polls lock on the queue itself.
     */
    private final Queue<TaskInfo> pendingTasks = new LinkedList<TaskInfo>();
    /**
     * Holds Done messages waiting to be published; onTick takes one per tick, so results reach
     * observers in the order they were queued.
     */
    private final Queue<TaskInfo> pendingValues = new LinkedList<TaskInfo>();

    public TaskScheduler(){}
    public TaskScheduler(MedicalServicesPrepareActivity context){
        this.context = context;
    }
    /**
     * Returns the current instance; destroy replaces it, so a call after destroy returns a
     * different object than one made before.
     */
    public LiveData<TaskInfo> getAppTask() {
        return isTask;
    }
    //* Life Cycle
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void create() {}
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        // A fresh LiveData holds no last value, so an observer attached to it later receives no
        // earlier result.
        isTask = new MutableLiveData<>();
        if(appTimer != null) {
            // Nulling the field lets the next startTimer build a new timer.
            appTimer.cancel();
            appTimer = null;
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if(appTimer != null){
            appTimer.cancel();
            // startTimer checks this flag before starting again, so it is set alongside the
            // cancel.
            appTimer.paused = true;
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        startTimer();
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stop() {
    }

    //* Timer
    private void startTimer(){
        // Built once and reused across pause and resume; only destroy clears it.
        if(appTimer == null) {
            appTimer = new AppTimer(Long.MAX_VALUE, Const.TIMER_REQUEST_DELAY) {
                @Override
                public void onTick(long millisUntilFinished) {
                    super.onTick(millisUntilFinished);
                    // Publishes at most one result per tick, before any new task runs; LiveData
                    // setValue delivers to active observers and must be called on the main thread.
                    TaskInfo appTaskVal = pendingValues.poll();
                    if(appTaskVal != null){
                        isTask.setValue(appTaskVal);
                    }
                    // At most one queued entry is handled per tick, so a burst of five tasks takes
                    // five ticks to drain.
                    doPendings();
                }
                @Override
                public void onFinish() {
                    super.onFinish();
                    // Starting again here keeps ticks coming after the duration runs out.
                    start();
                }
            };
        }
        // Starts only when the paused flag is set and then clears it, so a repeated resume without
        // a pause in between does not call start again.
        if(appTimer.paused){
            appTimer.start();
            appTimer.paused = false;
        }
    }

    //* Utils
    public void scheduleTask(TaskInfo appTaskVal) {
        try {
            synchronized (pendingTasks){
                pendingTasks.add(appTaskVal);
            }
        } catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    /**
     * Handles one queued entry per call. Request kinds start a fetch, while Done kinds move to
     * pendingValues. For example, a GetHealthCareList request is fetched on one tick; once its
     * Done message is queued, a later tick moves it to pendingValues and the tick after that
     * publishes it.
     */
    private void doPendings() {
        synchronized (busy) {
            // A call made while a pass is running leaves the queue untouched until the next tick.
            if (busy) return;
            else busy = true;
        }
        try {
            TaskInfo val;
            // Only the poll holds the lock, so scheduleTask can add entries while the fetch below
            // runs.
            synchronized (pendingTasks) { val = pendingTasks.poll(); }
            if (val == null) {
                // This return still runs finally, which clears busy.
                return;
            }
            switch (val.liveDataMsg) {
                // Only starts the request; its result arrives later through the callback.
                case GetHealthCareList:{ getHealthCareList(); break; }
                case GetHealthCareListDone:{ synchronized (pendingValues) { pendingValues.add(val); } break; }
                case GetHealthCareInfo:{
                    // Expects data as an Object[] holding the city key, then the city name. Any
                    // other payload is ignored, while non-String elements or a shorter array throw
                    // into the catch below.
                    if(val.data instanceof Object[]) {
                        Object[] objects = (Object[]) val.data;
                        getHealthCareInfo((String)objects[0],(String)objects[1]);
                    }
                    break;
                }
                case GetHealthCareInfoDone:{ synchronized (pendingValues) { pendingValues.add(val); } break; }
            }
        } catch (Exception e) {
            // Exceptions are recorded rather than thrown, so the tick loop keeps running.
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            synchronized (busy) {
                // Cleared in finally, so neither an exception nor the early return leaves busy
                // set.
                busy = false;
            }
        }
    }

    //* Get App Health Care
    private void getHealthCareList() {
        try {
            context.requestHealthCareList.getHealthCareList((input) -> {
                if(input != null){
                    try{
                        ArrayList<HealthCareItemInfo> list = new ArrayList<>();
                        JSONArray responseArray = new JSONArray(input);
                        for(int ix=0;ix<responseArray.length();ix++){
                            JSONObject json = responseArray.getJSONObject(ix);
                            // An entry missing any of the four keys is skipped rather than failing
                            // the whole list; a three-entry array with one entry lacking color
                            // yields a two-item list.
                            if( json.has("lat") &&
                                    json.has("lon") &&
                                    json.has("color") &&
                                    json.has("name") ){

                                HealthCareItemInfo item = new HealthCareItemInfo();
                                item.lat = json.getDouble("lat");
                                item.lon = json.getDouble("lon");
                                item.color = json.getString("color");
                                item.name = json.getString("name");
                                list.add(item);
                            }
                        }
                        // An empty array still yields an empty list, which observers can tell
                        // apart from the null failure result.
                        context.scheduleTask(Enums.LiveDataMsg.GetHealthCareListDone, list);
                        // Returning here skips the null post below.
                        return;
                    }
                    catch (Exception ex) {
                        Application.firebaseCrashlytics.recordException(ex);}
                }
                context.scheduleTask(Enums.LiveDataMsg.GetHealthCareListDone, null);
            });
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
            // Covers a request call that throws before any callback, so observers still get a Done
            // message.
            context.scheduleTask(Enums.LiveDataMsg.GetHealthCareListDone, null);
        }
    }
    /**
     * Scrapes one city's figures from an HTML page fetched by cityKey and posts
     * GetHealthCareInfoDone with a HealthCareCityInfo. It posts null when the response is null or
     * any lookup or substring step throws; cityName is copied into the result, not parsed.
     */
    private void getHealthCareInfo(String cityKey, String cityName) {
        try {
            context.requestHealthCareInfo.getHealthCareInfo(cityKey, (input) -> {
                if(input != null){
                    try{

                        Document doc = Jsoup.parse(input);
                        // Depends on fixed positions: the second tbody holds the care-index row at
                        // index 1, and the third holds eight metric rows at indexes 1 to 8. Fewer
                        // tables or rows throw IndexOutOfBoundsException, which is caught below.
                        Elements tbodyList  = doc.select("tbody");
                        Element tbodyData1  = tbodyList.get(1);
                        Element tbodyData2  = tbodyList.get(2);

                        Elements trList1    = tbodyData1.select("tr");
                        Elements trList2    = tbodyData2.select("tr");

                        Element careIndexTr         = trList1.get(1); //Health care index
                        Element competencyTr        = trList2.get(1); //Professional competence
                        Element speedTr             = trList2.get(2); //Service speed
                        Element equipmentTr         = trList2.get(3); //Hospital Equipment
                        Element accuracyTr          = trList2.get(4); //Diagnosis and treatment accuracy
                        Element friendlinessTr      = trList2.get(5); //Staff service attitude
                        Element responsivenessTr    = trList2.get(6); //Satisfaction with hospitals being on the recommended list
                        Element costTr              = trList2.get(7); //Satisfaction with affordable healthcare costs
                        Element convenienceTr       = trList2.get(8); //Satisfaction with medical services convenience

                        String careIndexData        = careIndexTr.text();
                        String competencyData       = competencyTr.text();
                        String speedData            = speedTr.text();
                        String equipmentData        = equipmentTr.text();
                        String accuracyData         = accuracyTr.text();
                        String friendlinessData     = friendlinessTr.text();
                        String responsivenessData   = responsivenessTr.text();
                        String costData             = costTr.text();
                        String convenienceData      = convenienceTr.text();

                        // Keeps everything after the first colon, leading space included; with no
                        // colon, indexOf gives -1, the start becomes 0 and the whole text is kept.
                        String careIndex = careIndexData.substring(careIndexData.indexOf(":")+1); //مؤشر الرعاية الصحيه بالمدينه
                        // The value is the text between the end of the marker word and the last
                        // space, and the unit runs from the last space to the end, leading space
                        // included. For the row text "a staff b c" this gives "b" and " c". With
                        // no marker, the start becomes the marker length minus one, here 5. A
                        // start past the last space throws, so the null result is sent.
                        String competencyTxt = competencyData.substring(competencyData.indexOf("staff ")+6,competencyData.lastIndexOf(" ")); //الكفائه المهنيه لدي اطقم العمل
                        String competencyUnit = competencyData.substring(competencyData.lastIndexOf(" "));
                        // Same slicing with another marker; the added offset is the marker's
                        // length, 8 for "reports ".
                        String speedTxt = speedData.substring(speedData.indexOf("reports ")+8,speedData.lastIndexOf(" ")); //سرعه التعامل مع التقارير العلاجيه
                        String speedUnit = speedData.substring(speedData.lastIndexOf(" "));
                        String equipmentTxt = equipmentData.substring(equipmentData.indexOf("treatment ")+10,equipmentData.lastIndexOf(" ")); //المعدات الطبيه المساعده في العلاج
                        String equipmentUnit = equipmentData.substring(equipmentData.lastIndexOf(" "));
                        String accuracyTxt = accuracyData.substring(accuracyData.indexOf("reports ")+8,accuracyData.lastIndexOf(" ")); //الدقه في التشخيص و تقديم العلاج
                        String accuracyUnit = accuracyData.substring(accuracyData.lastIndexOf(" "));
                        String friendlinessTxt = friendlinessData.substring(friendlinessData.indexOf("staff ")+6,friendlinessData.lastIndexOf(" ")); //اداب التعامل مع الكادر الطبي
                        String friendlinessUnit = friendlinessData.substring(friendlinessData.lastIndexOf(" "));
                        // "institutions " is 13 characters, which gives the offset.
                        String responsivenessTxt = responsivenessData.substring(responsivenessData.indexOf("institutions ")+13,responsivenessData.lastIndexOf(" ")); //رضا العملاء عن جودة خدمات المستشفيات الموصي بها
                        String responsivenessUnit = responsivenessData.substring(responsivenessData.lastIndexOf(" "));
                        // The cost and convenience rows both slice after the first "you " in their
                        // text.
                        String costTxt = costData.substring(costData.indexOf("you ")+4,costData.lastIndexOf(" ")); //اسعار العلاج المناسبه
                        String costUnit = costData.substring(costData.lastIndexOf(" "));
                        String convenienceTxt = convenienceData.substring(convenienceData.indexOf("you ")+4,convenienceData.lastIndexOf(" ")); //رضا العملاء عن سهولة العناية بصحتهم
                        String convenienceUnit = convenienceData.substring(convenienceData.lastIndexOf(" "));

                        HealthCareCityInfo healthCareCityInfo = new HealthCareCityInfo();
                        healthCareCityInfo.cityName = cityName;
                        healthCareCityInfo.careIndex = careIndex;
                        healthCareCityInfo.competencyTxt = competencyTxt;
                        healthCareCityInfo.speedTxt = speedTxt;
                        healthCareCityInfo.equipmentTxt = equipmentTxt;
                        healthCareCityInfo.accuracyTxt = accuracyTxt;
                        healthCareCityInfo.friendlinessTxt = friendlinessTxt;
                        // The responsiveness and cost values go into the satisfaction-prefixed
                        // fields.
                        healthCareCityInfo.satisfactionResponsivenessTxt = responsivenessTxt;
                        healthCareCityInfo.satisfactionCostTxt = costTxt;
                        healthCareCityInfo.convenienceTxt = convenienceTxt;

                        healthCareCityInfo.competencyUnit = competencyUnit;
                        healthCareCityInfo.speedUnit = speedUnit;
                        healthCareCityInfo.equipmentUnit = equipmentUnit;
                        healthCareCityInfo.accuracyUnit = accuracyUnit;
                        healthCareCityInfo.friendlinessUnit = friendlinessUnit;
                        healthCareCityInfo.satisfactionResponsivenessUnit = responsivenessUnit;
                        healthCareCityInfo.satisfactionCostUnit = costUnit;
                        healthCareCityInfo.convenienceUnit = convenienceUnit;

                        context.scheduleTask(Enums.LiveDataMsg.GetHealthCareInfoDone, healthCareCityInfo);
                        return;
                    }
                    catch (Exception ex) {
                        Application.firebaseCrashlytics.recordException(ex);}
                }
                // Reached for a null response or any parse failure, so each callback still ends
                // with one Done message.
                context.scheduleTask(Enums.LiveDataMsg.GetHealthCareInfoDone, null);
            });
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
            // Covers a request call that throws before any callback runs.
            context.scheduleTask(Enums.LiveDataMsg.GetHealthCareInfoDone, null);
        }
    }
}
