/*
 * Shows the splash screen and chooses whether a subscription offer comes before PrepareActivity.
 * onCreate styles the system bars, then initUtilities creates the preferences, the TaskScheduler,
 * its LiveData subscription and the billing adapter. If the stored purchase flag is set,
 * PrepareActivity opens after 2000 ms. Otherwise a CheckPurchases task is scheduled, and on
 * CheckPurchasesDone the observer re-reads the flag and either opens PrepareActivity at once or
 * shows BillingFrg 1500 ms later.
 */
package com.normerex.tacticalnavigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.billing.BillingFrg;
import com.normerex.tacticalnavigation.billing.observer.TaskScheduler;
import com.normerex.tacticalnavigation.model.AppTaskInfo;
import com.normerex.tacticalnavigation.model.Enums;

public class SplashActivity extends AppCompatActivity {

    public SharedPreferences SharedPrefs;
    public SharedPreferences.Editor SharedPrefsEditor;
    private BillingAdapterSplash billingAdapterSplash = null;
    private BillingFrg billingFrg;
    private TaskScheduler taskScheduler;
    private LiveData<AppTaskInfo> taskInfoChanged;
    /**
     * Carries only the delayed launch from openPrepareActivity, so onDestroy can cancel it by
     * clearing this handler.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            // Light status-bar icons need API 23; the layout is drawn under a transparent status
            // bar, while older versions fall back to a full-screen window.
            if (Build.VERSION.SDK_INT >= 23) {
                this.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // Clears translucent status, because the status-bar colour set next has no effect
                // while that flag is on.
                setWindowFlag(SplashActivity.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);

                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(SplashActivity.this, R.color.black));
            }

            initUtilities();
            if (getAppPurchase()){
                openPrepareActivity();
            } else {
                scheduleTask(Enums.AppTaskName.CheckPurchases, null);
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Sets or clears the given bits and writes the attributes back; on=false with
     * FLAG_TRANSLUCENT_STATUS computes flags & ~bits, which removes only that bit.
     */
    private void setWindowFlag(Activity activity, final int bits, Boolean on) {
        try {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }

    }

    /**
     * Reads app_purchase_shown, defaulting to false when absent; it throws if called before
     * initUtilities sets SharedPrefs.
     */
    public boolean getAppPurchase() {
        return SharedPrefs.getBoolean("app_purchase_shown", false);
    }

    /**
     * apply updates the in-memory value at once, so a following getAppPurchase already sees it,
     * and writes to disk in the background.
     */
    public void setAppPurchase(boolean shown) {
        SharedPrefsEditor.putBoolean("app_purchase_shown", shown).apply();
    }

    public void setAppSubscriptionType(String subscribeType) {
        SharedPrefsEditor.putString("app_subscribe_type_shown", subscribeType).apply();
    }


    private void initUtilities(){
        try {
            if (SharedPrefs == null) {
                SharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPrefsEditor = SharedPrefs.edit();
            }


            // taskScheduler must exist before its LiveData is taken below; each helper is created
            // only once.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(SplashActivity.this);
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                taskInfoChanged.observe(this, taskInfoObserver);
            }

            if (billingAdapterSplash == null) {
                billingAdapterSplash = new BillingAdapterSplash(SplashActivity.this);
                getLifecycle().addObserver(billingAdapterSplash);
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void openPrepareActivity(){
        try {
            // The 2000 ms delay keeps the splash visible; finishing after the start removes the
            // splash from the task, so back cannot return to it.
            splashHandler.postDelayed(() -> {
                Intent intent = new Intent(SplashActivity.this, PrepareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }, 2000);
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a still-pending launch so a destroyed splash never starts PrepareActivity.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    Observer<AppTaskInfo> taskInfoObserver = new Observer<AppTaskInfo>() {
        @Override
        public void onChanged(AppTaskInfo taskInfo) {
            try {
                switch (taskInfo.appTaskName) {
                    case CheckPurchasesDone:
                        // Decides from the stored flag, not from the task payload.
                        if (getAppPurchase()) {
                            billingFrgClosed();
                        } else {
                            new Handler().postDelayed(() -> {
                                commitFragment("billingFrg");
                            }, 1500);
                        }
                        break;
                }
            } catch (Exception ex) {
                Application.firebaseCrashlytics.recordException(ex);
            }
        }
    };


    public void scheduleTask(Enums.AppTaskName taskName, Object data){
        try {
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new AppTaskInfo(taskName, data));
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    public LiveData<AppTaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null) {
            return  taskScheduler.getAppTask();
        } else {
            return null;
        }
    }

    /**
     * Replaces the splash with PrepareActivity without animation.
     */
    public void billingFrgClosed() {
        try {
            Intent intent = new Intent(SplashActivity.this, PrepareActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    public void commitFragment(String tag) {
        try {
            switch (tag) {
                case "billingFrg":
                    // The null check keeps a repeated CheckPurchasesDone from stacking a second
                    // BillingFrg; any tag other than billingFrg does nothing.
                    if (billingFrg != null) return;
                    billingFrg = new BillingFrg();
                    commitFragment(billingFrg,tag);
            }
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void commitFragment(Fragment fragment, String tag) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Slides the fragment in from the right; the last two animations play when it is
            // popped.
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.splashFragmentContainer, fragment, tag);
            transaction.addToBackStack(fragment.toString());
            transaction.commitAllowingStateLoss();
        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            // With only the billing fragment on the back stack, a count of 1, back does nothing,
            // so it cannot be dismissed that way; deeper entries pop normally.
            if (backStackCount > 1){
                super.onBackPressed();
            }

        } catch (Exception ex){
            Application.firebaseCrashlytics.recordException(ex);
        }
    }
}
