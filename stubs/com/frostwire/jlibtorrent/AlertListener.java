// Stand-in for jlibtorrent's AlertListener (no native libtorrent).
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

public interface AlertListener {
    /** Alert type codes ({@code AlertType.swig()}) wanted, or null for all. */
    int[] types();

    void alert(Alert<?> alert);
}
