package com.normerex.tacticalnavigation.gps_test_data;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.gps_test_data.common.Enums;
import com.normerex.tacticalnavigation.gps_test_data.model.TaskInfo;
import com.normerex.tacticalnavigation.gps_test_data.observer.TaskScheduler;
import com.normerex.tacticalnavigation.gps_test_data.preferences.ConfigSettings;

import java.util.HashSet;

/**
 * What the hosts of the GPS test screens (gps_test_data's GpsTestDataPrepareActivity, net_cell's
 * NetCellMainActivity) hold alike: the settings, the constellation filters, the PRN ranges, the
 * task scheduler their fragments talk through, and share.
 */
public abstract class GpsTestHostActivity extends AppCompatActivity {

    public ConfigSettings configSettings;

    /**
     * Constellation filters, loaded from configSettings.
     */
    public boolean gpsEnabled = true, sbasEnabled = true, glonasEnabled = true, qzssEnabled = true,
            beidouEnabled = true, galileoEnabled = true, irnssEnabled = true, unknownEnabled = true;

    /**
     * PRN (NMEA numbering) of each constellation the old GpsStatus reports without a type: GPS
     * 1-32, SBAS 33-64, GLONASS 65-96, QZSS 193-200.
     */
    public final HashSet<Integer> gpsSatelPrn = prnRange(1, 32);
    public final HashSet<Integer> sbasSatelPrn = prnRange(33, 64);
    public final HashSet<Integer> glonasSatelPrn = prnRange(65, 96);
    public final HashSet<Integer> qzsSatelPrn = prnRange(193, 200);

    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;

    public static HashSet<Integer> prnRange(int first, int last) {
        HashSet<Integer> prn = new HashSet<>();
        for (int i = first; i <= last; i++) {
            prn.add(i);
        }
        return prn;
    }

    /**
     * Creates the scheduler (once) and lets the activity answer its tasks with taskInfoObserver.
     */
    protected void initTaskScheduler(Observer<TaskInfo> taskInfoObserver) {
        if (taskScheduler == null) {
            taskScheduler = new TaskScheduler();
            getLifecycle().addObserver(taskScheduler);
        }
        if (taskInfoChanged == null) {
            taskInfoChanged = taskScheduler.getAppTask();
            taskInfoChanged.observe(this, taskInfoObserver);
        }
    }

    /**
     * Before the scheduler exists, the task is dropped silently.
     */
    public void scheduleTask(Enums.LiveDataMsg msgType, Object msgObj) {
        try {
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new TaskInfo(msgType, msgObj));
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return taskScheduler.getAppTask();
        }
        return null;
    }

    public void share(String message) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
