/*
 * Wraps the legacy android.hardware.Camera API to open one device at a time, set its focus and
 * white balance, and hand it to a GPUImageView for filtered preview. The selected camera is an
 * index that switchCamera cycles through, and that index also keys two per-camera maps of white
 * balance and exposure settings. restoreState should run before openCamera so the saved camera id
 * and white balance are in place. setGpuImageView must be called before openCamera because the
 * opened camera is passed to that view. saveState writes the same keys back through UserDefaults.
 */
package com.normerex.tacticalnavigation.direction_cam.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraLoader
{
    /**
     * Read once from the system in the constructor; switchCamera wraps the camera id modulo this
     * count.
     */
    public final int NumberOfCameras;
    /**
     * Null until openCamera succeeds and again after releaseCamera; the support checks return
     * false while it is null.
     */
    private Camera mCamera;
    private GPUImageView gpuImageView;
    /**
     * Index passed to Camera.open; starts at 0 unless restoreState loads a saved value.
     */
    private int currentCameraId;
    /**
     * White balance mode per camera id; a missing or empty entry makes openCamera keep the device
     * default.
     */
    private final HashMap<Integer, String> currentWhiteBalances = new HashMap<>();
    /**
     * Exposure value per camera id, filled with 0 for ids 0 and 1 by restoreState when nothing is
     * saved.
     */
    private final HashMap<Integer, Integer> currentExposures = new HashMap<>();
    private Activity mContext;


    public CameraLoader(Activity context)
    {
        this.mContext = context;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView imageView)
    {
        gpuImageView = imageView;
    }

    public Camera getCamera()
    {
        return mCamera;
    }

    //Release camera
    public void releaseCamera()
    {
        // Clearing the preview callback before release stops frames from being delivered to a
        // released camera, and nulling the field makes repeated calls do nothing.
        if(mCamera != null)
        {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void switchCamera()
    {
        // With a single camera the open one is kept. With two cameras the id goes 0, 1, 0; the
        // current device is released before the next one is opened.
        if(NumberOfCameras > 1)
        {
            releaseCamera();
            currentCameraId = (currentCameraId + 1) % NumberOfCameras;
            openCamera();
        }
    }

    //Open camera
    public void openCamera()
    {
        try
        {
            // On failure the toast is shown and the method returns before parameters or the
            // preview view are touched, so mCamera keeps its prior value.
            mCamera = Camera.open(currentCameraId);
        }
        catch (Exception ex)
        {
            Toast.makeText(mContext,"Unable to open the camera",Toast.LENGTH_LONG).show();
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        // Continuous picture focus is set only when listed, because setParameters rejects
        // unsupported values.
        if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // supportWhiteBalance queries the newly opened camera, so this check must follow
        // Camera.open; only a stored non-empty mode for this camera id is applied.
        if(supportWhiteBalance() && currentWhiteBalances.get(currentCameraId) != null && !currentWhiteBalances.get(currentCameraId).isEmpty())
        {
            parameters.setWhiteBalance(currentWhiteBalances.get(currentCameraId));
        }

        mCamera.setParameters(parameters);

        boolean flipHorizontal;
        // The preview needs the rotation for this camera, and front-facing images are flipped
        // horizontally so they read like a mirror.
        int degrees = getCameraDisplayOrientation(mContext, currentCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        flipHorizontal = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        gpuImageView.getGPUImage().setUpCamera(mCamera, degrees, flipHorizontal, false);
    }

    /**
     * Combines the display rotation with the sensor mounting angle: front cameras add the two and
     * back cameras subtract. A back sensor at 90 with the display at ROTATION_90 gives (90 - 90 +
     * 360) % 360 = 0, and a front sensor at 270 with ROTATION_90 gives (270 + 90) % 360 = 0.
     * Adding 360 keeps the back-camera result non-negative, and an unrecognised rotation counts as
     * 0.
     */
    public int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }


    /**
     * Selects continuous video focus when supported; passing null focus areas resets them to the
     * driver's choice on devices that have focus areas. Any failure, including a null camera
     * before openCamera, is printed and swallowed.
     */
    public void changeToVideo()
    {
        try
        {
            Camera.Parameters parameters = mCamera.getParameters();

            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            if(parameters.getMaxNumFocusAreas() > 0)
            {
                parameters.setFocusAreas(null);
            }

            mCamera.setParameters(parameters);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as changeToVideo but with continuous picture focus, matching what openCamera
     * sets.
     */
    public void changeToPhoto()
    {
        try
        {
            Camera.Parameters parameters = mCamera.getParameters();

            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            if(parameters.getMaxNumFocusAreas() > 0)
            {
                parameters.setFocusAreas(null);
            }

            mCamera.setParameters(parameters);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the open camera reports at least one white balance mode; false with no camera
     * or on any error.
     */
    public boolean supportWhiteBalance()
    {
        if(mCamera != null)
        {
            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                List<String> values = parameters.getSupportedWhiteBalance();
                return values != null && values.size() > 0;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * A zero minimum or maximum compensation is taken as no exposure control, so a range of -4..4
     * returns true while 0..0 returns false.
     */
    public boolean supportExposure()
    {
        if(mCamera != null)
        {
            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                return parameters.getMinExposureCompensation() != 0 && parameters.getMaxExposureCompensation() != 0;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Only camera ids 0 and 1 are stored. A null white balance entry is skipped by
     * UserDefaults.putString, so the earlier saved value stays.
     */
    public void saveState(Context context)
    {
        UserDefaults.putString(context,"currentWhiteBalanceCam0",currentWhiteBalances.get(0));
        UserDefaults.putString(context,"currentWhiteBalanceCam1",currentWhiteBalances.get(1));

        UserDefaults.putInt(context,"currentExposureCam0",currentExposures.get(0));
        UserDefaults.putInt(context,"currentExposureCam1",currentExposures.get(1));

        UserDefaults.putInt(context,"currentCameraId",currentCameraId);
    }

    /**
     * Missing keys give an empty white balance, zero exposure and camera 0; call this before
     * openCamera so the loaded id is the one opened.
     */
    public void restoreState(Context context)
    {
        currentWhiteBalances.put(0,UserDefaults.getString(context,"currentWhiteBalanceCam0",""));
        currentWhiteBalances.put(1,UserDefaults.getString(context,"currentWhiteBalanceCam1",""));
        
        currentExposures.put(0,UserDefaults.getInt(context,"currentExposureCam0",0));
        currentExposures.put(1,UserDefaults.getInt(context,"currentExposureCam1",0));

        currentCameraId = UserDefaults.getInt(context,"currentCameraId",0);
    }

    public void setCurrentWhiteBalance(String value)
    {
        // Takes effect on the next openCamera for this camera id; it is not pushed to a device
        // that is already open.
        currentWhiteBalances.put(currentCameraId,value);
    }

    public int getCurrentExposure()
    {
        // Reads the entry for the current camera id and unboxes it from the map filled by
        // restoreState or setCurrentExposure.
        return currentExposures.get(currentCameraId);
    }

    public void setCurrentExposure(int value)
    {
        currentExposures.put(currentCameraId,value);
    }

}
