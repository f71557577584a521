package com.normerex.tacticalnavigation.binoculars_15x;

import static com.normerex.tacticalnavigation.CameraFrames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.binoculars_15x.utils.Binoculars15xFileManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The binoculars tool, started from its entry (Binoculars15xSplashActivity) with Robolectric's
 * camera, sensors and storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Binoculars15xTest {

    private static final String FOLDER = "Binoculars 15x";

    private final Application app = ApplicationProvider.getApplicationContext();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * Robolectric's fake MediaStore keeps the rules of scoped storage: it refuses the "_data"
     * column the tool writes and throws on a delete that finds no row, where a device's MediaStore
     * finds none and goes on. The tests record the tool's MediaStore calls instead.
     */
    @BeforeClass
    public static void recordMediaStoreCalls() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void fakeMediaStoreAgain() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() {
        deviceStorage();
        installCameras(true);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
    }

    private ActivityController<Binoculars15xMainActivity> start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        return startFromSplash(Binoculars15xSplashActivity.class, Binoculars15xMainActivity.class);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleMain();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger across the zoom roller by dx pixels. */
    private static void roll(Activity activity, float dx) {
        View roller = activity.findViewById(R.id.roll);
        long now = SystemClock.uptimeMillis();
        roller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        roller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        roller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void sendSensor(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    @Test
    public void entryAsksForTheCameraThenOpensTheCameraScreen() {
        Activity splash = Robolectric.buildActivity(Binoculars15xSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toPermissions = nextStarted(splash, Binoculars15xPermissionsActivity.class);
        // The hub stays below: the splash only finishes, no task is cleared.
        assertTrue(splash.isFinishing());
        assertEquals(0, toPermissions.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ActivityController<Binoculars15xPermissionsActivity> asking = Robolectric.buildActivity(
                Binoculars15xPermissionsActivity.class, toPermissions).setup();
        Activity permissions = asking.get();
        click(permissions, R.id.btnAllow);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        // The system's dialog covers the screen while the answer is given.
        asking.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        asking.resume();
        nextStarted(permissions, Binoculars15xMainActivity.class);
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void rollerZoomsUpTo45x() {
        Binoculars15xMainActivity main = start().get();
        feed(main, nv21LightCentre());
        roll(main, 100);
        assertEquals("2.000", text(main, R.id.txtZoom));
        feed(main, nv21LightCentre());
        // Twice as large, the light middle square still leaves the corners dark.
        assertTrue(Color.red(shown(main).getPixel(0, 0)) < 50);

        roll(main, 10000);
        assertEquals("45.000", text(main, R.id.txtZoom));
        feed(main, nv21LightCentre());
        Bitmap shown = shown(main);
        assertTrue(Color.red(shown.getPixel(0, 0)) > 200);
        assertTrue(Color.red(shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1)) > 200);
    }

    @Test
    public void hardwareZoomRatiosGoFirstThenTheImageIsScaled() {
        Binoculars15xMainActivity main = start().get();
        Camera camera = cameraOf(main);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("max-zoom", "3");
        camera.setParameters(parameters);

        roll(main, 150);
        assertEquals(2, camera.getParameters().getZoom());
        feed(main, nv21LightCentre());
        // 2.5x sits between the 2x and 3x ratios: the camera zooms 2x and the image is not scaled,
        // so 100 px right of the middle is still outside the light square.
        Bitmap shown = shown(main);
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2 + 100, shown.getHeight() / 2)) < 50);

        roll(main, 10000);
        assertEquals(3, camera.getParameters().getZoom());
        feed(main, nv21LightCentre());
        // The last ratio (3x) is passed, so the image takes the remaining 15x.
        shown = shown(main);
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2 + 100, shown.getHeight() / 2)) > 200);
    }

    @Test
    public void tintButtonsColourTheImage() {
        Binoculars15xMainActivity main = start().get();
        click(main, R.id.btnRed);
        assertTrue(main.findViewById(R.id.btnRed).isSelected());
        assertFalse(main.findViewById(R.id.btnNoColor).isSelected());
        feed(main, nv21(128, 128, 128));
        int red = shown(main).getPixel(100, 100);
        assertEquals(128, Color.red(red), 3);
        assertEquals(0, Color.green(red));
        assertEquals(0, Color.blue(red));

        click(main, R.id.btnYellow);
        feed(main, nv21(128, 128, 128));
        int yellow = shown(main).getPixel(100, 100);
        assertEquals(128, Color.red(yellow), 3);
        assertEquals(105, Color.green(yellow), 3);
        assertEquals(0, Color.blue(yellow));

        click(main, R.id.btnNoColor);
        feed(main, nv21(200, 120, 40));
        int plain = shown(main).getPixel(100, 100);
        assertEquals(200, Color.red(plain), 3);
        assertEquals(120, Color.green(plain), 3);
        assertEquals(40, Color.blue(plain), 3);
    }

    @Test
    public void whiteBalancePresetsReachTheCamera() {
        Binoculars15xMainActivity main = start().get();
        assertTrue(main.findViewById(R.id.btnAuto).isSelected());
        click(main, R.id.btnDaylight);
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, cameraOf(main).getParameters().getWhiteBalance());
        assertTrue(main.findViewById(R.id.btnDaylight).isSelected());
        assertFalse(main.findViewById(R.id.btnAuto).isSelected());
        click(main, R.id.btnCloudy);
        assertEquals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT,
                cameraOf(main).getParameters().getWhiteBalance());
    }

    @Test
    public void exposureAndSaturationSlidersChangeTheImage() {
        Binoculars15xMainActivity main = start().get();
        ((SeekBar) main.findViewById(R.id.saturationSeekBar)).setProgress(0);
        feed(main, nv21(200, 100, 50));
        int grey = shown(main).getPixel(100, 100);
        assertEquals(Color.red(grey), Color.green(grey), 2);
        assertEquals(Color.green(grey), Color.blue(grey), 2);

        // 20 of 100 is one stop: twice as bright.
        ((SeekBar) main.findViewById(R.id.exposureSeekBar)).setProgress(20);
        feed(main, nv21(200, 100, 50));
        assertEquals(2 * Color.green(grey), Color.green(shown(main).getPixel(100, 100)), 4);
    }

    @Test
    public void torchAndCameraSwitch() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Binoculars15xMainActivity main = start().get();
        Camera back = cameraOf(main);
        click(main, R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        assertTrue(main.findViewById(R.id.btnFlash).isSelected());

        click(main, R.id.btnSwitchCamera);
        // The torch goes off with the camera it belongs to, then the front camera opens.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
        assertFalse(main.findViewById(R.id.btnFlash).isSelected());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotSame(back, cameraOf(main));
    }

    @Test
    public void focusFollowsMovementOrATap() throws InterruptedException {
        Binoculars15xMainActivity main = start().get();
        Camera camera = cameraOf(main);
        sendSensor(accelerometer, 0, 0, 9.8f);
        sendSensor(accelerometer, 2, 0, 9.8f);
        // Focus waits until the phone has been still for a second (the screen checks twice a second).
        Thread.sleep(1600);
        idleMain();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ImageView focus = main.findViewById(R.id.imgFocus);
        assertEquals(R.drawable.binoculars_15x_focus_succeed, shadowOf(focus.getDrawable()).getCreatedFromResId());

        // With auto focus off, a tap on the image focuses there.
        click(main, R.id.focusButton);
        View image = ((ViewGroup) main.findViewById(R.id.layRoot)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
    }

    @Test
    public void photoGoesToPicturesAndTheMediaStore() {
        Binoculars15xMainActivity main = start().get();
        feed(main, nv21(200, 120, 40));
        click(main, R.id.btnCapture);
        Camera camera = cameraOf(main);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        idleMain();

        File jpeg = onlyFile(FOLDER, ".jpg");
        assertTrue(jpeg.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap photo = decode(jpeg);
        // The back camera is mounted at 90°, so the 640x480 frame is saved upright.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        assertEquals(200, Color.red(photo.getPixel(240, 320)), 4);
        assertEquals(jpeg.getAbsolutePath(), Binoculars15xFileManager.getInstance().getPath(0));
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(jpeg.getAbsolutePath(), row.getAsString("_data"));
    }

    @Test
    public void videoIsRecordedWithItsTimer() throws InterruptedException {
        Binoculars15xMainActivity main = start().get();
        click(main, R.id.btnRecord);
        File video = onlyFile(FOLDER, ".mp4");
        assertTrue(main.findViewById(R.id.btnRecord).isSelected());
        assertFalse(main.findViewById(R.id.imgGallery).isEnabled());
        Thread.sleep(1300);
        idleMain();
        assertEquals("00:00:0 1", text(main, R.id.txtDuration));

        click(main, R.id.btnRecord);
        assertEquals("00:00:00", text(main, R.id.txtDuration));
        assertTrue(main.findViewById(R.id.imgGallery).isEnabled());
        assertEquals(video.getAbsolutePath(), Binoculars15xFileManager.getInstance().getPath(0));
    }

    @Test
    public void compassShowsTheHeading() {
        Binoculars15xMainActivity main = start().get();
        // Lying flat with magnetic north to the left: the top of the phone points east.
        for (int i = 0; i < 30; i++) {
            sendSensor(accelerometer, 0, 0, 9.81f);
            sendSensor(magnetometer, -20, 0, -40);
        }
        String heading = text(main, R.id.txtHeading);
        assertTrue(heading, heading.matches("(89|90)°E"));
    }

    @Test
    public void galleryListsPhotosAndVideosAndOpensTheViewer() throws Exception {
        File folder = picturesFolder(FOLDER);
        folder.mkdirs();
        writeJpeg(new File(folder, "20240101_100000.jpg"));
        new File(folder, "20240102_100000.mp4").createNewFile();
        Binoculars15xMainActivity main = start().get();
        click(main, R.id.imgGallery);
        // The gallery opens with the newest file's viewer on top.
        assertEquals(0, nextStarted(main, Binoculars15xPhotoViewActivity.class).getIntExtra("pos", -1));
        Intent toGallery = nextStarted(main, Binoculars15xGalleryActivity.class);

        Binoculars15xGalleryActivity gallery = Robolectric.buildActivity(Binoculars15xGalleryActivity.class, toGallery)
                .setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Newest first: the video, with its icon, then the photo.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.iconVideo).getVisibility());
        grid.getChildAt(1).findViewById(R.id.img).performClick();
        assertEquals(1, nextStarted(gallery, Binoculars15xPhotoViewActivity.class).getIntExtra("pos", -1));
    }

    @Test
    public void viewerSharesPlaysAndDeletes() throws Exception {
        Binoculars15xMainActivity main = start().get();
        feed(main, nv21(200, 120, 40));
        click(main, R.id.btnCapture);
        shadowOf(cameraOf(main)).invokeAutoFocusCallback(true, cameraOf(main));
        click(main, R.id.btnRecord);
        click(main, R.id.btnRecord);
        File photo = onlyFile(FOLDER, ".jpg");
        File video = onlyFile(FOLDER, ".mp4");
        Binoculars15xPhotoViewActivity viewer = Robolectric.buildActivity(Binoculars15xPhotoViewActivity.class,
                new Intent(app, Binoculars15xPhotoViewActivity.class).putExtra("pos", 0)).setup().get();
        assertEquals("1/2", text(viewer, R.id.txtTitle));

        // The newest, the video, plays in another app.
        ViewGroup page = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.viewPager)).getChildAt(0);
        page.getChildAt(1).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        click(viewer, R.id.btnShare);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals("com.normerex.tacticalnavigation.provider",
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        click(viewer, R.id.btnDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The viewer first slides to the neighbour; the file goes once the slide has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = viewer.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 3; frame++) {
            screen.draw(canvas);
            idleMain();
        }
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals("1/1", text(viewer, R.id.txtTitle));
        ShadowContentResolver.DeleteStatement row = shadowOf(app.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertArrayEquals(new String[]{video.getCanonicalPath()}, row.getSelectionArgs());
    }

    @Test
    public void settingsAreKeptAcrossStarts() {
        ActivityController<Binoculars15xMainActivity> first = start();
        roll(first.get(), 100);
        click(first.get(), R.id.btnRed);
        click(first.get(), R.id.btnDaylight);
        click(first.get(), R.id.focusButton);
        first.pause().stop().destroy();

        Binoculars15xMainActivity again = start().get();
        assertEquals("2.000", text(again, R.id.txtZoom));
        assertTrue(again.findViewById(R.id.btnRed).isSelected());
        assertTrue(again.findViewById(R.id.btnDaylight).isSelected());
        assertFalse(((android.widget.ToggleButton) again.findViewById(R.id.focusButton)).isChecked());
        assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, cameraOf(again).getParameters().getWhiteBalance());
    }

    @Test
    public void refusedStorageShowsWhyAndLeadsToTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Binoculars15xMainActivity main = startFromSplash(Binoculars15xSplashActivity.class,
                Binoculars15xMainActivity.class).get();
        click(main, R.id.btnCapture);
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());
        assertEquals(main.getString(R.string.capture_permission), text(main, R.id.txtInfo));

        click(main, R.id.btnTurnOn);
        assertEquals(View.GONE, main.findViewById(R.id.layInfo).getVisibility());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
