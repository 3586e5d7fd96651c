// Stand-in for jlibtorrent's AddTorrentAlert (no native libtorrent).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.TorrentHandle;

/**
 * Built from the values passed in, unlike jlibtorrent's, which wraps a native alert.
 */
public final class AddTorrentAlert extends TorrentAlert<Object> {
    private final AddTorrentParams params;
    private final ErrorCode error;

    public AddTorrentAlert(TorrentHandle handle, AddTorrentParams params, ErrorCode error) {
        super(handle);
        this.params = params;
        this.error = error;
    }

    @Override public AlertType type() { return AlertType.ADD_TORRENT; }

    public AddTorrentParams params() { return params; }

    public ErrorCode error() { return error; }
}
