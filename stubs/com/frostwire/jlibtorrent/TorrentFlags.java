// Stand-in for jlibtorrent's TorrentFlags (no native libtorrent); bit positions follow libtorrent's torrent_flags.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

public final class TorrentFlags {
    private TorrentFlags() {}

    public static final torrent_flags_t UPLOAD_MODE = new torrent_flags_t(1L << 1);
    public static final torrent_flags_t PAUSED = new torrent_flags_t(1L << 4);
    public static final torrent_flags_t AUTO_MANAGED = new torrent_flags_t(1L << 5);
    public static final torrent_flags_t SEQUENTIAL_DOWNLOAD = new torrent_flags_t(1L << 9);
}
