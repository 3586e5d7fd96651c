/*
 * Serializes calls to one source: call lets one thread run at a time, and queued foreground calls
 * go ahead of background ones. A held gate can be marked wedged, after which waiters fail fast
 * with IOException instead of queuing behind a stuck request. measured installs a per-thread
 * long[] bucket, and call adds its wait time to [0] and its run time to [1].
 */
package com.galnelix.marcomovie;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

final class SourceGate {
    private static final ThreadLocal<long[]> TIMING = new ThreadLocal<>();
    /**
     * Maps each thread running inside a gate to that gate, so markWedged can find the gate from
     * the thread alone.
     */
    private static final ConcurrentHashMap<Thread, SourceGate> ACTIVE_GATES = new ConcurrentHashMap<>();

    private boolean occupied;
    private Thread holder;
    private int foreground;
    private volatile boolean wedged;

    static <T> T measured(long[] bucket, Callable<T> action) throws Exception {
        long[] previous = TIMING.get();
        TIMING.set(bucket);
        // Restores the previous bucket afterwards, so nested measured calls each keep their own
        // bucket.
        try { return action.call(); }
        finally { if (previous == null) TIMING.remove(); else TIMING.set(previous); }
    }

    /** Marks the gate held by the given thread as unsafe for new work. */
    static void markWedged(Thread holder) {
        if (holder == null) return;
        SourceGate gate = ACTIVE_GATES.get(holder);
        if (gate != null) gate.tripWedged(holder);
    }

    boolean isWedged() { return wedged; }

    synchronized void tripWedged(Thread holder) {
        // A null holder trips the gate whichever thread holds it, and nothing happens while the
        // gate is free.
        if (occupied && (holder == null || this.holder == holder)) {
            wedged = true;
            notifyAll();
        }
    }

    <T> T call(boolean foregroundPriority, Callable<T> action) throws Exception {
        long waitStarted = System.nanoTime();
        Thread current = Thread.currentThread();
        Runnable cooperativeCancel = null;
        synchronized (this) {
            // Counted before waiting, so background callers stay blocked while any foreground
            // caller is queued.
            if (foregroundPriority) foreground++;
            try {
                while (occupied || (!foregroundPriority && foreground > 0)) {
                    if (wedged) throw new IOException("来源请求尚未结束，请稍后重试或重新加载订阅");
                    wait();
                }
                if (current.isInterrupted()) throw new InterruptedException();
                if (!foregroundPriority && wedged) {
                    throw new IOException("来源后台请求超时未释放，已暂时限流");
                }
                occupied = true;
                wedged = false;
                holder = current;
            }
            finally {
                // notifyAll here lets background waiters recheck once the foreground count drops,
                // including when this caller failed.
                if (foregroundPriority) foreground--;
                notifyAll();
            }
        }
        ACTIVE_GATES.put(current, this);
        // Background calls mark the gate wedged when the request scope is cancelled.
        if (!foregroundPriority) {
            cooperativeCancel = () -> tripWedged(current);
            RequestScope.onCancel(cooperativeCancel);
        }
        long acquired = System.nanoTime();
        long[] bucket = TIMING.get();
        if (bucket != null) bucket[0] += acquired - waitStarted;
        try { return action.call(); }
        finally {
            if (cooperativeCancel != null) RequestScope.offCancel(cooperativeCancel);
            ACTIVE_GATES.remove(current, this);
            if (bucket != null) bucket[1] += System.nanoTime() - acquired;
            synchronized (this) {
                // Only the current holder may release this slot.
                if (holder == current) { occupied = false; wedged = false; holder = null; }
                notifyAll();
            }
        }
    }
}
