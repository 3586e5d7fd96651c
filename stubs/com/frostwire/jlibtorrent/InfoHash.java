// Stand-in for jlibtorrent's InfoHash (no native libtorrent); the local swarm knows v1 (btih) hashes only.
package com.frostwire.jlibtorrent;

public final class InfoHash {
    private final Sha1Hash v1;

    InfoHash(Sha1Hash v1) { this.v1 = v1; }

    public Sha1Hash getBest() { return v1; }
}
