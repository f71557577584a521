/*
 * Hosts the barometer tool. A bottom navigation bar switches among five fragments, the toolbar
 * shows the place name of the current location, and back must be pressed twice to leave. Fragments
 * reach shared preferences, settings and helpers through public fields, and send work back as
 * TaskInfo messages through scheduleTask. The TaskScheduler exposes those messages as LiveData,
 * and taskInfoObserver turns them into toasts, screen-on changes, share sheets and SMS drafts.
 * onCreate must run initUtilities before updateScreenTimeOut, because the latter reads
 * configSettings.
 */
package com.normerex.tacticalnavigation.barometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.altimeter.AltimeterFrg;
import com.normerex.tacticalnavigation.barometer.barometer.BarometerFrg;
import com.normerex.tacticalnavigation.barometer.common.CommonUtility;
import com.normerex.tacticalnavigation.barometer.common.Methods;
import com.normerex.tacticalnavigation.barometer.map.MapFrg;
import com.normerex.tacticalnavigation.barometer.model.Enums;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;
import com.normerex.tacticalnavigation.barometer.observer.TaskScheduler;
import com.normerex.tacticalnavigation.barometer.preferences.ConfigSettings;
import com.normerex.tacticalnavigation.barometer.settings.SettingsFrg;
import com.normerex.tacticalnavigation.barometer.weather.WeatherFrg;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Locale;

