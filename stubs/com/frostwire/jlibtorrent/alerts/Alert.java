// Stand-in for jlibtorrent's Alert (no native libtorrent).
package com.frostwire.jlibtorrent.alerts;

public interface Alert<T> {
    AlertType type();
}
