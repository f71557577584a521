package com.normerex.tacticalnavigation.geo_camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.R;

/**
 * Asks for camera access, which the camera screen needs before it opens. Once it is granted, here
 * or in the system settings, the camera screen opens and this screen finishes.
 */
public class GeoCameraPermissionsActivity extends AppCompatActivity {

    private static final int CAMERA_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geo_camera_activity_permissions);
        findViewById(R.id.btnAllow).setOnClickListener(v -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE));
    }

    /**
     * The camera screen this tool opens once access is granted.
     */
    protected Class<?> mainActivityClass() {
        return GeoCameraMainActivity.class;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again when the permission dialog or the system settings close, so access granted
        // in either opens the camera screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_REQUEST_CODE) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Denied for good: only the app's settings page can grant it now.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, mainActivityClass()));
        finish();
    }
}
