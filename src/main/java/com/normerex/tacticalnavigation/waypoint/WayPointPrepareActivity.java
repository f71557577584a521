/*
 * Hosts the waypoint screens in one activity: a bottom navigation bar swaps four fragments into a
 * single container, and on first run an intro fragment is shown instead with the bar hidden. View
 * click handlers and a GPS provider-change broadcast wrap actions as TaskInfo messages and pass
 * them to a TaskScheduler, whose LiveData this activity also observes for intro completion,
 * sharing, toasts, screen timeout and opening GPS settings. initUtilities must run first in
 * onCreate, because scheduleTask drops messages while the scheduler is null and later steps read
 * configSettings. Most methods catch exceptions and record them to Crashlytics instead of
 * throwing.
 */
package com.normerex.tacticalnavigation.waypoint;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.normerex.tacticalnavigation.waypoint.common.CommonUtility;
import com.normerex.tacticalnavigation.waypoint.common.Enums;
import com.normerex.tacticalnavigation.waypoint.common.Methods;
import com.normerex.tacticalnavigation.waypoint.intro.IntroFrg;
import com.normerex.tacticalnavigation.waypoint.location.LocationFrg;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;
import com.normerex.tacticalnavigation.waypoint.model.WayPointInfo;
import com.normerex.tacticalnavigation.waypoint.navigate.NavigateFrg;
import com.normerex.tacticalnavigation.waypoint.observer.TaskScheduler;
import com.normerex.tacticalnavigation.waypoint.preferences.ConfigSettings;
import com.normerex.tacticalnavigation.waypoint.settings.SettingsFrg;
import com.normerex.tacticalnavigation.waypoint.way_points.WayPointsFrg;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

