// Stand-in for jlibtorrent's TorrentErrorAlert (no native libtorrent).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.TorrentHandle;

/**
 * Built from the values passed in, not a native alert.
 */
public final class TorrentErrorAlert extends TorrentAlert<Object> {
    private final ErrorCode error;

    public TorrentErrorAlert(TorrentHandle handle, ErrorCode error) {
        super(handle);
        this.error = error;
    }

    @Override public AlertType type() { return AlertType.TORRENT_ERROR; }

    public ErrorCode error() { return error; }
}
