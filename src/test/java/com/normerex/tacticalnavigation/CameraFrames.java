package com.normerex.tacticalnavigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.normerex.tacticalnavigation.geo_camera.utils.CameraLoader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Test helper for the camera tools: cameras for Robolectric's camera shadow, NV21 preview frames
 * (640x480, the shadow's default preview size), the camera a screen opened, and the pictures it
 * wrote.
 */
public final class CameraFrames {

    public static final int WIDTH = 640, HEIGHT = 480;

    private CameraFrames() {
    }

    /**
     * Storage as on a device: Robolectric keeps its public folders (Pictures...) apart from its
     * external storage root, where FileProvider's external-path looks. FileProvider's paths, kept
     * from an earlier test's folders, are read again.
     */
    public static void deviceStorage() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A back camera (id 0, mounted at 90°) and, when asked, a front one (id 1, at 270°). */
    public static void installCameras(boolean withFront) {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        if (withFront) {
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            front.orientation = 270;
            ShadowCamera.addCameraInfo(1, front);
        }
    }

    /** One colour all over, in full-range YUV as the camera gives it. */
    public static byte[] nv21(int red, int green, int blue) {
        double y = 0.299 * red + 0.587 * green + 0.114 * blue;
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) Math.round(y));
        byte v = (byte) Math.round((red - y) * 0.713 + 128);
        byte u = (byte) Math.round((blue - y) * 0.564 + 128);
        for (int i = WIDTH * HEIGHT; i < frame.length; i += 2) {
            frame[i] = v;
            frame[i + 1] = u;
        }
        return frame;
    }

    /** Grey frame: dark (luma 20) but for a light (luma 230) square of 40 px in the middle. */
    public static byte[] nv21LightCentre() {
        byte[] frame = nv21(20, 20, 20);
        for (int y = HEIGHT / 2 - 20; y < HEIGHT / 2 + 20; y++) {
            Arrays.fill(frame, y * WIDTH + WIDTH / 2 - 20, y * WIDTH + WIDTH / 2 + 20, (byte) 230);
        }
        return frame;
    }

    /** The camera the screen's CameraLoader holds open. */
    public static Camera cameraOf(Activity activity) {
        CameraLoader loader = ReflectionHelpers.getField(activity, "cameraLoader");
        return loader.getCamera();
    }

    /** Hands the frame to the open camera's preview callback, as the camera would. */
    public static void feed(Activity activity, byte[] frame) {
        shadowOf(cameraOf(activity)).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the entry, lets its splash time run out and starts the screen it opens. */
    public static <T extends Activity> ActivityController<T> startFromSplash(Class<? extends Activity> splash,
                                                                            Class<T> expected) {
        Activity entry = Robolectric.buildActivity(splash).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Robolectric.buildActivity(expected, nextStarted(entry, expected)).setup();
    }

    /** The intent of the next screen the activity started, which must be the expected one. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return next;
    }

    /** The image the camera screen's GPUImageView shows. */
    public static Bitmap shown(Activity activity) {
        GPUImageView view = ReflectionHelpers.getField(activity, "mGPUImageView");
        return ((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap();
    }

    /** Pictures/<folder>. */
    public static File picturesFolder(String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
    }

    /** The only file in Pictures/<folder> with the given ending. */
    public static File onlyFile(String folder, String ending) {
        File[] files = picturesFolder(folder).listFiles((dir, name) -> name.endsWith(ending));
        if (files == null || files.length != 1) {
            throw new AssertionError("expected one " + ending + " in " + folder + ", found "
                    + (files == null ? "none" : Arrays.toString(files)));
        }
        return files[0];
    }

    public static Bitmap decode(File jpeg) {
        return BitmapFactory.decodeFile(jpeg.getAbsolutePath());
    }
}
