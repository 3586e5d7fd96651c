package com.galnelix.marcomovie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: a site on 127.0.0.1 that logs each request and answers through one handler; and a bounded wait. */
final class SiteLoopback implements AutoCloseable {
    interface Handler { String answer(HttpExchange exchange) throws Exception; }

    final HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();

    SiteLoopback(Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            java.net.URI uri = exchange.getRequestURI();
            requests.add(exchange.getRequestMethod() + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getQuery()));
            byte[] body;
            int status = 200;
            try {
                String text = handler.answer(exchange);
                if (text == null) { status = 404; text = "not found"; }
                body = text.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500; body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The logged requests whose line contains every part. */
    boolean asked(String... parts) {
        for (String request : requests) {
            boolean all = true;
            for (String part : parts) all &= request.contains(part);
            if (all) return true;
        }
        return false;
    }

    /** Waits up to 15 s for the condition; a failure names it with the requests and the window seen. */
    void expect(MainActivity activity, String what, BooleanSupplier condition) {
        if (!until(condition, 15000))
            throw new AssertionError(what + "\nrequests " + requests + "\nwindow " + dump(activity.getWindow().getDecorView()));
    }

    @Override public void close() { server.stop(0); }

    /** Idles the main looper until the condition holds or the time runs out; returns the condition. */
    static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return condition.getAsBoolean();
    }

    /** A remote's confirm on the view: it takes focus, then is clicked. */
    static void press(MainActivity activity, Object tag) {
        View view = tagged(activity, tag);
        if (view == null) throw new AssertionError("no view tagged " + tag + " in " + dump(activity.getWindow().getDecorView()));
        view.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View tagged(MainActivity activity, Object tag) { return tagged(activity.getWindow().getDecorView(), tag); }

    /** The first view with the tag, searched through every child (findViewWithTag skips root namespaces). */
    static View tagged(View view, Object tag) {
        if (tag.equals(view.getTag())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((android.view.ViewGroup) view).getChildAt(i), tag);
                if (found != null) return found;
            }
        return null;
    }

    /** Debug: every text and tag in the window. */
    static String dump(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) out.append('[').append(((android.widget.TextView) view).getText()).append(']');
        if (view.getTag() instanceof String) out.append('<').append(view.getTag()).append('>');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(dump(((android.view.ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Whether a view in the window shows exactly this text. */
    static boolean shows(MainActivity activity, String text) {
        return dump(activity.getWindow().getDecorView()).contains("[" + text + "]");
    }
}
