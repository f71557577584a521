/*
 * Drives the GPS stamp camera tool end to end under Robolectric. It covers the splash and
 * permissions screens, and the live camera screen with its sliders, focus, torch, grid, stamp and
 * compass. It also covers capturing a stamped photo, and the gallery, viewer, editor and settings
 * screens. setUp rebuilds the shared state each test relies on: stub servers, the weather
 * singleton, external storage with its FileProvider, fed cameras, two sensors and an empty picture
 * folder. Most tests reach the camera screen through openMain, which grants the four permissions
 * and then goes through the splash; launch keeps the controller so a test can destroy the screen
 * and reopen it to check a kept choice. Fixes, sensor readings, frames and slider presses come
 * from the helpers at the end, while GpsStampCamFileManager and GpsStampCamAppManager are read as
 * singletons shared with the app.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam;

import static android.os.Looper.getMainLooper;
import static com.normerex.tacticalnavigation.CameraFrames.addCamera;
import static com.normerex.tacticalnavigation.CameraFrames.assertBlue;
import static com.normerex.tacticalnavigation.CameraFrames.deviceStorage;
import static com.normerex.tacticalnavigation.CameraFrames.frame;
import static com.normerex.tacticalnavigation.CameraFrames.installCameras;
import static com.normerex.tacticalnavigation.CameraFrames.jpeg;
import static com.normerex.tacticalnavigation.CameraFrames.madeFolder;
import static com.normerex.tacticalnavigation.CameraFrames.offerZoom;
import static com.normerex.tacticalnavigation.CameraFrames.preview;
import static com.normerex.tacticalnavigation.CameraFrames.startFileProvider;
import static com.normerex.tacticalnavigation.CameraFrames.whitePixels;
import static com.normerex.tacticalnavigation.Locations.feed;
import static com.normerex.tacticalnavigation.Locations.realtimeFix;
import static com.normerex.tacticalnavigation.Screens.crop;
import static com.normerex.tacticalnavigation.Screens.text;
import static com.normerex.tacticalnavigation.Screens.waitFor;
import static com.normerex.tacticalnavigation.Sensors.flat;
import static com.normerex.tacticalnavigation.Sensors.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.CameraFrames.FedCamera;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.StubServers;
import com.normerex.tacticalnavigation.compass_utm.weather.YahooWeatherHelper;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.CameraGridView;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamAppManager;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;


/**
 * The qualifiers give a 360x640 dp screen at xhdpi, so twice that in pixels: 720x1280. The
 * captured picture's height and the centre tap at (360, 640) both rely on that size. FedCamera
 * shadows the camera so frames can be fed in, and native graphics give bitmaps real pixels to
 * check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FedCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsStampCamTest {

    /**
     * openMain grants every one of these, while the capture rule grants all but the storage one.
     * The permissions screen asks for three of them.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // Paris, beside the weather stand-in's Paris station
    private static final double LAT = 48.8584, LON = 2.2945;
    // A dark blue frame, so the white stamp shows against it.
    private static final int FRAME_Y = 40, FRAME_U = 200, FRAME_V = 110;

    /**
     * The Robolectric application, used for system services, permission grants and string
     * resources.
     */
    private Application app;
    /**
     * Set by launch; a test destroys it before reopening the main screen, so the new instance has
     * to read its state back from storage.
     */
    private ActivityController<GpsStampCamMainActivity> mainController;
    /**
     * Holds the two sensors registered in setUp; send, flat and heading feed readings through it
     * to the motion autofocus and the compass.
     */
    private SensorManager sensors;
    private Sensor accelerometer, magnetometer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before any screen opens; the stamp test later waits for weather figures that
        // only appear after a fix.
        StubServers.start();
        // Fresh weather state, as in a new process.
        ReflectionHelpers.setStaticField(YahooWeatherHelper.class, "instance", null);
        // Pictures inside external storage, as on a device, for the FileProvider's external-path
        // (whose roots it keeps from one use to the next).
        deviceStorage();
        // Follows deviceStorage, so the roots the provider keeps lie inside the storage just set
        // up.
        startFileProvider();
        // Cleared so that FedCamera.last, read right after openMain, can only be a camera opened
        // in this test.
        FedCamera.last = null;
        // Installs the cameras afresh for each test; the torch test then adds a front camera as id
        // 1 on top of them.
        installCameras(false);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // ShadowSensor makes sensors the shadow manager can list. The compass needs both of them,
        // and the motion autofocus reads the accelerometer.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // Empties the picture folder left by earlier tests, so counts such as the single file
        // after a capture start from zero. listFiles gives null when the path is not a directory
        // or cannot be read, hence the empty-array fallback.
        for (File f : folder().listFiles() != null ? folder().listFiles() : new File[0]) f.delete();
    }

    // ---- jobs

    @Test
    public void splashOpensTheCameraWhichSendsToThePermissionScreenWithoutAccess() {
        // With no permission granted, the splash still hands over to the main screen, which then
        // sends the user on to the permissions screen.
        GpsStampCamSplashActivity splash = Robolectric.buildActivity(GpsStampCamSplashActivity.class).setup().get();
        // Moves the main looper on 1.5 s, enough for the splash's delayed start to have run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GpsStampCamMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, as the system would start it.
        ActivityController<GpsStampCamMainActivity> controller = Robolectric.buildActivity(GpsStampCamMainActivity.class, next).setup();
        GpsStampCamMainActivity main = controller.get();
        Intent permissions = shadowOf(main).getNextStartedActivity();
        assertEquals(GpsStampCamPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The screen closes before its timer ever started.
        controller.pause().stop().destroy();

        GpsStampCamPermissionsActivity screen = Robolectric.buildActivity(GpsStampCamPermissionsActivity.class, permissions).setup().get();
        screen.findViewById(R.id.btnAllow).performClick();
        // The Allow button asks for three permissions in one request.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);
        // The grant goes into the shadow first so later permission checks pass. Robolectric
        // delivers no result, so one is passed to onRequestPermissionsResult by hand, with request
        // code 100 and one grant for each permission asked.
        shadowOf(app).grantPermissions(ALL);
        screen.onRequestPermissionsResult(100, shadowOf(screen).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With everything granted, the permissions screen goes on to the main screen.
        assertEquals(GpsStampCamMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewShowsCameraFramesAndTheSlidersZoomAndExpose() {
        GpsStampCamMainActivity main = openMain();
        Camera camera = FedCamera.last.camera;
        // Ratios are in hundredths: 1x, 2x and 3x, at zoom indexes 0 to 2.
        offerZoom(camera, "100,200,300");
        Camera.Parameters p = camera.getParameters();
        // Exposure compensation runs from -12 to 12, which is 25 steps with 0 in the middle.
        p.set("min-exposure-compensation", "-12");
        p.set("max-exposure-compensation", "12");
        camera.setParameters(p);

        // Feeds a preview frame in the dark blue YUV colour.
        frame(FRAME_Y, FRAME_U, FRAME_V);
        // What the preview's GPUImage draws after its filter, i.e. the picture the screen shows.
        Bitmap shown = preview(main).getGPUImage().getBitmapWithFilterApplied();
        // 640x480 turned upright by the back camera's 90°
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
        // (240, 320) is the centre of the upright 480x640 picture.
        assertBlue(shown.getPixel(240, 320));

        // Held at the right end, the zoom bar adds 1x every 100 ms: 4x, past the camera's 3x.
        hold(main.findViewById(R.id.zoomSlider), 250);
        assertEquals("4.0x", text(main, R.id.txtZoom));
        // Index 2 is 3x, the highest ratio offered. The camera stops there while the label goes on
        // to 4x.
        assertEquals(2, camera.getParameters().getZoom());

        // The exposure bar adds 10 % a press: 30 % is step 23 * 0.3 - 12 = -5.
        // The exposure bar starts at the camera's current step 0, half way: 50 %. It adds 10 % a
        // press: 80 % of -12..12 is step 23 * 0.8 - 12 = 6, and one more above 0.
        assertEquals("50%", text(main, R.id.txtExposure));
        hold(main.findViewById(R.id.lightSlider), 250);
        assertEquals("80%", text(main, R.id.txtExposure));
        assertEquals(7, camera.getParameters().getExposureCompensation());

        // The reset handler is called directly, with no clicked view.
        main.onResetClicked(null);
        assertEquals("1.0x", text(main, R.id.txtZoom));
        assertEquals("50%", text(main, R.id.txtExposure));
        assertEquals(1, camera.getParameters().getExposureCompensation());
    }

    @Test
    public void focusFollowsMotionWhileAutoAndATapWhileOff() throws InterruptedException {
        GpsStampCamMainActivity main = openMain();
        Camera camera = FedCamera.last.camera;
        Camera.Parameters p = camera.getParameters();
        // One focus area is allowed, so a tap can set the single area checked further down.
        p.set("max-num-focus-areas", "1");
        camera.setParameters(p);
        ImageView focus = main.findViewById(R.id.imgFocus);
        // Autofocus starts switched on.
        assertEquals("ON", text(main, R.id.focusBtn));

        // Motion with autofocus on: one focus once the request has stood for a second.
        send(sensors, accelerometer, 0, 0, 9.8f);
        send(sensors, accelerometer, 2, 0, 9.8f);
        // settle waits out the second a focus request has to stand, plus the screen's next tick.
        settle();
        // A successful focus puts the success drawable on the focus mark.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.not_cam_pro_focus_succeed, shadowOf(focus.getDrawable()).getCreatedFromResId());
        settle();
        // No request is pending after the callback, so the motion asked for one focus only.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        // Autofocus off: motion asks for none, a tap focuses where tapped.
        main.findViewById(R.id.focusBtn).performClick();
        assertEquals("OFF", text(main, R.id.focusBtn));
        assertEquals(View.GONE, main.findViewById(R.id.autoFocusDoneView).getVisibility());
        // A move on y this time; with autofocus off it must ask for nothing.
        send(sensors, accelerometer, 0, 2, 9.8f);
        settle();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        View preview = preview(main);
        long now = SystemClock.uptimeMillis();
        // The tap at (360, 640), half of the 720x1280 screen, switches the camera to auto mode
        // with one focus area and shows the focus mark.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360, 640, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertEquals(View.VISIBLE, focus.getVisibility());
        settle();
        // A failed focus swaps in the failure drawable.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(R.drawable.not_cam_pro_focus_failed, shadowOf(focus.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void torchLightsAndTheSwitchOpensTheOtherCamera() {
        // A second, front-facing camera as id 1 is what makes the switch button show.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With the flash feature declared, the torch button can light the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        GpsStampCamMainActivity main = openMain();

        main.findViewById(R.id.flashIcon).performClick();
        // The torch sets torch mode on the open camera, not a flash for pictures.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, FedCamera.last.camera.getParameters().getFlashMode());
        assertTrue(main.findViewById(R.id.flashIcon).isSelected());

        View switchButton = main.findViewById(R.id.btnSwitchCamera);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        switchButton.performClick();
        // The switch opened camera id 1, the front one added above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(switchButton.isSelected());
        // The torch went off before the switch.
        assertFalse(main.findViewById(R.id.flashIcon).isSelected());
    }

    @Test
    public void gridButtonShowsTheGridLinesAndKeepsTheChoice() {
        GpsStampCamMainActivity main = openMain();
        CameraGridView grid = main.findViewById(R.id.cameraGrid);
        // Only the centre target is drawn at first.
        assertTrue(grid.getShowOnlyTarget());

        main.findViewById(R.id.btnGrid).performClick();
        assertFalse(grid.getShowOnlyTarget());
        assertTrue(main.findViewById(R.id.btnGrid).isSelected());

        // The grid choice has to survive the screen being destroyed and opened again.
        mainController.pause().stop().destroy();
        GpsStampCamMainActivity again = openMain();
        assertFalse(((CameraGridView) again.findViewById(R.id.cameraGrid)).getShowOnlyTarget());
    }

    @Test
    public void stampShowsTimePositionAltitudeCourseSunAndWeather() throws Exception {
        GpsStampCamMainActivity main = openMain();
        // A day name in capitals, then day, month and year with dots; the time lines need no fix.
        assertTrue(text(main, R.id.txtDate).matches("[A-Z]+DAY \\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(text(main, R.id.txtTime).matches("LOCAL \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(main, R.id.txtGMTTime).matches("GMT \\d\\d:\\d\\d:\\d\\d"));

        fix(LAT, LON);
        // Decimal degrees is the default format, with six decimals for each coordinate.
        assertEquals("Dec Degs", text(main, R.id.coordinateType));
        assertEquals("48.858400°", text(main, R.id.txtLat));
        assertEquals("2.294500°", text(main, R.id.txtLng));
        // 100 m
        assertEquals("ALT 328 FT", text(main, R.id.txtAltitude));
        // The fix's bearing of 90°.
        assertEquals("COURSE 90°", text(main, R.id.txtBearing));
        assertTrue(text(main, R.id.txtSunrise).matches("SUNRISE \\d\\d:\\d\\d"));
        // The sunset pattern keeps a trailing space.
        assertTrue(text(main, R.id.txtSunset).matches("SUNSET \\d\\d:\\d\\d "));

        // Paris station: 13.5 °C (9.8 .. 16.1) in Fahrenheit
        waitFor(() -> text(main, R.id.txtTemp).length() > 0);
        // 13.5 °C × 9/5 + 32 = 56.3 °F. Likewise 9.8 gives 49.64, shown as 49.6, and 16.1 gives
        // 60.98, shown as 61.0.
        assertEquals("56.3°", text(main, R.id.txtTemp));
        assertEquals("L 49.6°", text(main, R.id.lowTemp));
        assertEquals("H 61.0°", text(main, R.id.highTemp));
        assertEquals("F", text(main, R.id.celsiusSymbol));
    }

    @Test
    public void compassTurnsWithTheHeadingAndPlacesSunAndMoon() {
        GpsStampCamMainActivity main = openMain();
        // Lying flat with magnetic north 45° left of the top edge: heading 45°, north-east.
        heading();
        assertEquals("45°", text(main, R.id.txtAzimute));
        assertEquals("NE", text(main, R.id.txtHeadingSymbol));
        // The dial turns opposite to the heading, -45° for a heading of 45°, within half a degree.
        assertEquals(-45f, main.findViewById(R.id.imgCompassLay).getRotation(), 0.5f);

        // With a place known, true north adds its declination (east of Paris: a degree or two).
        fix(LAT, LON);
        heading();
        // The label is a whole number followed by °, so stripping the sign leaves an int.
        int heading = Integer.parseInt(text(main, R.id.txtAzimute).replace("°", ""));
        assertTrue("heading " + heading, heading > 45 && heading < 50);
        // The sun marker sits at its azimuth less the heading, its divider turned the same way.
        float sunAngle = ((ConstraintLayout.LayoutParams) main.findViewById(R.id.icSun).getLayoutParams()).circleAngle;
        assertEquals(sunAngle, main.findViewById(R.id.divSun).getRotation(), 0.01f);
    }

    @Test
    public void captureSavesANamedStampedPhoto() throws Exception {
        GpsStampCamMainActivity main = openMain();
        // The fix gives the stamp its position lines, and the frame gives a blue picture to write
        // on.
        fix(LAT, LON);
        frame(FRAME_Y, FRAME_U, FRAME_V);

        main.findViewById(R.id.btnCapture).performClick();
        // Runs the work the capture posts.
        shadowOf(getMainLooper()).idle();
        // If the capture asked for a focus first, a successful one lets it go on.
        if (FedCamera.last.hasRequestedAutoFocus()) {
            FedCamera.last.invokeAutoFocusCallback(true, FedCamera.last.camera);
            shadowOf(getMainLooper()).idle();
        }
        // The naming dialog, found by the tag the main screen shows it under. A name is typed in
        // and confirmed with OK.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ASDASDA");
        ((EditText) dialog.getDialog().findViewById(R.id.editText)).setText("Summit");
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        // Runs the save of the named picture.
        shadowOf(getMainLooper()).idle();

        // The composite, the screen's size, took the place of the raw frame of the same name.
        assertEquals(1, folder().listFiles().length);
        File photo = folder().listFiles()[0];
        // The file manager lists the new file last, so getPath at getFilesCount() - 1 is its path.
        assertEquals(photo.getPath(), GpsStampCamFileManager.getInstance().getPath(GpsStampCamFileManager.getInstance().getFilesCount() - 1));
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // 1280 px is the screen's height at these qualifiers.
        assertEquals(1280, bitmap.getHeight());
        // The frame fills the picture; the stamp's lines are written on it in white.
        assertBlue(bitmap.getPixel(360, 300));
        // boundsIn maps the label to picture pixels. More than 20 white pixels inside show its
        // text was drawn there.
        assertTrue(whitePixels(bitmap, boundsIn(main, R.id.txtLat)) > 20);
        assertTrue(whitePixels(bitmap, boundsIn(main, R.id.txtDate)) > 20);
        // The controls are back, the name is gone from the live view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.screenShotName).getVisibility());
    }

    @Test
    public void galleryGridListsThePhotosAndOpensTheViewer() throws Exception {
        // Two 40x30 JPEGs are in the folder before the main screen opens.
        photo("1.jpg", Color.RED);
        photo("2.jpg", Color.GREEN);
        GpsStampCamMainActivity main = openMain();
        // The gallery icon starts the gallery, which is then built from that intent.
        main.findViewById(R.id.imgGallery).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GpsStampCamGalleryActivity gallery = Robolectric.buildActivity(GpsStampCamGalleryActivity.class, intent).setup().get();
        // Runs the grid's loading work.
        shadowOf(getMainLooper()).idle();

        RecyclerView grid = gallery.findViewById(R.id.recView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 is the second photo's cell.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img);
        // A JPEG is not a video, so its video icon stays hidden.
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iconVideo).getVisibility());
        cell.performClick();
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GpsStampCamPhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped position as its "pos" extra.
        assertEquals(1, viewer.getIntExtra("pos", -1));
    }

    @Test
    public void viewerSharesAndDeletesThePhoto() throws Exception {
        File file = photo("1.jpg", Color.RED);
        // Rereads the folder into the file manager's list, since the viewer takes its photo by
        // position from it.
        GpsStampCamFileManager.getInstance().initPhotosPaths();
        GpsStampCamPhotoViewActivity viewer = Robolectric.buildActivity(GpsStampCamPhotoViewActivity.class,
                new Intent(app, GpsStampCamPhotoViewActivity.class).putExtra("pos", 0)).setup().get();
        // One photo, viewed at position 0: "1/1".
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());

        viewer.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The share goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A content URI, not a file path, as a FileProvider gives.
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        viewer.findViewById(R.id.btnDelete).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirms the delete in the alert.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        // The list drops the file as well; with no photo left, the viewer closes.
        assertEquals(0, GpsStampCamFileManager.getInstance().getFilesCount());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void editorBrightensAndSavesANewPhoto() throws Exception {
        // A mid-grey photo, so any brightening shows in each channel.
        photo("1.jpg", Color.rgb(100, 100, 100));
        GpsStampCamFileManager.getInstance().initPhotosPaths();
        GpsStampCamEditActivity edit = Robolectric.buildActivity(GpsStampCamEditActivity.class,
                new Intent(app, GpsStampCamEditActivity.class).putExtra("pos", 0)).setup().get();
        // Brightness is the tool chosen on opening.
        assertTrue(edit.findViewById(R.id.btnBrightness).isSelected());
        ((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(75);

        edit.findViewById(R.id.btnSave).performClick();
        // The save ends by finishing the editor, so this polls until it has finished.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The original stays, and the new picture is added as the second file, at index 1.
        assertEquals(2, GpsStampCamFileManager.getInstance().getFilesCount());
        File saved = new File(GpsStampCamFileManager.getInstance().getPath(1));
        // Eight digits, an underscore and six digits, not the original's name.
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        // brightness +0.5: grey 100 becomes about 100 + 128
        int pixel = BitmapFactory.decodeFile(saved.getPath()).getPixel(5, 5);
        // Red above 200 at (5, 5) shows the brightening reached the saved file.
        assertTrue("red " + Color.red(pixel), Color.red(pixel) > 200);
    }

    @Test
    public void editorCropsThePhotoOnTheCropScreen() throws Exception {
        photo("1.jpg", Color.rgb(100, 100, 100));
        GpsStampCamFileManager.getInstance().initPhotosPaths();
        // The crop goes to Download, which a device has.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        GpsStampCamEditActivity edit = Robolectric.buildActivity(GpsStampCamEditActivity.class,
                new Intent(app, GpsStampCamEditActivity.class).putExtra("pos", 0)).setup().get();

        // The crop button opens the crop screen, which the crop helper then works through.
        edit.findViewById(R.id.btnCrop).performClick();
        crop(edit);

        // The crop screen's frame starts at 80 % of the sides: 40x30 becomes 32x24.
        Bitmap shown = preview(edit).getGPUImage().getBitmapWithFilterApplied();
        assertEquals(32, shown.getWidth());
        assertEquals(24, shown.getHeight());
    }

    @Test
    public void settingsAreKeptAndTheCoordinateFormatChangesTheStamp() {
        GpsStampCamMainActivity main = openMain();
        // Settings opens from the main screen and is built from the intent it started.
        main.findViewById(R.id.btnSettings).performClick();
        GpsStampCamSettingsActivity settings = Robolectric.buildActivity(GpsStampCamSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup north = settings.findViewById(R.id.north_toggle);
        // The second north option, read back below as isTrueNorth false.
        north.getChildAt(1).performClick();
        ((ViewGroup) settings.findViewById(R.id.date_toggle)).getChildAt(1).performClick();
        ((android.widget.Switch) settings.findViewById(R.id.displayingAddressSwitch)).setChecked(false);
        // The keep-screen-on row toggles that setting on.
        settings.findViewById(R.id.keep_screen_on_layout).performClick();

        ((View) settings.findViewById(R.id.btnSelectedCoordinates).getParent()).performClick();
        GpsStampCamDisplayingCoordinatesActivity formats = Robolectric.buildActivity(GpsStampCamDisplayingCoordinatesActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView list = formats.findViewById(R.id.recView);
        // Position 5 is read back as cordType 5, which the stamp shows as UTM.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Both screens are closed before the choices are read back.
        formats.finish();
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();

        // Read back from storage as the app does when it starts.
        GpsStampCamAppManager manager = GpsStampCamAppManager.getInstance();
        // These are set opposite to the stored values, so the asserts below pass only if load
        // reads them from storage.
        manager.isTrueNorth = true;
        manager.cordType = 0;
        manager.load();
        assertFalse(manager.isTrueNorth);
        assertEquals(1, manager.dateFormatType);
        assertFalse(manager.isAddressVisible);
        assertTrue(manager.isKeepScreenOn);
        assertEquals(5, manager.cordType);

        // Reopening the main screen shows the stored format on the stamp.
        mainController.pause().stop().destroy();
        GpsStampCamMainActivity again = openMain();
        fix(LAT, LON);
        assertEquals("UTM", text(again, R.id.coordinateType));
        // Zone 31 N, then an easting near 448200 and a northing near 5411900, each followed by its
        // suffix.
        assertTrue(text(again, R.id.txtLat).matches("31 N 4482\\d\\d\\S*E 54119\\d\\d\\S*N"));
        // In UTM the whole position is on the latitude line, so the longitude line is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.txtLng).getVisibility());
        // The address line follows the switch turned off in settings.
        assertEquals(View.GONE, again.findViewById(R.id.txtAddress).getVisibility());
        assertTrue(text(again, R.id.txtDate).matches("[A-Z]+DAY \\d\\d\\.\\d\\d\\.\\d{4}"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        GpsStampCamMainActivity main = openMain();
        // The first back press only shows the toast.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2.1 s passes the two-second window, so the next back counts as a first press again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the window closes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- rules

    @Test
    public void captureWithoutStorageAccessAsksAndExplainsARefusal() {
        // Every permission except storage.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // launch rather than openMain, so the grants above are left as they are.
        GpsStampCamMainActivity main = launch();
        main.findViewById(R.id.btnCapture).performClick();
        // Capture asks for storage with request code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());
        assertEquals(app.getString(R.string.capture_permission), text(main, R.id.txtInfo));
        // Back first closes the notice.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.layInfo).getVisibility());
        // Back closed the notice without showing the exit toast.
        assertNull(ShadowToast.getLatestToast());
    }

    // ---- helpers

    private GpsStampCamMainActivity openMain() {
        // Grants everything before going through the splash, so the main screen stays open instead
        // of moving to the permissions screen.
        shadowOf(app).grantPermissions(ALL);
        return launch();
    }

    private GpsStampCamMainActivity launch() {
        // Goes through the splash as a user would and waits 1.5 s for its delayed start. The main
        // screen is then built from the intent the splash started.
        GpsStampCamSplashActivity splash = Robolectric.buildActivity(GpsStampCamSplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        mainController = Robolectric.buildActivity(GpsStampCamMainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // Runs everything the main screen posted while starting up.
        shadowOf(getMainLooper()).idle();
        return mainController.get();
    }

    /** Past the settling second of a focus request, and the screen's next one-second tick. */
    private static void settle() throws InterruptedException {
        // 1.1 s of real time passes first. The main looper is then moved on a second and whatever
        // falls due runs.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Holds the bar at its right end for the given time. */
    private static void hold(View bar, long millis) {
        long now = SystemClock.uptimeMillis();
        // width - 1 keeps the touch inside the bar at its right end; the height is halved to touch
        // it half way up.
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the looper on while the finger is down lets the bar's repeating steps run.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // The up event keeps the down time and ends millis later.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the release posts.
        shadowOf(getMainLooper()).idle();
    }

    /** A fix 100 m up, heading east. */
    private void fix(double lat, double lon) {
        Location fix = realtimeFix(lat, lon);
        fix.setAltitude(100);
        fix.setBearing(90);
        fix.setAccuracy(5);
        // Hands the fix to the app's location updates through the Locations helper.
        feed(app, fix);
    }

    private void heading() {
        // x -14.14 and y 14.14 split a 20 µT horizontal field equally between the two axes,
        // putting it 45° off them; z -40 is the downward part.
        flat(sensors, accelerometer, magnetometer, new float[]{-14.14f, 14.14f, -40f}, 10);
    }

    private static File folder() {
        // The picture folder, named by the app's string resource; setUp and photo both use it.
        return madeFolder(RuntimeEnvironment.getApplication().getString(R.string.not_cam_pro_folder_name));
    }

    private static File photo(String name, int color) throws Exception {
        // A 40x30 JPEG of one colour in the picture folder.
        return jpeg(new File(folder(), name), 40, 30, color, 100);
    }

    /** Bounds of a view in the root layout's (and so the picture's) pixels. */
    private static Rect boundsIn(GpsStampCamMainActivity main, int id) {
        View view = main.findViewById(id);
        int[] at = new int[2], root = new int[2];
        // Both positions come from getLocationInWindow, so subtracting the root's cancels any
        // window offset and leaves the view's place in the root layout.
        view.getLocationInWindow(at);
        main.findViewById(R.id.layRoot).getLocationInWindow(root);
        return new Rect(at[0] - root[0], at[1] - root[1], at[0] - root[0] + view.getWidth(), at[1] - root[1] + view.getHeight());
    }

}