public class BarometerPrepareActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView navigationView;
    private Toolbar toolbar;
    private TextView locationTxt;

    /**
     * Each screen fragment is created on its first selection and reused on later taps.
     */
    private AltimeterFrg altimeterFrg;
    public BarometerFrg barometerFrg;
    private MapFrg mapFrg;
    private WeatherFrg weatherFrg;
    private SettingsFrg settingsFrg;

    /**
     * Opened from the barometer preference file key in initUtilities; the editor is made once
     * alongside it.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    public ConfigSettings configSettings;
    public Methods methods;
    public CommonUtility commonUtility;

    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;

    public LocationProvider locationProvider;

    /**
     * Wraps the message and payload in a TaskInfo. If initUtilities has not yet made the
     * scheduler, the call is silently dropped.
     */
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        if (taskScheduler != null)
            taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, data));
    }

    /**
     * Returns null until the scheduler exists, so callers must check before observing.
     */
    public LiveData<TaskInfo> getTaskInfoForObserve() {
        return taskScheduler != null ? taskScheduler.getAppTask() : null;
    }

    /**
     * Sends the View itself as the payload under CoordinateSelected. taskInfoObserver below has no
     * case for that message, so only other observers of the same LiveData act on it.
     */
    public void onCoordinateSelected(View v) {

        try {
            scheduleTask(Enums.LiveDataMsg.CoordinateSelected, v);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // The provider and its listener are made once and kept across pauses. start runs on
            // every resume, paired with the stop in onPause.
            if (locationProvider == null) {
                locationProvider = new LocationProvider(this);
                LocationProvider.LocationProviderListener listener = getLocationProviderListener();
                locationProvider.setListener(listener);
            }

            locationProvider.start();

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            locationProvider.stop();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.barometer_activity_prepare);

            // setNavigationBarColor exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

            initUtilities();
            updateScreenTimeOut();

            locationTxt = findViewById(R.id.prepareLocation);
            toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            navigationView = findViewById(R.id.navigation);
            // The listener is set before the item is selected. Selecting the barometer item
            // therefore runs onNavigationItemSelected and shows that fragment first.
            navigationView.setOnNavigationItemSelectedListener(this);
            navigationView.setSelectedItemId(R.id.nav_barometer_id);

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void initUtilities() {

        try {
            // Each helper is created only while still null, so a second call keeps the existing
            // instances.
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.barometer_preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }

            if (configSettings == null)
                configSettings = new ConfigSettings(this);

            if (methods == null)
                methods = new Methods(this);

            if (commonUtility == null)
                commonUtility = new CommonUtility(this);

            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                // Registering the scheduler as a lifecycle observer lets it follow this activity's
                // lifecycle events.
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                // Because the activity is the lifecycle owner, taskInfoObserver receives values
                // only while the activity is at least started, and it is removed when the activity
                // is destroyed.
                taskInfoChanged.observe(this, taskInfoObserver);
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        try {
            // Returning true marks the tapped item as selected; an unknown id or an exception
            // returns false and leaves the selection unchanged. The settings screen hides the
            // action bar, and every other screen shows it again.
            switch (item.getItemId()) {
                case R.id.nav_altimeter_id:
                    if (altimeterFrg == null)
                        altimeterFrg = new AltimeterFrg();
                    commitFragment(altimeterFrg, "nav_altimeter");
                    getSupportActionBar().show();
                    return true;
                case R.id.nav_barometer_id:
                    if (barometerFrg == null)
                        barometerFrg = new BarometerFrg();
                    commitFragment(barometerFrg, "nav_barometer");
                    getSupportActionBar().show();
                    return true;
                case R.id.nav_map_id:
                    if (mapFrg == null)
                        mapFrg = new MapFrg();
                    commitFragment(mapFrg, "nav_map");
                    getSupportActionBar().show();
                    return true;
                case R.id.nav_weather_id:
                    if (weatherFrg == null)
                        weatherFrg = new WeatherFrg();
                    commitFragment(weatherFrg, "nav_weather");
                    getSupportActionBar().show();
                    return true;
                case R.id.nav_settings_id:
                    if (settingsFrg == null)
                        settingsFrg = new SettingsFrg();
                    commitFragment(settingsFrg, "nav_settings");
                    getSupportActionBar().hide();
                    return true;
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }

        return false;
    }

    private void commitFragment(Fragment frg, String tag) {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.mainFragmentContainer, frg, tag);
            // The change goes on the back stack under the fragment's toString name.
            // commitAllowingStateLoss lets the switch happen even after the activity state is
            // saved, in which case the change may be lost on restore.
            transaction.addToBackStack(frg.toString()).commitAllowingStateLoss();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * ShowToastMsg, Share and SMS act only when the payload is a String and do nothing otherwise.
     * UpdateScreenStatus re-reads the screen setting, and any other message type passes through
     * without effect.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(@NonNull TaskInfo taskInfo) {

            try {

                switch (taskInfo.liveDataMsg) {
                    case ShowToastMsg:
                        if (taskInfo.data instanceof String) {
                            String msg = (String) taskInfo.data;
                            commonUtility.showToast(msg);
                        }
                        break;

                    case UpdateScreenStatus: {
                        updateScreenTimeOut();
                    }
                    break;

                    case Share: {
                        if (taskInfo.data instanceof String) {
                            String msg = (String) taskInfo.data;
                            // Sends the text as plain text through the system chooser titled
                            // "Share via".
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }
                    }
                    break;

                    case SMS: {
                        if (taskInfo.data instanceof String) {
                            String msg = (String) taskInfo.data;
                            // The smsto: URI has no number, so a messaging app opens with no
                            // recipient and the text in the sms_body extra.
                            Uri uri = Uri.parse("smsto:");
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                            smsIntent.putExtra("sms_body", msg);
                            startActivity(smsIntent);
                        }
                    }
                    break;
                }

            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    private void updateScreenTimeOut() {

        try {
            // While the screen setting is on, the window keeps the display awake as long as this
            // activity is visible; otherwise the flag is cleared.
            boolean Screen = configSettings.getScreen();
            if (Screen)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /*
     * Gets location provider listener.
     */
    private LocationProvider.LocationProviderListener getLocationProviderListener() {
        return location -> updateLocation(location);
    }

    /*
     * Updates location.
     * @param location the location
     */
    private void updateLocation(Location location) {

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Truncates both coordinates to six decimal places by flooring, which moves negative
        // values further down. For example, 51.5074569 becomes 51.507456, and -0.1278005 becomes
        // -0.127801.
        lat = (double) Math.floor(lat * 1000000) / 1000000;
        lng = (double) Math.floor(lng * 1000000) / 1000000;
        // Final copies are needed because the lambdas below capture them.
        final double latitude = lat;
        final double longitude = lng;

        // The lookup is a network call, so it runs on its own thread; the text is set on the UI
        // thread.
        new Thread(() -> {
            try {
                // Uses the default locale, so place names come back in the device language.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // An empty result throws on get(0), and the catch below then shows the raw
                // coordinates.
                List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);

                if (list != null) {
                    Address address = list.get(0);
                    String countryName = address.getCountryName();
                    String subAdminArea = address.getLocality();
                    String street = address.getThoroughfare();
                    // The text has two lines: the locality and country, then the feature name and
                    // the thoroughfare.
                    String name = subAdminArea + ", " + countryName + "\n"
                            + address.getFeatureName() + " " + street;
                    runOnUiThread(() -> locationTxt.setText(name));
                } else
                    runOnUiThread(() -> locationTxt.setText("Latitude: " + latitude + "\nLongitude: " + longitude));

            } catch (Exception e) {
                runOnUiThread(() -> locationTxt.setText("Latitude: " + latitude + "\nLongitude: " + longitude));
            }
        }).start();
    }

    //App close logic
    private boolean isBackClicked = false;
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity, and the reset runs there.
     */
    private Handler handlerBackClick = new Handler();
    /**
     * Clears the flag two seconds after the first press, which closes the window for a second
     * press.
     */
    private Runnable runnableBackClick = new Runnable() {
        @Override
        public void run() {
            isBackClicked = false;
        }
    };

    @Override
    public void onBackPressed() {
        try {
            // The first press only shows a hint and arms a two-second window, and a second press
            // inside it calls finish. Back never reaches super here, so it does not pop fragments
            // off the back stack.
            if (!isBackClicked) {
                isBackClicked = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                handlerBackClick.postDelayed(runnableBackClick, 2000L);
            } else {
                finish();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
