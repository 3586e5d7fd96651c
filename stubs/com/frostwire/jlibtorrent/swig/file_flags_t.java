// Stand-in for jlibtorrent's file_flags_t bit set (no native libtorrent).
package com.frostwire.jlibtorrent.swig;

public final class file_flags_t {
    private final int bits;

    public file_flags_t(int bits) { this.bits = bits; }

    public file_flags_t and_(file_flags_t other) { return new file_flags_t(bits & other.bits); }

    public int to_int() { return bits; }
}
