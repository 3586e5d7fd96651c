package com.galnelix.marcomovie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helper: an HTTP server on 127.0.0.1, a bounded wait that runs the main looper, and view look-ups. */
final class LocalHttp implements AutoCloseable {
    final HttpServer server;
    final String base;

    LocalHttp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A route answers the query's parameters (and the path, as "_path") with a String (200 text), byte[] (200) or an Integer status. */
    LocalHttp route(String path, Function<Map<String, String>, Object> route) {
        server.createContext(path, exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            query.put("_path", exchange.getRequestURI().getPath());
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            Object reply = route.apply(query);
            byte[] body = reply instanceof byte[] ? (byte[]) reply
                    : reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(reply instanceof Integer ? (Integer) reply : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        return this;
    }

    @Override public void close() { server.stop(0); }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    static void waitUntil(String what, int seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what + " (last toast: " + toast() + ")");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first view showing exactly this text (or, failing that, containing it) in the window or the top dialog. */
    static View find(MainActivity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View inDialog = find(dialog.getWindow().getDecorView(), text);
            if (inDialog != null) return inDialog;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    static void click(MainActivity activity, String text) {
        View view = find(activity, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        // A label inside a clickable row is clicked through its row.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
