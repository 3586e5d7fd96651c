/*
 * Captures the search inputs together with a global generation taken at construction; matches is
 * true only if nothing has changed since then. revokeAll bumps that generation, which invalidates
 * every existing context at once.
 */
package com.galnelix.marcomovie;

import java.util.concurrent.atomic.AtomicLong;

final class TvSearchContext {
    private static final AtomicLong EPOCH = new AtomicLong();
    private final Object config;
    private final boolean privateMode;
    private final int engineEpoch;
    private final long epoch = EPOCH.get();

    TvSearchContext(Object config, boolean privateMode, int engineEpoch) {
        this.config = config;
        this.privateMode = privateMode;
        this.engineEpoch = engineEpoch;
    }

    boolean matches(Object config, boolean privateMode, int engineEpoch) {
        // config is compared by identity, not by equals.
        return epoch == EPOCH.get() && this.config == config
                && this.privateMode == privateMode
                && this.engineEpoch == engineEpoch;
    }

    static void revokeAll() { EPOCH.incrementAndGet(); }
}
