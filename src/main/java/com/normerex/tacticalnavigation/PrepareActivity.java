/*
 * Shows the bundle's start screen: a subscription banner and two lists of tool apps, four free and
 * sixteen paid, each opened by its list position. onCreate wires the views and adapters, then
 * initUtilities builds the preferences, settings, task scheduler, billing adapter and helper.
 * After that the banner and lists are filled and a CheckPurchases task is scheduled. The
 * scheduler's LiveData later delivers CheckPurchasesDone to taskInfoObserver, which stores the
 * purchase flag and subscription type in configSettings and redraws the banner. A paid tap reads
 * that flag and opens a preview fragment when there is no purchase. Most methods catch their own
 * exceptions and only record them to Crashlytics.
 */
package com.normerex.tacticalnavigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.adapters.FreeAppsRva;
import com.normerex.tacticalnavigation.adapters.PaidAppsRva;
import com.normerex.tacticalnavigation.altimeter_gps.AltimeterGpsSplashActivity;
import com.normerex.tacticalnavigation.altimeter_pro_tools.AltimeterProToolsSplashActivity;
import com.normerex.tacticalnavigation.apps_preview.AppsPreviewFrg;
import com.normerex.tacticalnavigation.barometer.BarometerSplashActivity;
import com.normerex.tacticalnavigation.binoculars_15x.Binoculars15xSplashActivity;
import com.normerex.tacticalnavigation.common.CommonUtility;
import com.normerex.tacticalnavigation.compass_utm.CompassUtmSplashActivity;
import com.normerex.tacticalnavigation.crime_index.CrimeIndexSplashActivity;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamSplashActivity;
import com.normerex.tacticalnavigation.direction_compass.DirectionCompassSplashActivity;
import com.normerex.tacticalnavigation.geo_camera.GeoCameraSplashActivity;
import com.normerex.tacticalnavigation.gps_locations.GpsLocationsSplashActivity;
import com.normerex.tacticalnavigation.gps_stamp_cam.GpsStampCamSplashActivity;
import com.normerex.tacticalnavigation.gps_test_data.GpsTestDataSplashActivity;
import com.normerex.tacticalnavigation.heart_rate_monitor.HeartRateMonitorMainActivity;
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapMainActivity;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesSplashActivity;
import com.normerex.tacticalnavigation.model.AppInfo;
import com.normerex.tacticalnavigation.model.AppTaskInfo;
import com.normerex.tacticalnavigation.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraSplashActivity;
import com.normerex.tacticalnavigation.net_cell.ui.NetCellStartActivity;
import com.normerex.tacticalnavigation.billing.observer.TaskScheduler;
import com.normerex.tacticalnavigation.preferences.ConfigSettings;
import com.normerex.tacticalnavigation.street_view.StreetViewSplashActivity;
import com.normerex.tacticalnavigation.tactical_nav.TacticalNavSplashActivity;
import com.normerex.tacticalnavigation.waypoint.WayPointSplashActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the click listener only for the buy-pro image; list taps arrive through the
 * public onFreeAppClick and onPaidAppClick instead.
 */
