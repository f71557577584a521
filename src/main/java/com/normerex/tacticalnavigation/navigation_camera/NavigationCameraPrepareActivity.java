/*
 * Hosts the navigation camera screens: it builds shared helpers, asks for location and camera
 * permissions, and swaps fragments into one container, chosen by string tag. Fragments and views
 * reach shared state through the public helper fields, and through scheduleTask, which passes
 * TaskInfo messages to a TaskScheduler whose LiveData is exposed by getTaskInfoForObserve. A
 * broadcast receiver shows or hides a GPS prompt when location providers change. onCreate must run
 * initUtilities first, because updateScreenState and the GPS receiver rely on configSettings and
 * commonUtility. Most methods catch every exception and record it to Crashlytics instead of
 * throwing.
 */
package com.normerex.tacticalnavigation.navigation_camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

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
import com.normerex.tacticalnavigation.navigation_camera.common.CommonUtility;
import com.normerex.tacticalnavigation.navigation_camera.common.FileManager;
import com.normerex.tacticalnavigation.navigation_camera.common.Methods;
import com.normerex.tacticalnavigation.navigation_camera.coordinates.CoordinatesFrg;
import com.normerex.tacticalnavigation.navigation_camera.gallery.GalleryFrg;
import com.normerex.tacticalnavigation.navigation_camera.main.MainFrg;
import com.normerex.tacticalnavigation.navigation_camera.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;
import com.normerex.tacticalnavigation.navigation_camera.observer.TaskScheduler;
import com.normerex.tacticalnavigation.navigation_camera.photo_view.PhotoViewFrg;
import com.normerex.tacticalnavigation.navigation_camera.preferences.ConfigSettings;
import com.normerex.tacticalnavigation.navigation_camera.sensor.SensorFrg;
import com.normerex.tacticalnavigation.navigation_camera.settings.SettingsFrg;

public class NavigationCameraPrepareActivity extends AppCompatActivity {

    public static final int CAMERA_REQUEST_CODE = 100;

    /**
     * The public helpers stay null until initUtilities creates them, once per activity instance.
     */
    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;
    public FileManager fileManager;
    /**
     * The editor is created once, together with the preferences, and is kept for reuse.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;

    //Fragments
    public MainFrg mainFrg;
    /**
     * Fragment instances are cached so that going back to a screen reuses the same object. Only
     * mainFrg, coordinatesFrg, galleryFrg and photoViewFrg are looked up by tag after a restore,
     * so settingsFrg and sensorFrg are created again on next use.
     */
    private SettingsFrg settingsFrg;
    private SensorFrg sensorFrg;
    private CoordinatesFrg coordinatesFrg;
    private GalleryFrg galleryFrg;
    public PhotoViewFrg photoViewFrg;

    private long lastAdShown = 0;
    private final long AdInterval = 40000;
    /**
     * Stays -1 until commitFragment(name, position) sets it, and is handed to PhotoViewFrg on
     * every photoViewFrg commit. A later commitFragment("photoViewFrg") with no position reuses
     * the last value.
     */
    private int selectedPhotoPosition = -1;

    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Wraps the type and payload in a TaskInfo; while taskScheduler is still null the message is
     * silently dropped.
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

