package com.torbelor.jhpark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torbelor.jhpark.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * The start: Robolectric stands for Android. It starts the stand-in backend on the sample data, creates
 * the application the manifest names and launches MainActivity as the launcher does, idles the main
 * looper through start-up and saves a PNG of each window shown under target/screens/.
 * Run by README's start command only (surefire leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        BackendServer server = TestSupport.startBackend();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Fifty rounds of idle plus a 40 ms sleep give background start-up work about 2 s to
            // post its results to the main thread before anything is drawn.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            // The activity window is always file 1; dialogs are numbered from 2 in the order they
            // were shown.
            save(activity.getWindow().getDecorView(), new File(dir, "1-main.png"));
            int n = 2;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs that were later dismissed, so only the ones
                // still showing are drawn.
                if (dialog.isShowing()) {
                    save(dialog.getWindow().getDecorView(), new File(dir, n++ + "-dialog.png"));
                }
            }
        } finally {
            // Stopping in finally frees the backend port even when start-up or drawing throws, so
            // the next run can bind it.
            server.stop();
        }
    }

    private static void save(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size; a view still at width or height 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
