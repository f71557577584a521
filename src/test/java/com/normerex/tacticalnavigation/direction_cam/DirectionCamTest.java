/*
 * Robolectric tests of the direction-camera tool: the splash delay, the coordinate pages, heading
 * and level from simulated sensors, the camera preview and white balance, the photos with their
 * stamps, the gallery and viewer, sharing, permissions and back-press handling. Each test gets
 * fresh sensors, storage and cameras in setUp, and most enter through open(), which grants the
 * permissions, starts the tool from its splash and keeps its controller. Inputs reach the tool
 * through the helpers. feed simulates a location fix, tilt sends accelerometer and magnetometer
 * readings, and click taps a view. Each helper then advances the main looper, so tests read the
 * screen only after the delayed work has run.
 */
package com.normerex.tacticalnavigation.direction_cam;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.normerex.tacticalnavigation.CameraFrames;
import com.normerex.tacticalnavigation.Locations;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.Screens;
import com.normerex.tacticalnavigation.Sensors;
import com.normerex.tacticalnavigation.direction_cam.gallery.GalleryFrg;
import com.normerex.tacticalnavigation.direction_cam.photo_view.PhotoViewFrg;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Native graphics mode makes the preview and saved photos real bitmaps whose pixels can be read.
 * The FedCamera shadow replaces Robolectric's default camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DirectionCamTest.FedCamera.class)
public class DirectionCamTest {

