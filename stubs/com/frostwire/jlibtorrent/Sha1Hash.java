// Stand-in for jlibtorrent's Sha1Hash (no native libtorrent).
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public final class Sha1Hash {
    private final byte[] bytes;

    Sha1Hash(byte[] bytes) { this.bytes = bytes.clone(); }

    @Override public boolean equals(Object other) {
        return other instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) other).bytes);
    }

    @Override public int hashCode() { return Arrays.hashCode(bytes); }

    @Override public String toString() {
        StringBuilder hex = new StringBuilder(40);
        for (byte value : bytes) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }
}
