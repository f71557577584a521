package com.normerex.tacticalnavigation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * Starts an activity the way the launcher does, under Robolectric, with the outside servers'
 * stand-in (stubs/server) on 127.0.0.1, and writes a PNG of its screen.
 * Not part of the test suite (its name doesn't end in Test): run it with
 * mvn -q test -Dtest=AppLauncher [-Dlaunch.activity=CLASS] [-Dlaunch.out=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServers.start();
        String name = System.getProperty("launch.activity", "");
        if (name.isEmpty() || name.startsWith("${")) {
            name = "com.normerex.tacticalnavigation.SplashActivity";
        }
        String out = System.getProperty("launch.out", "");
        File folder = new File(out.isEmpty() || out.startsWith("${") ? "screens" : out);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        folder.mkdirs();
        File png = new File(folder, type.getSimpleName() + ".png");
        try (OutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen of " + name + " written to " + png.getAbsolutePath());
    }
}
