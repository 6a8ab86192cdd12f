package com.renvolia.wecare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import apistub.ApiStubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part and no more. It starts the stub API server, points the app at
 * it, lets Robolectric create the app from its manifest and launch MainActivity, runs the main
 * looper, and writes what the screen shows to target/start.png.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        ApiStubServer stub = ApiStubServer.start(0);
        System.setProperty("wecare.url", stub.getURL());
        Result result = JUnitCore.runClasses(Host.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.err.println(f.getTrace());
        stub.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File out = new File("target/start.png");
            try (FileOutputStream png = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("MainActivity is up; its screen is in " + out.getAbsolutePath());
        }
    }
}
