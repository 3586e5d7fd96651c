// Stand-in for jlibtorrent's AlertType (no native libtorrent); only the alerts the stand-in session posts.
package com.frostwire.jlibtorrent.alerts;

public enum AlertType {
    ADD_TORRENT, METADATA_RECEIVED, TORRENT_ERROR;

    public int swig() { return ordinal(); }
}
