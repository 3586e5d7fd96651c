/*
 * Captures an action, a container, two flag arrays, a counter array and a status TextView. On
 * run() it passes them, unchanged and in that order, to MobileShell.updateHomeChrome, so that
 * update can be queued as a Runnable.
 */
package com.galnelix.marcomovie;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class HomeChromeUpdate implements Runnable {
    public final MobileShell shell;
    /**
     * Forwarded as a value; this class never calls it itself.
     */
    public final Runnable action;
    public final FrameLayout container;
    public final boolean[] flags;
    public final boolean[] otherFlags;
    public final int[] counters;
    public final TextView statusView;

    public HomeChromeUpdate(MobileShell shell, Runnable action, FrameLayout container, boolean[] flags, boolean[] otherFlags, int[] counters, TextView statusView) {
        this.shell = shell;
        this.action = action;
        this.container = container;
        this.flags = flags;
        this.otherFlags = otherFlags;
        this.counters = counters;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        this.shell.updateHomeChrome(this.action, this.container, this.flags, this.otherFlags, this.counters, this.statusView);
    }
}
