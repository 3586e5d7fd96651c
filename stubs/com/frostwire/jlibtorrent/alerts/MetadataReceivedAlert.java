// Stand-in for jlibtorrent's MetadataReceivedAlert (no native libtorrent).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

/**
 * Wraps only a handle, no native alert.
 */
public final class MetadataReceivedAlert extends TorrentAlert<Object> {
    public MetadataReceivedAlert(TorrentHandle handle) { super(handle); }

    @Override public AlertType type() { return AlertType.METADATA_RECEIVED; }
}
