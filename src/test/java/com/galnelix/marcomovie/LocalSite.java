package com.galnelix.marcomovie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** Test helper: a small HTTP server on 127.0.0.1 and view/wait helpers for the app's pages. */
final class LocalSite implements AutoCloseable {
    /** A reply: a String (200 text), byte[] (200 PNG) or an Integer status with no body. */
    interface Route { Object apply(Map<String, String> query) throws Exception; }

    final HttpServer server;
    final String base;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    LocalSite() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    LocalSite route(String path, Route route) {
        server.createContext(path, exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            requests.add(exchange.getRequestURI().toString());
            Object reply;
            try {
                reply = route.apply(query);
            } catch (Exception e) {
                reply = 500;
            }
            byte[] body = reply instanceof byte[] ? (byte[]) reply
                    : reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8) : new byte[0];
            int status = reply instanceof Integer ? (Integer) reply : 200;
            exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        return this;
    }

    long count(String part) {
        synchronized (requests) { return requests.stream().filter(r -> r.contains(part)).count(); }
    }

    @Override public void close() { server.stop(0); }

    static byte[] png(int rgb) {
        try {
            // A gradient, so the file is larger than the 128 bytes below which the loader sees no image.
            BufferedImage image = new BufferedImage(24, 36, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 24; x++) for (int y = 0; y < 36; y++) image.setRGB(x, y, rgb ^ (x * 10 << 8) ^ y * 7);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** The first shown view whose text is the given text, else the first whose text contains it. */
    static TextView find(View root, String text) {
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static TextView find(View root, String text, boolean exact) {
        if (root == null) return null;
        if (root instanceof TextView && root.isShown()) {
            String shown = ((TextView) root).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view with this text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