    /** Robolectric's camera with the focus modes and white balances of a common phone camera. */
    @Implements(Camera.class)
    public static class FedCamera extends CameraFrames.FedCamera {

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // The white-balance and focus lists are written only when the white-balance list is
            // absent. Once it is present, a white balance the tool sets is returned as it is and
            // not put back to auto.
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("whitebalance-values") == null) {
                parameters.set("focus-mode-values", "auto,continuous-picture");
                parameters.set("whitebalance-values", "auto,daylight,cloudy-daylight");
                parameters.set("whitebalance", "auto");
            }
            return parameters;
        }
    }

    /**
     * The request that refusedOrCancelledPermissionsCloseTheTool answers uses this order: fine
     * location, coarse location, camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
    // The Eiffel Tower
    private static final double LAT = 48.8584, LON = 2.2945;
    /**
     * The colour the fed camera frame is expected to show at the centre of the preview and in the
     * upper part of the saved photo.
     */
    private static final int GREEN = Color.rgb(0, 255, 1);

    private Application app;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    private ActivityController<DirectionCamPrepareActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // On a device Picasso's content provider gives it its context; Robolectric starts no providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        CameraFrames.deviceStorage();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        // The static handle on the last opened camera is cleared so a test never sees a camera
        // from an earlier test.
        FedCamera.last = null;
        CameraFrames.installCameras(true);
    }

    // ---- jobs

    @Test
    public void splashOpensTheCameraScreenAfterTwoSeconds() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        DirectionCamSplashActivity splash = Robolectric.buildActivity(DirectionCamSplashActivity.class).setup().get();
        idle(1900);
        // At 1.9 s nothing has been started. The next 100 ms reach 2 s, when the camera screen is
        // launched and the splash finishes.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(100);
        assertEquals(DirectionCamPrepareActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void fixShowsThePositionOnEachOfTheSevenFormatPages() {
        DirectionCamPrepareActivity activity = open();
        feed(LAT, LON);

        // Worked from 48.8584 N, 2.2945 E. 0.8584 × 60 = 51.504 minutes, so 51', and 0.504 × 60 =
        // 30.24''. 0.2945 × 60 = 17.67 minutes, so 17', and 0.67 × 60 = 40.2''. The packed forms
        // pad latitude degrees to two digits and longitude degrees to three (002, 00217.6700).
        String[] expected = {
                "Deg Min Secs  48°51'30.240''N    2°17'40.200''E",
                "Dec Mins Secs  485130.240N    0021740.200E",
                "UTM  31 N 448252.00137536426E 5411954.90994731N",
                "Dec Degs  48.858400°    2.294500°",
                "Dec Degs Micro  48.858400N    2.294500E",
                "Dec Mins  4851.5040N    00217.6700E",
                "MGRS,USNG  31UDQ 48252 11955"};
        int[] ids = {R.id.degMinSecsValue, R.id.decMinsSecsValue, R.id.utmValue, R.id.decDegsValue, R.id.decDegsMircoValue, R.id.decMinsValue, R.id.mgrsValue};
        ViewPager pager = activity.findViewById(R.id.mainCoordinatePager);
        // Pages are switched without animation, and 300 ms lets the page and the stamp update
        // before both are read.
        for (int page = 0; page < 7; page++) {
            pager.setCurrentItem(page, false);
            idle(300);
            assertEquals(expected[page], Screens.text(activity, ids[page]));
            // the stamp carries the page shown
            assertEquals(expected[page], Screens.text(activity, R.id.mainStampCoordinateTxt));
        }
    }

    @Test
    public void packedFormatsPadTheirFieldsAndWholeMinutesStayWhole() {
        DirectionCamPrepareActivity activity = open();
        // In doubles, 10.7 − 10 comes out slightly under 0.7, and times 60 gives about
        // 41.99999999999996. The expected texts require 42' with 0.000'' seconds instead of 41'
        // with nearly 60''.
        feed(10.7, 2.1);

        ViewPager pager = activity.findViewById(R.id.mainCoordinatePager);
        // Only the pages with padded fields are checked: 0 is Deg Min Secs, 1 is Dec Mins Secs and
        // 5 is Dec Mins.
        int[] pages = {0, 1, 5};
        String[] expected = {
                "Deg Min Secs  10°42'0.000''N    2°6'0.000''E",
                "Dec Mins Secs  104200.000N    0020600.000E",
                "Dec Mins  1042.0000N    00206.0000E"};
        int[] ids = {R.id.degMinSecsValue, R.id.decMinsSecsValue, R.id.decMinsValue};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(pages[i], false);
            idle(300);
            assertEquals(expected[i], Screens.text(activity, ids[i]));
        }
    }

    @Test
    public void sensorsTurnTheHeadingTheMapTheBlueEyeAndTheLevel() {
        DirectionCamPrepareActivity activity = open();
        feed(LAT, LON);
        // Lying flat with magnetic north 45° left of the top edge: heading 45°, north-east.
        tilt(0f, 0f, 9.81f);
        assertEquals("45°\nNE", Screens.text(activity, R.id.mainAzimuthTxt));
        // The regex accepts -0.0 as well as 0.0, since a zero angle can come out with a negative
        // sign.
        assertTrue(Screens.text(activity, R.id.mainLevelerTxt).matches("X -?0\\.0°\nY -?0\\.0°"));
        // The stamp's heading updates after the on-screen reading, so 200 ms pass before it is
        // read.
        idle(200);
        assertEquals("45° NE", Screens.text(activity, R.id.mainStampHeadingTxt));
        // the map stays north-up and the blue eye turns to the heading
        GoogleMap map = activity.mainFrg.googleMap;
        assertEquals(0f, map.getCameraPosition().bearing, 0f);
        assertNotNull(activity.findViewById(R.id.mainBlueLookingEyeImg).getAnimation());

        click(activity, R.id.mainRotateMapImg);
        tilt(0f, 0f, 9.81f);
        // With map rotation on, the bearing follows the 45° heading, while the target stays on the
        // fix and the zoom stays 16.
        assertEquals(45f, map.getCameraPosition().bearing, 0.5f);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // Tipped 24° to the right: the bubble and its reading move, a zero takes the pose as level.
        tilt(4f, 0f, 8.95f);
        View bubble = activity.findViewById(R.id.mainLevelerImg);
        assertTrue(bubble.getTranslationX() > 0);
        assertEquals(bubble.getTranslationX(), activity.findViewById(R.id.mainLevelerInfoLyt).getTranslationX(), 0f);
        // atan(4 / 8.95) is about 24.08°, shown as -24.1 on X. The message argument prints the
        // actual reading if the pattern fails.
        assertTrue(Screens.text(activity, R.id.mainLevelerTxt), Screens.text(activity, R.id.mainLevelerTxt).matches("X -24\\.1°\nY -?0\\.0°"));
        click(activity, R.id.mainZeroImg);
        tilt(4f, 0f, 8.95f);
        // After zeroing, the same tipped pose reads as level on both axes.
        assertTrue(Screens.text(activity, R.id.mainLevelerTxt).matches("X -?0\\.0°\nY -?0\\.0°"));
    }

    @Test
    public void previewShowsTheCameraSwitchesAndKeepsEachWhiteBalance() {
        DirectionCamPrepareActivity activity = open();
        Camera.Parameters parameters = FedCamera.last.camera.getParameters();
        // The tool picks continuous-picture focus from the two modes the fed camera offers.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        CameraFrames.frame(150, 44, 21);
        Bitmap shown = CameraFrames.preview(activity, R.id.mainCameraLyt).getGPUImage().getBitmapWithFilterApplied();
        // the back camera's 640x480 frame turned upright
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
        // The centre pixel of the 480×640 upright image is at (240, 320).
        assertEquals(GREEN, shown.getPixel(240, 320));

        assertEquals("WB AUTO", Screens.text(activity, R.id.mainWhiteBalanceTxt));
        // A tap moves to the next white balance in the camera's list, auto then daylight, and sets
        // it on the camera itself.
        click(activity, R.id.mainWhiteBalanceTxt);
        assertEquals("WB DAYLIGHT", Screens.text(activity, R.id.mainWhiteBalanceTxt));
        assertEquals("daylight", FedCamera.last.camera.getParameters().getWhiteBalance());

        CameraFrames.FedCamera back = FedCamera.last;
        click(activity, R.id.mainSwitchCameraImg);
        // Switching releases the back camera before opening camera 1. Camera 1 starts at its own
        // white balance, auto, and does not inherit daylight.
        assertTrue(back.isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("WB AUTO", Screens.text(activity, R.id.mainWhiteBalanceTxt));

        // Leaving keeps the camera in use and the white balance of each; coming back restores them.
        controller.pause().stop().destroy();
        DirectionCamPrepareActivity again = open();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(again, R.id.mainSwitchCameraImg);
        // Switching back to camera 0 brings back the daylight white balance chosen for it earlier.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("WB DAYLIGHT", Screens.text(again, R.id.mainWhiteBalanceTxt));
    }

    @Test
    public void shutterWritesTheFrameWithItsStampIntoPictures() {
        DirectionCamPrepareActivity activity = open();
        feed(LAT, LON);
        CameraFrames.frame(150, 44, 21);
        // Gives the fix and the frame time to reach the preview and the stamp before the shutter
        // is pressed.
        idle(200);
        click(activity, R.id.mainCaptureImg);

        File[] photos = CameraFrames.picturesFolder("DirectionCam").listFiles();
        // Exactly one JPEG appears in the Pictures folder, and the tool's file manager counts it.
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        assertEquals(1, activity.fileManager.getFilesCount());
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getAbsolutePath());
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // the frame above, the stamp (dark band with white text) at the bottom left
        assertTrue(CameraFrames.near(GREEN, photo.getPixel(240, 100)));
        // The pixel (3, 636) lies inside the dark stamp band in the bottom-left corner, where the
        // green channel falls well below the 255 of the frame colour.
        assertTrue(Color.green(photo.getPixel(3, 636)) < 140);
        boolean text = false;
        // Scans the bottom 80 rows across the left 200 px for a pixel that is bright in both red
        // and blue. The frame colour has red 0 and blue 1, so such a pixel can only come from the
        // stamp's white text.
        for (int y = 560; y < 640 && !text; y++) {
            for (int x = 0; x < 200 && !text; x++) {
                int p = photo.getPixel(x, y);
                text = Color.red(p) > 200 && Color.blue(p) > 200;
            }
        }
        assertTrue(text);
    }

    @Test
    public void galleryShowsThePhotosAndOpensTheOneTapped() {
        CameraFrames.greyPhotos("DirectionCam", 3, 48, 64);
        DirectionCamPrepareActivity activity = open();
        click(activity, R.id.mainGalleryImg);
        assertTrue(screen(activity) instanceof GalleryFrg);

        RecyclerView grid = activity.findViewById(R.id.galleryRecyclerView);
        // Three grey photos are created before opening, so the grid shows all three.
        assertEquals(3, grid.getAdapter().getItemCount());
        // three columns a screen width wide
        View cell = CameraFrames.galleryCell(activity, 1);
        // The screen is 360dp at xhdpi, so 720 px wide. Three columns make each cell 720 / 3 = 240
        // px.
        assertEquals(240, cell.getWidth());
        cell.performClick();
        idle(500);
        assertTrue(screen(activity) instanceof PhotoViewFrg);
        // Cell index 1 is the second photo, so the title counts from 1.
        assertEquals("2/3", Screens.text(activity, R.id.photoViewTitle));
    }

    @Test
    public void viewerSwipesSharesAndDeletes() {
        CameraFrames.greyPhotos("DirectionCam", 3, 48, 64);
        DirectionCamPrepareActivity activity = open();
        click(activity, R.id.mainGalleryImg);
        CameraFrames.galleryCell(activity, 2).performClick();
        idle(500);
        assertEquals("3/3", Screens.text(activity, R.id.photoViewTitle));

        ViewPager pager = activity.findViewById(R.id.photoViewViewPager);
        // Swiping back from the third photo to the second changes the title to 2/3 after
        // rendering.
        pager.setCurrentItem(1);
        CameraFrames.render(activity, 1000);
        assertEquals("2/3", Screens.text(activity, R.id.photoViewTitle));

        click(activity, R.id.photoViewShareBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.normerex.tacticalnavigation.provider", stream.getAuthority());
        // The shared file is the one at index 1, the photo on screen. Its content URI comes from
        // the app's provider authority and must end with the file's name.
        String shared = activity.fileManager.getPath(1);
        assertTrue(stream.getPath(), stream.getPath().endsWith(new File(shared).getName()));

        click(activity, R.id.photoViewDeleteBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the pager slides to the next photo, then the one shown before goes
        CameraFrames.render(activity, 1000);
        assertFalse(new File(shared).exists());
        assertEquals(2, CameraFrames.picturesFolder("DirectionCam").listFiles().length);
        // Two photos remain, and the viewer now shows the last of them.
        assertEquals("2/2", Screens.text(activity, R.id.photoViewTitle));
    }

    @Test
    public void shareAndSmsSendTheCoordinateOfThePageShown() {
        DirectionCamPrepareActivity activity = open();
        feed(LAT, LON);
        ((ViewPager) activity.findViewById(R.id.mainCoordinatePager)).setCurrentItem(3, false);

        click(activity, R.id.mainShareImg);
        idle(300);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Dec Degs  48.858400°    2.294500°", send.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.mainSmsImg);
        idle(300);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent has no recipient, only the body.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Dec Degs  48.858400°    2.294500°", sms.getStringExtra("sms_body"));
    }

    // ---- rules the jobs rest on

    @Test
    public void noShareBeforeTheFirstFix() {
        DirectionCamPrepareActivity activity = open();
        click(activity, R.id.mainShareImg);
        idle(300);
        // Before any fix, a share tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theBubbleStaysInsideItsCord() {
        DirectionCamPrepareActivity activity = open();
        // A 60° tilt on both axes would push the bubble beyond its cord. The position reached
        // (left plus translation) must be clamped to the right end (cord width minus bubble width)
        // and to the top edge (0).
        tilt(60f, 60f, 9.81f);
        View cord = activity.findViewById(R.id.mainLevelerLyt);
        View bubble = activity.findViewById(R.id.mainLevelerImg);
        assertEquals(cord.getWidth() - bubble.getWidth(), bubble.getLeft() + bubble.getTranslationX(), 0.01f);
        assertEquals(0f, bubble.getTop() + bubble.getTranslationY(), 0.01f);
    }

    @Test
    public void refusedOrCancelledPermissionsCloseTheTool() {
        DirectionCamPrepareActivity refused = Robolectric.buildActivity(DirectionCamPrepareActivity.class).setup().get();
        // Built without granting permissions, the activity asks with request code 101. Any single
        // denial in the answer must finish it.
        assertEquals(101, shadowOf(refused).getLastRequestedPermission().requestCode);
        refused.onRequestPermissionsResult(101, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        DirectionCamPrepareActivity cancelled = Robolectric.buildActivity(DirectionCamPrepareActivity.class).setup().get();
        // An empty answer, as when the request is cancelled, also finishes the activity, and no
        // main fragment is created.
        cancelled.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        assertNull(cancelled.mainFrg);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        DirectionCamPrepareActivity activity = open();
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // After 2.1 s the first press has expired. The next press only shows the hint again, and a
        // third press within the window leaves.
        idle(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- helpers

    /** Starts the tool from its entry with every permission it asks for. */
    private DirectionCamPrepareActivity open() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The controller is kept so a test can pause, stop and destroy the activity and reopen it.
        controller = CameraFrames.startFromSplash(DirectionCamSplashActivity.class, DirectionCamPrepareActivity.class);
        idle(500);
        return controller.get();
    }

    private void feed(double lat, double lon) {
        // Accuracy 5 m is set on every fix before it is handed to the location manager.
        Location fix = Locations.fix(lat, lon);
        fix.setAccuracy(5f);
        shadowOf(locationManager).simulateLocation(fix);
        idle(500);
    }

    /**
     * Readings of the accelerometer with the given gravity and of a field 45° left of the top, enough
     * for the tool's smoothing to settle on them.
     */
    private void tilt(float x, float y, float z) {
        // 300 readings give the tool's smoothing time to settle. The field (−14.14, 14.14, −40)
        // lies 45° left of the top edge.
        Sensors.readings(sensorManager, accelerometer, magnetometer, new float[]{x, y, z}, new float[]{-14.14f, 14.14f, -40f}, 300);
        idle(10);
    }

    private static Object screen(DirectionCamPrepareActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    private static void click(DirectionCamPrepareActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    private static void idle(long ms) {
        // Advances the main-looper clock by ms, running tasks that come due. The second call then
        // runs anything already queued at the new time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }

}
