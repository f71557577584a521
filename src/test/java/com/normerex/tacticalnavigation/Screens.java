package com.normerex.tacticalnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the screens: the main looper, taps, texts, dialogs and the stand-in map's view.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for 10 s at the most (the caller checks). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Lets time pass on the main looper in steps of the given length until the condition holds,
     * while servers answer on their own threads; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition, long stepMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(stepMillis);
            Thread.sleep(10);
        }
    }

    /** Lets a tool's task scheduler run for the given number of its 150 ms ticks. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    /** Ticks until the tool's scheduler has handed on the intent the activity starts. */
    public static Intent nextStartedAfterTicks(Activity activity) {
        for (int i = 0; i < 20; i++) {
            tick(1);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("nothing started");
    }

    /** Ticks until a server's answer has reached the screen. */
    public static void tickUntil(BooleanSupplier shown) {
        for (int i = 0; i < 200; i++) {
            tick(1);
            if (shown.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no answer reached the screen");
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the view and runs what that posts. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A finger down and up (50 ms later) at the point of the view. */
    public static void touch(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the screen the last tap started, which must be of the given type. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The row at the position of a library screen's list. */
    public static View row(Activity library, int position) {
        RecyclerView list = library.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types the name into the open name dialog and presses OK. */
    public static void answerNameDialog(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first EditText, depth first. */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The editor's crop request opens the uCrop screen, whose Crop is pressed; its result goes
     * back to the editor.
     */
    public static void crop(Activity editor) {
        ShadowActivity.IntentForResult toCrop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, toCrop.requestCode);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, toCrop.intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        crop.getWindow().getDecorView().findViewsWithText(found, "Crop", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(editor).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The GoogleMap the stand-in MapView hands over. */
    public static GoogleMap map(MapView mapView) {
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The user centres the map on the point, then taps just above it, on its marker's icon. */
    public static void tapMarkerAt(View mapView, GoogleMap map, LatLng point) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 10));
        idle();
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 10);
        idle();
    }

    /** What the map view draws, as Robolectric describes it. */
    public static String drawMap(View mapView) {
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription();
    }
}
