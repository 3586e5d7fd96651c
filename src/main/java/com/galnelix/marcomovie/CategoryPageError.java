/*
 * Wraps a call to MobileShell.showCategoryPageError in a Runnable. The constructor records the
 * site, two ints, two flag arrays, three TextViews and the Throwable, and run() passes them on in
 * the constructor's order, so the failure can be handled later on the thread that executes it.
 */
package com.galnelix.marcomovie;

import android.widget.TextView;

public final class CategoryPageError implements Runnable {
    public final MobileShell shell;
    public final Cms.Site site;
    public final int first;
    public final int second;
    public final boolean[] flags;
    public final boolean[] otherFlags;
    public final TextView statusView;
    public final TextView titleView;
    /**
     * Kept as given; run() forwards it without inspecting or rethrowing it.
     */
    public final Throwable error;
    public final TextView footerView;

    public CategoryPageError(MobileShell shell, Cms.Site site, int first, int second, boolean[] flags, boolean[] otherFlags, TextView statusView, TextView titleView, Throwable error, TextView footerView) {
        this.shell = shell;
        this.site = site;
        this.first = first;
        this.second = second;
        this.flags = flags;
        this.otherFlags = otherFlags;
        this.statusView = statusView;
        this.titleView = titleView;
        this.error = error;
        this.footerView = footerView;
    }

    @Override
    public final void run() {
        this.shell.showCategoryPageError(this.site, this.first, this.second, this.flags, this.otherFlags, this.statusView, this.titleView, this.error, this.footerView);
    }
}