public class PrepareActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView subscribeTxt, perMonthTxt;
    private ImageView buyProImg;
    private RecyclerView freeAppsRecyclerView, paidAppsRecyclerView;
    private FreeAppsRva freeAppsRva;
    private PaidAppsRva paidAppsRva;
    /**
     * Picasso singleton taken when the activity object is constructed; it only loads the two
     * banner drawables into buyProImg.
     */
    private Picasso picasso = Picasso.get();
    /**
     * Public, and null until initUtilities fills it during onCreate.
     */
    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    public ConfigSettings configSettings;
    private TaskScheduler taskScheduler;
    private LiveData<AppTaskInfo> taskInfoChanged;
    /**
     * Starts null so the null check in initUtilities creates and registers it exactly once.
     */
    private BillingAdapterPrepare billingAdapterPrepare = null;
    public CommonUtility commonUtility;
    /**
     * Holds the most recent preview fragment; each paid tap without a purchase replaces it with a
     * new instance.
     */
    private AppsPreviewFrg appsPreviewFrg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup sits in one try, so an exception in any step skips every later step, the
        // purchase check included, and is only recorded.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_prepare);

            // The navigation bar colour call exists only from API 21, hence the guard.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(PrepareActivity.this, R.color.black));
            }

            subscribeTxt = (TextView)findViewById(R.id.prepareSubscribeTxt);
            perMonthTxt = (TextView)findViewById(R.id.preparePerMonthTxt);
            buyProImg = (ImageView) findViewById(R.id.prepareBuyProImg);
            buyProImg.setOnClickListener(this);
            freeAppsRva = new FreeAppsRva(this);
            freeAppsRecyclerView = (RecyclerView) findViewById(R.id.prepareFreeAppRecyclerView);
            freeAppsRecyclerView.setAdapter(freeAppsRva);
            paidAppsRva = new PaidAppsRva(this);
            paidAppsRecyclerView = (RecyclerView) findViewById(R.id.preparePaidAppRecyclerView);
            paidAppsRecyclerView.setAdapter(paidAppsRva);

            // Order matters: setSubscriptionSection reads configSettings, and scheduleTask does
            // nothing while taskScheduler is null, so both need initUtilities to have run first.
            initUtilities();
            setSubscriptionSection();
            prepareToShowFreeApps();
            prepareToShowPaidApps();
            // The answer comes back asynchronously as CheckPurchasesDone through taskInfoObserver,
            // which initUtilities has already subscribed.
            scheduleTask(Enums.AppTaskName.CheckPurchases, null);
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Each helper is created only while its field is still null, so a repeated call adds no second
     * lifecycle observer or LiveData subscription.
     */
    private void initUtilities(){
        try {
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }

            if (configSettings == null) {
                configSettings = new ConfigSettings(PrepareActivity.this);
            }

            // taskScheduler must exist before its LiveData is fetched below; if its constructor
            // throws, the catch also skips every helper after it.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(PrepareActivity.this);
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                // taskInfoObserver is a field set at construction, so it is non-null here; with
                // this activity as owner, LiveData stops delivering once the activity is
                // destroyed.
                taskInfoChanged.observe(this, taskInfoObserver);
            }

            if (billingAdapterPrepare == null) {
                billingAdapterPrepare = new BillingAdapterPrepare(PrepareActivity.this);
                getLifecycle().addObserver(billingAdapterPrepare);
            }

            if (commonUtility == null) {
                commonUtility = new CommonUtility(PrepareActivity.this);
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Picks the banner from the stored subscription type. Empty shows the monthly offer,
     * "annually" or "6_months" hides the banner, and any other non-empty value shows the annual
     * discount image with the caption set to Annually.
     */
    private void setSubscriptionSection(){
        try {
            String subscribeType = configSettings.getSubscribeType();
            // A null type throws here and is only recorded, so the views keep their layout
            // defaults.
            if (subscribeType.equals("")) {
                buyProImg.setVisibility(View.VISIBLE);
                subscribeTxt.setVisibility(View.VISIBLE);
                perMonthTxt.setVisibility(View.VISIBLE);
                picasso.load(R.drawable.pro_month_icon).into(buyProImg);
            } else if (subscribeType.equals("annually") || subscribeType.equals("6_months")) {
                buyProImg.setVisibility(View.GONE);
                subscribeTxt.setVisibility(View.GONE);
                perMonthTxt.setVisibility(View.GONE);
            } else {
                buyProImg.setVisibility(View.VISIBLE);
                subscribeTxt.setVisibility(View.VISIBLE);
                perMonthTxt.setVisibility(View.VISIBLE);
                perMonthTxt.setText("Annually");
                picasso.load(R.drawable.pro_annually_discount_img).into(buyProImg);
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * List position is the id: positions 0 to 3 here must match the cases in prepareToOpenFreeApp.
     */
    private void prepareToShowFreeApps(){
        try {
            // Double-brace initialisation makes an anonymous ArrayList subclass, which is why the
            // cast to ArrayList below succeeds.
            List<AppInfo> freeApps = new ArrayList<AppInfo>(){
                {
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_1_icon), "GPS Stamp Cam"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_2_icon), "Altimeter GPS"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_3_icon), "GPS Locations"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_4_icon), "Compass UTM"));
                }
            };

            freeAppsRva.addAll((ArrayList<AppInfo>) freeApps);
            // Redraws the whole list once, after the bulk add.
            freeAppsRva.notifyDataSetChanged();
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Position in this list is the id that prepareToOpenPaidApp switches on. Entry 0, Direction
     * Cam, maps to case 0 and entry 15, Altimeter Pro Tools, maps to case 15, so inserting or
     * reordering an entry needs the same change there.
     */
    private void prepareToShowPaidApps(){
        try {
            List<AppInfo> paidApps = new ArrayList<AppInfo>(){
                {
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_5_icon), "Direction Cam"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_6_icon), "WayPoint Nav"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_7_icon), "Gps Test Data"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_8_icon), "Geo Camera .Levels"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_9_icon), "Net.Cell World Map"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_10_icon), "Tactical Nav.,MGRS"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_11_icon), "Barometer, Altimeter"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_12_icon), "Direction Compass"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_13_icon), "Measure Map"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_14_icon), "Navigation Camera"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_15_icon), "Heart Rate Monitor"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_16_icon), "Medical Services. World Map"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_17_icon), "Crime Index Live Map"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_18_icon), "Binoculars x15"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_19_icon), "Street View Dual Map"));
                    add(new AppInfo(getResources().getDrawable(R.drawable.app_20_icon), "Altimeter Pro Tools"));
                }
            };

            paidAppsRva.addAll((ArrayList<AppInfo>) paidApps);
            // One full refresh after all sixteen entries are added.
            paidAppsRva.notifyDataSetChanged();
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Maps a free-list position to its splash activity; any id outside 0 to 3 falls back to GPS
     * Stamp Cam, the same as position 0.
     */
    private void prepareToOpenFreeApp(int appId){
        try {
            Intent intent;
            switch (appId) {
                case 0:
                    intent = new Intent(PrepareActivity.this,  GpsStampCamSplashActivity.class);
                    break;
                case 1:
                    intent = new Intent(PrepareActivity.this,  AltimeterGpsSplashActivity.class);
                    break;
                case 2:
                    intent = new Intent(PrepareActivity.this,  GpsLocationsSplashActivity.class);
                    break;
                case 3:
                    intent = new Intent(PrepareActivity.this,  CompassUtmSplashActivity.class);
                    break;
                default:
                    intent = new Intent(PrepareActivity.this,  GpsStampCamSplashActivity.class);
                    break;
            }
            // Started on top of this activity without finishing it, so back returns to the list.
            startActivity(intent);
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }

    }

    /**
     * Gates paid apps on configSettings.getAppPurchase(). When it is false, the tapped position is
     * shown as a preview instead. When it is true, positions 0 to 15 map to their activities and
     * any other id falls back to Direction Cam. Example: tapping position 8 with a purchase starts
     * MeasureMapMainActivity.
     */
    private void prepareToOpenPaidApp(int appId){
        Intent intent;
        try {
            if (configSettings.getAppPurchase() == false){
                showAppsPreview(appId);
            } else {
                switch (appId) {
                    case 0:
                        intent = new Intent(PrepareActivity.this, DirectionCamSplashActivity.class);
                        break;
                    case 1:
                        intent = new Intent(PrepareActivity.this, WayPointSplashActivity.class);
                        break;
                    case 2:
                        intent = new Intent(PrepareActivity.this, GpsTestDataSplashActivity.class);
                        break;
                    case 3:
                        intent = new Intent(PrepareActivity.this, GeoCameraSplashActivity.class);
                        break;
                    case 4:
                        intent = new Intent(PrepareActivity.this, NetCellStartActivity.class);
                        break;
                    case 5:
                        intent = new Intent(PrepareActivity.this, TacticalNavSplashActivity.class);
                        break;
                    case 6:
                        intent = new Intent(PrepareActivity.this, BarometerSplashActivity.class);
                        break;
                    case 7:
                        intent = new Intent(PrepareActivity.this, DirectionCompassSplashActivity.class);
                        break;
                    case 8:
                        intent = new Intent(PrepareActivity.this, MeasureMapMainActivity.class);
                        break;
                    case 9:
                        intent = new Intent(PrepareActivity.this, NavigationCameraSplashActivity.class);
                        break;
                    case 10:
                        intent = new Intent(PrepareActivity.this, HeartRateMonitorMainActivity.class);
                        break;
                    case 11:
                        intent = new Intent(PrepareActivity.this, MedicalServicesSplashActivity.class);
                        break;
                    case 12:
                        intent = new Intent(PrepareActivity.this, CrimeIndexSplashActivity.class);
                        break;
                    case 13:
                        intent = new Intent(PrepareActivity.this, Binoculars15xSplashActivity.class);
                        break;
                    case 14:
                        intent = new Intent(PrepareActivity.this, StreetViewSplashActivity.class);
                        break;
                    case 15:
                        intent = new Intent(PrepareActivity.this, AltimeterProToolsSplashActivity.class);
                        break;
                    default:
                        intent = new Intent(PrepareActivity.this, DirectionCamSplashActivity.class);
                        break;
                }
                // Reached only on the purchased branch; the preview branch starts no activity.
                startActivity(intent);
            }
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Creates a fresh preview fragment per call and passes it the tapped position; commitFragment
     * replaces whatever the container held, so only the latest preview shows.
     */
    private void showAppsPreview(int appId){
        try {
            appsPreviewFrg = new AppsPreviewFrg();
            appsPreviewFrg.setPreviewAppPosition(appId);
            commitFragment(appsPreviewFrg,"appsPreviewFrg");
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Acts only on CheckPurchasesDone; any other task name falls through the switch. A String
     * payload means an active subscription and stores its type. A SubscribeStatus payload changes
     * nothing. Any other payload, null included, clears the purchase and shows the banner.
     */
    Observer<AppTaskInfo> taskInfoObserver = new Observer<AppTaskInfo>() {
        @Override
        public void onChanged(AppTaskInfo taskInfo) {
            try {
                // A null taskInfo or a null appTaskName throws here and is only recorded.
                switch (taskInfo.appTaskName) {
                    case CheckPurchasesDone:
                        Object returnedData = taskInfo.data;
                        if (returnedData instanceof String) {
                            String subscribeType = (String) returnedData;
                            configSettings.setAppPurchase(true);
                            configSettings.setSubscribeType(subscribeType);
                            // Uses the same rule as the non-empty branches of
                            // setSubscriptionSection, so the banner matches what a relaunch would
                            // show for this type.
                            if (subscribeType.equals("annually") || subscribeType.equals("6_months")) {
                                buyProImg.setVisibility(View.GONE);
                                subscribeTxt.setVisibility(View.GONE);
                                perMonthTxt.setVisibility(View.GONE);
                            } else {
                                buyProImg.setVisibility(View.VISIBLE);
                                subscribeTxt.setVisibility(View.VISIBLE);
                                perMonthTxt.setVisibility(View.VISIBLE);
                                perMonthTxt.setText("Annually");
                                picasso.load(R.drawable.pro_annually_discount_img).into(buyProImg);
                            }
                        } else if (returnedData instanceof Enums.SubscribeStatus) {
                            // a status update leaves the current state unchanged
                        } else {
                            // Stores the empty type, which setSubscriptionSection treats as no
                            // subscription.
                            configSettings.setAppPurchase(false);
                            configSettings.setSubscribeType("");
                            buyProImg.setVisibility(View.VISIBLE);
                            subscribeTxt.setVisibility(View.VISIBLE);
                            perMonthTxt.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            } catch (Exception ex) {
                Application.firebaseCrashlytics.recordException(ex);
            }
        }
    };


    /**
     * Wraps the name and payload in an AppTaskInfo for the scheduler; does nothing before
     * initUtilities has created taskScheduler.
     */
    public void scheduleTask(Enums.AppTaskName taskName, Object data){
        try {
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new AppTaskInfo(taskName, data));
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Returns the same LiveData this activity observes, so callers can subscribe to it too; null
     * before initUtilities runs.
     */
    public LiveData<AppTaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return  taskScheduler.getAppTask();
        } else {
            return null;
        }
    }

    /**
     * The view's tag must hold an Integer list position; a missing or non-Integer tag makes the
     * cast throw, and the tap is only recorded.
     */
    public void onFreeAppClick(View view) {
        try {
            int appId = (int)view.getTag();
            prepareToOpenFreeApp(appId);
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Same tag contract as onFreeAppClick; the id then goes through the purchase gate.
     */
    public void onPaidAppClick(View view) {
        try {
            int appId = (int)view.getTag();
            prepareToOpenPaidApp(appId);
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Replaces the content of prepareFragmentContainer and pushes the change onto the back stack
     * under the fragment's toString, so back removes it again. commitAllowingStateLoss lets the
     * commit run even after the activity state is saved, and then the change can be lost on
     * restore.
     */
    private void commitFragment(Fragment fragment, String tag) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.prepareFragmentContainer, fragment, tag);
            transaction.addToBackStack(fragment.toString());
            transaction.commitAllowingStateLoss();
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Disabling first and re-enabling 200 ms later in finally ignores rapid repeat taps,
            // even when the branch throws.
            v.setEnabled(false);
            switch (v.getId()){
                case R.id.prepareBuyProImg:
                    commonUtility.prepareToShowBillingDlg();
                    break;
                default:
                    break;
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        } finally {
            // Handler() binds to the looper of the calling thread, the UI thread in onClick.
            new Handler().postDelayed(() -> v.setEnabled(true), 200);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back only pops a fragment. With an empty back stack super.onBackPressed is not
            // called, so the press is consumed and the activity stays open.
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            if (backStackCount > 0){
                super.onBackPressed();
            }

        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }
}
