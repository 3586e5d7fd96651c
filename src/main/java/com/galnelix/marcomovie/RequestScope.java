/*
 * Gives each submitted task a cancellation scope bound to its worker thread through a ThreadLocal.
 * Code running inside `call` polls the scope with `checkCurrent`, registers open HTTP connections
 * with `attach` and `detach`, and registers undo actions with `onCancel`. Cancelling the returned
 * Future flags the scope, interrupts the worker, hands registered connections to a small daemon
 * pool to disconnect, and runs the listeners once.
 */
package com.galnelix.marcomovie;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

final class RequestScope {

    /**
     * The scope of the innermost `call` on this thread; nested calls restore the outer one.
     */
    private static final ThreadLocal<RequestScope> CURRENT = new ThreadLocal<>();
    /**
     * Disconnects run on two daemon threads, so `cancel` does not block on a network close.
     */
    private static final ExecutorService CLOSER = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "movie-request-close");
        thread.setDaemon(true);
        return thread;
    });

    volatile boolean cancelled;
    /**
     * Concurrent sets, because the worker registers while another thread may be cancelling.
     */
    final Set<HttpURLConnection> connections =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    final Set<Runnable> cancelListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    static RequestScope current() {
        return CURRENT.get();
    }

    static void checkCurrent() throws InterruptedIOException {
        RequestScope scope = CURRENT.get();
        if (scope != null) scope.check();
        else if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Request cancelled");
        }
    }

    static void onCancel(Runnable action) {
        RequestScope scope = CURRENT.get();
        if (scope == null || action == null) return;
        scope.cancelListeners.add(action);
        // Covers a cancel landing just before the add. Here and in `cancel`, the action runs only
        // if `remove` returns true, so it runs exactly once.
        if (scope.cancelled && scope.cancelListeners.remove(action)) action.run();
    }

    static void offCancel(Runnable action) {
        RequestScope scope = CURRENT.get();
        if (scope != null && action != null) scope.cancelListeners.remove(action);
    }

    <T> T call(Callable<T> task) throws Exception {
        RequestScope previous = CURRENT.get();
        // At the outermost entry, clears an interrupt left over from an earlier task on a pooled
        // thread.
        if (previous == null) Thread.interrupted();
        CURRENT.set(this);
        try {
            // A scope cancelled before the task starts never runs the task.
            check();
            return task.call();
        } finally {
            if (previous == null) {
                CURRENT.remove();
                // Clears the interrupt on exit so the pooled worker is not handed to the next task
                // still interrupted.
                Thread.interrupted();
            } else CURRENT.set(previous);
        }
    }

    void check() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Request cancelled");
        }
    }

    static void attach(HttpURLConnection connection) throws InterruptedIOException {
        RequestScope scope = CURRENT.get();
        if (scope == null) return;
        scope.check();
        scope.connections.add(connection);
        // The same add-then-recheck pattern as `onCancel`: a cancel racing the add still gets this
        // connection disconnected.
        if (scope.cancelled) {
            scope.connections.remove(connection);
            CLOSER.execute(connection::disconnect);
            throw new InterruptedIOException("Request cancelled");
        }
    }

    static void detach(HttpURLConnection connection) {
        RequestScope scope = CURRENT.get();
        if (scope != null) scope.connections.remove(connection);
    }

    void cancel() {
        cancelled = true;
        for (HttpURLConnection connection : connections) {
            // Removing before disconnecting ensures each connection is closed once, even if
            // cancels race.
            if (connections.remove(connection)) CLOSER.execute(connection::disconnect);
        }
        for (Runnable listener : cancelListeners) {
            if (cancelListeners.remove(listener)) {
                try {
                    listener.run();
                } catch (Exception ignored) {
                    // Cancellation remains best effort: every registered closer
                    // must get an opportunity to run despite another failing.
                }
            }
        }
    }

    static Future<?> submit(ExecutorService executor, Runnable task) {
        RequestScope scope = new RequestScope();
        // One scope per submission, shared by the task body and the overridden `cancel`.
        FutureTask<Void> future = new FutureTask<Void>(() -> scope.call(() -> {
            task.run();
            return null;
        })) {
            @Override public boolean cancel(boolean mayInterruptIfRunning) {
                if (isDone()) return false;
                // A caller's Future cancellation is a cooperative cancellation
                // signal. Publish it before interrupting the worker so the
                // worker's checkpoint observes "cancelled", not merely an
                // interrupted thread it is free to clear.
                scope.cancelled = true;
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                // The scope is cleaned up only when this call actually cancelled the task; the
                // listeners run on the cancelling thread.
                if (cancelled) scope.cancel();
                return cancelled;
            }
        };
        executor.execute(future);
        return future;
    }
}
