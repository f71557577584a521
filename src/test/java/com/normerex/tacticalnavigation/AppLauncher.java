package com.normerex.tacticalnavigation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts an activity the way the launcher does, under Robolectric, with the outside servers'
 * stand-in (stubs/server) on 127.0.0.1, and writes PNGs of the screens it shows: at start, after
 * launch.wait ms, and, once launch.tap (a view id's name) is tapped, the screen that the tap opens.
 * Not part of the test suite (its name doesn't end in Test): run it with
 * mvn -q test -Dtest=AppLauncher [-Dlaunch.activity=CLASS] [-Dlaunch.out=DIR] [-Dlaunch.wait=MS] [-Dlaunch.tap=ID]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private File folder;
    private int shots;

    @Test
    public void launch() throws Exception {
        StubServers.start();
        ManifestProviders.start();
        String name = property("launch.activity", "com.normerex.tacticalnavigation.SplashActivity");
        folder = new File(property("launch.out", "screens"));
        long wait = Long.parseLong(property("launch.wait", "3000"));
        String tap = property("launch.tap", "");

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        write(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        write(activity);
        if (!tap.isEmpty()) {
            activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                write(activity);
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity opened = Robolectric.buildActivity(nextType, next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
                write(opened);
            }
        }
    }

    private static String property(String key, String fallback) {
        String value = System.getProperty(key, "");
        return value.isEmpty() || value.startsWith("${") ? fallback : value;
    }

    private void write(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        folder.mkdirs();
        File png = new File(folder, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen of " + activity.getClass().getName() + " written to " + png.getAbsolutePath());
    }
}