public class WayPointPrepareActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private BottomNavigationView navigationView;
    private View dividerView;
    private LocationFrg locationFrg;
    public NavigateFrg navigateFrg;
    private WayPointsFrg wayPointsFrg;
    private SettingsFrg settingsFrg;
    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;
    public HashMap<String, HashMap<String, Long>> pinsHashMap = new HashMap<>();
    public ArrayList<WayPointInfo> pinsArray = new ArrayList<>();
    /**
     * Public helpers are created once by initUtilities and stay null until onCreate has run it.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;

    /**
     * Only PROVIDERS_CHANGED_ACTION is acted on, although the filter also admits
     * ACTION_PROVIDER_CHANGED, and only the GPS provider is checked; a message goes out only when
     * GPS is now on, so switching it off schedules nothing.
     */
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (isEnabled) {
                    scheduleTask(Enums.LiveDataMsg.GoToMyLocation, null);
                }
            }
        }
    };

    /**
     * Packs the message and its optional payload into a TaskInfo for the scheduler; before
     * initUtilities this does nothing, and any failure is recorded rather than rethrown, so
     * callers cannot tell whether the message was delivered.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataTask, Object object) {
        try {
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new TaskInfo(liveDataTask, object));
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Hands callers the same LiveData this activity observes, or null if the scheduler has not
     * been created yet.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return taskScheduler.getAppTask();
        } else {
            return null;
        }
    }

    /**
     * The navigate tab is selected before AddMark is posted, so the selection listener has already
     * committed NavigateFrg into the container when the message goes out.
     */
    public void onAddMark(View view) {
        try {
            navigationView.setSelectedItemId(R.id.nav_navigate_id);
            scheduleTask(Enums.LiveDataMsg.AddMark, null);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The payload comes from the view's tag: a null tag does nothing, and a tag of another type
     * throws ClassCastException, which is caught and recorded. Unlike the radio and edit handlers,
     * this one also switches to the navigate tab.
     */
    public void onNavigate(View view) {
        try {
            WayPointInfo wayPointInfo = (WayPointInfo)view.getTag();
            if(wayPointInfo != null) {
                navigationView.setSelectedItemId(R.id.nav_navigate_id);
                scheduleTask(Enums.LiveDataMsg.NavigatePin, wayPointInfo);
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void onNavigateRadioBtn(View view) {
        try {
            WayPointInfo WayPointInfo = (WayPointInfo)view.getTag();
            if(WayPointInfo != null) {
                scheduleTask(Enums.LiveDataMsg.NavigateRadioBtn, WayPointInfo);
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void onEditDelete(View view) {
        try {
            WayPointInfo wayPointInfo = (WayPointInfo)view.getTag();
            if(wayPointInfo != null) {
                scheduleTask(Enums.LiveDataMsg.EditDelete, wayPointInfo);
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Expects an Object[] tag and forwards the array unchanged as the message data.
     */
    public void onRename(View view) {
        try {
            Object[] objects = (Object[]) view.getTag();
            if(objects != null) {
                scheduleTask(Enums.LiveDataMsg.Rename, objects);
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.waypoint_activity_prepare);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }
            // Must run before any use of configSettings, methods or the scheduler below.
            initUtilities();
            dividerView = findViewById(R.id.prepareBottomDivider);

            navigationView = findViewById(R.id.navigation);
            navigationView.setOnNavigationItemSelectedListener(this);

            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            intentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            registerReceiver(gpsSwitchStateReceiver, intentFilter);

            // The permission request is asynchronous, so waypoint loading and the rest of setup
            // continue whether or not it has been granted yet.
            checkLocationPermissions();

            methods.getLocalWayPoints();
            updateScreenTimeOut();

            // On first open the intro replaces the container and the bar is hidden. Otherwise,
            // selecting the location tab fires onNavigationItemSelected, which commits
            // LocationFrg.
            if(configSettings.getAppFirstOpen()) {
                IntroFrg introFrg = new IntroFrg();
                commitIntroFragment(introFrg, "nav_intro");
                hideNavigationView();
            }else {
                navigationView.setSelectedItemId(R.id.nav_location_id);
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void checkLocationPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // A denial closes the activity. An empty result array, as when the request is
            // interrupted, leaves it open.
            if (requestCode == 101 && grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this.finish();
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each helper is built only if it is still null, so a repeated call neither adds a second
     * lifecycle observer nor observes the LiveData twice. The scheduler must exist before
     * taskInfoChanged reads its LiveData, and observing with this activity as owner ties delivery
     * to its lifecycle.
     */
    private void initUtilities() {
        try {
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.waypoint_preference_file_key), MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }

            if (configSettings == null) {
                configSettings = new ConfigSettings(this);
            }

            if(methods == null) {
                methods = new Methods(this);
            }

            if(commonUtility == null) {
                commonUtility = new CommonUtility(this);
            }

            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                taskInfoChanged.observe(this, taskInfoObserver);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Handles only five message kinds; any other kind falls through the switch and is ignored
     * here.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case IntroFinished:
                        // Clearing the first-open flag means the next launch skips the intro;
                        // selecting the location tab then commits LocationFrg into the container.
                        configSettings.setAppFirstOpen(false);
                        navigationView.setSelectedItemId(R.id.nav_location_id);
                        break;
                    case Share:
                        // A non-String payload is silently skipped, and the string is sent as
                        // plain text through a chooser.
                        if(taskInfo.data instanceof String) {
                            String uri = (String) taskInfo.data;
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, uri);
                            startActivity(Intent.createChooser(shareIntent, "Share via"));
                        }
                        break;
                    case ShowToastMsg:
                        if(taskInfo.data instanceof String) {
                            String msg = (String) taskInfo.data;
                            commonUtility.showToast(msg);
                        }
                        break;
                    case UpdateScreenTimeOut:
                        updateScreenTimeOut();
                        break;
                    case EnableGps:
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Fragments are created lazily on first selection and then reused. Returning true lets the bar
     * mark the item selected, and an unknown id returns false. Because commitFragment catches its
     * own errors, a failed commit still reports true.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        boolean handleClick = false;
        try {
            switch (menuItem.getItemId()) {
                case R.id.nav_location_id:
                    if (locationFrg == null) {
                        locationFrg = new LocationFrg();
                    }
                    handleClick = true;
                    commitFragment(locationFrg, "nav_home");
                    break;
                case R.id.nav_navigate_id:
                    if (navigateFrg == null) {
                        navigateFrg = new NavigateFrg();
                    }
                    handleClick = true;
                    commitFragment(navigateFrg, "nav_friends");
                    break;
                case R.id.nav_way_points_id:
                    if (wayPointsFrg == null) {
                        wayPointsFrg = new WayPointsFrg();
                    }
                    handleClick = true;
                    commitFragment(wayPointsFrg, "nav_subscribers");
                    break;
                case R.id.nav_settings_id:
                    if (settingsFrg == null) {
                        settingsFrg = new SettingsFrg();
                    }
                    handleClick = true;
                    commitFragment(settingsFrg, "nav_likes");
                    break;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return handleClick;
    }

    /**
     * Replaces the container content and pushes the transaction on the back stack under the
     * fragment's toString name. commitAllowingStateLoss lets this run after state has been saved,
     * but such a transaction can be lost if the activity is restored.
     */
    private void commitFragment(Fragment fragment, String TAG) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, TAG);
            fragmentTransaction.addToBackStack(fragment.toString()).commitAllowingStateLoss();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same replacement as commitFragment, but the intro is not added to the back stack.
     */
    private void commitIntroFragment(Fragment fragment, String TAG) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, TAG)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Keeps the screen-on window flag in step with configSettings.getScreen(); it runs at startup
     * and again on each UpdateScreenTimeOut message.
     */
    private void updateScreenTimeOut() {
        try {
            if (configSettings.getScreen()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Double-back exit. The first press sets the flag, shows a toast and clears the flag 2000 ms
     * later, and a second press inside that window finishes the activity. Example: presses at 0 s
     * and 1.5 s exit, while presses at 0 s and 2.5 s show the toast twice.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    /**
     * super is not called, so the back key never pops fragment back-stack entries and only this
     * exit logic applies.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000);
            } else {
                finish();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The divider is hidden together with the bar so no stray line is left above the container.
     */
    private void hideNavigationView() {
        navigationView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
    }

    /**
     * Restores both the bar and the divider, and does nothing if the bar is already visible.
     */
    public void showNavigationView() {
        if(navigationView.getVisibility() != View.VISIBLE) {
            navigationView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }
}
