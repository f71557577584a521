package com.normerex.tacticalnavigation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.geo_camera.utils.CameraLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import java.io.File;
import java.io.FileOutputStream;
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
     * Robolectric's camera shadow, keeping the camera the tool shows frames from (for the tools
     * that open the camera themselves): give it as the test's shadow.
     */
    @Implements(Camera.class)
    public static class FedCamera extends ShadowCamera {
        public static FedCamera last;
        @RealObject
        public Camera camera;

        @Implementation
        @Override
        protected void setPreviewCallback(Camera.PreviewCallback cb) {
            super.setPreviewCallback(cb);
            if (cb != null) last = this;
        }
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

    /**
     * Robolectric's fake MediaStore keeps the rules of scoped storage: it refuses the "_data"
     * column the tools write and throws on a delete that finds no row, where a device's MediaStore
     * finds none and goes on. Tests that record the tool's MediaStore calls instead call this
     * before their class runs, and withFakeMediaStore after.
     */
    public static void withoutFakeMediaStore() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    public static void withFakeMediaStore() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    /** A back camera (id 0, mounted at 90°) and, when asked, a front one (id 1, at 270°). */
    public static void installCameras(boolean withFront) {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        if (withFront) {
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /** A camera facing back (mounted at 90°) or front (at 270°). */
    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The app's FileProvider, which Robolectric does not start by itself. */
    public static void startFileProvider() {
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(
                "com.normerex.tacticalnavigation.provider", PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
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

    /** One colour all over (Y, U, V) of FedCamera's preview size, handed to its preview callback. */
    public static void frame(int y, int u, int v) {
        Camera.Size size = FedCamera.last.camera.getParameters().getPreviewSize();
        int n = size.width * size.height;
        byte[] data = new byte[n * 3 / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i < n ? y : ((i - n) % 2 == 0 ? v : u));
        FedCamera.last.invokePreviewCallback(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera the screen's CameraLoader holds open. */
    public static Camera cameraOf(Activity activity) {
        CameraLoader loader = ReflectionHelpers.getField(activity, "cameraLoader");
        return loader.getCamera();
    }

    /** The camera offers zoom at the given ratios (in hundredths, comma-separated). */
    public static void offerZoom(Camera camera, String ratios) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", ratios);
        parameters.set("max-zoom", String.valueOf(ratios.split(",").length - 1));
        camera.setParameters(parameters);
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

    /** The GPUImageView a GPUImage camera screen shows its preview in. */
    public static GPUImageView preview(Activity activity) {
        return preview(activity, R.id.layRoot);
    }

    /** The GPUImageView a camera screen shows its preview in, the first child of the given layout. */
    public static GPUImageView preview(Activity activity, int layoutId) {
        return (GPUImageView) ((ViewGroup) activity.findViewById(layoutId)).getChildAt(0);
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

    /** Pictures/<folder>, made if missing. */
    public static File madeFolder(String folder) {
        File made = picturesFolder(folder);
        made.mkdirs();
        return made;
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

    /** Photos already in Pictures/<folder>, named 1000.jpg on, each a small JPEG of its own grey. */
    public static void greyPhotos(String folder, int count, int width, int height) {
        for (int i = 0; i < count; i++) {
            try {
                jpeg(new File(picturesFolder(folder), (1000 + i) + ".jpg"), width, height, Color.rgb(60 * i, 60 * i, 60 * i), 90);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The photo of the cell at the position of a camera tool's gallery grid. */
    public static View galleryCell(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.galleryRecyclerView);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.galleryCellPhoto);
    }

    /** Lets the clock run for ms, drawing the screen at each frame as the display does. */
    public static void render(Activity activity, long ms) {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            screen.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Two colours within 12 of each other in each channel (as JPEG keeps a colour). */
    public static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    public static Bitmap decode(File jpeg) {
        return BitmapFactory.decodeFile(jpeg.getAbsolutePath());
    }

    /** Writes a picture of one colour as a JPEG of the given quality (its folder made). */
    public static File jpeg(File file, int width, int height, int color, int quality) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    /** The near-white pixels of the picture within the rectangle. */
    public static int whitePixels(Bitmap bitmap, Rect rect) {
        int count = 0;
        for (int x = Math.max(0, rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
            for (int y = Math.max(0, rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) count++;
            }
        }
        return count;
    }

    /** A pixel of the dark blue test frames. */
    public static void assertBlue(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 60 && Color.blue(pixel) > Color.green(pixel) + 30);
    }
}
