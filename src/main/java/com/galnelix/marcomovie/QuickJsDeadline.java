/*
 * Adds a per-call timeout guard to a QuickJS context through a native library that is loaded at
 * most once per process. Construction attaches a native handle to the context. Each `begin` arms
 * that handle under a new generation number and returns an `Operation` bound to that generation,
 * which the caller cancels or finishes. The constructor's thread is the only one allowed to call
 * `begin` and `close`.
 */
package com.galnelix.marcomovie;

import com.whl.quickjs.wrapper.QuickJSContext;

import java.io.IOException;

final class QuickJsDeadline {

    /**
     * Set only after `loadLibrary` succeeds, so a failed load is retried by the next construction;
     * guarded by the synchronized `load`.
     */
    private static boolean loaded;

    /**
     * Captured at construction, so the constructing thread becomes the owner checked by `begin`
     * and `close`.
     */
    private final long owner = Thread.currentThread().getId();
    private long handle;
    /**
     * Starts at 0 and grows by one per `begin`. `Long.MAX_VALUE` is treated as closed, so the
     * counter never wraps.
     */
    private long generation;

    QuickJsDeadline(QuickJSContext context) throws IOException {
        load();
        try {
            handle = attach0(context);
            // A zero handle is the closed marker used by `begin` and `close`, so it cannot be
            // accepted as a live attachment.
            if (handle == 0) throw new IllegalStateException("Empty native deadline handle");
        } catch (LinkageError | RuntimeException error) {
            // A missing native method or the zero-handle check both surface as one checked
            // `IOException` type.
            throw new IOException("脚本引擎与超时保护组件不匹配，请更新完整安装包", error);
        }
    }

    private static synchronized void load() throws IOException {
        if (loaded) return;
        try {
            System.loadLibrary("movie-quickjs-deadline");
        } catch (LinkageError error) {
            throw new IOException("缺少匹配的脚本超时保护组件，请重新安装完整安装包", error);
        }
        loaded = true;
    }

    private void checkOwner() {
        if (owner != Thread.currentThread().getId()) {
            throw new IllegalStateException("QuickJS deadline must be managed on its owner thread");
        }
    }

    Operation begin(long timeoutMillis) {
        checkOwner();
        if (handle == 0 || generation == Long.MAX_VALUE) {
            throw new IllegalStateException("QuickJS deadline is closed");
        }
        long nextGeneration = generation + 1;
        generation = nextGeneration;
        // The timeout is clamped to 1..45000 ms: 0 becomes 1, and 60000 becomes 45000.
        arm0(handle, nextGeneration, Math.max(1, Math.min(45_000L, timeoutMillis)));
        // Holds only the handle and generation and does no owner check.
        return new Operation(handle, nextGeneration);
    }

    void close() {
        checkOwner();
        // Makes repeated `close` calls harmless; the zeroed handle then makes `begin` throw.
        if (handle == 0) return;
        detach0(handle);
        handle = 0;
    }

    private static native long attach0(QuickJSContext context);

    private static native void arm0(long handle, long generation, long timeoutMillis);

    private static native void cancel0(long handle, long generation);

    private static native int finish0(long handle, long generation);

    private static native void detach0(long handle);

    static final class Operation {

        private final long handle;
        private final long generation;

        Operation(long handle, long generation) {
            this.handle = handle;
            this.generation = generation;
        }

        void cancel() {
            cancel0(handle, generation);
        }

        int finish() {
            return finish0(handle, generation);
        }
    }
}
