/*
 * Packages a deferred call to MobileShell.applyCategoryPage as a Runnable. The constructor stores
 * every argument, and run() passes them on unchanged, in the order the constructor received them.
 * The call can therefore be queued and made later, on whichever thread executes this object. The
 * class holds no logic of its own.
 */
package com.galnelix.marcomovie;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class CategoryPageApply implements Runnable {
    public final MobileShell shell;
    public final int first;
    public final int second;
    /**
     * The three arrays are stored as references, not copies. Element writes made by
     * applyCategoryPage are therefore seen by every other holder of the same array, and through
     * them the call can report back to whoever created this object.
     */
    public final boolean[] flags;
    public final boolean[] otherFlags;
    public final int[] counters;
    public final int third;
    public final TextView statusView;
    public final HomeScreen.Snapshot snapshot;
    public final Cms.Site site;
    public final List items;
    public final Runnable onDone;
    public final List rows;
    public final Cms.Listing listing;
    public final Map cache;
    public final TextView titleView;
    public final String key;
    public final FrameLayout container;
    public final LinearLayout column;
    public final TextView footerView;

    public CategoryPageApply(MobileShell shell, int first, int second, boolean[] flags, boolean[] otherFlags, int[] counters, int third, TextView statusView, HomeScreen.Snapshot snapshot, Cms.Site site, List items, Runnable onDone, List rows, Cms.Listing listing, Map cache, TextView titleView, String key, FrameLayout container, LinearLayout column, TextView footerView) {
        this.shell = shell;
        this.first = first;
        this.second = second;
        this.flags = flags;
        this.otherFlags = otherFlags;
        this.counters = counters;
        this.third = third;
        this.statusView = statusView;
        this.snapshot = snapshot;
        this.site = site;
        this.items = items;
        this.onDone = onDone;
        this.rows = rows;
        this.listing = listing;
        this.cache = cache;
        this.titleView = titleView;
        this.key = key;
        this.container = container;
        this.column = column;
        this.footerView = footerView;
    }

    @Override
    public final void run() {
        // The views, lists and map are live references, so the call sees their state as it is when
        // run() executes, not when this object was built.
        this.shell.applyCategoryPage(this.first, this.second, this.flags, this.otherFlags, this.counters, this.third, this.statusView, this.snapshot, this.site, this.items, this.onDone, this.rows, this.listing, this.cache, this.titleView, this.key, this.container, this.column, this.footerView);
    }
}
