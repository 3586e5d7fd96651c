package com.galnelix.marcomovie;

import android.os.SystemClock;
import android.util.Log;

// Measures the detail request lifecycle across its queue, engine, source, parsing, and presentation
// stages and logs the durations once the detail is ready.
final class DetailRequest {

    final String logTag;
    /**
     * All stage stamps use the monotonic elapsedRealtime clock, so the spans are unaffected by
     * wall-clock changes.
     */
    final long started = SystemClock.elapsedRealtime();
    long dispatched;
    long engineReady;
    long returned;
    long parsed;
    boolean cached;
    long gateWaitNanos;
    long delegateNanos;

    DetailRequest() {
        this("MovieDetailTiming");
    }

    DetailRequest(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Each stage is the gap between two consecutive stamps. The nanosecond counters are cut down
     * to whole milliseconds, so 1_999_999 ns logs as 1.
     */
    void ready() {
        long finished = SystemClock.elapsedRealtime();
        Log.i(logTag, "cache=" + cached
                + " queue_ms=" + (dispatched - started)
                + " engine_ms=" + (engineReady - dispatched)
                + " source_ms=" + (returned - engineReady)
                + " gate_wait_ms=" + (gateWaitNanos / 1_000_000)
                + " delegate_ms=" + (delegateNanos / 1_000_000)
                + " parse_ms=" + (parsed - returned)
                + " present_ms=" + (finished - parsed)
                + " total_ms=" + (finished - started));
    }
}
