/*
 * Keeps the most recent log lines in a bounded in-memory deque and also forwards each line to
 * android.util.Log. The Log methods are found by reflection once at class load; if that lookup
 * fails, both stay null and only the buffer is written. Writers append under a lock on the deque,
 * and readers get copies taken under the same lock, so dump() and entries() never see a list that
 * is changing under them.
 */
package com.galnelix.marcomovie;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** In-memory ring buffer of recent log lines, mirrored to android.util.Log when it is available. */
final class AppLog {
    static final int CAPACITY = 200;
    private static final ArrayDeque<String> ENTRIES = new ArrayDeque<>(CAPACITY);
    /**
     * These stay null when android.util.Log or the method cannot be found, and each forwarding
     * call checks for null first.
     */
    private static final Method ANDROID_INFO, ANDROID_WARN;

    static {
        Method info = null, warn = null;
        try { Class<?> c = Class.forName("android.util.Log"); info = c.getMethod("i", String.class, String.class); warn = c.getMethod("w", String.class, String.class, Throwable.class); }
        catch (Throwable ignored) {}
        ANDROID_INFO = info; ANDROID_WARN = warn;
    }
    private AppLog(){}
    /** Informational log; records to the ring buffer and forwards to Log.i when available. */
    static void i(String tag, String message){ record("I", tag, message, null); if(ANDROID_INFO!=null) try{ ANDROID_INFO.invoke(null, safeTag(tag), message == null ? "" : message); }catch(Throwable ignored){} }

    static void w(String tag, String message) { w(tag, message, null); }
    /**
     * error may be null; it is still passed through to Log.w. Any exception from the reflective
     * call is swallowed, so logging never throws back to the caller.
     */
    static void w(String tag, String message, Throwable error) {
        record("W", tag, message, error);
        if (ANDROID_WARN != null) try { ANDROID_WARN.invoke(null, safeTag(tag), message == null ? "" : message, error); }
        catch (Throwable ignored) {}
    }
    /**
     * A null or empty tag falls back to "MarcoMovie" both in the buffer and in the forwarded call.
     */
    private static String safeTag(String tag) { return tag == null || tag.isEmpty() ? "MarcoMovie" : tag; }
    /** Build one timestamped line and append it, evicting the oldest beyond the capacity. */
    private static void record(String severity, String tag, String message, Throwable error) {
        // For example, w("Net", "fail", new IOException("reset")) records "<millis> W/Net: fail
        // (IOException: reset)". The detail part is omitted when the exception message is null or
        // empty.
        StringBuilder line = new StringBuilder(96).append(System.currentTimeMillis()).append(' ').append(severity).append('/').append(safeTag(tag)).append(": ").append(message == null ? "" : message);
        if (error != null) { line.append(" (").append(error.getClass().getSimpleName()); String detail = error.getMessage(); if (detail != null && !detail.isEmpty()) line.append(": ").append(detail); line.append(')'); }
        // Eviction happens under the same lock as the append, so the buffer never holds more than
        // 200 lines; the 201st record drops the oldest line.
        synchronized (ENTRIES) { while (ENTRIES.size() >= CAPACITY) ENTRIES.pollFirst(); ENTRIES.addLast(line.toString()); }
    }
    static List<String> entries() { synchronized (ENTRIES) { return new ArrayList<>(ENTRIES); } }
    /**
     * Lines are joined with newlines and no trailing newline, so an empty buffer gives an empty
     * string.
     */
    static String dump() { List<String> snapshot = entries(); StringBuilder all = new StringBuilder(snapshot.size() * 64); for (int i = 0; i < snapshot.size(); i++) { if (i > 0) all.append('\n'); all.append(snapshot.get(i)); } return all.toString(); }
    static void clear() { synchronized (ENTRIES) { ENTRIES.clear(); } }
}
