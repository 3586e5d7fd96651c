package com.galnelix.marcomovie;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes source engine calls through a {@link SourceGate}. Detail, player and action calls go
 * through the gate only when the delegate requires an external runtime.
 */
final class QueuedSourceEngine implements SourceEngine {
    /**
     * home, homeVideos, category and search pass false to the gate; liveContent, close and the
     * runtime-gated calls pass true.
     */
    final SourceGate gate = new SourceGate();
    final SourceEngine delegate;

    QueuedSourceEngine(SourceEngine delegate) {
        this.delegate = delegate;
    }

    boolean isWedged() {
        // Also reports wedged once the delegate is closed, whatever the gate's state.
        return gate.isWedged() || delegate.isClosed();
    }

    @Override
    public String home() throws Exception {
        return gate.call(false, delegate::home);
    }

    @Override
    public String homeVideos() throws Exception {
        return gate.call(false, delegate::homeVideos);
    }

    @Override
    public String liveContent(String start) throws Exception {
        return gate.call(true, () -> delegate.liveContent(start));
    }

    @Override
    public String category(String tag, int page) throws Exception {
        return gate.call(false, () -> delegate.category(tag, page));
    }

    @Override
    public String category(String tag, int page, Map<String, String> filters) throws Exception {
        // Copy the filters now so later changes by the caller do not affect the queued call.
        Map<String, String> retained = new LinkedHashMap<String, String>(filters);
        return gate.call(false, () -> delegate.category(tag, page, retained));
    }

    @Override
    public String search(String keyword, int page) throws Exception {
        return gate.call(false, () -> delegate.search(keyword, page));
    }

    @Override
    public String detail(String id) throws Exception {
        // Without an external runtime the call runs directly on the caller's thread, bypassing the
        // gate.
        if (!delegate.requiresExternalRuntime()) return delegate.detail(id);
        return gate.call(true, () -> delegate.detail(id));
    }

    @Override
    public String player(String flag, String id) throws Exception {
        if (!delegate.requiresExternalRuntime()) return delegate.player(flag, id);
        return gate.call(true, () -> delegate.player(flag, id));
    }

    @Override
    public String action(String rule) throws Exception {
        if (!delegate.requiresExternalRuntime()) return delegate.action(rule);
        return gate.call(true, () -> delegate.action(rule));
    }

    @Override
    public boolean supportsCustomAction() {
        return delegate.supportsCustomAction();
    }

    @Override
    public String detailAction(String value) throws Exception {
        if (!delegate.requiresExternalRuntime()) return delegate.detailAction(value);
        return gate.call(true, () -> delegate.detailAction(value));
    }

    @Override
    public boolean requiresExternalRuntime() {
        return delegate.requiresExternalRuntime();
    }

    @Override
    public void close() {
        try {
            // Close the delegate through the gate.
            gate.call(true, () -> {
                delegate.close();
                return null;
            });
        } catch (InterruptedException e) {
            // An interruption while waiting on the gate restores the interrupt flag.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // Any other exception from the gate or from delegate.close() ends here; close() never
            // throws.
        }
    }
}
