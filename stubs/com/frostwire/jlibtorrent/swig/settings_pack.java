// Stand-in for jlibtorrent's settings_pack names (no native libtorrent); only the names MagnetStream uses.
package com.frostwire.jlibtorrent.swig;

public final class settings_pack {
    private settings_pack() {}

    public enum bool_types {
        enable_upnp, enable_natpmp;
        public int swigValue() { return 0x8000 + ordinal(); }
    }

    public enum int_types {
        max_metadata_size, max_peerlist_size;
        public int swigValue() { return 0x4000 + ordinal(); }
    }
}
