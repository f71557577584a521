/*
 * Owns one open android.hardware.Camera: it opens the camera by index, sets its focus and a
 * remembered white balance, and hands it to the GPUImageView's GPUImage for a filtered preview.
 * White balance and exposure choices are kept per camera index in two maps. saveState and
 * restoreState write these maps and the current index to UserDefaults and read them back.
 * setGpuImageView must be called before openCamera. restoreState must also run before openCamera
 * if the saved camera and white balance are to be used. switchCamera releases the current camera
 * before it opens the next one.
 */
package com.normerex.tacticalnavigation.navigation_camera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraLoader {
    private Camera camera;
    /**
     * Index passed to Camera.open. It is 0 unless restoreState loads a saved value, and
     * switchCamera keeps it between 0 and NumberOfCameras - 1.
     */
    private int currentCameraId;

    private Activity activity;
    private GPUImageView gpuImageView;

    /**
     * Camera count read once at construction. switchCamera uses it as the modulus when cycling.
     */
    public final int NumberOfCameras;

    /**
     * Settings keyed by camera index. A missing or empty white balance leaves the camera's own
     * setting in place when it is opened.
     */
    private final HashMap<Integer, String> currentWhiteBalances = new HashMap<>();
    private final HashMap<Integer, Integer> currentExposures = new HashMap<>();

    public void setGpuImageView(GPUImageView gpuImageView){
        this.gpuImageView = gpuImageView;
    }

    public CameraLoader(Activity activity) {
        this.activity = activity;
        this.NumberOfCameras = Camera.getNumberOfCameras();
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before release. Setting the field to null makes
            // later calls do nothing.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        if (this.NumberOfCameras > 1) {
            releaseCamera();
            // Cycles through the indices: with two cameras, 0 becomes 1 and 1 becomes 0.
            currentCameraId = (currentCameraId + 1) % this.NumberOfCameras;
            openCamera();
        }
    }

    public void openCamera() {
        try {
            camera = Camera.open(currentCameraId);
        }catch (Exception ex){
            Toast.makeText(activity, "Unable to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // supportWhiteBalance checks the camera just opened. The saved value for this index is
        // applied only when it is present and non-empty, which rules out the empty default that
        // restoreState stores.
        if (supportWhiteBalance() && currentWhiteBalances.get(currentCameraId) != null && !currentWhiteBalances.get(currentCameraId).isEmpty()){
            parameters.setWhiteBalance(currentWhiteBalances.get(currentCameraId));
        }

        camera.setParameters(parameters);
        int orientation = this.getCameraDisplayOrientation(activity, currentCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        // Front cameras are mirrored horizontally in the GPUImage preview. The last argument
        // leaves vertical flip off.
        boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        this.gpuImageView.getGPUImage().setUpCamera(camera, orientation, flipHorizontal, false);
    }



    /**
     * Combines the display rotation with the sensor orientation: front cameras use (sensor +
     * display) % 360, back cameras use (sensor - display + 360) % 360, where the + 360 keeps the
     * result non-negative. For example, a back camera with sensor orientation 90 gives (90 - 90 +
     * 360) % 360 = 0 at ROTATION_90, and 90 at ROTATION_0.
     */
    public int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        int degrees = 0;
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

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

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            result = ((info.orientation - degrees + 360) % 360);
        }
        return result;
    }

    /**
     * Sets continuous video focus when the device lists it and clears any focus areas. Any
     * failure, including having no open camera, is printed and ignored.
     */
    public void changeToVideo(){
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if (parameters.getMaxNumFocusAreas() > 0){
                parameters.setFocusAreas(null);
            }

            camera.setParameters(parameters);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as changeToVideo, but selects continuous picture focus.
     */
    public void changeToPhoto(){
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if (parameters.getMaxNumFocusAreas() > 0){
                parameters.setFocusAreas(null);
            }


            camera.setParameters(parameters);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True only when a camera is open and reports at least one white balance mode. An exception
     * from getParameters gives false.
     */
    public boolean supportWhiteBalance(){
        if (camera != null) {
            try {
                List<String> list = camera.getParameters().getSupportedWhiteBalance();
                return list != null && list.size() > 0;
            }catch (Exception ex){
                ex.printStackTrace();

                return false;
            }
        }

        return false;
    }

    public boolean supportExposure(){
        if (camera != null){
            try {
                Camera.Parameters parameters = camera.getParameters();
                // Exposure counts as supported only when both the minimum and maximum compensation
                // are non-zero.
                return parameters.getMinExposureCompensation() != 0 && parameters.getMaxExposureCompensation() != 0;
            }catch (Exception ex){
                ex.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Persists settings for camera indices 0 and 1 only, plus the current index. A null white
     * balance is skipped by UserDefaults.putString, so any earlier stored value stays.
     */
    public void saveState(Context context){
        UserDefaults.putString(context, "currentWhiteBalanceCam0", currentWhiteBalances.get(0));
        UserDefaults.putString(context, "currentWhiteBalanceCam1", currentWhiteBalances.get(1));

        UserDefaults.putInt(context, "currentExposureCam0", currentExposures.get(0));
        UserDefaults.putInt(context, "currentExposureCam1", currentExposures.get(1));

        UserDefaults.putInt(context, "currentCameraId", currentCameraId);

    }

    /**
     * Loads what saveState wrote. Defaults are an empty white balance, exposure 0 and camera 0.
     */
    public void restoreState(Context context){
        currentWhiteBalances.put(0, UserDefaults.getString(context, "currentWhiteBalanceCam0", ""));
        currentWhiteBalances.put(1, UserDefaults.getString(context, "currentWhiteBalanceCam1", ""));
        currentExposures.put(0, UserDefaults.getInt(context, "currentExposureCam0", 0));
        currentExposures.put(1, UserDefaults.getInt(context, "currentExposureCam1", 0));

        currentCameraId = UserDefaults.getInt(context, "currentCameraId", 0);
    }

    /**
     * Stored for the current index only. It is applied the next time openCamera runs for that
     * camera.
     */
    public void setCurrentWhiteBalance(String whiteBalance){
        currentWhiteBalances.put(currentCameraId , whiteBalance);
    }

    public int getCurrentExposure(){
        return currentExposures.get(currentCameraId );
    }

    /**
     * Recorded for the current camera index and persisted by saveState.
     */
    public void setCurrentExposure(int exposure){
        currentExposures.put(currentCameraId , exposure);
    }
}
