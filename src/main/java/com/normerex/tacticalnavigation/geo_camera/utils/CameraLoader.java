/*
 * Opens one of the device cameras through the legacy Camera API, applies a continuous focus mode
 * and passes it to the GPUImage view with the rotation and mirroring the current display needs.
 * Call setGpuImageView before openCamera, since openCamera hands the camera to that view.
 * switchCamera releases the open camera and reopens the next id, wrapping round. A per-camera
 * white-balance name, keyed by camera id, is kept with the chosen id and written to and read from
 * UserDefaults. Call restoreState before openCamera so the saved id is the one opened.
 */
package com.normerex.tacticalnavigation.geo_camera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import com.normerex.tacticalnavigation.navigation_camera.utils.UserDefaults;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraLoader {

    private Camera camera;
    /**
     * Read once in the constructor; switchCamera cycles ids from 0 to this count minus one.
     */
    public final int NumberOfCameras;
    private int currentCameraId;
    private GPUImageView gpuImageView;
    /**
     * Keyed by camera id; saveState and restoreState handle only ids 0 and 1.
     */
    private final HashMap<Integer, String> currentWhiteBalances = new HashMap<>();

    private Activity activity;
    
    public CameraLoader(Activity activity) {
        this.activity = activity;
        
        NumberOfCameras = Camera.getNumberOfCameras();

    }
    
    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        // Clearing the preview callback before release stops further frames from reaching the
        // callback; nulling the field lets later null checks see that no camera is open.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }



    
    public void switchCamera() {
        // With only one camera nothing happens. With two, ids go 0 → 1 → 0; the old camera is
        // released first so the device can be opened again.
        if (NumberOfCameras > 1) {
            releaseCamera();
            currentCameraId = (currentCameraId + 1) % NumberOfCameras;
            openCamera();
        }
    }

    public void openCamera() {
                    
        try {
            // On failure a toast is shown and the method returns, so no parameters are set and
            // nothing reaches the GPUImage view.
            camera = Camera.open(currentCameraId);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        
        Camera.Parameters cameraParameters = camera.getParameters();
        
        if (cameraParameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(cameraParameters);
        
        int orientationPhoto = getCameraDisplayOrientation(activity, currentCameraId);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);
        boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front cameras are mirrored horizontally so the preview looks like a mirror; the last
        // argument leaves vertical flipping off.
        gpuImageView.getGPUImage().setUpCamera(camera, orientationPhoto, flipHorizontal, false);
    }

    /**
     * Combines the display rotation with the sensor mounting angle. For a back camera mounted at
     * 90 with the display at 90: (90 − 90 + 360) % 360 = 0. For a front camera at 270 with the
     * display at 90: (270 + 90) % 360 = 0, because the front sensor is mirrored and the angles
     * add.
     */
    private int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
        } else {
            // Adding 360 before the modulo keeps the result in 0–359 when degrees is larger than
            // the mounting angle.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        
        return result;
    }

    /**
     * Switches to continuous video focus where supported. Any exception from reading or setting
     * parameters is printed and the camera keeps its old settings.
     */
    public void changeToVideo() {
        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (parameters.getMaxNumFocusAreas() > 0) {
                // Passing null lets the camera driver choose the focus areas again, dropping any
                // area set earlier.
                parameters.setFocusAreas(null);
            }

            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of changeToVideo: continuous picture focus where supported, focus areas reset and
     * failures printed.
     */
    public void changeToPhoto() {
        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(null);
            }

            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean supportWhiteBalance() {
        if (camera != null) {
            try {
                Camera.Parameters parametersInfo = camera.getParameters();
                List<String> modes = parametersInfo.getSupportedWhiteBalance();
                return modes != null && modes.size() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }
    
    public boolean supportExposure() {
        if (camera != null) {
            try {
                Camera.Parameters parametersInfo = camera.getParameters();
                // Both limits are 0 when the camera has no exposure compensation, so true means a
                // usable range exists on both sides.
                return parametersInfo.getMinExposureCompensation() != 0 && parametersInfo.getMaxExposureCompensation() != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void saveState(Context context) {
        UserDefaults.putString(context, "currentWhiteBalanceCam0", currentWhiteBalances.get(0));
        UserDefaults.putString(context, "currentWhiteBalanceCam1", currentWhiteBalances.get(1));
        UserDefaults.putInt(context, "currentCameraId", currentCameraId);
    }

    public void restoreState(Context context) {
        // Missing values come back as an empty string, and the camera id defaults to 0.
        currentWhiteBalances.put(0, UserDefaults.getString(context, "currentWhiteBalanceCam0", ""));
        currentWhiteBalances.put(1, UserDefaults.getString(context, "currentWhiteBalanceCam1", ""));
        currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
    }

    public void setCurrentWhiteBalance(String currentWhiteBalance) {
        // Stored under the camera that is current now, so each camera keeps its own value.
        currentWhiteBalances.put(currentCameraId, currentWhiteBalance);
    }
}
