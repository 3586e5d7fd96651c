// Stand-in for jlibtorrent's TorrentAlert (no native libtorrent).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public abstract class TorrentAlert<T> implements Alert<T> {
    private final TorrentHandle handle;

    TorrentAlert(TorrentHandle handle) { this.handle = handle; }

    public TorrentHandle handle() { return handle; }
}
