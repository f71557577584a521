/*
 * Runs a permission screen whose layout, permission list and target screen come from three
 * overridable methods. onResume checks the whole list and moves on once everything is granted. The
 * button asks for the whole list in one dialog. The result callback either moves on or opens the
 * app's system settings page for the first permission that is still denied and can no longer be
 * asked for. openMainActivity finishes this screen, so back never lands here again.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

/**
 * Asks for the access the camera screen needs before it opens (camera and location). Once all is
 * granted, here or in the system settings, the camera screen opens and this screen finishes.
 */
public class GpsStampCamPermissionsActivity extends AppCompatActivity {

    /**
     * Pairs the button's request with its result; results with any other code are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any layout returned here must contain a view with id btnAllow, or findViewById returns
        // null and the next line throws.
        setContentView(layoutId());
        findViewById(R.id.btnAllow).setOnClickListener(v ->
                ActivityCompat.requestPermissions(this, permissions(), PERMISSIONS_REQUEST_CODE));
    }

    protected int layoutId() {
        return R.layout.not_cam_pro_activity_permissions;
    }

    protected String[] permissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    protected Class<?> mainActivityClass() {
        return GpsStampCamMainActivity.class;
    }

    /**
     * Checks every name from permissions() and stops at the first one not granted; an empty list
     * counts as all granted.
     */
    private boolean allGranted() {
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access may have been granted in the system settings meanwhile.
        if (allGranted()) {
            openMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST_CODE) return;
        // Rechecks the whole list instead of reading grantResults, so access granted earlier or in
        // settings also counts.
        if (allGranted()) {
            openMainActivity();
            return;
        }
        // shouldShowRequestPermissionRationale is false for a denied permission once the dialog
        // will no longer appear. If every denied permission can still be asked for, nothing
        // happens and the button can be tapped again. Returning after the first match opens only
        // one settings page.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Denied for good: only the app's settings page can grant it now.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                return;
            }
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, mainActivityClass()));
        finish();
    }
}
