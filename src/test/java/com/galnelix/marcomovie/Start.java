package com.galnelix.marcomovie;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here. It launches MainActivity as a phone or, with
 * -Dform=tv, as a TV (leanback, no touchscreen), lets the main looper run and saves a PNG of the
 * window to target/start-FORM.png. Run: mvn -B test -Dtest=Start -Dform=phone|tv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Points the addresses that the code names at this machine. */
    static void hostSettings() {
        System.setProperty("marcomovie.ssdp.address", "127.0.0.1");
        System.setProperty("marcomovie.doh.servers", "");
    }

    static MainActivity launch(boolean tv) {
        hostSettings();
        if (tv) {
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        } else {
            RuntimeEnvironment.setQualifiers("+w411dp-h891dp-port");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    static void screenshot(MainActivity activity, File out) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        // A dialog has a window of its own: it is drawn centred over the activity's.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.save();
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream output = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    @Test
    public void start() throws Exception {
        String form = System.getProperty("form", "phone");
        MainActivity activity = launch("tv".equals(form));
        File out = new File("target/start-" + form + ".png");
        screenshot(activity, out);
        System.out.println("window saved to " + out.getAbsolutePath());
    }
}