    /**
     * Returns the same LiveData that initUtilities observes, or null before the scheduler exists,
     * so callers must check for null.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return taskScheduler.getAppTask();
        }
        return null;
    }

    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only PROVIDERS_CHANGED_ACTION triggers work; the other action added to the filter in
            // onCreate reaches here and is ignored.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Reads the current provider state rather than intent extras, so any provider
                // change re-evaluates GPS.
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!isGpsEnabled) {
                    commonUtility.showGPSEnableDialog();
                } else {
                    commonUtility.hideGPSEnableDialog();
                }
            }
        }
    };

    /**
     * Registered in initUtilities against this activity's lifecycle, so it receives TaskInfo
     * updates only while the activity is at least started.
     */
    Observer<TaskInfo> taskInfoObserver = info -> {
        try {
            switch (info.liveDataMsg) {
                default:
                    break;
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    };

    /**
     * The clicked view's tag must be an Integer index; if it isn't, or coordinatesFrg has not been
     * created yet, the exception is recorded and nothing changes.
     */
    public void onCoordinateSelected(View view) {
        try {
            int index = (int) view.getTag();
            coordinatesFrg.coordinateSelected(index);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Same contract as onCoordinateSelected, forwarded to galleryFrg.
     */
    public void onPhotoSelected(View view) {
        try {
            int index = (int) view.getTag();
            galleryFrg.photoSelected(index);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.navigation_camera_activity_prepare);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Helpers must exist before the next two calls, which read configSettings and may
            // commit fragments.
            initUtilities();
            checkLocationPermissions();
            updateScreenState();

            IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
            registerReceiver(gpsSwitchStateReceiver, intentFilter);


        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each helper is guarded by a null check, so repeat calls keep existing instances;
     * initPhotosPaths runs only when fileManager is first created. A single try covers every step,
     * so an exception in one step skips all the helpers after it.
     */
    private void initUtilities() {
        try {

            // The scheduler comes first because taskInfoChanged is taken from it; it also follows
            // the activity lifecycle as an observer.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }
            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.navigation_camera_preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }
            if (configSettings == null) {
                configSettings = new ConfigSettings(this);
            }
            if (methods == null) {
                methods = new Methods(this);
            }
            if (commonUtility == null) {
                commonUtility = new CommonUtility(this);
            }
            if (fileManager == null) {
                fileManager = new FileManager(this);
                fileManager.initPhotosPaths();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * If any of the three permissions is missing, all three are requested under code 101, which
     * onRequestPermissionsResult matches. Otherwise the main fragment is shown at once, unless
     * the screens were restored with the activity; then they are looked up by tag.
     */
    private void checkLocationPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(NavigationCameraPrepareActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(NavigationCameraPrepareActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(NavigationCameraPrepareActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, 101);
            } else if (getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) == null) {
                commitFragment("mainFrg");
            } else {
                // Points the cached fields at the FragmentManager's restored instances so that
                // commitFragment does not create duplicates.
                mainFrg = (MainFrg) getSupportFragmentManager().findFragmentByTag("mainFrg");
                coordinatesFrg = (CoordinatesFrg) getSupportFragmentManager().findFragmentByTag("coordinatesFrg");
                galleryFrg = (GalleryFrg) getSupportFragmentManager().findFragmentByTag("galleryFrg");
                photoViewFrg = (PhotoViewFrg) getSupportFragmentManager().findFragmentByTag("photoViewFrg");
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 101) {
                // Fewer than three results, such as the empty arrays returned when the request is
                // interrupted, counts as a denial, just like any single refusal.
                if (grantResults.length < 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    // Closes this activity and the ones below it in the task, ending the feature
                    // when permissions are denied.
                    finishAffinity();
                }
                else {
                    commitFragment("mainFrg");
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Stores the photo position before delegating, so the photoViewFrg case can pass it on.
     */
    public void commitFragment(String FragmentName, int position) {
        try {
            selectedPhotoPosition = position;
            commitFragment(FragmentName);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each known tag lazily creates its fragment and commits it under that same tag; an unknown
     * name matches no case and does nothing.
     */
    public void commitFragment(String FragmentName) {
        try {
            switch (FragmentName) {
                case "mainFrg":
                    if (mainFrg == null) {
                        mainFrg = new MainFrg();
                    }
                    commitFragment(mainFrg, "mainFrg");
                    break;

                case "settingsFrg":
                    if (settingsFrg == null) {
                        settingsFrg = new SettingsFrg();
                    }
                    commitFragment(settingsFrg, "settingsFrg");
                    break;

                case "sensorFrg":
                    if (sensorFrg == null) {
                        sensorFrg = new SensorFrg();
                    }
                    commitFragment(sensorFrg, "sensorFrg");
                    break;

                case "coordinatesFrg":
                    if (coordinatesFrg == null) {
                        coordinatesFrg = new CoordinatesFrg();
                    }
                    commitFragment(coordinatesFrg, "coordinatesFrg");
                    break;

                case "galleryFrg":
                    if (galleryFrg == null) {
                        galleryFrg = new GalleryFrg();
                    }
                    commitFragment(galleryFrg, "galleryFrg");
                    break;

                case "photoViewFrg":
                    if (photoViewFrg == null) {
                        photoViewFrg = new PhotoViewFrg();
                    }
                    // The position must be set before the commit, so the fragment has it when it
                    // is created.
                    photoViewFrg.setSelectedPhotoPosition(selectedPhotoPosition);
                    commitFragment(photoViewFrg, "photoViewFrg");
                    break;

            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Replaces whatever is in the container, with slide animations for forward and back
     * navigation.
     */
    private void commitFragment(Fragment fragment, String fragmentTag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                    R.anim.exit_to_right);
            transaction.replace(R.id.mainFragmentContainer, fragment, fragmentTag);
            // Every commit, including the first mainFrg, adds a back stack entry, so the main
            // screen sits at a count of 1. commitAllowingStateLoss avoids IllegalStateException
            // when this is called after state is saved, but such a transaction can be lost on
            // restore.
            transaction.addToBackStack(fragment.toString()).commitAllowingStateLoss();

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Public, so other code can reapply the keep-screen-on choice from configSettings.
     */
    public void updateScreenState() {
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

    public void share(String message) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            // Wraps the send intent in a chooser so the user picks the target app each time.
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void sms(String message) {
        try {
            // An "smsto:" URI with no number leaves the recipient to the user; the body is
            // prefilled through the "sms_body" extra.
            Uri uri = Uri.parse("smsto:");
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", message);
            startActivity(smsIntent);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Set by the first back press on the main screen and cleared 2000 ms later by
     * runnableBackClick.
     */
    private boolean isBackClicked = false;
    private Handler handlerBackClick = new Handler();
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    public void onBackPressed() {
        try {
            // More than one entry means a screen sits above main; popping the main entry itself
            // would leave the container empty.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                if (!isBackClicked) {
                    isBackClicked = true;
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // Example: back at 0 s shows the toast; back again at 1.5 s finishes the
                    // activity; a press at 2.5 s instead finds the flag cleared and shows the
                    // toast again.
                    handlerBackClick.postDelayed(runnableBackClick, 2000);
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
