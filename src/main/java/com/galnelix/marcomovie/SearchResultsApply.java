/*
 * Defers a call to MobileShell.applySearchResults as a Runnable. The constructor records the
 * query, site, result lists, three int arrays, a flag array and several Runnables, and run()
 * forwards them in the constructor's order with no logic of its own.
 */
package com.galnelix.marcomovie;

import java.util.List;

public final class SearchResultsApply implements Runnable {
    public final MobileShell shell;
    public final int first;
    public final int[] counters;
    public final int[] otherCounters;
    public final List results;
    public final int[] positions;
    public final String query;
    public final Cms.Site site;
    public final List pending;
    public final boolean[] flags;
    public final Runnable action;
    /**
     * The Runnable array, like the int and boolean arrays, is held by reference, so a slot written
     * by the callee can be read back by other holders.
     */
    public final Runnable[] actions;
    public final Runnable onDone;

    public SearchResultsApply(MobileShell shell, int first, int[] counters, int[] otherCounters, List results, int[] positions, String query, Cms.Site site, List pending, boolean[] flags, Runnable action, Runnable[] actions, Runnable onDone) {
        this.shell = shell;
        this.first = first;
        this.counters = counters;
        this.otherCounters = otherCounters;
        this.results = results;
        this.positions = positions;
        this.query = query;
        this.site = site;
        this.pending = pending;
        this.flags = flags;
        this.action = action;
        this.actions = actions;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        this.shell.applySearchResults(this.first, this.counters, this.otherCounters, this.results, this.positions, this.query, this.site, this.pending, this.flags, this.action, this.actions, this.onDone);
    }
}
