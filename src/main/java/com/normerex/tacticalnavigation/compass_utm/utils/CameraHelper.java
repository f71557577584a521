package com.normerex.tacticalnavigation.compass_utm.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Looks up and opens the device cameras through the android.hardware.Camera API.
 */
public class CameraHelper {

    /**
     * Facing (Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT) and sensor orientation in degrees of
     * one camera.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }

    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing)
                return true;
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * Degrees to turn the camera's frames so they stand upright on the screen as the activity is
     * turned now. Mirroring of the front camera is left to the caller.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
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

        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        // The front camera faces the user, so the screen's turn adds to its sensor angle; for the
        // back camera it is taken off. Example: back sensor at 90° on a screen turned 90° gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (info.orientation + degrees) % 360;
        return (info.orientation - degrees + 360) % 360;
    }
}
