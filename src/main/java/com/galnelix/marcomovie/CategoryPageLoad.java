/*
 * Defers a call to MobileShell.loadCategoryPage as a Runnable. The constructor stores the site,
 * key, three ints, snapshot, list, map, three arrays, views and completion callback, and run()
 * forwards all of them unchanged in the constructor's order. It carries no logic and adds no
 * checks.
 */
package com.galnelix.marcomovie;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class CategoryPageLoad implements Runnable {
    public final MobileShell shell;
    public final Cms.Site site;
    public final String key;
    public final int first;
    public final HomeScreen.Snapshot snapshot;
    public final List items;
    /**
     * The map and the arrays are held by reference, so anything loadCategoryPage writes into them
     * is visible to other code holding the same objects.
     */
    public final Map cache;
    public final int second;
    public final int third;
    public final boolean[] flags;
    public final boolean[] otherFlags;
    public final int[] counters;
    public final TextView statusView;
    /**
     * Passed through untouched; whether and when it runs is decided by loadCategoryPage.
     */
    public final Runnable onDone;
    public final TextView titleView;
    public final FrameLayout container;
    public final LinearLayout column;
    public final TextView footerView;

    public CategoryPageLoad(MobileShell shell, Cms.Site site, String key, int first, HomeScreen.Snapshot snapshot, List items, Map cache, int second, int third, boolean[] flags, boolean[] otherFlags, int[] counters, TextView statusView, Runnable onDone, TextView titleView, FrameLayout container, LinearLayout column, TextView footerView) {
        this.shell = shell;
        this.site = site;
        this.key = key;
        this.first = first;
        this.snapshot = snapshot;
        this.items = items;
        this.cache = cache;
        this.second = second;
        this.third = third;
        this.flags = flags;
        this.otherFlags = otherFlags;
        this.counters = counters;
        this.statusView = statusView;
        this.onDone = onDone;
        this.titleView = titleView;
        this.container = container;
        this.column = column;
        this.footerView = footerView;
    }

    @Override
    public final void run() {
        // Every field is final, so running this object more than once repeats the same call with
        // the same references.
        this.shell.loadCategoryPage(this.site, this.key, this.first, this.snapshot, this.items, this.cache, this.second, this.third, this.flags, this.otherFlags, this.counters, this.statusView, this.onDone, this.titleView, this.container, this.column, this.footerView);
    }
}
