/*
 * Hosts the direction camera screen, swapping a main, a gallery and a photo-view fragment in one
 * container. onCreate builds the shared helpers and then asks for fine location, coarse location
 * and camera together. The main fragment is shown only once all three are granted, and the app
 * closes otherwise. Fragments and other components send Share or SMS requests through
 * scheduleTask. A LiveData observer turns these into outgoing intents. The fragment fields are
 * public so that collaborators such as CompassMagnetic can reach mainFrg directly.
 */
package com.normerex.tacticalnavigation.direction_cam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.common.DirectionCamFileManager;
import com.normerex.tacticalnavigation.direction_cam.common.Methods;
import com.normerex.tacticalnavigation.direction_cam.gallery.GalleryFrg;
import com.normerex.tacticalnavigation.direction_cam.main.MainFrg;
import com.normerex.tacticalnavigation.direction_cam.model.Enums;
import com.normerex.tacticalnavigation.direction_cam.model.TaskInfo;
import com.normerex.tacticalnavigation.direction_cam.observer.TaskScheduler;
import com.normerex.tacticalnavigation.direction_cam.photo_view.PhotoViewFrg;

public class DirectionCamPrepareActivity extends AppCompatActivity {

    /**
     * Request code for the combined permission request. It is matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 101;

    public int CAMERA_REQUEST_CODE = 100;

    private GalleryFrg galleryFrg;
    public MainFrg mainFrg;
    public PhotoViewFrg photoViewFrg;

    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;

    public Methods methods;
    public DirectionCamFileManager fileManager;
    /**
     * Photo index passed to PhotoViewFrg when it is committed. It stays -1 until the two-argument
     * commitFragment is used.
     */
    private int selectedPhotoPosition = -1;

    /***********************************************************
     * Live Data
     *************************************************************/
    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        // Wraps the message and payload in a TaskInfo and hands it to the scheduler. The call is
        // silently dropped if initUtilities has not run yet.
        try {
            if (taskScheduler != null)
                taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, data));
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {
        if (taskScheduler != null)
            return taskScheduler.getAppTask();

        return null;
    }

    /**
     * Registered in initUtilities for this activity's lifecycle. A Share payload opens a chooser
     * with plain text, and an SMS payload opens an smsto: composer with the text in sms_body.
     * Payloads that are not Strings, and any other message, are ignored.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(@Nullable final TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case Share:
                        if (taskInfo.data instanceof String) {
                            String text = (String) taskInfo.data;
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sendIntent.setType("text/plain");

                            startActivity(Intent.createChooser(sendIntent, "Share via"));
                        }

                        break;
                    case SMS:
                        if (taskInfo.data instanceof String) {
                            String text = (String) taskInfo.data;

                            Uri uri = Uri.parse("smsto:");
                            Intent shareIntent = new Intent(Intent.ACTION_SENDTO, uri);
                            shareIntent.putExtra("sms_body", text);
                            startActivity(shareIntent);
                        }

                        break;
                }
            }catch (Exception err){
                Application.firebaseCrashlytics.recordException(err);
            }
        }
    };

    /**
     * Expects the clicked view's tag to hold the photo position as an Integer. Any other tag
     * throws, and the exception is recorded.
     */
    public void onPhotoSelected(View view) {
        try {
            int position = (int) view.getTag();

            galleryFrg.photoSelected(position);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.direction_cam_activity_prepare);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }

            // Helpers must exist before the permission check, because the check can commit MainFrg
            // right away.
            initUtilities();

            checkLocationPermissions();
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    /**
     * Sets or clears the given window flag bits through read-modify-write of the window's layout
     * params.
     */
    private void setWindowFlag(final Activity activity, final int bits, boolean on) {
        try {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Each helper is created only when its field is still null, so a repeat call keeps the
     * existing instances and observer. The TaskScheduler is added as a lifecycle observer before
     * its LiveData is observed.
     */
    private void initUtilities() {
        try {
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                taskInfoChanged.observe(this, taskInfoObserver);
            }

            if (methods == null) {
                methods = new Methods(this);
            }

            if (fileManager == null) {
                fileManager = new DirectionCamFileManager(this);

                fileManager.initPhotosPaths();
            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    private void checkLocationPermissions() {
        try {
            // -1 is PackageManager.PERMISSION_DENIED. Any missing permission leads to one request
            // for all three.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == -1) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.CAMERA
                        },
                        MY_PERMISSIONS_ACCESS_FINE_LOCATION
                );
            } else if (getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) == null) {
                commitFragment("main_frg");
            } else {
                mainFrg = (MainFrg) getSupportFragmentManager().findFragmentByTag("main_frg");
                galleryFrg = (GalleryFrg) getSupportFragmentManager().findFragmentByTag("gallery_frg");
                photoViewFrg = (PhotoViewFrg) getSupportFragmentManager().findFragmentByTag("photo_view_frg");
            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch (requestCode) {
                case MY_PERMISSIONS_ACCESS_FINE_LOCATION: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length < 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                            || grantResults[1] != PackageManager.PERMISSION_GRANTED
                            || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                        finishAffinity();
                    } else {
                        commitFragment("main_frg");
                    }
                }
            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Stores the position first, because commitFragment(String) passes it to PhotoViewFrg when it
     * builds the photo view.
     */
    public void commitFragment(String fragmentName, int position) {
        try {
            this.selectedPhotoPosition = position;
            commitFragment(fragmentName);
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    public void commitFragment(String fragmentName) {
        try {
            // Each fragment is created once and reused on later commits. An unknown name does
            // nothing.
            switch (fragmentName) {
                case "main_frg":
                    if (mainFrg == null)
                        mainFrg = new MainFrg();

                    commitFragment(mainFrg, "main_frg");
                    break;
                case "gallery_frg":
                    if (galleryFrg == null)
                        galleryFrg = new GalleryFrg();

                    commitFragment(galleryFrg, "gallery_frg");
                    break;
                case "photo_view_frg":
                    if (photoViewFrg == null)
                        photoViewFrg = new PhotoViewFrg();

                    photoViewFrg.setSelectedPhotoPosition(selectedPhotoPosition);
                    commitFragment(photoViewFrg, "photo_view_frg");
                    break;
            }
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }

    }

    private void commitFragment(Fragment frg, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.direction_cam_enter_from_right, R.anim.direction_cam_exit_to_left,
                    R.anim.direction_cam_enter_from_left, R.anim.direction_cam_exit_to_right);
            // Every transaction replaces the container and is added to the back stack, including
            // the first commit of MainFrg. commitAllowingStateLoss still commits after state has
            // been saved, such as from a permission callback, and the transaction may then not be
            // restored.
            transaction.replace(R.id.mainFragmentContainer, frg, tag);
            transaction.addToBackStack(frg.toString()).commitAllowingStateLoss();
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }

    /**
     * Double-press guard: the first back press sets the flag, and runnableBackClick clears it 2000
     * ms later.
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
            // A count of 1 or less means only the first fragment remains. Two presses within 2 s
            // finish the activity, while deeper stacks pop normally. With the gallery open the
            // count is 2, so back returns to main.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                if (!isBackClicked) {
                    isBackClicked = true;

                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                    handlerBackClick.postDelayed(runnableBackClick, 2000);
                } else
                    finish();
            } else
                super.onBackPressed();
        }catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
        }
    }
}
