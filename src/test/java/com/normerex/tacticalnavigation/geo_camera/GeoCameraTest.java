package com.normerex.tacticalnavigation.geo_camera;

import static com.normerex.tacticalnavigation.CameraFrames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.SunMoonCalculator;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The night-vision geo camera, started from its entry (GeoCameraSplashActivity) with Robolectric's
 * camera, sensors, location and storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoCameraTest {

    private static final String FOLDER = "Geo Camera";

    private final Application app = ApplicationProvider.getApplicationContext();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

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
        shadowOf(sensors).addSensor(barometer);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void systemClockAgain() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private ActivityController<GeoCameraMainActivity> start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<GeoCameraMainActivity> main = startFromSplash(GeoCameraSplashActivity.class,
                GeoCameraMainActivity.class);
        idleMain();
        return main;
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleMain();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Holds a finger on the view for the given time. */
    private static void hold(Activity activity, int id, long millis) {
        View button = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void sendSensor(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private void fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        idleMain();
    }

    private static void writeJpeg(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void entryAsksForTheCameraThenOpensTheCameraScreen() {
        Activity splash = Robolectric.buildActivity(GeoCameraSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        GeoCameraMainActivity main = Robolectric.buildActivity(GeoCameraMainActivity.class,
                nextStarted(splash, GeoCameraMainActivity.class)).setup().get();
        Intent toPermissions = nextStarted(main, GeoCameraPermissionsActivity.class);
        assertTrue(main.isFinishing());

        ActivityController<GeoCameraPermissionsActivity> asking = Robolectric.buildActivity(
                GeoCameraPermissionsActivity.class, toPermissions).setup();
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
        nextStarted(permissions, GeoCameraMainActivity.class);
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void nightVisionViewfinderZoomsAndAmplifies() {
        GeoCameraMainActivity main = start().get();
        feed(main, nv21(64, 64, 64));
        // Green monochrome: luma 64 times (10, 110, 40) / 255.
        int green = shown(main).getPixel(100, 100);
        assertEquals(2, Color.red(green), 2);
        assertEquals(28, Color.green(green), 2);
        assertEquals(10, Color.blue(green), 2);

        // Held, the buttons step faster and faster: 0.1, then 0.2, then 0.3.
        hold(main, R.id.btnZoomPlus, 250);
        assertEquals("0 1.60 X ZOOM", text(main, R.id.txtZoom));
        hold(main, R.id.btnAmpPlus, 250);
        // Exposure 0.6 on -2..5 shows as 26 of 70 steps.
        assertEquals("37. 14 % AMPL", text(main, R.id.txtExpPercent));
        feed(main, nv21(64, 64, 64));
        assertEquals(28 * Math.pow(2, 0.6), Color.green(shown(main).getPixel(240, 320)), 3);

        click(main, R.id.btnDiscard);
        assertEquals("0 1.00 X ZOOM", text(main, R.id.txtZoom));
        assertEquals("28.57 % AMPL", text(main, R.id.txtExpPercent));

        click(main, R.id.btnGreenMode);
        assertFalse(main.findViewById(R.id.btnGreenMode).isSelected());
        feed(main, nv21(200, 120, 40));
        int plain = shown(main).getPixel(100, 100);
        assertEquals(200, Color.red(plain), 3);
        assertEquals(120, Color.green(plain), 3);
        assertEquals(40, Color.blue(plain), 3);
    }

    @Test
    public void focusWaitsForStillnessOrFollowsATap() throws InterruptedException {
        GeoCameraMainActivity main = start().get();
        Camera camera = cameraOf(main);
        sendSensor(accelerometer, 0, 0, 9.8f);
        sendSensor(accelerometer, 2, 0, 9.8f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.processingLayout).getVisibility());
        Thread.sleep(1600);
        idleMain();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.processingLayout).getVisibility());
        ImageView focus = main.findViewById(R.id.imgFocus);
        assertEquals(R.drawable.geo_camera_focus_succeed, shadowOf(focus.getDrawable()).getCreatedFromResId());

        click(main, R.id.btnAutoFocus);
        View image = ((ViewGroup) main.findViewById(R.id.layRoot)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
    }

    @Test
    public void torchAndCameraSwitch() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        GeoCameraMainActivity main = start().get();
        Camera back = cameraOf(main);
        click(main, R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        click(main, R.id.btnSwitchCamera);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void photoIsSavedGreenIntoPictures() {
        GeoCameraMainActivity main = start().get();
        feed(main, nv21(128, 128, 128));
        click(main, R.id.btnCapture);

        File jpeg = onlyFile(FOLDER, ".jpg");
        assertTrue(jpeg.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        Bitmap photo = decode(jpeg);
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        int pixel = photo.getPixel(240, 320);
        assertEquals(55, Color.green(pixel), 4);
        assertTrue(Color.red(pixel) < 15 && Color.blue(pixel) < 30);
        assertEquals(jpeg.getAbsolutePath(), GeoCameraFileManager.getInstance().getPath(0));
        assertEquals(jpeg.getAbsolutePath(),
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));
    }

    @Test
    public void videoIsRecordedWithABlinkingTimer() throws InterruptedException {
        GeoCameraMainActivity main = start().get();
        click(main, R.id.btnRecord);
        File video = onlyFile(FOLDER, ".mp4");
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgAnim).getVisibility());
        assertFalse(main.findViewById(R.id.btnSwitchCamera).isEnabled());
        Thread.sleep(1300);
        idleMain();
        assertEquals("00:00:0 1", text(main, R.id.txtDuration));
        assertTrue(main.findViewById(R.id.imgAnim).isSelected());

        click(main, R.id.imgAnim);
        assertEquals("00:00:00", text(main, R.id.txtDuration));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(video.getAbsolutePath(), GeoCameraFileManager.getInstance().getPath(0));
    }

    @Test
    public void leavingWhileRecordingKeepsTheVideo() {
        ActivityController<GeoCameraMainActivity> main = start();
        click(main.get(), R.id.btnRecord);
        File video = onlyFile(FOLDER, ".mp4");
        main.pause();
        assertEquals(video.getAbsolutePath(), GeoCameraFileManager.getInstance().getPath(0));
        assertEquals("00:00:00", text(main.get(), R.id.txtDuration));
        assertTrue(main.get().findViewById(R.id.imgGallery).isEnabled());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btnRecord).getVisibility());
    }

    @Test
    public void compassOverlayShowsHeadingRollPitchAndTheSun() {
        GeoCameraMainActivity main = start().get();
        click(main, R.id.txtMagneticNorth);
        click(main, R.id.btnSunMoonLoc);
        assertEquals(View.VISIBLE, main.findViewById(R.id.laySunMoonTimes).getVisibility());
        fix(-33.8688, 151.2093, 20);
        // Top of the phone to the east, raised by 30°: north (20 µT) to its left, 40 µT downwards.
        for (int i = 0; i < 40; i++) {
            sendSensor(accelerometer, 0, 4.905f, 8.496f);
            sendSensor(magnetometer, -20, -20, -34.64f);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        String heading = text(main, R.id.txtHeading);
        assertTrue(heading, heading.matches("(89|90)°E"));
        assertEquals(30, Math.abs(Float.parseFloat(text(main, R.id.txtPitch))), 1);
        assertEquals(0, Float.parseFloat(text(main, R.id.txtRoll)), 1);

        DateTime now = DateTime.now(DateTimeZone.UTC);
        SunMoonCalculator sky = new SunMoonCalculator(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(),
                now.getHourOfDay(), now.getMinuteOfHour(), now.getSecondOfMinute(),
                Math.toRadians(151.2093), Math.toRadians(-33.8688));
        sky.calcSunAndMoon();
        float sunAngle = ((ConstraintLayout.LayoutParams) main.findViewById(R.id.icSun).getLayoutParams()).circleAngle;
        assertEquals(Math.toDegrees(sky.sun.azimuth) - 90, sunAngle, 1.5);
    }

    @Test
    public void infoPanelShowsPositionUnitsAndSensors() {
        GeoCameraMainActivity main = start().get();
        click(main, R.id.btnInfo);
        assertEquals(View.VISIBLE, main.findViewById(R.id.laySettings).getVisibility());
        fix(-33.8688, 151.2093, 3500);
        assertEquals("LAT  33°52'7'' S", text(main, R.id.txtLat));
        assertEquals("LON  151°12'33'' E", text(main, R.id.txtLng));
        click(main, R.id.txtCoord2);
        assertEquals("LAT  -33.868800°", text(main, R.id.txtLat));
        click(main, R.id.txtCoord3);
        // Minutes are rounded up: 12.558000000000789 gives 12.559.
        assertEquals("LON  151°12.559'", text(main, R.id.txtLng));

        assertEquals("+/- 16.4 FEET", text(main, R.id.txtAccuracy));
        click(main, R.id.txtMetric);
        assertEquals("+/- 5.0 M", text(main, R.id.txtAccuracy));
        assertEquals("3500 METER", text(main, R.id.txtAlt));
        assertEquals("LOW", text(main, R.id.txtDensity));

        sendSensor(barometer, 1013.25f);
        assertEquals("1013.250 mbar", text(main, R.id.txtBarPres));
        sendSensor(magnetometer, 30, 0, 40);
        assertEquals("50 μT", text(main, R.id.txtMagneticField));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(main, R.id.txtLocalTime).matches("LOC TIME \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(main, R.id.txtGMTTime).matches("GMT TIME \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void sunAndMoonTimesForThePosition() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 21, 12, 0, DateTimeZone.UTC).getMillis());
        GeoCameraMainActivity main = start().get();
        click(main, R.id.txtMetric);
        fix(51.4769, -0.0005, 50);

        SunMoonCalculator sky = new SunMoonCalculator(2024, 6, 21, 12, 0, 0,
                Math.toRadians(-0.0005), Math.toRadians(51.4769));
        sky.calcSunAndMoon();
        assertEquals(times(sky.sun.rise), text(main, R.id.txtSunRise));
        assertEquals(times(sky.sun.transit), text(main, R.id.txtSunTop));
        assertEquals(times(sky.sun.set), text(main, R.id.txtSunSet));
        assertEquals(times(sky.moon.rise), text(main, R.id.txtMoonRise));
        assertEquals(times(sky.moon.set), text(main, R.id.txtMoonSet));
        // Greenwich on midsummer day: the almanac has sunrise at 03:43 UTC.
        assertTrue(text(main, R.id.txtSunRise).contains("GMT 03:4"));
    }

    private static String times(double julianDay) {
        int[] d = SunMoonCalculator.getDate(julianDay);
        DateTime gmt = new DateTime(d[0], d[1], d[2], d[3], d[4], d[5], DateTimeZone.UTC);
        return "LOC " + new DateTime(gmt.getMillis()).toString(DateTimeFormat.forPattern("HH:mm"))
                + "\nGMT " + gmt.toString(DateTimeFormat.forPattern("HH:mm"));
    }

    @Test
    public void galleryShowsPhotosAndVideoLengths() throws Exception {
        File folder = picturesFolder(FOLDER);
        writeJpeg(new File(folder, "20240101_100000.jpg"), 48, 64, Color.RED);
        File video = new File(folder, "20240102_100000.mp4");
        video.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse("file:///" + video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        GeoCameraMainActivity main = start().get();
        click(main, R.id.imgGallery);
        assertEquals(0, nextStarted(main, GeoCameraPhotoViewActivity.class).getIntExtra("pos", -1));
        Intent toGallery = nextStarted(main, GeoCameraGalleryActivity.class);

        Activity gallery = Robolectric.buildActivity(GeoCameraGalleryActivity.class, toGallery).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Newest first: the video of 1 h 2 min 5 s, then the photo.
        assertEquals("01:02:05", ((TextView) grid.getChildAt(0).findViewById(R.id.txtLength)).getText().toString());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.iconVideo).getVisibility());
        grid.getChildAt(1).findViewById(R.id.img).performClick();
        assertEquals(1, nextStarted(gallery, GeoCameraPhotoViewActivity.class).getIntExtra("pos", -1));
    }

    @Test
    public void viewerPlaysSharesAndDeletes() throws Exception {
        File folder = picturesFolder(FOLDER);
        File photo = new File(folder, "20240101_100000.jpg");
        writeJpeg(photo, 48, 64, Color.RED);
        File video = new File(folder, "20240102_100000.mp4");
        video.createNewFile();
        start();
        Activity viewer = Robolectric.buildActivity(GeoCameraPhotoViewActivity.class,
                new Intent(app, GeoCameraPhotoViewActivity.class).putExtra("pos", 0)).setup().get();
        assertEquals("1/2", text(viewer, R.id.txtTitle));
        // Only photos can be edited.
        assertEquals(View.GONE, viewer.findViewById(R.id.btnEdit).getVisibility());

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
        idleMain();
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals("1/1", text(viewer, R.id.txtTitle));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void editorAdjustsAndSavesANewPhoto() throws Exception {
        File original = new File(picturesFolder(FOLDER), "20240101_100000.jpg");
        writeJpeg(original, 300, 400, Color.rgb(200, 120, 40));
        start();
        Activity viewer = Robolectric.buildActivity(GeoCameraPhotoViewActivity.class,
                new Intent(app, GeoCameraPhotoViewActivity.class).putExtra("pos", 0)).setup().get();
        click(viewer, R.id.btnEdit);
        ShadowActivity.IntentForResult toEditor = shadowOf(viewer).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(GeoCameraEditActivity.class, toEditor.intent).setup().get();

        click(editor, R.id.btnSaturation);
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(0);

        click(editor, R.id.btnSave);
        for (int i = 0; i < 50 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            idleMain();
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File saved = new File(GeoCameraFileManager.getInstance().getPath(0));
        assertNotEquals(original, saved);
        Bitmap photo = decode(saved);
        assertEquals(300f / 400f, (float) photo.getWidth() / photo.getHeight(), 0.02f);
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertEquals(Color.red(pixel), Color.green(pixel), 3);
        assertEquals(Color.green(pixel), Color.blue(pixel), 3);
    }

    @Test
    public void editorCropsThePhotoOnTheCropScreen() throws Exception {
        writeJpeg(new File(picturesFolder(FOLDER), "20240101_100000.jpg"), 300, 400, Color.rgb(200, 120, 40));
        // The crop goes to Download, which a device has.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        start();
        Activity viewer = Robolectric.buildActivity(GeoCameraPhotoViewActivity.class,
                new Intent(app, GeoCameraPhotoViewActivity.class).putExtra("pos", 0)).setup().get();
        click(viewer, R.id.btnEdit);
        Activity editor = Robolectric.buildActivity(GeoCameraEditActivity.class,
                shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();

        click(editor, R.id.btnCrop);
        ShadowActivity.IntentForResult toCrop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, toCrop.requestCode);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, toCrop.intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(found, "Crop", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(editor).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The crop screen's frame starts at 80 % of the sides: 300x400 becomes 240x320.
        Bitmap shown = ((GPUImageView) ((ViewGroup) editor.findViewById(R.id.layRoot)).getChildAt(0))
                .getGPUImage().getBitmapWithFilterApplied();
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
    }

    @Test
    public void tellAFriendSharesTheStoreLink() {
        GeoCameraMainActivity main = start().get();
        click(main, R.id.txtTellAFriend);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Share Tactical Navigation", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.normerex.tacticalnavigation"));
        main.findViewById(R.id.btnTurnOn).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void locationServicesOffShowsTheEnableButton() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GeoCameraMainActivity main = start().get();
        TextView enable = main.findViewById(R.id.btnEnableLocationServices);
        assertEquals(View.VISIBLE, enable.getVisibility());
        assertEquals(main.getString(R.string.geo_camera_location_service_enable), enable.getText().toString());
    }

    @Test
    public void refusedLocationShowsWhy() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        GeoCameraMainActivity main = startFromSplash(GeoCameraSplashActivity.class, GeoCameraMainActivity.class).get();
        click(main, R.id.btnInfo);
        assertEquals(View.GONE, main.findViewById(R.id.laySettings).getVisibility());
        main.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());
        assertEquals(main.getString(R.string.geo_camera_location_permission), text(main, R.id.txtInfo));
    }

    @Test
    public void settingsAreKeptAcrossStarts() {
        ActivityController<GeoCameraMainActivity> first = start();
        hold(first.get(), R.id.btnZoomPlus, 0);
        click(first.get(), R.id.btnGreenMode);
        click(first.get(), R.id.btnCompass);
        click(first.get(), R.id.txtCoord2);
        first.pause().stop().destroy();

        GeoCameraMainActivity again = start().get();
        assertEquals("0 1. 10 X ZOOM", text(again, R.id.txtZoom));
        assertFalse(again.findViewById(R.id.btnGreenMode).isSelected());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.imgCompass).getVisibility());
        assertTrue(again.findViewById(R.id.txtCoord2).isSelected());
        assertEquals(1, app.getSharedPreferences("Geo Camera", Context.MODE_PRIVATE).getInt("cordType", 0));
    }
}
