/*
 * Hosts a screen that shows a dual-map fragment or a GPS info fragment, switched by two tab
 * buttons, and it requires fine location permission first. onCreate builds the shared helpers in
 * initUtilities and loads saved pins into totalPinsInfo. It then either requests the permission
 * with code 101 or commits the dual-map fragment at once; the permission result either finishes
 * the activity or commits that same fragment. Toasts, SMS, sharing and the app recommendation are
 * routed as TaskInfo messages: scheduleTask hands them to a lifecycle-bound TaskScheduler, and
 * taskInfoObserver acts on the values its getAppTask LiveData emits. Pin buttons wired in XML read
 * a PinsInfo from their view tag and schedule a matching message, and most methods record
 * exceptions with Crashlytics instead of throwing.
 */
package com.normerex.tacticalnavigation.street_view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.common.CommonUtility;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.common.Methods;
import com.normerex.tacticalnavigation.street_view.dualMap.DualMapFrg;
import com.normerex.tacticalnavigation.street_view.gpsInfo.GpsInfoFrg;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.normerex.tacticalnavigation.street_view.observer.TaskScheduler;
import com.normerex.tacticalnavigation.street_view.preferences.ConfigSettings;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so both tab buttons share the single onClick handler.
 */
public class StreetViewPrepareActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * bottomBtnLyt is shown or hidden only through showBottomBtnLyt and hideBottomBtnLyt.
     */
    private LinearLayout dualMapBtn, gpsInfoBtn, bottomBtnLyt;
    /**
     * Holds the tab button last passed to frgTabAnim, and is null until the first fragment commit.
     * onClick compares it by identity so that tapping the active tab does nothing.
     */
    private View frgFromTab;
    /**
     * Each fragment is created lazily on its first selection and the same instance is reused on
     * later switches.
     */
    private DualMapFrg dualMapFrg;
    private GpsInfoFrg gpsInfoFrg;
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    public ConfigSettings configSettings;
    public CommonUtility commonUtility;
    /**
     * Starts as an empty list and is replaced by methods.getSavedPins(); if that call throws, the
     * empty list stays.
     */
    public ArrayList<PinsInfo> totalPinsInfo = new ArrayList<>();
    private TaskScheduler taskScheduler;
    /**
     * Kept so that initUtilities registers taskInfoObserver only once.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    public Methods methods;

    /**
     * Does nothing while taskScheduler is null, that is before initUtilities has built it or if
     * building it failed.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object info) {
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, info));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Returns null until the scheduler exists, so callers must check the result.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null)
            return taskScheduler.getAppTask();
        return null;
    }

    //Callback method on btn click which is defined in XML
    public void onDelete(View view) {
        try {
            // The tag must be a PinsInfo. Any other type throws ClassCastException, which is
            // caught below, and a missing tag schedules nothing.
            PinsInfo pinsInfo = (PinsInfo) view.getTag();
            if (pinsInfo != null)
                scheduleTask(Enums.LiveDataMsg.Delete, pinsInfo);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    //Callback method on btn click which is defined in XML
    public void onRename(View view) {
        try {
            PinsInfo pinsInfo = (PinsInfo) view.getTag();
            if (pinsInfo != null)
                scheduleTask(Enums.LiveDataMsg.Rename, pinsInfo);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    //Callback method on btn click which is defined in XML
    public void onNavigate(View view) {
        try {
            PinsInfo pinsInfo = (PinsInfo) view.getTag();
            if (pinsInfo != null)
                scheduleTask(Enums.LiveDataMsg.PrepareNavigate, pinsInfo);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    // REGION: TASK AND EVENT HANDLING

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                // Messages other than these four are ignored. For the first three, null or
                // non-String data fails the instanceof check and nothing happens, while a null
                // taskInfo throws and is recorded.
                switch (taskInfo.liveDataMsg) {
                    case ShowToastMsg:
                        if (taskInfo.data instanceof String) {
                            String toastMsg = (String) taskInfo.data;
                            commonUtility.showToast(toastMsg);
                        }
                        break;
                    case SMS:
                        if (taskInfo.data instanceof String) {
                            String messageBody = (String) taskInfo.data;
                            // "smsto:" with no number lets the user pick the recipient in the SMS
                            // app, and the sms_body extra prefills the text.
                            Uri smsUri = Uri.parse("smsto:");
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                            intent.putExtra("sms_body", messageBody);
                            // If no app can handle the intent, startActivity throws
                            // ActivityNotFoundException, which the outer catch records.
                            startActivity(intent);
                        }
                        break;
                    case Share:
                        if (taskInfo.data instanceof String) {
                            String messageBody = (String) taskInfo.data;
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                            sendIntent.setType("text/plain");

                            // The chooser shows the picker every time, even if the user has set a
                            // default app for plain text.
                            Intent chooserIntent = Intent.createChooser(sendIntent, "Share via");
                            startActivity(chooserIntent);
                        }
                        break;
                    case TellFriend:
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // The store link is built from getPackageName(), so it follows whichever
                        // application id is installed.
                        String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        intent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\n" + appLink);
                        startActivity(Intent.createChooser(intent, "Street View"));
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    // END REGION

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.street_view_activity_prepare);
            // Must run before prepareSavedPins because it creates methods. The permission check
            // comes last so that views and click listeners exist before any fragment is committed.
            initUtilities();
            dualMapBtn = findViewById(R.id.mainDualMapBtn);
            gpsInfoBtn = findViewById(R.id.mainGpsInfoBtn);
            bottomBtnLyt = findViewById(R.id.mainBottomBtnLyt);

            //registerClickListener
            dualMapBtn.setOnClickListener(this);
            gpsInfoBtn.setOnClickListener(this);

            //prepareCollections
            prepareSavedPins();

            //Check PERMISSION
            checkLocationPermissions();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkLocationPermissions() {
        try {
            //used for accessing user's current location
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Code 101 must match the case in onRequestPermissionsResult, and no fragment is
                // committed until that callback arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            } else {
                //if permissions granted then load the initial fragment
                commitFragment(dualMapBtn);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case 101: {
                    // If request is cancelled, the result arrays are empty.
                    if ((grantResults.length > 0) && (grantResults[0]
                            != PackageManager.PERMISSION_GRANTED)) {
                        finish();
                    } else {
                        commitFragment(dualMapBtn);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * Each helper is created only while null, so repeated calls create no duplicates.
     * taskScheduler must be built before taskInfoChanged, which reads its LiveData.
     */
    private void initUtilities() {
        try {
            //Initialize SharedPrefs
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.street_view_preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }

            //Initialize configSettings
            if (configSettings == null)
                configSettings = new ConfigSettings(this);

            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                // Registering it as a lifecycle observer lets the scheduler receive this
                // activity's lifecycle events.
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                //Observer fires their callback when their associated lifecycle is in a started or
                //resumed state.
                taskInfoChanged = taskScheduler.getAppTask();
                // With this activity as owner, the observer is also removed automatically when the
                // activity is destroyed.
                taskInfoChanged.observe(this, taskInfoObserver);
            }

            //Initialize Methods
            if (methods == null)
                methods = new Methods(this);

            //Initialize commonUtility
            if (commonUtility == null)
                commonUtility = new CommonUtility(this);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void prepareSavedPins() {
        try {
            totalPinsInfo = methods.getSavedPins();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View btn) {
        try {
            // Disable button
            btn.setEnabled(false);

            switch (btn.getId()) {
                case R.id.mainDualMapBtn:
                    // The identity check against the active tab skips a redundant replace and
                    // back-stack entry.
                    if (frgFromTab != dualMapBtn)
                        commitFragment(btn);
                    break;
                case R.id.mainGpsInfoBtn:
                    if (frgFromTab != gpsInfoBtn)
                        commitFragment(btn);
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            // Enable button after some time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    btn.setEnabled(true);
                }
            }, 200);
        }
    }

    private void commitFragment(View btnFrom) {
        // Updates the tab visuals and frgFromTab before the transaction. There is no try block
        // here, so exceptions reach the callers, which all catch them.
        frgTabAnim(btnFrom);
        switch (btnFrom.getId()) {
            case R.id.mainDualMapBtn:
                if (dualMapFrg == null)
                    dualMapFrg = new DualMapFrg();
                commitFragment(dualMapFrg, "nav_dual_map");
                break;
            case R.id.mainGpsInfoBtn:
                if (gpsInfoFrg == null)
                    gpsInfoFrg = new GpsInfoFrg();
                commitFragment(gpsInfoFrg, "nav_gps_info");
                break;
        }
    }

    private void commitFragment(Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment occupies the container, and the tag lets the
            // fragment be found later by findFragmentByTag.
            fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, tag);
            // commitAllowingStateLoss does not throw when the commit happens after the state has
            // been saved, for example from the permission callback.
            fragmentTransaction.addToBackStack(fragment.toString()).commitAllowingStateLoss();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    //=========================== UI Manipulation ==================================

    private void frgTabAnim(final View btnFrom) {
        try {
            // Both tab backgrounds must be TransitionDrawable, or the cast throws and frgFromTab
            // is not updated. The new tab animates to its second layer over 200 ms, while the
            // previous tab snaps back instantly with reverseTransition(0).
            final TransitionDrawable transitionFrom = (TransitionDrawable) btnFrom.getBackground();
            transitionFrom.startTransition(200);

            if (frgFromTab != null) {
                TransitionDrawable transitionTo = (TransitionDrawable) frgFromTab.getBackground();
                transitionTo.reverseTransition(0);
            }

            frgFromTab = btnFrom;

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void hideBottomBtnLyt() {
        try {
            // The check skips redundant visibility changes, and INVISIBLE keeps the layout's space
            // unlike GONE.
            if (bottomBtnLyt.getVisibility() != View.INVISIBLE)
                bottomBtnLyt.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void showBottomBtnLyt() {
        try {
            if (bottomBtnLyt.getVisibility() != View.VISIBLE)
                bottomBtnLyt.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stays true for 2 seconds after a first BACK press, then runnable resets it.
     */
    private boolean isBackClicked = false;

    @Override
    public void onBackPressed() {
        try {
            //exit the app only on a second BACK press
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                //perform action if user clicks second time within 2 sec else will be reset
                handler.postDelayed(runnable, 2000);
            } else {
                finish();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Created during construction on the main thread, so runnable resets isBackClicked on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };
}
