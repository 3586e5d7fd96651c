// Stand-in for jlibtorrent's AddTorrentParams (no native libtorrent).
package com.frostwire.jlibtorrent;

public final class AddTorrentParams {
    private final InfoHash infoHashes;

    AddTorrentParams(InfoHash infoHashes) { this.infoHashes = infoHashes; }

    public InfoHash getInfoHashes() { return infoHashes; }
}
