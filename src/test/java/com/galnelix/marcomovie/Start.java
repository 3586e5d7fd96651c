package com.galnelix.marcomovie;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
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

    /** Where the update feed and APK hosts are answered from: /HOST/PATH of a server on 127.0.0.1. */
    static Loopback updateHost;

    /**
     * Installs the UpdateManager the start uses, through its Connector seam: the fixed HTTPS names
     * still pass UpdatePolicy's allow-list, and are then fetched from updateHost instead of the
     * public host.
     */
    static UpdateManager installUpdates() throws Exception {
        if (updateHost == null) updateHost = new Loopback();
        android.app.Application app = RuntimeEnvironment.getApplication();
        UpdateManager manager = new UpdateManager(app, app.getSharedPreferences("updates", 0), (address, offset) -> {
            if (!UpdatePolicy.transferUrl(address)) throw new IOException("untrusted host");
            URI uri = new URI(address);
            HttpURLConnection connection = (HttpURLConnection) new URL(updateHost.url("/" + uri.getHost() + uri.getPath())).openConnection();
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int status = connection.getResponseCode();
            if (status != 200 && !(offset > 0 && status == 206)) { connection.disconnect(); throw new IOException("HTTP " + status); }
            return connection;
        });
        java.lang.reflect.Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
        return manager;
    }

    private static MainActivity running;

    static MainActivity launch(boolean tv) {
        hostSettings();
        try { installUpdates(); } catch (Exception e) { throw new IllegalStateException(e); }
        // A launch is a new process: the tab, settings page, history state and download manager kept across recreate() start over.
        MobileShell.activeTab = 0;
        MobileShell.mySubTab = 0;
        MobileIosSettings.resetToRoot();
        WatchHistory.historyCorrupted = false;
        try {
            java.lang.reflect.Field downloads = DownloadManager.class.getDeclaredField("instance");
            downloads.setAccessible(true);
            downloads.set(null, null);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        if (tv) {
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        } else {
            RuntimeEnvironment.setQualifiers("+w411dp-h891dp-port");
        }
        // The previous launch's process ends: what its engines hold open (the local proxy) closes.
        if (running != null) running.closeEngines();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        running = activity;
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
