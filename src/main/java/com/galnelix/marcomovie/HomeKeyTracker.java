/*
 * Counts Home key releases: up returns true on the third non-repeated release within 1000 ms of
 * the first, and any key repeat clears the count.
 */
package com.galnelix.marcomovie;

/** Detects three Home key releases within one second of the first one. */
final class HomeKeyTracker {
    private static final long WINDOW_MS = 1000L;
    int taps;
    long first;

    boolean up(long eventTime, int repeatCount) {
        if (repeatCount != 0) {
            reset();
            return false;
        }
        // A backward or over-one-second time starts a new window.
        if (taps == 0 || eventTime < first || eventTime - first > WINDOW_MS) {
            first = eventTime;
            taps = 1;
            return false;
        }
        taps++;
        if (taps == 3) {
            reset();
            return true;
        }
        return false;
    }

    void reset() {
        taps = 0;
        first = 0L;
    }
}
